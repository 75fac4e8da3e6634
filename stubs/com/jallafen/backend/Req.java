/*
 * Backend stand-in, part of the local test server in this package: one parsed HTTP
 * request. Query strings, form-urlencoded and multipart bodies are read with Rails-style keys
 * (user[email], with_ids[]) into fastjson objects; a body starting with { or [ is read as JSON,
 * whatever its Content-Type says (Volley labels form bodies application/json).
 */
package com.jallafen.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Req {

    /** Ends a request with an HTTP status and a message. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final String method;
    final String path;
    final List<String> segments = new ArrayList<>();
    final JSONObject query = new JSONObject();
    final JSONObject body = new JSONObject();
    final Map<String, byte[]> files = new HashMap<>();
    final String token;
    final String cookieToken;

    Req(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod().toUpperCase();
        path = exchange.getRequestURI().getRawPath();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(decode(s));
        }
        parseForm(query, exchange.getRequestURI().getRawQuery());
        token = exchange.getRequestHeaders().getFirst("API-TOKEN");
        String cookie = null;
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("backend_session")) cookie = kv[1];
                }
            }
        }
        cookieToken = cookie;
        byte[] raw = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(raw, type);
        } else {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                body.putAll(JSON.parseObject(text));
            } else if (text.startsWith("[")) {
                body.put("_array", JSON.parseArray(text));
            } else {
                parseForm(body, text);
            }
        }
    }

    String segment(int i) {
        return i < segments.size() ? segments.get(i) : null;
    }

    /** The ids of a parameter sent as "1,2,3", as key[]=1&key[]=2 or as a JSON array. */
    static List<Long> ids(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value == null) return ids;
        List<Object> parts = new ArrayList<>();
        if (value instanceof JSONArray) {
            parts.addAll((JSONArray) value);
        } else {
            for (String s : value.toString().split(",")) parts.add(s);
        }
        for (Object part : parts) {
            try {
                ids.add(Long.parseLong(String.valueOf(part).trim()));
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return ids;
    }

    static boolean truthy(Object value) {
        if (value == null) return false;
        String s = value.toString().trim().toLowerCase();
        return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void parseForm(JSONObject into, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            put(into, decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    /** Puts a value under a Rails-style key: a[b][c] nests objects, a[] appends to an array. */
    static void put(JSONObject into, String key, Object value) {
        int open = key.indexOf('[');
        if (open <= 0) {
            into.put(key, value);
            return;
        }
        String head = key.substring(0, open);
        String rest = key.substring(open);
        if (rest.startsWith("[]")) {
            Object existing = into.get(head);
            JSONArray array = existing instanceof JSONArray ? (JSONArray) existing : new JSONArray();
            array.add(value);
            into.put(head, array);
            return;
        }
        int close = rest.indexOf(']');
        if (close < 0) {
            into.put(key, value);
            return;
        }
        Object existing = into.get(head);
        JSONObject child = existing instanceof JSONObject ? (JSONObject) existing : new JSONObject();
        into.put(head, child);
        put(child, rest.substring(1, close) + rest.substring(close + 1), value);
    }

    private void parseMultipart(byte[] raw, String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, marker, 0);
        while (pos >= 0) {
            int start = pos + marker.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(raw, marker, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(raw, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // the CRLF before the next boundary
            byte[] content = new byte[Math.max(0, contentEnd - (headersEnd + 4))];
            System.arraycopy(raw, headersEnd + 4, content, 0, content.length);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) {
                    files.put(name, content);
                } else {
                    put(body, name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        String needle = " " + name + "=\"";
        int i = headers.indexOf(needle);
        if (i < 0) {
            needle = ";" + name + "=\"";
            i = headers.indexOf(needle);
        }
        if (i < 0) return null;
        int end = headers.indexOf('"', i + needle.length());
        return end < 0 ? null : headers.substring(i + needle.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
