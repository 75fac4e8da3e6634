/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): opens
 * the app's SQLite database; a model's table is made the first time the model is used.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Application.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper sInstance;

    private final Context mContext;
    private final Set<String> mReadyTables = new HashSet<>();

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public static synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance != null && sInstance.mContext == appContext) return;
        if (sInstance != null) sInstance.close();
        sInstance = new DatabaseHelper(appContext);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sInstance == null) {
            throw new IllegalStateException("The database is not set up; the Application must extend AAApplication");
        }
        return sInstance.getWritableDatabase();
    }

    static synchronized SQLiteDatabase open(ModelTable table) {
        SQLiteDatabase db = getDatabase();
        if (!sInstance.mReadyTables.contains(table.getName())) {
            table.create(db);
            sInstance.mReadyTables.add(table.getName());
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are made per model on first use, see open.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Columns a model gained are added when its table is opened.
    }
}
