/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): receives
 * a list from an asynchronous call.
 */
package com.activeandroid.interfaces;

import java.util.List;

public interface CollectionReceiver<T> {
    void onCollectionReceived(List<T> objects);
}
