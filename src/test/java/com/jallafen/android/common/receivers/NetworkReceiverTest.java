/*
 * Checks that listeners of the shared NetworkReceiver hear only real changes of connectivity. The
 * test swaps the shadow ConnectivityManager's active network between wifi and none and sends a
 * CONNECTIVITY_ACTION broadcast after each swap. The listener only appends what it hears to a
 * list, which is compared at the end.
 */
package com.jallafen.android.common.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jallafen.android.common.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkReceiverTest {

    /**
     * The broadcast intent carries no extras, so the new state has to be set on
     * ConnectivityManager before sending it.
     */
    private static void broadcast(NetworkInfo active) {
        Context context = Application.getInstance();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver before the next broadcast, so each change is handled in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenersHearEachChangeOfConnectivityOnce() {
        final List<Boolean> heard = new ArrayList<>();
        NetworkReceiver.getSharedReceiver().addInternetConnectionChangedListener(heard::add);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        // Wifi, none, none, wifi becomes false then true. The first wifi matches the starting
        // state and the second none repeats the first, so neither is reported.
        broadcast(wifi);
        broadcast(null);
        broadcast(null);
        broadcast(wifi);

        // Robolectric starts connected, so the first broadcast repeats the known state.
        assertEquals(Arrays.asList(false, true), heard);
    }
}
