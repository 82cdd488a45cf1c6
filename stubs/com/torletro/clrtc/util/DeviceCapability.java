package com.torletro.clrtc.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for outside code: the real-time video library's list of device capabilities, read
 * from a raw resource of one device entry a line.
 */
public final class DeviceCapability {
    private static volatile List<String> devices = Collections.emptyList();

    private DeviceCapability() {
    }

    public static void init(Context context, int rawResId) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawResId), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w("DeviceCapability", "device list not read", e);
        }
        devices = Collections.unmodifiableList(lines);
    }
}
