package com.torletro.beautycircle.controller.activity;

/**
 * Stands in for outside code: the community's product web shop page.
 */
public class PfWebShopActivity extends BaseWebShopActivity {
}
