package com.torletro.beautycircle.controller.fragment;

/** Stands in for outside code: HoroscopeFragment. */
public class HoroscopeFragment {
}
