/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): the
 * Application base that sets up the database when the app starts.
 */
package com.activeandroid.app;

import android.app.Application;

import com.activeandroid.DatabaseHelper;

public class AAApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseHelper.initialize(this);
    }
}
