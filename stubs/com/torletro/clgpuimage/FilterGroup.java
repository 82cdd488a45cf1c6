package com.torletro.clgpuimage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for outside code: the GPU image library's chain of filters (a plain stand-in). It
 * hands its output size on to its filters.
 */
public class FilterGroup extends ImageFilter {
    private final List<ImageFilter> filters = new ArrayList<>();

    public void addFilter(ImageFilter filter) {
        filters.add(filter);
    }

    public List<ImageFilter> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (ImageFilter f : filters) f.onOutputSizeChanged(width, height);
    }
}
