package com.jallafen.android.common.responses;

/**
 * Told the outcome of a request: the answer, or what went wrong.
 */
public interface RequestReceiver<OBJECT, ERROR> {
    void onObjectReceived(OBJECT object);

    void onErrorReceived(ERROR error);
}
