package com.pf.common.network;

import android.net.http.HttpResponseCache;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.AppContext;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the maker's network task manager: runs network work on a small pool that takes
 * higher-priority tasks first, runs the app's init task, installs the platform HTTP cache and
 * holds the request-printing setting.
 */
public class NetworkTaskManager {
    /** Order in which waiting tasks are taken. */
    public enum TaskPriority {
        HIGH, NORMAL, LOW
    }

    /** The app's start-up call (server domain set-up), run by {@link #runInitTask}. */
    public interface InitHandler {
        String init() throws Exception;
    }

    /** Network settings chosen on the test settings page. */
    public static class NetworkSetting {
        public boolean printRequest;
    }

    private static volatile boolean printRequest;
    private static final AtomicLong sequence = new AtomicLong();

    private final InitHandler initHandler;
    private final ListeningExecutorService executor;

    private static final class Job implements Runnable, Comparable<Job> {
        final Runnable task;
        final TaskPriority priority;
        final long order = sequence.incrementAndGet();

        Job(Runnable task, TaskPriority priority) {
            this.task = task;
            this.priority = priority;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(Job o) {
            int c = priority.compareTo(o.priority);
            return c != 0 ? c : Long.compare(order, o.order);
        }
    }

    public NetworkTaskManager(InitHandler initHandler) {
        this.initHandler = initHandler;
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
                Executors.defaultThreadFactory());
        pool.allowCoreThreadTimeOut(true);
        this.waiting = pool.getQueue();
        this.executor = MoreExecutors.listeningDecorator(pool);
    }

    /** Runs the work on the pool at the given priority. */
    public <T> ListenableFuture<T> submit(Callable<T> work, TaskPriority priority) {
        com.google.common.util.concurrent.ListenableFutureTask<T> task = com.google.common.util.concurrent.ListenableFutureTask.create(work);
        executor.execute(new Job(task, priority == null ? TaskPriority.NORMAL : priority));
        return task;
    }

    public ListenableFuture<String> runInitTask() {
        return submit(initHandler::init, TaskPriority.HIGH);
    }

    public static boolean isPrintRequest() {
        return printRequest;
    }

    public static void applySetting(NetworkSetting setting) {
        printRequest = setting != null && setting.printRequest;
    }

    /** Installs the platform HTTP response cache in the app's cache folder. */
    public static void installHttpResponseCache(String dirName, long size, CapacityUnit unit) {
        try {
            HttpResponseCache.install(new File(AppContext.get().getCacheDir(), dirName), unit.convert(size));
        } catch (IOException | RuntimeException e) {
            Log.w("NetworkTaskManager", "HTTP cache not installed", e);
        }
    }

    private volatile java.util.concurrent.BlockingQueue<Runnable> waiting;

    /** Drops the tasks that still wait for a thread; their futures end cancelled. */
    public void cancelAll() {
        if (waiting == null) {
            return;
        }
        java.util.List<Runnable> dropped = new java.util.ArrayList<>();
        waiting.drainTo(dropped);
        for (Runnable job : dropped) {
            ((java.util.concurrent.Future<?>) ((Job) job).task).cancel(false);
        }
    }
}
