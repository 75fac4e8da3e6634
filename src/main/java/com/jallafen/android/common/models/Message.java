package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * One message of a Conversation, parsed from the conversation's "messages" array.
 */
public class Message implements Serializable {
    protected Long messageId = 0L;
    protected Long senderId = 0L;
    protected String body = "";
    /**
     * Without updated_at the time is the epoch, instant 0. With it, 1500000000 seconds become
     * 1500000000000 ms in long arithmetic, with no int overflow.
     */
    protected DateTime updatedAt = new DateTime(0);

    public Message(JSONObject json) {
        if (json.getLong("id") != null) messageId = json.getLong("id");
        if (json.getLong("sender_id") != null) senderId = json.getLong("sender_id");
        if (json.getString("body") != null) body = json.getString("body");
        // Seconds from the API, milliseconds for DateTime.
        if (json.getLong("updated_at") != null) updatedAt = new DateTime(json.getLong("updated_at") * 1000);
    }

    public Long getSenderId() { return senderId; }

    public String getBody() { return body; }

    public DateTime getUpdatedAt() { return updatedAt; }

    /**
     * Adds a reply to an existing conversation. The callback gets the updated conversation, or the
     * server's error text ("" when it sent none) with a null conversation.
     */
    public static void createMessage(Long conversationId, String body, final Api.ApiCallback<Conversation, String> callback) {
        // The body goes out nested, as {"message": {"body": ...}}.
        Map<String, Object> message = new HashMap<>();
        message.put("body", body);
        Map<String, Object> params = new HashMap<>();
        params.put("message", message);

        // onBegan runs on the caller's thread before the request is sent.
        callback.onBegan();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/conversations/" + conversationId;
        Api.getInstance().put(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    // A failure always gives a non-null error string, even when the error has no
                    // message, so callers can test the error for null.
                    callback.onResolved(error.getMessage() == null ? "" : error.getMessage(), null);
                } else {
                    // Success passes a null error with the conversation parsed from the reply.
                    callback.onResolved(null, new Conversation((JSONObject) response.getJson()));
                }
            }
        });
    }
}
