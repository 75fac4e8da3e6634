/*
 * Reacts to the end of a task that stops the remote display: it hands the owning service one of
 * two text messages by outcome, then passes a null callback to the service's zza.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class StopRemoteDisplayListener implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService service;

    StopRemoteDisplayListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        // A cancelled task also reports false here, so cancellation takes the same message as
        // failure.
        if (task.isSuccessful()) {
            this.service.zzdn("remote display stopped");
        } else {
            this.service.zzdn("Unable to stop the remote display, result unsuccessful");
        }
        this.service.zza((CastRemoteDisplayServiceCallback) null);
    }
}
