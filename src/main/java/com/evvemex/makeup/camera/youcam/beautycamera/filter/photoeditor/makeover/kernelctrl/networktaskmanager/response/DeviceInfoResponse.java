package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

/**
 * The Gson-mapped reply of the store lookup: the devices bound to the store's account.
 */
public class DeviceInfoResponse {

    private Result result;

    public Result getResult() {
        return result == null ? new Result() : result;
    }

    /** The reply's payload. */
    public static class Result {
        private List<BindDevice> bindDevices;

        public List<BindDevice> getBindDevices() {
            return bindDevices == null ? Collections.<BindDevice>emptyList() : bindDevices;
        }
    }

    /** A device bound to the account: its record id, name and device (UMA) id. */
    public static class BindDevice {
        private String id;
        private String deviceName;
        private String deviceId;

        public String getId() {
            return id;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
