package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: EditNotificationActivity. */
public class EditNotificationActivity {
}
