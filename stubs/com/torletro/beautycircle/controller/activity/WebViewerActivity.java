package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: WebViewerActivity. */
public class WebViewerActivity {
}
