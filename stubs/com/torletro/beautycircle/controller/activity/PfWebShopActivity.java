package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: PfWebShopActivity. */
public class PfWebShopActivity {
}
