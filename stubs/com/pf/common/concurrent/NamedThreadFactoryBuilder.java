package com.pf.common.concurrent;

/** Stands in for the maker's named thread-factory builder: a {@link ThreadFactoryBuilder}. */
public class NamedThreadFactoryBuilder extends ThreadFactoryBuilder {
}
