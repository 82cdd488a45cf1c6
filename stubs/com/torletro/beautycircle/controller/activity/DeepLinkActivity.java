package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: DeepLinkActivity. */
public class DeepLinkActivity {
}
