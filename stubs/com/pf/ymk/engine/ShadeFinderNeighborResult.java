package com.pf.ymk.engine;

/**
 * Stands in for the maker's native makeup engine: the palette shades next to a matched one (cooler,
 * warmer, lighter, darker), each as an index (-1: none) and its colour distance, as the engine fills them.
 */
public class ShadeFinderNeighborResult {
    public int cooler_item_index = -1;
    public float cooler_item_delta_e;
    public int warmer_item_index = -1;
    public float warmer_item_delta_e;
    public int lighter_item_index = -1;
    public float lighter_item_delta_e;
    public int darker_item_index = -1;
    public float darker_item_delta_e;
}
