package com.torletro.beautycircle.controller.fragment;

/**
 * Stands in for outside code: the country list shown in a dialog; subclasses make its adapter.
 */
public class BaseCountryDialogFragment extends CountryListFragment {
}
