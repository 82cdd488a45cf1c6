package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: LiveAudienceActivity. */
public class LiveAudienceActivity {
}
