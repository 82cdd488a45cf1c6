/*
 * Runs a short, ordered series of promotional notifications, each shown at most once per app
 * major/minor version, and times them with AlarmManager. State lives in a PreferenceStore: the
 * ordinal of the last shown constant, the last show time and a version key. scheduleNext arms a
 * broadcast to DauPromoteReceiver. Its service then calls nextNotification, saveShowIndex,
 * putNotificationExtras, recordLaunchTime and scheduleNext again, so each show chains to the next.
 * Tapping a notification leads to handleClick, which reports the click for the constant named in
 * the intent.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.NotificationClick;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKPushNotificationReceivedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VersionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.AppVersionInfo;
import com.google.common.collect.ImmutableSet;
import com.perfectcorp.analytics.PushTracker;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferenceStore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class DauPromoteUnit {
    private static final String TAG = "DauPromoteUnit";
    private static final String INTENT_EXTRA_NOTIFICATION_NAME = "INTENT_EXTRA_NOTIFICATION_NAME";
    private static final String INTENT_EXTRA_NOTIFICATION = "INTENT_EXTRA_NOTIFICATION";
    private static final String VALUE = "DauPromoteUnit";
    private static final String KEY_LAST_SHOW_INDEX = "KEY_LAST_SHOW_INDEX";
    private static final String KEY_LAST_LAUNCH_TIME = "KEY_LAST_LAUNCH_TIME";
    private static final String KEY_LAST_SHOW_VERSION = "KEY_LAST_SHOW_VERSION";
    /**
     * Delivery window passed to setWindow: the alarm may fire up to 30 minutes after its trigger
     * time.
     */
    private static final long windowMillis = TimeUnit.MINUTES.toMillis(30);
    private static final PreferenceStore prefs = new PreferenceStore("DauPromoteUnit");
    /**
     * Keys removed together by checkVersion, including the version key itself, which is rewritten
     * right after.
     */
    private static final Set<String> lastShowKeys = ImmutableSet.of(
            KEY_LAST_SHOW_INDEX,
            KEY_LAST_LAUNCH_TIME,
            KEY_LAST_SHOW_VERSION
    );

    /**
     * Picks 18:00 local time four days after the last show, or four days from now if that moment
     * has passed. It adds one more day when the result falls on the date of PreferenceHelper's
     * launch time. Example: a last show on Monday 10:00 with now Tuesday gives Friday 18:00; with
     * now Saturday 09:00, Friday has passed, so the result is Wednesday 18:00.
     */
    public static void scheduleNext(final String source) {
        if (nextNotification() != null) {
            final Calendar now = Calendar.getInstance();
            Calendar preferCal = getLaunchCalendar();
            preferCal = shiftToEvening(preferCal, 4);
            if (preferCal.compareTo(now) < 0) {
                preferCal = shiftToEvening(now, 4);
            }
            if (isSameDayAsLastLaunch(preferCal)) {
                preferCal = shiftToEvening(preferCal, 1);
            }
            formatDate(preferCal);
            scheduleAlarm(preferCal);
        }
    }

    private static String formatDate(Calendar calendar) {
        String launchDate = "";
        if (calendar != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", LocaleUtils.getDefaultLocale());
            launchDate = sdf.format(calendar.getTime());
        }
        return launchDate;
    }

    private static void scheduleAlarm(Calendar preferCal) {
        final Context context = AppContext.getContext();

        // This extra is what isDauIntent looks for before DauPromoteService acts on the broadcast.
        final Intent receiver = new Intent(context, DauPromoteReceiver.class).putExtra(INTENT_EXTRA_NOTIFICATION, VALUE);
        // Each call uses the same request code and FLAG_UPDATE_CURRENT, so it yields a matching
        // PendingIntent. AlarmManager then replaces any alarm still pending for it rather than
        // adding a second one.
        final PendingIntent sender = PendingIntent.getBroadcast(context, 0, receiver, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA | PendingIntent.FLAG_IMMUTABLE);
        setAlarm(AlarmManager.RTC_WAKEUP, preferCal.getTimeInMillis(), sender);
    }

    private static void setAlarm(int type, long triggerAtMillis, PendingIntent operation) {
        final DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
        Log.debug(TAG, "the notification will show at " + sdf.format(new Date(triggerAtMillis)), new NotAnError());
        AlarmManager alarmManager = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        // setWindow exists from API 19; older releases fall back to set, which takes no window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A null AlarmManager makes requireNonNull throw, and that is logged like any other
            // failure. The caller sees no error and no alarm is set.
            try {
                Objects.requireNonNull(alarmManager).setWindow(type, triggerAtMillis, windowMillis, operation);
            } catch (Throwable e) {
                Log.error(TAG, e);
            }
        } else {
            try {
                Objects.requireNonNull(alarmManager).set(type, triggerAtMillis, operation);
            } catch (Throwable e) {
                Log.error(TAG, e);
            }
        }
    }

    /**
     * Moves the given calendar forward by dayRate days, sets the hour to 18 and clears minutes and
     * seconds, leaving milliseconds as they were. It changes the argument in place and returns
     * that same object.
     */
    private static Calendar shiftToEvening(Calendar calendar, int dayRate) {
        calendar.add(Calendar.DATE, dayRate);
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        return calendar;
    }

    @Nullable
    static Notification nextNotification() {
        checkVersion();
        // With nothing stored, the default -1 gives index 0, so A comes first. After C (ordinal 2)
        // is saved the index is 3, and null is returned.
        int nextIndex = prefs.getInt(KEY_LAST_SHOW_INDEX, -1) + 1;
        if (nextIndex < Notification.values().length) {
            return Notification.values()[nextIndex];
        } else
            return null;
    }

    // Resets the stored show state whenever the app's major/minor version changes.
    private static void checkVersion() {
        final VersionUtils.Version version = VersionUtils.parseVersion(AppVersionInfo.getVersionName());
        final int readMajorVersion = prefs.getInt(KEY_LAST_SHOW_VERSION, -1);
        // Only major and minor count: version 5.12.3 gives 5*10000 + 12*100 = 51200, so a patch
        // change leaves the key as it was.
        final int currentMajorVersion = version.major * 10000 + version.minor * 100;
        if (readMajorVersion != currentMajorVersion) {
            prefs.removeKeys(lastShowKeys);
            prefs.putInt(KEY_LAST_SHOW_VERSION, currentMajorVersion);
        }
    }

    static void saveShowIndex(int index) {
        prefs.putInt(KEY_LAST_SHOW_INDEX, index);
    }

    public static void handleClick(Intent intent) {
        if (intent != null) {
            // Checking the name against the constants first keeps valueOf from throwing on a
            // missing or unknown name.
            if (hasValidNotificationName(intent)) {
                final Notification notification =
                        Notification.valueOf(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME));
                CLFlurryEvent.setPushSource(notification.initialId);
                PushTracker.onNotificationClicked(notification.initialId);
                new NotificationClick(null, YMKPushNotificationReceivedEvent.Provider.APP.getValue(), notification.initialId).send();
            }
        }
    }

    static boolean isDauIntent(@NonNull Intent intent) {
        return intent.hasExtra(INTENT_EXTRA_NOTIFICATION) && VALUE.equals(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION));
    }

    private static boolean hasValidNotificationName(Intent intent) {
        String notificationName = intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME);
        return !TextUtils.isEmpty(notificationName) && isNotificationName(notificationName);
    }

    private static boolean isNotificationName(String name) {
        final Notification[] values = Notification.values();
        for (Notification value : values) {
            if (value.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares against the launch time kept by PreferenceHelper, not the show time stored in this
     * class. An empty value means no record, so the date is not treated as a clash.
     */
    private static boolean isSameDayAsLastLaunch(Calendar preferCal) {
        final String lastLaunchTime = PreferenceHelper.getLastLaunchTime();
        if (TextUtils.isEmpty(lastLaunchTime)) {
            return false;
        }
        final Calendar lastLaunchCal = Calendar.getInstance();
        lastLaunchCal.setTimeInMillis(Long.valueOf(lastLaunchTime));
        return isSameDay(lastLaunchCal, preferCal);
    }

    /**
     * Matches on the year, month and day-of-month fields, so two times on the same date are equal
     * regardless of hour. A null argument gives false.
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            return false;
        }
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The data URI is part of an intent's identity when PendingIntents are matched. Constants with
     * different deeplinks therefore yield distinct PendingIntents even with the same request code.
     */
    static void putNotificationExtras(Intent intent, Notification notification) {
        intent.putExtra(INTENT_EXTRA_NOTIFICATION_NAME, notification.name())
                .setData(Uri.parse(notification.deeplink));
    }


    /**
     * Stores the current epoch milliseconds as a string; getLaunchCalendar reads it back as the
     * base for the next schedule.
     */
    public static void recordLaunchTime() {
        final long timestamp = Calendar.getInstance().getTimeInMillis();
        saveLaunchTime(String.valueOf(timestamp));
    }

    private static void saveLaunchTime(String timestamp) {
        prefs.putString(KEY_LAST_LAUNCH_TIME, timestamp);
    }

    /**
     * If parsing the stored value fails, the calendar stays at the current time. With no stored
     * value, for example right after checkVersion cleared the keys, loadLaunchTime's default is
     * also the current time.
     */
    private static Calendar getLaunchCalendar() {
        final Calendar result = Calendar.getInstance();
        try {
            final Long savedLastLaunchTime = Long.valueOf(loadLaunchTime());
            result.setTimeInMillis(savedLastLaunchTime);
        } catch (Exception e) {
            Log.e(TAG, "getLatestLaunchTime() fail, e=" + e);
        }
        return result;
    }

    private static String loadLaunchTime() {
        return prefs.getString(KEY_LAST_LAUNCH_TIME, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Each constant's ordinal is what saveShowIndex stores and nextNotification reads, so
     * declaration order sets show order. Reordering constants changes what stored indices mean.
     * initialId is sent with the analytics events, contentRes supplies the body text and deeplink
     * is the URI opened on tap.
     */
    public enum Notification {
        A("app_1", R.string.dau_promotion_a, "ymk://action/trymakeupcamlooks/?Guid=thumb_live_1"),
        B("app_2", R.string.dau_promotion_b, "ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03"),
        C("app_3", R.string.dau_promotion_c, "ymk://extra/NATURAL_LOOKS?categoryId=7420059");

        public final String initialId;
        public final int contentRes;
        public final String deeplink;

        Notification(String initialId, int contentRes, String deeplink) {
            this.initialId = initialId;
            this.contentRes = contentRes;
            this.deeplink = deeplink;
        }
    }
}
