package com.pf.ymk.template;

/** Stands in for the maker's template library: the template that applies no makeup. */
public class EmptyTemplate extends MakeupTemplate {
    public EmptyTemplate() {
        super("", false);
    }
}
