package com.jallafen.android.common.responses;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class UserResponseHelper {

    /**
     * True only for an answer whose "success" is true, a non-zero number or "true"; an answer
     * without it, or with a list of errors there, is a failure.
     */
    public static boolean isSuccess(JSONObject json) {
        Object success = json == null ? null : json.get("success");
        if (success instanceof Boolean) {
            return (Boolean) success;
        }
        if (success instanceof Number) {
            // Any non-zero number counts as success, e.g. 1 or 0.5; only 0 fails.
            return ((Number) success).doubleValue() != 0;
        }
        if (success instanceof String) {
            // Only "true" in any letter case, or "1", succeeds; "yes" and "0" fail.
            return "true".equalsIgnoreCase((String) success) || "1".equals(success);
        }
        return false;
    }

    public static String getErrorMessage(JSONObject json) {
        return AppResponseHelper.getErrorMessage(json);
    }

    /**
     * A profile edit may answer with its errors in "success" itself; the first one is shown.
     */
    public static String getEditProfileErrorMessage(JSONObject json) {
        Object success = json == null ? null : json.get("success");
        // An empty list falls through to the answer's general error message.
        if (success instanceof JSONArray && !((JSONArray) success).isEmpty()) {
            return ((JSONArray) success).getString(0);
        }
        return getErrorMessage(json);
    }
}
