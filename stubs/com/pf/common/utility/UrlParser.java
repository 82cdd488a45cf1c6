package com.pf.common.utility;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the maker's URL builder: a base URL with ordered query parameters (a name may
 * repeat), plus the form fields, file parts and content type of a POST body.
 */
public class UrlParser {
    /** A file part of a multipart body. */
    public static final class FilePart {
        public final String name;
        public final byte[] data;
        public final String mimeType;
        public final String fileName;

        FilePart(String name, byte[] data, String mimeType, String fileName) {
            this.name = name;
            this.data = data;
            this.mimeType = mimeType;
            this.fileName = fileName;
        }
    }

    private final String base;
    private final List<Map.Entry<String, String>> params = new ArrayList<>();
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final List<FilePart> files = new ArrayList<>();
    private String contentType;

    public UrlParser(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        String query = uri.getEncodedQuery();
        int q = url == null ? -1 : url.indexOf('?');
        base = url == null ? "" : q < 0 ? url : url.substring(0, q);
        if (query != null) {
            for (String name : uri.getQueryParameterNames()) {
                for (String v : uri.getQueryParameters(name)) {
                    params.add(new java.util.AbstractMap.SimpleEntry<>(name, v));
                }
            }
        }
    }

    /** Adds a query parameter; a null value adds nothing. */
    public UrlParser addParameter(String name, Object value) {
        if (value != null) {
            params.add(new java.util.AbstractMap.SimpleEntry<>(name, String.valueOf(value)));
        }
        return this;
    }

    public UrlParser addParam(String name, Object value) { return addParameter(name, value); }
    public UrlParser add(String name, Object value) { return addParameter(name, value); }
    public UrlParser appendQueryParameter(String name, Object value) { return addParameter(name, value); }
    public UrlParser addQueryParameter(String name, Object value) { return addParameter(name, value); }

    /** Replaces every value of the parameter by this one. */
    public UrlParser setParameter(String name, Object value) {
        for (Iterator<Map.Entry<String, String>> it = params.iterator(); it.hasNext(); ) {
            if (it.next().getKey().equals(name)) {
                it.remove();
            }
        }
        return addParameter(name, value);
    }

    public String getParameter(String name) {
        for (Map.Entry<String, String> e : params) {
            if (e.getKey().equals(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public String getScheme() {
        return Uri.parse(base).getScheme();
    }

    /** Adds a form field of the request body. */
    public UrlParser addField(String name, Object value) {
        fields.put(name, String.valueOf(value));
        return this;
    }

    public UrlParser addFile(String name, byte[] data, String mimeType, String fileName) {
        files.add(new FilePart(name, data, mimeType, fileName));
        return this;
    }

    public UrlParser addFilePart(String name, byte[] data, String mimeType, String fileName) {
        return addFile(name, data, mimeType, fileName);
    }

    public UrlParser setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public List<FilePart> getFiles() {
        return files;
    }

    /** Whether the request carries a body (fields, files or a content type). */
    public boolean hasBody() {
        return contentType != null || !fields.isEmpty() || !files.isEmpty();
    }

    public String getBaseUrl() {
        return base;
    }

    /** The encoded query, without the leading '?'. */
    public String toParameterString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
        }
        return sb.toString();
    }

    public String toUrlString() {
        String q = toParameterString();
        return q.isEmpty() ? base : base + '?' + q;
    }

    public String getUrl() { return toUrlString(); }
    public String url() { return toUrlString(); }
    public String toUrl() { return toUrlString(); }
    public String build() { return toUrlString(); }
    public String buildUrl() { return toUrlString(); }

    @Override
    public String toString() {
        return toUrlString();
    }
}
