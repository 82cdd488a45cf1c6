package com.torletro.beautycircle.model;

/** Stands in for outside code: Tags. */
public class Tags {
}
