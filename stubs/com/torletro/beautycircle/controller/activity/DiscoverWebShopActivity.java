package com.torletro.beautycircle.controller.activity;

/**
 * Stands in for outside code: the community's web shop page opened from the Discover tab.
 */
public class DiscoverWebShopActivity extends BaseWebShopActivity {
}
