package com.pf.common.rx;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.Single;

/** Stands in for the maker's Single helpers: the values of the Singles that succeed, in order. */
public final class Singles {
    private Singles() {
    }

    public static <T> Single<List<T>> successfulAsList(List<? extends Single<? extends T>> singles) {
        List<Maybe<T>> maybes = new ArrayList<>();
        for (Single<? extends T> s : singles) {
            maybes.add(s.<T>map(v -> v).toMaybe().onErrorComplete());
        }
        return Maybe.concat(maybes).toList();
    }
}
