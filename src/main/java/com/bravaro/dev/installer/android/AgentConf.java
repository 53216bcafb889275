/*
 * Holds the three values an agent reports (an account identifier, an auth key and a version) and
 * fetches them by querying a content provider whose URI comes from the configuration. A successful
 * read also stores the account and token in a private preferences file, but only when either
 * differs from what is already stored there. If the query or that store step throws, the stored
 * account and token are paired with the installed version of the monitored package instead.
 * isValid lets callers reject a result with a missing or empty part.
 */
package com.bravaro.dev.installer.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

class AgentConf {
    private String usn;
    private String authkey;
    private String version;

    private static final String TAG = AgentConf.class.getName();

    private AgentConf(String usn, String authkey, String version) {
        this.usn = usn;
        this.authkey = authkey;
        this.version = version;
    }

    String getUsn() {
        return usn;
    }

    String getAuthkey() {
        return authkey;
    }

    String getVersion() {
        return version;
    }

    /**
     * True only when all three values are non-null and non-empty; the exception path can return
     * empty strings from the preference defaults, which this rejects.
     */
    boolean isValid() {
        return this.usn != null && !this.usn.isEmpty() &&
                this.authkey != null && !this.authkey.isEmpty() &&
                this.version != null && !this.version.isEmpty();
    }

    // Reads the credentials from the agent's content provider; falls back to the cached preferences on failure.
    static AgentConf getAgentConf(Context context) throws PackageManager.NameNotFoundException {
        String pn;
        Cursor cursor = null;

        try {
            Uri uri = Uri.parse(Configuration.getConfiguration(context).get("CONTENT_URI"));
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(uri, null, null, null, null);

            // Only the first row is read: columns 1, 2 and 3 hold account, token and version, and
            // column 0 is not used. A null cursor or an empty result falls through to return null
            // rather than to the cached values.
            if (cursor != null && cursor.moveToFirst()) {
                String acct = cursor.getString(1);
                String token = cursor.getString(2);
                String version = cursor.getString(3);

                AgentConf ac = new AgentConf(acct, token, version);
                // A null account from the provider makes the comparison inside this call throw, so
                // control moves to the catch block and the cached values are returned instead.
                PreferenceManager.casCred(context, acct, token);

                cursor.close();
                return ac;
            }
            else {
                if (cursor != null)
                    cursor.close();
                LogHandler.e(TAG,"cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();

            LogHandler.e(TAG,"Exception while trying to get AgentConf info ", e);

            pn = Configuration.getConfiguration(context).get( "PACKAGE_NAME_TO_MONITOR");
            // In the fallback the version comes from the package installed on the device, not from
            // the provider.
            String version = Utility.getAppVersion(context, pn);
            String acct = PreferenceManager.getUSN(context);
            String token = PreferenceManager.getToken(context);
            return new AgentConf( acct, token, version );
        }

        return null;
    }

    private static class PreferenceManager {
        private static final String USN = "deezbox_machine_id";
        private static final String TOKEN = "deezbox_token";
        private static final String SHARED_PREF_NAME = "zm_config";

        private static SharedPreferences getSP(Context context) {
            return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }

        /**
         * Writes both keys in one asynchronous apply, and only when either one differs from the
         * stored value, so repeated identical reads cause no disk writes.
         */
        private static void casCred(Context context, String usn, String token) {
            if (!usn.equals(getUSN(context)) || !token.equals(getToken(context)))
                getSP(context).edit().putString(USN, usn).putString(TOKEN, token).apply();
        }

        /**
         * Returns an empty string, not null, when nothing has been cached yet.
         */
        private static String getUSN(Context context) {
            return getSP(context).getString(USN, "");
        }

        private static String getToken(Context context) {
            return getSP(context).getString(TOKEN, "");
        }
    }
}
