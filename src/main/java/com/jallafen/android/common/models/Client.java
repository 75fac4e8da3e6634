/*
 * Models a client record read from a JSON object and offers a name and initials for display, plus
 * a static index call that fetches the client list. The constructor fills every field with a
 * default before applying the JSON values, so the getters and displayName never see null. index
 * issues a GET through the shared Api singleton and converts the JSON array into Client objects.
 * It keeps only clients with a positive user id and resolves the promise with the response,
 * carrying the filtered list as its result.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

public class Client implements Serializable {
    protected Long clientId;
    protected Long userId;
    protected String firstName;
    protected String lastName;
    protected String clientName;
    protected String imageUrl;

    protected DateTime createdAt;
    protected DateTime updatedAt;

    /**
     * Defaults first, so a missing key leaves 0, an empty string or the epoch instead of null.
     */
    public Client(JSONObject json) {
        // Initialize values
        clientId = 0L;
        userId = 0L;
        firstName = "";
        lastName = "";
        clientName = "";
        imageUrl = "";
        createdAt = new DateTime(0);
        updatedAt = new DateTime(0);

        if (json.getLong("client_id") != null) clientId = json.getLong("client_id");
        if (json.getLong("user_id") != null) userId = json.getLong("user_id");
        if (json.getString("first_name") != null) firstName = json.getString("first_name");
        if (json.getString("last_name") != null) lastName = json.getString("last_name");
        if (json.getString("client_name") != null) clientName = json.getString("client_name");
        if (json.getString("client_app_image") != null) imageUrl = json.getString("client_app_image");

        // The API sends seconds; multiplying by 1000 gives the milliseconds that DateTime expects.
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

    public Long getClientId() { return clientId; }

    public Long getUserId() { return userId; }

    public String getFirstName() { return firstName; }

    public String getLastName() { return lastName; }

    public String getClientName() { return clientName; }

    public String getImageUrl() { return imageUrl; }

    public DateTime getCreatedAt() { return createdAt; }

    public DateTime getUpdatedAt() { return updatedAt; }

    /**
     * Joins first and last name with a space only when both are present. For example, first "" and
     * last "Lee" gives "Lee", and "Ana" with "Lee" gives "Ana Lee".
     */
    public String displayName() {
        String name = "";

        if (firstName.length() > 0) {
            name += firstName;
        }

        if (name.length() > 0 && lastName.length() > 0) {
            name += " ";
        }

        if (lastName.length() > 0) {
            name += lastName;
        }

        // The client name is used only when both personal names are empty.
        if (name.length() < 1 && clientName != null && clientName.length() > 0) {
            name = clientName;
        }

        return name;
    }

    /**
     * Takes the first letter of the first and last whitespace-separated words, upper-cased: "ana
     * maria lee" gives "AL" and "ana" gives "A".
     */
    public String initials() {
        String displayName = displayName();
        String[] parts = displayName.trim().split("\\s+");
        // An empty or blank name splits into a single empty string, so this returns "" instead of
        // failing on substring.
        if (parts.length == 0 || parts[0].length() == 0) {
            return "";
        }
        String initials = parts[0].substring(0, 1).toUpperCase();
        initials += parts[parts.length - 1].substring(0, 1).toUpperCase();

        // With one word, first and last are the same part, so only one letter is kept instead of a
        // doubled one.
        if (parts.length == 1) {
            initials = parts[0].substring(0, 1).toUpperCase();
        }

        return initials;
    }

    // Static methods
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        // The promise resolves with the Api response, not with the list; callers read the filtered
        // clients from its result.
        final Deferred deferred = new DeferredObject<Client, List<Client>, List<Client>>();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/clients";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                }
                else {
                    List<Client> clients = Api.jsonArrayToList((JSONArray)response.getJson(), Client.class);

                    // Keep only clients that have a user id.
                    List<Client> filteredClients = new ArrayList<>(Collections2.filter(clients,
                            new Predicate<Client>() {
                                @Override
                                public boolean apply(Client user) {
                                    // Because the constructor defaults userId to 0, records
                                    // without a user_id are dropped here.
                                    return user.getUserId() > 0;
                                }
                            }
                    ));
                    response.setResult(filteredClients);
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

}
