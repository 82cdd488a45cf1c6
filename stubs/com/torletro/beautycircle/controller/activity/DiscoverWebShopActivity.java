package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: DiscoverWebShopActivity. */
public class DiscoverWebShopActivity {
}
