package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Stands in for the maker's response converter: turns a response body into a result. The nested
 * converters hand the parsing to Gson or keep the text.
 */
public interface ResponseConverter<T> {
    T convert(String response);

    /** Parses the body with Gson into the token's type. */
    class GsonConverter<T> implements ResponseConverter<T> {
        private final Gson gson;
        private final TypeToken<T> type;

        public GsonConverter(Gson gson, TypeToken<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public T convert(String response) {
            return gson.fromJson(response, type.getType());
        }
    }

    /** Like GsonConverter. */
    class JsonConverter<T> extends GsonConverter<T> {
        public JsonConverter(Gson gson, TypeToken<T> type) {
            super(gson, type);
        }
    }

    /** Keeps the body as it is. */
    class StringConverter implements ResponseConverter<String> {
        @Override
        public String convert(String response) {
            return response;
        }
    }

    class StringResponse extends StringConverter {
    }
}
