// Stand-in for the push service's message: it carries the data map of one push. There is no push
// infrastructure here; a message is made with its data and handed to the service's
// onMessageReceived directly.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }
}
