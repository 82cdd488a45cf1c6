package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.AppContext;
import com.torletro.beautycircle.utility.AccountManager;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * The skin diary: skin-analysis records kept in the diary database, read back by period and handed
 * to the listeners (the diary screen) on the main thread.
 */
public final class SkinCareDaily {

    static final String KIND = "skin";
    private static final List<OnRecordsUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<Period, TreeMap<Date, SkinRecord>> cache = new EnumMap<>(Period.class);

    private SkinCareDaily() {
    }

    /** The diary's scores, in the order of its score tabs. */
    public enum Score {
        ALL, SPOT, WRINKLE, TEXTURE, DARK_CIRCLE, ACNE
    }

    /** The diary page's score panels, one a Score, by ordinal. */
    public static final int[] SCORE_VIEW_IDS = {R.id.skin_score_all, R.id.skin_score_spot, R.id.skin_score_wrinkle,
            R.id.skin_score_texture, R.id.skin_score_dark_circle, R.id.skin_score_acne};

    /** The diary's periods, in the order of its period tabs: a day of records, or one per day. */
    public enum Period {
        TITLE_1D(1), TITLE_1W(7), TITLE_1M(30), TITLE_3M(91);

        final int days;

        Period(int days) {
            this.days = days;
        }

        public int getDays() {
            return days;
        }
    }

    /** One skin analysis. */
    public static class SkinRecord {
        public String uid = UUID.randomUUID().toString();
        public Date date;
        public Date time;
        public int skinAge;
        public int totalScore;
        public int spot;
        public int wrinkle;
        public int texture;
        public int darkCircle;
        public boolean isDeleted;
        public String avatarUrl;
        public String originalUrl;
    }

    public interface OnRecordsUpdateListener {
        void onSkinRecordsUpdated(Period period, TreeMap<Date, SkinRecord> records);
    }

    public static void addListener(OnRecordsUpdateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OnRecordsUpdateListener listener) {
        listeners.remove(listener);
    }

    /** A change of account re-reads the diary for its listeners. */
    public static void addAccountInfoChangeListener() {
        AccountManager.addAccountInfoChangeListener(user -> {
            query(Period.TITLE_1W, true);
            query(Period.TITLE_1D, true);
        });
    }

    public static void saveRecord(SkinRecord record) {
        SkinDiaryStore.get().save(KIND, record.uid, record.date.getTime(), record.isDeleted, record);
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * All records for TITLE_1D; for longer periods the last record of each day, keyed by the
     * start of that day.
     */
    public static TreeMap<Date, SkinRecord> loadRecords(Period period) {
        return byPeriod(SkinDiaryStore.get().load(KIND, false, SkinRecord.class), period, r -> r.date);
    }

    public static Single<TreeMap<Date, SkinRecord>> loadRecordsAsync(Period period) {
        return Single.fromCallable(() -> loadRecords(period)).subscribeOn(Schedulers.io());
    }

    /** Hands the records of period to the listeners; reload reads the database even when cached. */
    public static void query(Period period, boolean reload) {
        queryCached(cache, period, reload, SkinCareDaily::loadRecords, records -> {
            for (OnRecordsUpdateListener listener : listeners) {
                listener.onSkinRecordsUpdated(period, records);
            }
        }, "SkinCareDaily");
    }

    /** Reads the records of period (from cache unless reload) off the main thread and hands a copy to deliver on it. */
    static <R> void queryCached(Map<Period, TreeMap<Date, R>> cache, Period period, boolean reload,
                                Function<Period, TreeMap<Date, R>> load,
                                java.util.function.Consumer<TreeMap<Date, R>> deliver, String tag) {
        Single.fromCallable(() -> {
            synchronized (cache) {
                TreeMap<Date, R> records = reload ? null : cache.get(period);
                if (records == null) {
                    records = load.apply(period);
                    cache.put(period, records);
                }
                return records;
            }
        }).subscribeOn(Schedulers.io()).subscribe(records -> AppContext.post(() -> {
            deliver.accept(new TreeMap<>(records));
        }), e -> com.pf.common.utility.Log.e(tag, "query", e));
    }

    /**
     * The records in the period's window ending at now; with wholeDays the window starts at the
     * start of its first day.
     */
    public static <R> TreeMap<Date, R> filterRecords(Date now, TreeMap<Date, R> records, Period period, boolean wholeDays) {
        if (records == null) {
            return null;
        }
        Calendar from = Calendar.getInstance();
        from.setTime(now);
        from.add(Calendar.DAY_OF_YEAR, 1 - period.days);
        if (wholeDays || period == Period.TITLE_1D) {
            from = startOfDay(from.getTime());
        } else {
            from.add(Calendar.DAY_OF_YEAR, -1);
        }
        return new TreeMap<>(records.subMap(from.getTime(), true, now, true));
    }

    /** The shortest period whose window ending now holds date. */
    static Period periodFor(Date date) {
        long days = Math.round((double) (startOfDay(new Date()).getTimeInMillis()
                - startOfDay(date).getTimeInMillis()) / java.util.concurrent.TimeUnit.DAYS.toMillis(1));
        for (Period period : Period.values()) {
            if (days < period.days) {
                return period;
            }
        }
        return Period.TITLE_3M;
    }

    public static Period periodFor(SkinRecord record) {
        return periodFor(record.date);
    }

    static Calendar startOfDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    static <R> TreeMap<Date, R> byPeriod(List<R> records, Period period, Function<R, Date> dateOf) {
        TreeMap<Date, R> map = new TreeMap<>();
        try {
            for (R record : records) {
                Date date = dateOf.apply(record);
                map.put(period == Period.TITLE_1D ? date : startOfDay(date).getTime(), record);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /** A product that the server recommends for an acne result (its JSON form). */
    public static class Product extends com.perfectcorp.model.Model {
        public String productId;
        public String name;
        public String imageUrl;
        public String routine;
        public String url;
        public String storeUrl;
        public boolean purchasable;
        public boolean soldOut;
        public String brandId;
        public String brandIconUrl;
    }

    /** The diary is kept on this device only (no diary server in this build): nothing waits to be sent. */
    public static void sync() {
    }

    public static boolean hasUnsyncedRecords() {
        return false;
    }

    /** Starts the diary page afresh: cached records are dropped, so the next queries read the store. */
    public static void prepare() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /** Drops the records marked deleted from a map about to be shown. */
    public static void normalize(TreeMap<Date, SkinRecord> records) {
        if (records != null) {
            records.values().removeIf(record -> record.isDeleted);
        }
    }

    /**
     * Stores the record again (no skin analysis of its photo is in the app) and hands the records
     * of its period to the listeners afresh.
     */
    public static void reprocess(SkinRecord record) {
        if (record != null) {
            Completable.fromAction(() -> saveRecord(record)).subscribeOn(Schedulers.io())
                    .subscribe(() -> query(periodFor(record), true), com.pf.common.rx.RxSchedulers.errorLogger);
        }
    }
}
