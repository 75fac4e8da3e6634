/*
 * Stores API response text on disk through SimpleDiskCache, in an "api" folder under the app's
 * files directory, keyed by a SHA1 hex digest of the normalized URL. Every public method hashes
 * the URL first and returns null, false or nothing when the URL or its hash is null. Disk and
 * parse errors are logged, not thrown. getInstance(Context) must run once before the no-argument
 * getInstance returns anything but null. If opening fails, the cache stays null and each later
 * call ends in its catch block.
 */
package com.jallafen.android.common.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;

import cz.fhucho.android.util.SimpleDiskCache;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Disk cache for API responses, keyed by a SHA1 hash of the request URL.
 */
public class Cache {

    private static final String TAG = "Cache";
    private static Cache instance;
    private static final Integer CACHE_VERSION = 20401;
    private SimpleDiskCache cache;

    public static synchronized Cache getInstance(Context context) {
        if (Cache.instance == null) {
            Cache.instance = new Cache(context);
            Log.i(TAG, "Cache");
        }

        return Cache.instance;
    }

    /**
     * Returns null until the Context overload has run once.
     */
    public static synchronized Cache getInstance() {
        return Cache.instance;
    }

    private Cache(Context context) {
        this.cache = null;

        File dir = context.getFilesDir();
        File cacheDir = new File(dir, "api");

        try {
            // A failure here is logged and leaves cache null.
            this.cache = SimpleDiskCache.open(cacheDir, CACHE_VERSION, 0x20000000);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    public boolean contains(String url) {
        if (url == null) {
            return false;
        }

        // Uses the same hashing as putJson, so a lookup finds what a write stored under an
        // equivalent URL.
        String key = this.urlHash(url);

        if (key == null) {
            return false;
        }

        try {
            return cache.contains(key);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return false;
    }

    public JSONArray getArray(final RequestHelper endpoint, final String filter, final Object... params) {
        // Builds the URL from a request helper, filter and params instead of taking it directly.
        String url = AppRequest.getFullHelperUrl(endpoint, filter, params);

        if (url == null) {
            return null;
        }

        String key = this.urlHash(url);

        if (key == null) {
            return null;
        }

        JSONArray json = null;

        try {
            SimpleDiskCache.StringEntry res = cache.getString(key);

            if (res != null) {
                // Parsed strictly as an array; stored text that is not an array is logged and
                // gives null.
                json = JSON.parseArray(res.getString());
            }

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return json;
    }

    public JSON getJson(final String url) {
        if (url == null) {
            return null;
        }

        String key = this.urlHash(url);

        if (key == null) {
            return null;
        }

        JSON json = null;

        try {
            SimpleDiskCache.StringEntry res = cache.getString(key);

            if (res != null) {
                // Returns whatever JSON type the stored text parses to, object or array.
                json = (JSON) JSON.parse(res.getString());
            }

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return json;
    }

    public void putJson(final String url, final JSON json, Map<String, Serializable> userData) {
        if (url == null) {
            return;
        }

        String key = this.urlHash(url);

        if (key == null) {
            return;
        }

        try {
            // The JSON is stored as its string form, with userData alongside it; a null json
            // throws and is only logged.
            cache.put(key, json.toString(), userData);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    public void putString(final String url, final String str, Map<String, Serializable> userData) {
        if (url == null) {
            return;
        }

        String key = this.urlHash(url);

        if (key == null) {
            return;
        }

        try {
            cache.put(key, str, userData);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    public void reset() {
        try {
            // Removes every stored entry; errors are logged.
            cache.clear();
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    /**
     * Normalizes the URL before hashing: the query is parsed and rebuilt through QueryString, and
     * the fragment is dropped. Returns null on any failure.
     */
    private String urlHash(String url) {
        String key = null;

        try {

            // Deconstruct URI
            Uri u = Uri.parse(url);

            // Re-build query
            Map q = QueryString.params(url);

            String query = QueryString.createQueryString(q);

            // Building new URI
            URI uri = new URI(u.getScheme(), u.getAuthority(), u.getPath(), query, null);

            // Calc hash
            MessageDigest digester = MessageDigest.getInstance("SHA1");

            digester.reset();
            // The rebuilt URI is hashed as UTF-8 bytes.
            digester.update(uri.toString().getBytes("UTF-8"));

            byte[] bhash = digester.digest();
            key = this.bin2hex(bhash);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return key;
    }

    private String bin2hex(byte[] data) {
        // Pads to two hex digits per byte, so a 20-byte SHA1 gives 40 characters; e.g. the single
        // byte 0x0a formats with "%02x" as "0a".
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

}
