package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.InitServiceRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UpgradeDialogUnit;
import com.google.common.io.CharStreams;
import com.pf.common.network.NetworkTaskManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's init call, run by the network task manager: asks the init service of the current
 * server and keeps its response for the rest of the process.
 */
public final class YMKInitDomainHandler implements NetworkTaskManager.InitHandler {

    private static volatile DomainResponse response;

    /** The latest init response, or null before the first one arrives. */
    public static DomainResponse getResponse() {
        return response;
    }

    /** Keeps the response and hands on its upgrade prompt and latest version. */
    static void setResponse(DomainResponse newResponse) {
        response = newResponse;
        UpgradeDialogUnit.setUpgradeInfo(newResponse == null ? null : newResponse.getUpgradeInfo());
        if (newResponse != null) {
            QuickLaunchPreferenceHelper.setLatestVersion(newResponse.getAppVersion());
        }
    }

    /** Calls the init service; gives the response JSON, also kept in the preferences. */
    @Override
    public String init() throws Exception {
        String url = InitServiceRequests.urlProvider(YMKNetworkAPI.getServerUrl()).get().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("init: HTTP " + code);
            }
            String json;
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                json = CharStreams.toString(reader);
            }
            setResponse(InitServiceRequests.responseConverter().convert(json));
            PreferenceHelper.setInitDomainResponse(json);
            return json;
        } finally {
            connection.disconnect();
        }
    }
}
