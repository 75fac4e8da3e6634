package com.jallafen.android.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.NetworkUtils;

import java.util.ArrayList;

/**
 * Watches connectivity and tells its listeners each time the device goes on or off line.
 */
public class NetworkReceiver extends BroadcastReceiver {
    private static NetworkReceiver sReceiver;

    private final ArrayList<InternetConnectionChangedListener> mListeners = new ArrayList<InternetConnectionChangedListener>();
    /**
     * Null until the receiver is registered; afterwards it holds the last state that was reported.
     */
    private Boolean mConnected;
    private Context mRegisteredContext;

    /**
     * Registered with the application once it exists (again if the application was created
     * anew), starting from the current state.
     */
    public static synchronized NetworkReceiver getSharedReceiver() {
        if (sReceiver == null) {
            sReceiver = new NetworkReceiver();
        }
        Context context = Application.getInstance();
        // Comparing the context stops repeated calls from registering again. A new application
        // instance gets its own registration and a freshly read state.
        if (context != null && context != sReceiver.mRegisteredContext) {
            sReceiver.mRegisteredContext = context;
            // The state is read before registering. The sticky connectivity broadcast delivered on
            // registration then matches it and is dropped as a repeat.
            sReceiver.mConnected = NetworkUtils.haveNetworkConnection(context);
            context.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return sReceiver;
    }

    public void addInternetConnectionChangedListener(InternetConnectionChangedListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * A broadcast that repeats the last known state is not passed on. Any instance (one declared
     * in a manifest too) reports through the shared receiver's listeners.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        getSharedReceiver().connectionChanged(NetworkUtils.haveNetworkConnection(context));
    }

    private void connectionChanged(boolean isConnected) {
        ArrayList<InternetConnectionChangedListener> listeners;
        synchronized (mListeners) {
            // A null state means nothing has been seen yet, so the first report always goes out.
            if (mConnected != null && mConnected == isConnected) {
                return;
            }
            mConnected = isConnected;
            // Listeners are called on a copy, outside the lock, so one of them may add another
            // listener without a ConcurrentModificationException. A listener added during the
            // calls misses this change.
            listeners = new ArrayList<InternetConnectionChangedListener>(mListeners);
        }
        for (InternetConnectionChangedListener listener : listeners) {
            listener.internetConnectionChanged(isConnected);
        }
    }

    public interface InternetConnectionChangedListener {
        void internetConnectionChanged(boolean isConnected);
    }
}
