package com.pf.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the maker's annotation marking a class whose fields code shrinkers keep. */
@Retention(RetentionPolicy.CLASS)
public @interface KeepFields {
}
