package com.torletro.beautycircle.controller.fragment;

/**
 * Stands in for outside code: the country picker shown as a plain list.
 */
public class CountryListFragment extends CountryPickerFragment {
}
