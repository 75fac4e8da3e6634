package com.jallafen.android.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * App-side list helpers; the general ones live in the library's util.ListUtils.
 */
public class ListUtils {

    /**
     * Builds one object per JSON object of the array through the class's public (JSONObject)
     * constructor and appends them to into, which is returned. Entries that are not JSON objects
     * are skipped; a null array leaves into as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T, L extends List<T>> L getListFromJson(Class<T> objectClass, JSONArray array, L into) {
        if (array == null) {
            return into;
        }
        Constructor<T> constructor;
        try {
            // The constructor is looked up before the loop, so a class without one fails even for
            // an empty array.
            constructor = objectClass.getConstructor(JSONObject.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(objectClass.getName() + " has no public (JSONObject) constructor", e);
        }
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            // An array may hold plain Maps; they are wrapped so the same constructor takes them.
            if (item instanceof Map && !(item instanceof JSONObject)) {
                item = new JSONObject((Map<String, Object>) item);
            }
            if (!(item instanceof JSONObject)) {
                continue;
            }
            try {
                into.add(constructor.newInstance(item));
            } catch (ReflectiveOperationException e) {
                // A failure, including an exception thrown inside the constructor, stops the loop.
                // Objects already added stay in into.
                throw new RuntimeException("Could not build " + objectClass.getName() + " from " + item, e);
            }
        }
        return into;
    }
}
