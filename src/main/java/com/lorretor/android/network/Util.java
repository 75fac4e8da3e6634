package com.lorretor.android.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class Util {

    /**
     * Appends params to url as a URL-encoded query string, after '&' when url already has a query;
     * null or empty params leave url as it is.
     */
    public static String formatURL(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // For example, "/a?x=1" with {y: "b c"} gives "/a?x=1&y=b+c". Parameters follow the map's
        // iteration order.
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            // A null key or value is encoded as empty, so a null value gives "key=".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
