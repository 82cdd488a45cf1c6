package com.torletro.beautycircle;

/**
 * Stands in for outside code: the community SDK's activity with the arc (quick launch) menu.
 */
public class BaseArcMenuActivity extends BaseActivity {
}
