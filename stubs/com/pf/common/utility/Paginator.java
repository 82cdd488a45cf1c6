package com.pf.common.utility;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Stands in for the maker's range splitter: cuts 0..size into Page ranges of at most the given length. */
public class Paginator implements Iterator<Paginator.Page> {
    /** A range: start included, end left out. */
    public static final class Page {
        public final int start;
        public final int end;

        Page(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private final int size;
    private final int length;
    private int next;

    public Paginator(int size, int length) {
        if (length <= 0) {
            throw new IllegalArgumentException("length must be positive");
        }
        this.size = size;
        this.length = length;
    }

    @Override
    public boolean hasNext() {
        return next < size;
    }

    @Override
    public Page next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int start = next;
        next = Math.min(size, start + length);
        return new Page(start, next);
    }
}
