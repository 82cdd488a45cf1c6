package com.torletro.beautycircle.utility.doserver;

import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for outside code: the consultation server's time and text requests. Sent through
 * DoNetworkManager to the server it names.
 */
public final class DoNetworkMisc {
    /** The keys of the texts the server hands out. */
    public enum KeyOfServerTexts { CALL_PAGE_TITLE }

    private DoNetworkMisc() {
    }

    /** The server's clock. */
    public static class ServerTime {
        private long time;

        public long getTime() {
            return time;
        }
    }

    /** Texts that the server hands out. */
    public static class ServerTexts {
        private List<Text> texts = Collections.emptyList();

        public List<Text> getTexts() {
            return texts;
        }

        /** One text. */
        public static class Text {
            private String text;

            public String getText() {
                return text;
            }
        }
    }

    public static PromisedTask<Void, Void, ServerTime> getServerTime() {
        return DoNetworkManager.get("/consult/serverTime", ServerTime.class);
    }

    public static PromisedTask<Void, Void, ServerTexts> getServerTexts(List<KeyOfServerTexts> keys, java.util.Locale locale) {
        StringBuilder names = new StringBuilder();
        for (KeyOfServerTexts key : keys) {
            names.append(names.length() > 0 ? "," : "").append(key.name());
        }
        return DoNetworkManager.get("/consult/texts", ServerTexts.class, "keys", names.toString(), "locale", String.valueOf(locale));
    }
}
