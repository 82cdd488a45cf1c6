package com.torletro.beautycircle.controller.fragment;

/** Stands in for outside code: CountryPickerFragment. */
public class CountryPickerFragment {
}
