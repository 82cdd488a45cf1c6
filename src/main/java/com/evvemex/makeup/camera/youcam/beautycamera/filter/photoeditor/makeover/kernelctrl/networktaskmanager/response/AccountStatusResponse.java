package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

/**
 * The Gson-mapped reply of a brand switch: whether the account may use the brand.
 */
public class AccountStatusResponse {

    private String status;

    /** Valid only when the server answers OK. */
    public boolean isValid() {
        return "OK".equalsIgnoreCase(status);
    }
}
