package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: ShareInActivity. */
public class ShareInActivity {
}
