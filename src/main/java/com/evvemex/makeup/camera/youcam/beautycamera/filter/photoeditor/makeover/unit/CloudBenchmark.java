/*
 * Looks up this device in two bundled JSON tables of per-model frame rates and resolutions,
 * running the lookup once in the background. startBenchmark creates a single shared future under a
 * lock and submits it to AsyncTask's thread pool. getResult starts it if needed and waits briefly
 * for it. runBenchmark tries the newer table first, then the older one, and tags the result with
 * where the match came from. It yields null on skip, no match or error.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.os.AsyncTask;
import android.os.Build;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.TimingTracker;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class CloudBenchmark {

    /**
     * Shared by all callers; it is set once and never cleared here, so the lookup runs at most
     * once.
     */
    protected static ListenableFutureTask<BenchmarkResult> future;
    private static final Object lock = new Object();

    public static BenchmarkResult getResult() {
        try {
            startBenchmark();
            // Waits at most one second. A timeout, a task failure or a null result (reading its
            // source throws) all end in the catch and return null.
            final BenchmarkResult result = future.get(1, TimeUnit.SECONDS);
            Log.d("CloudBenchmarkUnit", "getResult(): result.comefrom = " + result.source);
            return result;
        }
        catch (Throwable e) {
            Log.e("CloudBenchmarkUnit", "", e);
            return null;
        }
    }

    public static ListenableFuture<BenchmarkResult>  startBenchmark() {
        // to avoid multi thread to create future
        synchronized (lock) {
            // The null check and the assignment sit inside the lock, so concurrent first callers
            // share one task instead of starting two.
            if (future == null) {
                final Callable<BenchmarkResult> initDataCallable = () -> runBenchmark();
                future = ListenableFutureTask.create(initDataCallable);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
            }
            return future;
        }
    }

    private static BenchmarkResult runBenchmark() throws Exception {
        TimingTracker.getInstance().start();
        try {
            // test config
            final TestConfigHelper config = TestConfigHelper.getInstance();
            // A skipped benchmark still passes through finally, so the elapsed time is logged on
            // every path.
            if (config.isCloudBenchmarkSkipped()) {
                return null;
            }

            {
                // The newer table wins: a device listed in both gets the new entry and the
                // from_real_test source.
                DeviceModel model = findDevice("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_new.json");
                if (null != model) {
                    logMatch("initData() find model in new data", model);
                    return new BenchmarkResult(model, "from_real_test");
                }
            }

            {
                DeviceModel model = findDevice("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_old.json");
                if (null != model) {
                    logMatch("initData() find model in old data", model);
                    return new BenchmarkResult(model, "from_benchmark");
                }
            }

            Log.d("CloudBenchmarkUnit", "initData() model is not in builtin result. manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL);
        } catch (Throwable e) {
            Log.w("CloudBenchmarkUnit", "initData() get an error", e);
        } finally {
            Log.d("CloudBenchmarkUnit", "initData() spent: " + TimingTracker.getInstance().elapsed(0, TimeUnit.MILLISECONDS) + "ms");
        }

        return null;
    }

    private static void logMatch(String msg, DeviceModel model) {
        Log.d("CloudBenchmarkUnit", msg + ", model is: " +
            "name=" + Build.MODEL +
            ", fps=" + model.fps +
            ", res_width=" + model.res_width +
            ", res_height=" + model.res_height +
            ", cpu_fps=" + model.cpu_fps);
    }

    /**
     * The reader is closed by try-with-resources; a missing asset or malformed JSON propagates and
     * is logged by runBenchmark.
     */
    private static BenchmarkData loadData(String path) throws Throwable {
        try (final Reader reader = new InputStreamReader(AssetUtils.openStream(path))) {
            final Gson gson = new GsonBuilder().create();
            return gson.fromJson(reader, BenchmarkData.class);
        }
    }

    private static DeviceModel findDevice(String path) throws Throwable {
        final BenchmarkData data = loadData(path);
        // Both names must equal the Build values exactly, case included. The first matching model
        // is returned, so later duplicates in the file are ignored.
        for (final ManufacturerEntry item : data.devices) {
            if (item.manufacturer.equals(Build.MANUFACTURER)) {
                for (final DeviceModel digit : item.models) {
                    if (digit.name.equals(Build.MODEL)) {
                        return digit;
                    }
                }
            }
        }

        return null;
    }

    public static class BenchmarkResult {
        public final DeviceModel model;
        public final String source;

        BenchmarkResult(DeviceModel model, String source) {
            this.model = model;
            this.source = source;
        }
    }

    @JsonModel
    public static class DeviceModel {
        public final String name;

        public final float fps;
        public final int res_width;
        public final int res_height;

        public final float cpu_fps;

        /**
         * Gson builds through this constructor and then sets only the fields present in the JSON,
         * so an entry without cpu_fps keeps -1 and one without fps keeps 0.
         */
        DeviceModel() {
            name = "";
            fps = 0f;
            res_width = 0;
            res_height = 0;
            cpu_fps = -1f;
        }
    }

    @JsonModel
    static class ManufacturerEntry {
        final String manufacturer;
        final List<DeviceModel> models;

        public ManufacturerEntry() {
            this("");
        }

        ManufacturerEntry(String manufacturer) {
            this.manufacturer = manufacturer;
            this.models = new ArrayList<>();
        }
    }

    @JsonModel
    static class BenchmarkData {
        final List<ManufacturerEntry> devices = new ArrayList<>();

        public BenchmarkData() {}
    }

}
