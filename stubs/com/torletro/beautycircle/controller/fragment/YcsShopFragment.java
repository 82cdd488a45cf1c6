package com.torletro.beautycircle.controller.fragment;

/** Stands in for outside code: YcsShopFragment. */
public class YcsShopFragment {
}
