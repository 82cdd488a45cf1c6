package com.pf.common.check;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Objects;

/**
 * Stands in for the maker's common-library null and equality checks: each check returns its
 * argument when it isn't null and throws NullPointerException when it is.
 */
public final class ActivityIntentSource {
    private ActivityIntentSource() {
    }

    public static <T> T checkNotNull(T value) {
        return Preconditions.checkNotNull(value);
    }

    public static <T> T checkNotNull(T value, Object message) {
        return Preconditions.checkNotNull(value, message);
    }

    public static <T> T requireNotNull(T value, Object message) {
        return checkNotNull(value, message);
    }

    public static <T> T requireNonNull(T value) {
        return checkNotNull(value);
    }

    public static <T> T notNull(T value) {
        return checkNotNull(value);
    }

    public static <T> T of(T value) {
        return checkNotNull(value);
    }

    public static <T> T from(T value) {
        return checkNotNull(value);
    }

    public static <T> T fromView(T value) {
        return checkNotNull(value);
    }

    public static <T> T b(T value) {
        return checkNotNull(value);
    }

    public static <T> T validate(T value) {
        return checkNotNull(value);
    }

    public static <T> T mark(T value) {
        return checkNotNull(value);
    }

    public static <T> T setup(T value) {
        return checkNotNull(value);
    }

    public static <T> T setSkuId(T value) {
        return checkNotNull(value);
    }

    public static <T> T resolve(T value) {
        return checkNotNull(value);
    }

    public static <T extends Activity> T unwrap(T activity) {
        return checkNotNull(activity);
    }

    public static Context wrapContext(Context context) {
        return checkNotNull(context);
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSame(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSameFile(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return new File(a).getAbsoluteFile().equals(new File(b).getAbsoluteFile());
    }

    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    public static int hashOf(Object value) {
        return Objects.hashCode(value);
    }

    public static RuntimeException toRuntimeException(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
}
