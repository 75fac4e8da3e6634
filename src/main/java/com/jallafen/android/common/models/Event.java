/*
 * Models one calendar entry read from JSON: who owns it, the object it refers to, display text and
 * image, a free-form data object and a date. The constructor applies defaults first, so every
 * getter returns a value even when keys are missing. Dates are read as UTC calendar days. index
 * fetches the calendar list through the Api singleton and resolves the promise with the response
 * holding the parsed events.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class Event implements Serializable {
    protected Long ownerId;
    protected Long objectId;
    protected String objectType;
    protected String text;
    protected String imageUrl;
    protected JSONObject data;

    protected LocalDate date;

    /**
     * The data default is an empty JSONObject, so planWorkoutId can always query it.
     */
    public Event(JSONObject json) {
        // Initialize values
        ownerId = 0L;
        objectId = 0L;
        objectType = "";
        text = "";
        imageUrl = "";
        data = new JSONObject();
        date = new LocalDate(0);

        if (json.getLong("owner_id") != null) ownerId = json.getLong("owner_id");
        if (json.getLong("object_id") != null) objectId = json.getLong("object_id");
        if (json.getString("object_type") != null) objectType = json.getString("object_type");
        if (json.getString("text") != null) text = json.getString("text");
        if (json.getString("image") != null) imageUrl = json.getString("image");
        if (json.getJSONObject("data") != null) data = json.getJSONObject("data");

        // Seconds are scaled to milliseconds and read in UTC, so the calendar day does not shift
        // with the device time zone.
        if (json.getLong("date") != null) {
            Long dateSeconds = json.getLong("date");
            if (dateSeconds != null) {
                date = new LocalDate(dateSeconds * 1000, DateTimeZone.UTC);
            }
        }
    }

    public Long getOwnerId() { return ownerId; }

    public Long getObjectId() { return objectId; }

    public String getObjectType() { return objectType; }

    public String getText() { return text; }

    public String getImageUrl() { return imageUrl; }

    public LocalDate getDate() { return date; }

    /**
     * fastjson's getLongValue gives 0 when the key is absent, so 0 means no workout is linked.
     */
    public Long planWorkoutId() {
        return data.getLongValue("plan_workout_id");
    }

    /**
     * Formats the stored date with a Joda pattern in UTC, matching how the date was built.
     */
    public String formatEventDate(String format) {
        return DateTimeFormat.forPattern(format).withZoneUTC().print(date);
    }

    // Static methods
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject<Event, List<Event>, List<Event>>();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/calendar";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                }
                else {
                    List<Event> events = Api.jsonArrayToList((JSONArray)response.getJson(), Event.class);
                    response.setResult(events);
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

}
