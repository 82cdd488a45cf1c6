package com.pf.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the maker's annotation marking a class parsed from JSON by reflection. */
@Retention(RetentionPolicy.CLASS)
public @interface JsonModel {
}
