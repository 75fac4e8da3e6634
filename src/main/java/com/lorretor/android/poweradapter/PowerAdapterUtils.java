/*
 * Builds or reuses adapter row views by reflection. Any failure to construct a view becomes an
 * unchecked exception, so adapters calling getView need no checked exception handling.
 */
package com.lorretor.android.poweradapter;

import android.content.Context;
import android.view.View;

import java.lang.reflect.InvocationTargetException;

public class PowerAdapterUtils {

    /**
     * Reuses convertView when it is a viewClass, otherwise builds a new one through the class's
     * public (Context) constructor.
     */
    public static <VIEW_CLASS extends View> VIEW_CLASS getView(Class<VIEW_CLASS> viewClass, Context context, View convertView) {
        // isInstance is false for null, so a missing convertView always leads to a new view.
        if (viewClass.isInstance(convertView)) {
            return viewClass.cast(convertView);
        }
        try {
            return viewClass.getConstructor(Context.class).newInstance(context);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so an exception thrown by the view's own constructor surfaces
            // as itself rather than wrapped.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(viewClass.getName() + " needs a public (Context) constructor", e);
        }
    }
}
