package com.pf.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the maker's annotation marking a class whose fields Gson reads and writes. */
@Retention(RetentionPolicy.CLASS)
public @interface GsonModel {
}
