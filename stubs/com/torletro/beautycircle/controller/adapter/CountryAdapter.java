package com.torletro.beautycircle.controller.adapter;

/** Stands in for outside code: CountryAdapter. */
public class CountryAdapter {
}
