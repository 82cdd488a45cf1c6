package com.torletro.beautycircle.controller.fragment;

/** Stands in for outside code: BottomBarFragment. */
public class BottomBarFragment {
}
