/*
 * Bootstraps the library when the app process starts, because the platform creates content
 * providers before Application.onCreate. onCreate hands the Application to each utility in turn.
 * The provider serves no data: its query and change methods return null or 0.
 */
package com.belrolin.apputility;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class AppUtilityInitProvider extends ContentProvider {

    public boolean onCreate() {
        Application application = (Application) getContext().getApplicationContext();

        AppUtility.Initialize(application);
        AppStateListener.Initialize();
        ActivityUtility.Initialize(application);
        ScreenUtility.Initialize(application);
        SoundUtility.Initialize(application);

        // Returning true reports the provider as successfully loaded.
        return true;
    }

//-- (No implementation)

    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
