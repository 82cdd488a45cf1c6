package com.torletro.beautycircle.controller.fragment;

/** Stands in for outside code: BaseCountryDialogFragment. */
public class BaseCountryDialogFragment {
}
