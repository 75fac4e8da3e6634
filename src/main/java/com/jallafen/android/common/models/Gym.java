package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * Gym embedded in a logged workout's JSON under "gym".
 */
public class Gym implements Serializable {
    protected Long gymId = 0L;
    protected String name = "";
    protected String city = "";

    public Gym(JSONObject json) {
        if (json.getLong("id") != null) gymId = json.getLong("id");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("city") != null) city = json.getString("city");
    }

    public Long getGymId() { return gymId; }

    /**
     * Name and city, e.g. "Harbour Fitness, Bergen"; the city is left out when unknown.
     */
    public String gymSummary() {
        // The fields are never null, so length() is safe here. Only a name gives the name, only
        // "Bergen" gives "Bergen", and neither gives "".
        if (city.length() < 1) return name;
        if (name.length() < 1) return city;
        return name + ", " + city;
    }
}
