package com.torletro.beautycircle.controller.fragment;

/** Stands in for outside code: AdvisorsFragment. */
public class AdvisorsFragment {
}
