package com.torletro.beautycircle.controller.fragment;

/** Stands in for outside code: CountryListFragment. */
public class CountryListFragment {
}
