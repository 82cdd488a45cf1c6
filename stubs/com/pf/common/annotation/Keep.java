package com.pf.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the maker's annotation marking a declaration kept by code shrinkers. */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
