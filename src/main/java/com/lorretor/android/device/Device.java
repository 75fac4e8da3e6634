/*
 * Opens the system dialer pre-filled with the given number, but only when the telephony service
 * reports a line-one number for this device; returns true exactly when the dialer activity was
 * started.
 */
package com.lorretor.android.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.lorretor.android.common.GlobalContext;

public class Device {

    public static boolean makePhoneCall(final String number) {
        final TelephonyManager tMgr = (TelephonyManager) GlobalContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        final String mPhoneNumber = tMgr.getLine1Number();
        boolean result = false;
        
        if (mPhoneNumber != null) {
            final Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GlobalContext.getContext().startActivity(callIntent);
            result = true;
        }
        
        return result;
    }
    
}
