package com.torletro.clgpuimage;

/** Stands in for outside code: FilterRenderer. */
public class FilterRenderer {
}
