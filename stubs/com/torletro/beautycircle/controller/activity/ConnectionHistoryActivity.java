package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: ConnectionHistoryActivity. */
public class ConnectionHistoryActivity {
}
