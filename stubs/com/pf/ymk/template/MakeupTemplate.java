package com.pf.ymk.template;

/** Stands in for the maker's template library: a makeup template (a look or effect) by guid. */
public class MakeupTemplate {
    private final String guid;
    private final boolean premium;

    public MakeupTemplate(String guid, boolean premium) {
        this.guid = guid;
        this.premium = premium;
    }

    public String getGuid() {
        return guid;
    }

    /** Whether using the template needs a purchase. */
    public boolean isPremium() {
        return premium;
    }
}
