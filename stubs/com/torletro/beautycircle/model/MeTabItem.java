package com.torletro.beautycircle.model;

/** Stands in for outside code: MeTabItem. */
public class MeTabItem {
}
