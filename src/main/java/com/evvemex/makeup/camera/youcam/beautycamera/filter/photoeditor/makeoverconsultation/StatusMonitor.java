/*
 * Checks whether this device is still bound to the configured store by fetching device info and
 * matching this device's UMA id against the returned bound devices. The result is saved in
 * preferences and pushed to statusChangingSubject subscribers. Two static flags coordinate the
 * calls. isInquiring allows one request at a time and is cleared in doFinally whatever the
 * outcome. isIdling is set while the reselect prompt is up and blocks checks until a delayed
 * recheck clears it: showReselectStoreAndDevicePrompt, then OK, then postDelayed, then
 * recheckDeviceStatus, which calls resetIdling and then checkDeviceStatus. When a request fails,
 * subscribers get the last stored status instead of an error.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.dialogs.AlertDialog;

public class StatusMonitor {
   
   /**
    * Set only through compareAndSet in showReselectStoreAndDevicePrompt and cleared by
    * resetIdling; checkDeviceStatus does nothing while it is true.
    */
   private static final AtomicBoolean isIdling = new AtomicBoolean(false);
   private static final AtomicBoolean isInquiring = new AtomicBoolean(false);
   /**
    * A PublishSubject does not replay, so a subscriber sees only statuses emitted after it
    * subscribes; both the success and error paths emit here.
    */
   public static final Subject<Boolean> statusChangingSubject = PublishSubject.create();
   
   /**
    * Public, so a caller can re-enable checks without waiting for the prompt's delayed recheck.
    */
   public static void resetIdling() {
      Log.debug("StatusMonitor", "Set IS_IDLING to false");
      isIdling.set(false);
   }
   
   public static void checkDeviceStatus() {
      Log.debug("StatusMonitor", "Begin checkDeviceStatus");
      
      // TextUtils.isEmpty treats null as empty, so a missing brand region or source also skips the
      // check.
      if (isIdling.get() || TextUtils.isEmpty(ConsultationModeUnit.getBrandRegion()) || TextUtils.isEmpty(ConsultationModeUnit.getSource())) {
         Log.debug("StatusMonitor", "checkDeviceStatus early return, IS_IDLING: " + isIdling + "\n" + "storeId: " + ConsultationModeUnit.getBrandRegion() + ", deviceId:" + ConsultationModeUnit.getSource());
         return;
      }
      
      // Only one device info request runs at a time.
      if (isInquiring.compareAndSet(false, true)) {
         Log.debug("StatusMonitor", "Begin to call getDeviceInfo api, set IS_INQUIRING to true");
         
         (new NetworkRequests.SingleStringRequest(ConsultationModeUnit.getBrandRegion()))
            .getDeviceInfo().map(response -> {
               return checkBoundDevices(response);
            }).doFinally(() -> {
               clearInquiring();
            }).subscribe((Consumer<Boolean>) (isCorrect-> {
               onDeviceStatusChecked(isCorrect);
            }), (io.reactivex.functions.Consumer<Throwable>) (e-> {
               onDeviceStatusError(e);
            }));
      }
   }
   
   // The device status is correct when this device's UMA id is among the bound devices.
   private static Boolean checkBoundDevices(DeviceInfoResponse response) throws Exception {
      // Raw collection of device ids; contains compares with equals, so the match is exact string
      // equality.
      Collection collection = new ArrayList<>();
      if (response == null) {
         Log.debug("StatusMonitor", "getDeviceInfoResponse is null");
         return false;
      } else {
         List<DeviceInfoResponse.BindDevice> bindDevicesLists =  response.getResult().getBindDevices();
         if (CollectionUtils2.isEmpty(bindDevicesLists)) {
            Log.debug("StatusMonitor", "bindDevices is empty");
            return false;
         } else {
            Iterator bindDeviceIt = bindDevicesLists.iterator();
            
            String deviceUMAID;
            while(bindDeviceIt.hasNext()) {
               DeviceInfoResponse.BindDevice bindDevice = (DeviceInfoResponse.BindDevice)bindDeviceIt.next();
               Log.debug("StatusMonitor", "bindDevice.getId(): " + bindDevice.getId() + "\n" + "bindDevice.getDeviceName(): " + bindDevice.getDeviceName() + "\n" + "bindDevice.getDeviceId(): " + bindDevice.getDeviceId());
               // Every bound device id is gathered first and then compared once against this
               // device's id.
               collection.add(bindDevice.getDeviceId());
            }
   
            deviceUMAID = UMAUniqueID.getId(AppContext.getContext());
            Log.debug("StatusMonitor", "deviceUMAID: " + deviceUMAID);
            // For example, bound ids "a" and "b" give true for UMA id "b" and false for "c".
            return collection.contains(deviceUMAID);
         }
      }
   }
   
   private static void clearInquiring() throws Exception {
      Log.debug("StatusMonitor", "DoFinally, set IS_INQUIRING to false");
      isInquiring.set(false);
   }
   
   private static void onDeviceStatusChecked(Boolean isCMDeviceStatusCorrect) throws Exception {
      Log.debug("StatusMonitor", "onSuccess, set IS_CM_DEVICE_STATUS_CORRECT and call SHOW_STATUS_CHANGING_SUBJECT onNext, isCMDeviceStatusCorrect: " + isCMDeviceStatusCorrect);
      // The status is persisted before it is emitted, so a subscriber that reads the preference
      // during onNext sees the new value.
      PreferenceHelper.setCMDeviceStatusCorrect(isCMDeviceStatusCorrect);
      statusChangingSubject.onNext(isCMDeviceStatusCorrect);
   }
   
   private static void onDeviceStatusError(Throwable error) throws Exception {
      Log.debug("StatusMonitor", "onError, Something wrong when device's status checking", error);
      // The preference is left unchanged and its stored value is re-emitted, so subscribers still
      // get a status after a failure.
      statusChangingSubject.onNext(PreferenceHelper.isCMDeviceStatusCorrect());
   }
   
   public static void showReselectStoreAndDevicePrompt(Activity activity) {
      Log.debug("StatusMonitor", "Enter showReselectStoreAndDevicePrompt(), activity: " + activity + "\n" + "HangUp.filter(activity):" + PermissionChecker.filter(activity).pass());
      // When the filter does not pass, no dialog is shown and isIdling stays as it was, so checks
      // keep running.
      if (!PermissionChecker.filter(activity).pass()) {
         return;
      }
   
      // compareAndSet lets only one prompt appear; a second call while idling shows nothing.
      if (isIdling.compareAndSet(false, true)) {
         Log.debug("StatusMonitor", "Show ReselectStoreAndDevicePrompt, set IS_IDLING to true");
         (new AlertDialog.Builder(activity)).setDefaultStyle().setMessage(R.string.consultation_reselect_store_prompt).setPositiveButton(R.string.dialog_Ok, (di, i)->{
            onReselectPromptDismissed(di, i);
         }).setCancelable(false).show();
      }
   }
   
   // The device status is checked again after the configured number of minutes.
   private static void onReselectPromptDismissed(DialogInterface di, int i) {
      Log.debug("StatusMonitor", "ReselectStoreAndDevicePrompt dialog dismiss");
      // The configured value is read as an int number of minutes and converted to milliseconds,
      // e.g. 5 gives 300000 ms.
      AppContext.postDelayed(() -> {
         recheckDeviceStatus();
      }, TimeUnit.MINUTES.toMillis(Integer.valueOf(TestConfigHelper.getInstance().getReselectPromptDelayMinutes()).intValue()));
   }
   
   private static void recheckDeviceStatus() {
      Log.debug("StatusMonitor", "CheckDeviceStatus after postDelayed");
      // Resetting must come first, or checkDeviceStatus would return early because isIdling is
      // still true.
      resetIdling();
      checkDeviceStatus();
   }
}
