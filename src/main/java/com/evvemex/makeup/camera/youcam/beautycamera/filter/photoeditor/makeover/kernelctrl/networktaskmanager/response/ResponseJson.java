package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.google.gson.Gson;

/** Reads and writes the JSON of the skincare catalog's entries (kept one per id in the key-value caches). */
public final class ResponseJson {
    public static final Converter CONVERTER = new Converter(new Gson());

    private ResponseJson() {
    }

    public static final class Converter {
        private final Gson gson;

        Converter(Gson gson) {
            this.gson = gson;
        }

        /** The value of the JSON text; null for null text. */
        public <T> T fromJson(String json, Class<T> type) {
            return gson.fromJson(json, type);
        }

        public <T> String toJson(T value, Class<T> type) {
            return gson.toJson(value, type);
        }
    }
}
