/*
 * Backend stand-in, part of the local test server in this package: a generic in-memory
 * store of JSON objects, one table per collection, filled from seed.json at start.
 */
package com.jallafen.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Store {

    private final Map<String, Map<Long, JSONObject>> mTables = new HashMap<>();
    private final Map<String, Long> mSequences = new HashMap<>();
    private final Map<String, JSONObject> mObjects = new HashMap<>();

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Top-level arrays of the seed become tables (ids kept), top-level objects named objects. */
    void load(JSONObject seed) {
        mTables.clear();
        mSequences.clear();
        mObjects.clear();
        for (String key : seed.keySet()) {
            Object value = seed.get(key);
            if (value instanceof JSONArray) {
                for (Object row : (JSONArray) value) {
                    insert(key, (JSONObject) row);
                }
            } else if (value instanceof JSONObject) {
                mObjects.put(key, (JSONObject) value);
            }
        }
    }

    JSONObject object(String name) {
        JSONObject o = mObjects.get(name);
        return o == null ? new JSONObject() : o;
    }

    private Map<Long, JSONObject> table(String name) {
        Map<Long, JSONObject> t = mTables.get(name);
        if (t == null) {
            t = new LinkedHashMap<>();
            mTables.put(name, t);
        }
        return t;
    }

    List<JSONObject> all(String name) {
        return new ArrayList<>(table(name).values());
    }

    List<JSONObject> where(String name, Predicate<JSONObject> test) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(name).values()) {
            if (test.test(row)) rows.add(row);
        }
        return rows;
    }

    JSONObject first(String name, Predicate<JSONObject> test) {
        for (JSONObject row : table(name).values()) {
            if (test.test(row)) return row;
        }
        return null;
    }

    JSONObject get(String name, long id) {
        return table(name).get(id);
    }

    long nextId(String name) {
        long id = mSequences.getOrDefault(name, 0L) + 1;
        mSequences.put(name, id);
        return id;
    }

    /** Gives the row an id when it has none and stamps created_at/updated_at when missing. */
    JSONObject insert(String name, JSONObject row) {
        long id = row.getLongValue("id");
        if (id <= 0) {
            id = nextId(name);
            row.put("id", id);
        } else if (id > mSequences.getOrDefault(name, 0L)) {
            mSequences.put(name, id);
        }
        long now = now();
        if (!row.containsKey("created_at")) row.put("created_at", now);
        if (!row.containsKey("updated_at")) row.put("updated_at", row.get("created_at"));
        table(name).put(id, row);
        return row;
    }

    JSONObject touch(JSONObject row) {
        row.put("updated_at", now());
        return row;
    }

    boolean remove(String name, long id) {
        return table(name).remove(id) != null;
    }

    static JSONObject copy(JSONObject o) {
        return JSON.parseObject(JSON.toJSONString(o));
    }
}
