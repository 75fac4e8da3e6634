/*
 * Wraps a plain value in an already resolved jdeferred Promise, so code that expects a Promise
 * gets that value at once.
 */
package com.jallafen.android.common.utils;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class PromiseUtils
{
    public static <T> Promise<T, ?, ?> promiseWithValue(T value)
    {
        Deferred<T, ?, ?> deferred = new DeferredObject<>();
        deferred.resolve(value);
        return deferred.promise();
    }

}
