package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;

import java.util.HashSet;
import java.util.Set;

import io.reactivex.Single;

/**
 * "Remind me" for one-to-one consultations: keeps the brands the user asked to be reminded of, and
 * the daily check (OneOnOneRemindHeartbeat) notifies once an adviser of such a brand is online,
 * then drops that reminder.
 */
public final class OneOnOneRemindService {

    private static final String TAG = "OneOnOneRemindService";
    private static final String PREFS = "one_on_one_remind";
    private static final String KEY_BRANDS = "brands";

    private OneOnOneRemindService() {
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> getBrands() {
        return new HashSet<>(prefs().getStringSet(KEY_BRANDS, new HashSet<>()));
    }

    private static boolean saveBrands(Set<String> brands) {
        return prefs().edit().putStringSet(KEY_BRANDS, brands).commit();
    }

    /** True while any reminder is set, so the daily check is scheduled. */
    public static boolean isEnabled() {
        return !getBrands().isEmpty();
    }

    public static boolean isReminded(String brandId) {
        return getBrands().contains(brandId);
    }

    /** Sets the reminder for brandId; emits whether it was stored. */
    public static Single<Boolean> register(String brandId) {
        return Single.fromCallable(() -> {
            synchronized (OneOnOneRemindService.class) {
                Set<String> brands = getBrands();
                brands.add(brandId);
                return saveBrands(brands);
            }
        });
    }

    /** Removes the reminder for brandId; emits whether it was stored. */
    public static Single<Boolean> unregister(String brandId) {
        return Single.fromCallable(() -> {
            synchronized (OneOnOneRemindService.class) {
                Set<String> brands = getBrands();
                brands.remove(brandId);
                return saveBrands(brands);
            }
        });
    }

    /** Asks the server for each reminded brand and notifies for those with an adviser online. */
    public static void checkReminders() {
        for (String brandId : getBrands()) {
            try {
                DoNetworkBrand.BrandResult brand = DoNetworkBrand.getBrand(Long.parseLong(brandId)).get().getResult();
                if (brand != null && brand.getOnlineBACount() > 0) {
                    notifyOnline(brand);
                    unregister(brandId).blockingGet();
                }
            } catch (Exception e) {
                Log.e(TAG, "checkReminders " + brandId, e);
            }
        }
    }

    private static void notifyOnline(DoNetworkBrand.BrandResult brand) {
        Context context = AppContext.get();
        NotificationChannel channel = AppContext.getDefaultNotificationChannel();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String name = brand.getInfo() != null ? brand.getInfo().getName() : String.valueOf(brand.getBrandId());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel != null ? channel.getId() : "default")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(name)
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) brand.getBrandId(), builder.build());
    }
}
