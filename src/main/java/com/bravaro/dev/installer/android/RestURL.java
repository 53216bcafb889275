/*
 * Builds the update server's request URIs from Configuration values read at call time. The three
 * build calls share buildApi, which appends the path and then the authkey, usn and version query
 * parameters.
 */
package com.bravaro.dev.installer.android;

import android.net.Uri;

/**
 * The update server's addresses, built from zconf.properties: REST_API_URL for the versioned
 * builds, DOWNLOAD_URL and AGENT_APP for the first-run build. Every caller has loaded the
 * Configuration before.
 */
class RestURL {

    static Uri hasNewBuild(String authkey, String usn, String version) {
        return buildApi("build/version", authkey, usn, version);
    }

    static Uri getChecksumUri(String authkey, String usn, String version) {
        return buildApi("build/checksum", authkey, usn, version);
    }

    static Uri getDownloadUri(String authkey, String usn, String version) {
        return buildApi("build/download", authkey, usn, version);
    }

    static Uri agentBuildVersion() {
        // appendEncodedPath keeps the slash in "agent/version" as a path separator instead of
        // escaping it.
        return Uri.parse(get("REST_API_URL")).buildUpon().appendEncodedPath("agent/version").build();
    }

    static Uri agentBuildPath() {
        // appendPath adds the AGENT_APP name as one encoded path segment after DOWNLOAD_URL.
        return Uri.parse(get("DOWNLOAD_URL")).buildUpon().appendPath(get("AGENT_APP")).build();
    }

    private static Uri buildApi(String path, String authkey, String usn, String version) {
        // appendQueryParameter encodes each value and still adds empty ones, so an empty authkey
        // is sent as "authkey=" and the server is the one that refuses it, as AppTest checks.
        return Uri.parse(get("REST_API_URL")).buildUpon()
                .appendEncodedPath(path)
                .appendQueryParameter("authkey", authkey)
                .appendQueryParameter("usn", usn)
                .appendQueryParameter("version", version)
                .build();
    }

    private static String get(String key) {
        return Configuration.configuration.get(key);
    }
}
