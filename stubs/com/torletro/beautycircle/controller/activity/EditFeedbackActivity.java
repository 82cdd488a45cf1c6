package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: EditFeedbackActivity. */
public class EditFeedbackActivity {
}
