/*
 * Builds, at call time rather than lazily, the query for an app version check. It adds the common
 * parameters, the app version, the device's UMA ID and the caller's last-modified stamp.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.UrlParser;

public class AppVersionRequests {
    /**
     * Unlike the RequestBuilder factories in this package, this returns a ready parser, so every
     * value is read when this method is called. A later change to the language or version is not
     * picked up.
     */
    public static UrlParser lastModifiedRequest(long lastModified) {
        UrlParser parser = new UrlParser(YMKNetworkAPI.getAppVersionUrl());
        YMKNetworkAPI.addCommonParameters(parser);
        parser.addParam("appversion", Value.getAppVersion());
        parser.addParam("umaID", UMAUniqueID.getId(Globals.getInstance().getApplicationContext()));
        // Long.toString writes plain decimal with no grouping, so 1234567 is sent as "1234567" and
        // zero as "0".
        parser.addParam("lastModified", Long.toString(lastModified));
        return parser;
    }
}
