/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): receives
 * one object from an asynchronous call.
 */
package com.activeandroid.interfaces;

public interface ObjectReceiver<T> {
    void onObjectReceived(T object);
}
