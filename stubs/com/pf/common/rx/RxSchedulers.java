package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * Stands in for the maker's Rx error consumers: each logs the error it receives (IGNORE_ERROR
 * at debug level), for use as the onError argument of subscribe.
 */
public final class RxSchedulers {
    private static final String TAG = "RxSchedulers";

    private RxSchedulers() {
    }

    private static final Consumer<Throwable> LOGGER = t -> Log.e(TAG, "Rx error", t);

    public static final Consumer<Throwable> ERROR_CONSUMER = LOGGER;
    public static final Consumer<Throwable> errorLogger = LOGGER;
    public static final Consumer<Throwable> LOG_ERROR = LOGGER;
    public static final Consumer<Throwable> ERROR_LOGGER = LOGGER;
    public static final Consumer<Throwable> ERROR_HANDLER = LOGGER;
    public static final Consumer<Throwable> DEFAULT = LOGGER;
    public static final Consumer<Throwable> IO = LOGGER;
    public static final Consumer<Throwable> io = LOGGER;
    public static final Consumer<Throwable> logError = LOGGER;
    public static final Consumer<Throwable> mainThread = LOGGER;
    public static final Consumer<Throwable> MAIN_THREAD = LOGGER;
    public static final Consumer<Throwable> errorConsumer = LOGGER;
    public static final Consumer<Throwable> errorHandler = LOGGER;
    public static final Consumer<Throwable> ON_ERROR = LOGGER;
    public static final Consumer<Throwable> IGNORE_ERROR = t -> Log.d(TAG, "Rx error ignored", t);
}
