package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: BaseWebShopActivity. */
public class BaseWebShopActivity {
}
