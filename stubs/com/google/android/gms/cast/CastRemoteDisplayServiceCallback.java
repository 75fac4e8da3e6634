// Stand-in for the cast SDK's remote-display service callback, the type that the first commit's
// StopRemoteDisplayListener clears on CastRemoteDisplayLocalService. Nothing is cast here.
package com.google.android.gms.cast;

public interface CastRemoteDisplayServiceCallback {
}
