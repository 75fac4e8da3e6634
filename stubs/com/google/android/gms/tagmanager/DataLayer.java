// Stand-in for the tag-manager analytics data layer: pushed events are kept in memory, in order,
// and logged to Logcat; get(key) reads back the latest value pushed under a key. Nothing leaves
// the machine.
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {
    private static final String TAG = "DataLayer";

    private final List<Map<String, Object>> mEvents = new ArrayList<Map<String, Object>>();

    DataLayer() {
    }

    /**
     * Builds a map from alternating keys and values.
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("mapOf needs an even number of arguments");
        }

        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (!(keysAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + keysAndValues[i]);
            }
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Records the event under the key "event" together with the given values.
     */
    public synchronized void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> event = new HashMap<String, Object>(update);
        event.put("event", eventName);
        mEvents.add(event);
        Log.d(TAG, "" + event);
    }

    /**
     * The value of the latest pushed event that has the key, or null.
     */
    public synchronized Object get(String key) {
        // Top-level keys only; the real data layer also reads dotted paths like a.b.
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            if (mEvents.get(i).containsKey(key)) {
                return mEvents.get(i).get(key);
            }
        }
        return null;
    }
}
