package com.torletro.clgpuimage;

/** Stands in for outside code: FilterGroup. */
public class FilterGroup {
}
