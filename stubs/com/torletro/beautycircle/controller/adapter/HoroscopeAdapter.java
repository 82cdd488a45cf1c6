package com.torletro.beautycircle.controller.adapter;

/** Stands in for outside code: HoroscopeAdapter. */
public class HoroscopeAdapter {
}
