/*
 * Turns a server error answer into one line of text for the user. It tries the answer's message
 * first, then flattens its errors, however nested, into a single space-joined string.
 */
package com.jallafen.android.common.responses;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.util.ArrayList;
import java.util.List;

public class AppResponseHelper {

    /**
     * The answer's "message"; without one its "errors" (a list, or lists by field, e.g.
     * {"email":["is invalid"]} gives "email is invalid"), joined by spaces; else a generic text.
     */
    public static String getErrorMessage(JSONObject json) {
        String message = Api.extractErrorMessage(json);
        // A message made only of spaces counts as none and falls through to the errors.
        if (message.trim().length() > 0) {
            return message;
        }
        List<String> errors = new ArrayList<String>();
        Object value = json == null ? null : json.get("errors");
        if (value instanceof JSONObject) {
            // Fields come in the parsed object's key order, and each error of a field is prefixed
            // with the field's name.
            for (String field : ((JSONObject) value).keySet()) {
                for (String error : texts(((JSONObject) value).get(field))) {
                    errors.add(field + " " + error);
                }
            }
        } else {
            errors.addAll(texts(value));
        }
        if (errors.isEmpty()) {
            return Application.getResourceString(R.string.response_error_generic);
        }
        StringBuilder text = new StringBuilder();
        for (String error : errors) {
            if (text.length() > 0) {
                text.append(" ");
            }
            text.append(error);
        }
        return text.toString();
    }

    /**
     * Flattens nested arrays depth-first into trimmed strings and skips nulls and blank items. For
     * example, ["a", [" b ", ""]] gives [a, b], and a single non-array value gives a one-item
     * list.
     */
    private static List<String> texts(Object value) {
        List<String> texts = new ArrayList<String>();
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                texts.addAll(texts(item));
            }
        } else if (value != null && value.toString().trim().length() > 0) {
            texts.add(value.toString().trim());
        }
        return texts;
    }
}
