package com.jallafen.android.common.objects.search;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * A gym as a logged workout's JSON embeds it under "gym", kept in the database by its id.
 */
public class GymObject extends AppObject {

    public GymObject() {
        super();
    }

    /**
     * The object given is the one under "gym", not the whole workout.
     */
    public GymObject(JSONObject object) {
        super(object);
    }
}
