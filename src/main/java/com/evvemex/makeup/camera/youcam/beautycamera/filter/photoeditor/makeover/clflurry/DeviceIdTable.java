/*
 * Reports device and push identifiers, along with storage and memory sizes, as the YMK_Id_Table
 * event. The static setters pass each new identifier to one shared IdStore, which keeps the last
 * sent values in preferences. When a value differs from the saved one, or the seven-day timer has
 * expired, the store builds a fresh event from its own fields and sends it. The event constructor
 * reads the ids from the store and samples ANDROID_ID, storage and RAM at that moment, so each
 * send carries current figures.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SpaceLimitUnit;
import com.pf.common.android.DeviceUtils;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.schedule.PeriodicTimer;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.IdEncoder;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferenceHelper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class DeviceIdTable extends CLFlurryEvent {
    /**
     * Created once, when the class is initialised; its constructor loads the last saved
     * identifiers into the fields that every event reads.
     */
    private static final IdStore store = new IdStore();
    private DeviceIdTable(IdStore store) {
        super("YMK_Id_Table");
        params = new HashMap<>();
        params.put("ver","6");
        // uma_id is put unconditionally; setUmaId stores null as "", so after such a call the
        // value is empty rather than null.
        params.put("uma_id",store.umaId);
        params.put("device_id", IdEncoder.encode(Settings.Secure.getString(Globals.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID)));
        params.put("flash_storage",String.valueOf(getInitialId()));
        params.put("free_storage",String.valueOf(SpaceLimitUnit.getUsableSpace(Environment.getDataDirectory(), CapacityUnit.MBS)));
        if(DeviceUtils.getRamSize()!=null) {
            params.put("ram_size",String.valueOf(CapacityUnit.KBS.convert(DeviceUtils.getRamSize().intValue())));
        }
        // The other three ids are skipped when empty, which covers a null passed to a setter,
        // because IdStore keeps that as an empty string.
        if(!TextUtils.isEmpty(store.advertisingId)) {
            params.put("advertising_id", IdEncoder.encode(store.advertisingId));
        }
        if(!TextUtils.isEmpty(store.fcmId)) {
            params.put("fcm_id", IdEncoder.encode(store.fcmId));
        }
        if(!TextUtils.isEmpty(store.jpushId)) {
            params.put("jpush_id", store.jpushId);
        }
    }

    private static Long getInitialId(){
        long flash_storage = 0;

        // flash_storage stays 0 when external storage is not mounted or when StatFs throws; the
        // Throwable is logged and the method still returns a value.
        try {
            if( getInitialSource()) {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // The cast makes the multiplication long: 4096-byte blocks times 30,000,000 blocks
                // is 122,880,000,000, which would overflow an int.
                flash_storage = stat.getBlockSize()*(long)stat.getBlockCount();
            }
        } catch (Throwable e) {
            Log.e("YMK_Id_Table", "File system access failed " + e);
        }

        return CapacityUnit.BYTES.convert(flash_storage);
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED, so a read-only mount
     * counts as not available.
     */
    private static boolean getInitialSource() {
        String SDCard = Environment.MEDIA_MOUNTED;
        String state = Environment.getExternalStorageState();
        return SDCard.equals(state);
    }

    public static void setUmaId(String umaId) {
        store.setUmaId(umaId);
    }

    public static void setAdvertisingId(String advertisingId) {
        store.setAdvertisingId(advertisingId);
    }

    public static void setInitialId(String jpushId) {
        store.setJpushId(jpushId);

    }

    public static void setInitialSource(String fcmId) {
        store.setFcmId(fcmId);

    }

    private static class IdStore {
        private static final PreferenceHelper preferences = new PreferenceHelper("YMK_Id_Table_Preference");
        private static final PeriodicTimer periodicSave = new PeriodicTimer.Builder(preferences, "YMK_Id_Table")
                .setInterval(7, TimeUnit.DAYS)
                .build();


        private String umaId;
        private String advertisingId;
        private String jpushId;
        private String fcmId;

        private IdStore(){
            umaId = preferences.getString("UMA_ID", "");
            advertisingId = preferences.getString("ADVERTISING_ID", "");
            jpushId = preferences.getString("JPUSH_ID", "");
            fcmId = preferences.getString("FCM_ID", "");
        }
        /**
         * Each setter is synchronized on the one store, so the check, send and save for one id
         * cannot interleave with those of another; null is normalised to "" before the comparison.
         */
        synchronized void setUmaId(String umaId) {
            this.umaId = umaId == null ? "" : umaId;
            saveIfChanged("UMA_ID", this.umaId);
        }

        synchronized void setAdvertisingId(String advertisingId) {
            this.advertisingId = advertisingId == null ? "" : advertisingId;
            saveIfChanged("ADVERTISING_ID", this.advertisingId);
        }

        synchronized void setJpushId(String jpushId) {
            this.jpushId = jpushId == null ? "" : jpushId;
            saveIfChanged("JPUSH_ID", this.jpushId);
        }

        synchronized void setFcmId(String gcmId) {
            this.fcmId = gcmId == null ? "" : gcmId;
            saveIfChanged("FCM_ID", this.fcmId);
        }

        // Sends the table when the stored value changed or the periodic interval has passed
        private void saveIfChanged(String key, String value) {
            if(!ActivityIntentSource.isEqual(preferences.getString(key, ""), value) ||
                    periodicSave.isExpired()) {
                (new DeviceIdTable(this)).send();
                // The preference is written only after send, so the next comparison is made
                // against the value last sent.
                preferences.putString(key, value);
                periodicSave.reset();
            }
        }
    }

}
