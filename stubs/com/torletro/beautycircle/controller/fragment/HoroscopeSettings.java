package com.torletro.beautycircle.controller.fragment;

/** Stands in for outside code: HoroscopeSettings. */
public class HoroscopeSettings {
}
