package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: PreviewFeedbackActivity. */
public class PreviewFeedbackActivity {
}
