/*
 * Holds the url, time, type, message and title of a push payload, copied once from a string map
 * and exposed only through getters. The fields carry PIArg markers, and the class is Serializable.
 * Equality and hashing are by value over all five fields, with null treated as a value of its own.
 */
package com.jallafen.android.common.push;

import com.lorretor.android.powerinflater.bundle.PIArg;

import java.io.Serializable;
import java.util.Map;

public class DSInnerNotification implements Serializable {
    @PIArg
    private String url;
    @PIArg
    private String time;
    @PIArg
    private String type;
    @PIArg
    private String message;
    @PIArg
    private String title;

    /**
     * Reads exactly these five keys; other entries are ignored and absent keys leave the field
     * null, while a null map throws NullPointerException.
     */
    public DSInnerNotification(Map<String, String> data) {
        this.url = data.get("url");
        this.time = data.get("time");
        this.type = data.get("type");
        this.message = data.get("message");
        this.title = data.get("title");
    }

    public String getUrl() {
        return url;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DSInnerNotification that = (DSInnerNotification) o;

        // Each field check counts two nulls as equal and a null against a non-null as different.
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (time != null ? !time.equals(that.time) : that.time != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes fields in url, time, type, message, title order with multiplier 31; a null field
        // adds 0, so objects equal under equals always hash alike.
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
