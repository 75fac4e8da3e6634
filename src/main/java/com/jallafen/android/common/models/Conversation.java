/*
 * Models a message thread parsed from JSON, with its participants and nested Message objects, plus
 * static calls that list, fetch, create and delete threads. The constructor sets defaults and then
 * fills lists from the JSON arrays, so participants and messages are never null after
 * construction. getPeerId uses the current user from User to pick the other participant. Every
 * static call wraps an Api callback in a jdeferred promise: errors reject it, and success resolves
 * it with the Api response, whose result holds any parsed model.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

public class Conversation implements Serializable {
    protected Long conversationId;
    protected String subject;
    protected List<Long> participants;
    protected List<Message> messages;

    protected DateTime createdAt;
    protected DateTime updatedAt;

    /**
     * Timestamps arrive in seconds and are scaled to milliseconds; missing ones stay at the epoch.
     */
    public Conversation(JSONObject json) {
        // Initialize values
        conversationId = 0L;
        subject = "";
        participants = new ArrayList<>();
        messages = new ArrayList<>();

        createdAt = new DateTime(0);
        updatedAt = new DateTime(0);

        if (json.getLong("id") != null) conversationId = json.getLong("id");
        if (json.getString("subject") != null) subject = json.getString("subject");

        // Participant ids are copied in array order, which getPeerId relies on for its fallback.
        if (json.getJSONArray("participants") != null) {
            JSONArray participantsArray = json.getJSONArray("participants");
            for (int i = 0; i < participantsArray.size(); i++) {
                Long participant = participantsArray.getLong(i);
                participants.add(participant);
            }
        }

        if (json.getJSONArray("messages") != null) {
            JSONArray messagesArray = json.getJSONArray("messages");
            for (int i = 0; i < messagesArray.size(); i++) {
                JSONObject messageJson = messagesArray.getJSONObject(i);
                // Each element is handed to the Message constructor, so message parsing rules live
                // there.
                Message message = new Message(messageJson);
                messages.add(message);
            }
        }

        if (json.getLong("created_at") != null) {
            Long createdAtSeconds = json.getLong("created_at");
            if (createdAtSeconds != null) {
                createdAt = new DateTime(createdAtSeconds * 1000);
            }
        }
        if (json.getLong("updated_at") != null) {
            Long updatedAtSeconds = json.getLong("updated_at");
            if (updatedAtSeconds != null) {
                updatedAt = new DateTime(updatedAtSeconds * 1000);
            }
        }
    }

    public Long getConversationId() { return conversationId; }

    public String getSubject() { return subject; }

    public List<Long> getParticipants() { return participants; }

    public List<Message> getMessages() { return messages; }

    public DateTime getCreatedAt() { return createdAt; }

    public DateTime getUpdatedAt() { return updatedAt; }

    /**
     * Returns the first participant whose id differs from the current user's. For example, with
     * participants [7, 12] and current user 7 it returns 12.
     */
    public Long getPeerId() {
        Long userId = User.currentUser().getUserId();

        for (Long participant : participants) {
            if (!participant.equals(userId)) {
                return participant;
            }
        }
        // Reached when every participant is the current user, for example [7], so that user's id
        // comes back; an empty list gives null.
        if (participants != null && participants.size() > 0) {
            return participants.get(0);
        }

        return null;
    }

    // Static methods
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject<Conversation, List<Conversation>, List<Conversation>>();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/conversations";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                }
                else {
                    List<Conversation> conversations = Api.jsonArrayToList((JSONArray)response.getJson(), Conversation.class);
                    response.setResult(conversations);
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * Accepts a null params map and substitutes an empty one before the GET; the id is appended to
     * the path as text.
     */
    public static Promise show(Object conversationId, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject<Conversation, Exception, Conversation>();
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        String url = Application.getInstance().getString(R.string.api_base_url) + "/conversations/" + conversationId;
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                }
                else {
                    JSONObject json = (JSONObject)response.getJson();
                    Conversation conversation = new Conversation(json);
                    response.setResult(conversation);
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * Posts to the messages endpoint, not to conversations, and resolves with the raw response
     * without parsing a Conversation.
     */
    public static Promise create(Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/messages";
        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                }
                else {
                    deferred.resolve(response);
                }
            }

        });
        return deferred.promise();
    }

    /**
     * Resolves first and then starts a fresh conversation listing.
     */
    public static Promise delete(Long conversationId) {
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/conversations/" + conversationId;
        Api.getInstance().delete(url, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                // Errors here reject the promise with the Throwable.
                if (error != null) {
                    deferred.reject(error);
                } else {
                    deferred.resolve(response);
                    // The Ignore cache policy forces the listing to be fetched again after the
                    // deletion; its promise is not kept, so its outcome reaches no caller.
                    index(null, Api.HTTPCachePolicy.Ignore);
                }
            }
        });

        return deferred.promise();
    }
}
