/*
 * Acts as the trainer account from outside the app: it signs in over HTTP for a token, then posts
 * a message to the given receiver and returns the id the server gives the new conversation.
 */
package com.jallafen.android.common.fragments;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.backend.BackendServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in's trainer writing to a user straight over HTTP, outside the app: the stand-in gives
 * the receiver a notification linking to the new conversation.
 */
public final class TrainerMessages {

    private TrainerMessages() {
    }

    /** Sends the message and answers the new conversation's id. */
    public static long send(String receiverId, String body) throws Exception {
        // Sign-in sends no token; the auth_token in its answer authorises the message post.
        String token = post("/users/sign_in", "{\"email\":\"trainer@example.com\",\"password\":\"trainer123\"}", null)
                .getString("auth_token");
        JSONObject message = new JSONObject();
        message.put("subject", "Schedule");
        message.put("body", body);
        message.put("receiver_id", receiverId);
        JSONObject in = new JSONObject();
        // The body nests the fields under a "message" key.
        in.put("message", message);
        return post("/messages", in.toJSONString(), token).getLongValue("id");
    }

    /**
     * A null token leaves the API-TOKEN header off.
     */
    private static JSONObject post(String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.API_BASE + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("API-TOKEN", token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the calling test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
