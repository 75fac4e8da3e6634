// Stand-in for the push service's token source: the token is a random one made here, kept for the
// life of the process until deleteInstanceId. Nothing is registered anywhere.
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final SecureRandom mRandom = new SecureRandom();
    private String mToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * Never null, unlike the real call before registration finishes.
     */
    public synchronized String getToken() {
        if (mToken == null) {
            byte[] bytes = new byte[32];
            mRandom.nextBytes(bytes);
            StringBuilder sb = new StringBuilder("local:");
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            mToken = sb.toString();
        }
        return mToken;
    }

    /**
     * Drops the token; the next getToken makes a new one.
     */
    public synchronized void deleteInstanceId() throws IOException {
        mToken = null;
    }
}
