/*
 * Asks a REST service on localhost port 8080 to install or update the app from a download link,
 * and to report the install state. Both working calls first run casAccessToken, which fetches an
 * OAuth2 password-grant token and caches it with its expiry in instance fields. They then post the
 * same JSON description of the app component, with the token as a query parameter. Any failure is
 * logged and swallowed: installRemoteApk returns normally, and queryInstallStatus returns null.
 */
package com.bravaro.dev.installer.android.vendor;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.bravaro.dev.installer.android.ExceptionSuit;
import com.bravaro.dev.installer.android.LogHandler;
import com.bravaro.dev.installer.android.Utility;
import com.bravaro.dev.installer.android.util.HTTPException;
import com.bravaro.dev.installer.android.util.ZMIOUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class IadeaCmdCtrl implements CmdCtrl {

    private static final String TAG = IadeaCmdCtrl.class.getName();
    private static String RESTAPI_BASE_URL = "http://localhost:8080/v2/";

    private static String TOKEN_API = "oauth2/token";
    private static String UPDATE_APK_API = "app/solutions/update";
    private static String INSTALL_APK_API = "app/solutions/insert";
    private static String QUERY_STATUS_API = "app/solutions/query";

    private IadeaCmdCtrl() {
    }

    public static IadeaCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void installApk(Context ctx, File toInstall, String packageName, String appActivityName) throws ExceptionSuit.ZMInstallerException {

    }

    @Override
    public void installRemoteApk(String link, String version, boolean update) {
        LogHandler.i(TAG, "installRemoteApk ");
        // The boolean picks the endpoint: true posts to the update path and false posts to the
        // insert path.
        final String apiPath = update ? UPDATE_APK_API : INSTALL_APK_API;
        try {
            casAccessToken();
            final Uri apiUri = Uri.parse(RESTAPI_BASE_URL + apiPath + "?access_token=" + accessToken);
            int versionCode = Utility.toVersionCode(version);
            // Payload shape: top-level name, version and description fields, plus
            // components.ZMAPP. ZMAPP holds type APK, the package name, the numeric version code,
            // the version name, the link, and allowUninstall as the string "true".
            JSONObject jsonApp = new JSONObject();
            JSONObject componentEntity = new JSONObject();
            JSONObject data = new JSONObject();
            jsonApp.put("name", "ZM");
            jsonApp.put("version", version);
            jsonApp.put("description", "Signage Player App");
            componentEntity.put("type", "APK");
            componentEntity.put("packageName", "com.bravaro.dev.android");
            componentEntity.put("versionCode", versionCode);
            componentEntity.put("versionName", version);
            componentEntity.put("link", link);
            componentEntity.put("allowUninstall", "true");

            data.put("ZMAPP", componentEntity);
            jsonApp.put("components", data);

            ZMIOUtil.postJson(apiUri, jsonApp);

        } catch (Exception e) {
            // Catching Exception covers token, JSON, HTTP and I/O failures alike, so the caller
            // cannot tell success from failure.
            LogHandler.e(TAG, "Iadea: Unable to install the apk", e);
        }
    }

    @Override
    public String queryInstallStatus(String link, String version, boolean update) {
        LogHandler.i(TAG, "queryInstallStatus ");
        JSONObject jsonResponse;
        try {
            casAccessToken();
            final Uri apiUri = Uri.parse(RESTAPI_BASE_URL + QUERY_STATUS_API + "?access_token=" + accessToken);
            int versionCode = Utility.toVersionCode(version);
            JSONObject jsonApp = new JSONObject();
            JSONObject componentEntity = new JSONObject();
            JSONObject data = new JSONObject();
            jsonApp.put("name", "ZM");
            jsonApp.put("version", version);
            jsonApp.put("description", "Signage Player App");
            componentEntity.put("type", "APK");
            componentEntity.put("packageName", "com.bravaro.dev.android");
            componentEntity.put("versionCode", versionCode);
            componentEntity.put("versionName", version);
            componentEntity.put("link", link);
            componentEntity.put("allowUninstall", "true");
            data.put("ZMAPP", componentEntity);
            jsonApp.put("components", data);

            // Reads details.componentStatus.ZMAPP.state from the response. If any level is
            // missing, getJSONObject throws JSONException, which falls into the catch and leads to
            // the null return.
            jsonResponse = ZMIOUtil.postJson(apiUri, jsonApp);
            final JSONObject statusDetails = jsonResponse.getJSONObject("details");
            final JSONObject statusComponent = statusDetails.getJSONObject("componentStatus");
            final JSONObject status = statusComponent.getJSONObject("ZMAPP");
            if (status != null) {
                return status.getString("state");
            }
        } catch (Exception e) {
            LogHandler.e(TAG, "Iadea: Unable to install the apk", e);
        }
        return null;
    }

    /**
     * Uptime in milliseconds after which the cached token is discarded. It is zero before the
     * first fetch, so the first call always requests a token.
     */
    private long expiresAt;
    /**
     * Token shared by both public calls. Null means a new token must be fetched.
     */
    private String accessToken;

    /**
     * A token is requested only when none is cached or the cached one has passed expiresAt.
     * Example: expires_in 3600 gives expiresAt = now + 3,600,000 − 60,000 ms. A response without
     * expires_in is treated as lasting 86,400 seconds.
     */
    private void casAccessToken() throws JSONException, HTTPException, URISyntaxException, IOException {
        // The expiry is both computed and compared with SystemClock.uptimeMillis, so both sides
        // use the same clock.
        if (expiresAt < SystemClock.uptimeMillis()) {
            accessToken = null;
        }

        if (accessToken != null) {
            return;
        }

        final Uri apiBase = Uri.parse(RESTAPI_BASE_URL + TOKEN_API);
        JSONObject data = new JSONObject();
        data.put("grant_type", "password");
        data.put("username", "admin");
        data.put("password", "");
        final JSONObject tokenResponse = ZMIOUtil.postJson(apiBase, data);
        accessToken = tokenResponse.getString("access_token");
        final long expRemain = tokenResponse.optLong("expires_in", TimeUnit.DAYS.toSeconds(1));
        // Renew the token one minute before it expires
        expiresAt = SystemClock.uptimeMillis() + expRemain * 1000L - TimeUnit.MINUTES.toMillis(1);
    }

    @Override
    public boolean canInstall() {
        return true;
    }

    private static class InstanceHolder {
        private static final IadeaCmdCtrl INSTANCE = new IadeaCmdCtrl();
    }
}
