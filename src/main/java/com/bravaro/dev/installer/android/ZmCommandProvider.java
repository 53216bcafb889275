/*
 * Exposes one command through ContentProvider.call. The method "reboot" calls Utility.reboot and
 * returns a Bundle whose "status" boolean is false only if that call threw ZMInstallerException.
 * Any other method gets null, and the data operations return null or zero.
 */
package com.bravaro.dev.installer.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class ZmCommandProvider extends ContentProvider {
    private static final String AUTHORITY =
            "com.bravaro.dev.installer.android.ZmCommandProvider";

    private Context context;

    @Override
    public boolean onCreate() {
        // The context is kept for call, which needs it for the reboot; returning true reports that
        // the provider loaded.
        context = getContext();
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name must match exactly, in the same letter case; a fresh Bundle is returned
        // on each call.
        if (method.equals("reboot")) {
            Bundle b = new Bundle();
            try {
                Utility.reboot(context);
                b.putBoolean("status", true);
                return b;
            } catch (ExceptionSuit.ZMInstallerException e) {
                b.putBoolean("status", false);
                return b;
            }
        }

        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // No data is served; query, getType and insert always return null, and delete and update
        // report zero rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues,
                      String selection, String[] selectionArgs) {
        return 0;
    }

}
