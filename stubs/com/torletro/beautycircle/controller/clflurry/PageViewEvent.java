package com.torletro.beautycircle.controller.clflurry;

import com.torletro.uma.UMA;

/**
 * Stands in for outside code: the community analytics' registration page view event, reported when made.
 */
public final class PageViewEvent {
    public PageViewEvent(boolean loggedIn) {
        UMA.report("bc_page_view:register,logged_in=" + loggedIn);
    }
}
