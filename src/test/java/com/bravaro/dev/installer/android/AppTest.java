/*
 * Two Robolectric tests over the app's real manifest and configuration. One checks the package
 * info, the launcher activity and the configuration values. The other runs ZMIOUtil.getJson
 * against an UpdateServer and a bare JDK HttpServer to check both error types.
 */
package com.bravaro.dev.installer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bravaro.dev.installer.android.util.HTTPException;
import com.bravaro.dev.installer.android.util.HTTPJsonException;
import com.bravaro.dev.installer.android.util.ZMIOUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import stubs.UpdateServer;

/** The app loads from its own manifest, with its settings and its JSON over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void loadsFromItsManifestWithItsSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These flags request receivers, services and providers, which PackageInfo leaves unfilled
        // unless asked for.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
        // Receivers and services are counted together, four in all.
        assertEquals(4, info.receivers.length + info.services.length);
        // This authority is the one KioskRebootTest uses for its command calls.
        assertEquals("com.bravaro.dev.installer.android.ZmCommandProvider", info.providers[0].authority);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        // getConfiguration loads the static configuration that RestURL reads, so agentBuildPath
        // works only after this call.
        Configuration conf = Configuration.getConfiguration(app);
        assertEquals("com.bravaro.dev.android", conf.get("AGENT_PKG"));
        assertEquals("http://127.0.0.1:8090/builds/agent.apk", RestURL.agentBuildPath().toString());
    }

    @Test
    public void jsonErrorComesBackWithTheServersJson() throws Exception {
        // Called only to load the configuration that RestURL needs.
        Configuration.getConfiguration(RuntimeEnvironment.getApplication());
        // The server serves the directory that holds agent-1.2.0.apk, so agent/version answers
        // 1.2.0.
        UpdateServer server = new UpdateServer(TestDevice.write(
                new java.io.File(TestDevice.buildsDir(), "agent-1.2.0.apk"), new byte[]{1}).getParentFile(), UpdateServer.PORT);
        try {
            assertEquals("1.2.0", ZMIOUtil.getJson(Uri.parse(RestURL.agentBuildVersion().toString())).getString("version"));
            try {
                // An empty authkey reaches the server as an empty parameter, and the server
                // refuses it with 403 and a JSON error.
                ZMIOUtil.getJson(RestURL.hasNewBuild("", "usn-1", "1.0.0"));
                fail("a build request without authkey is refused");
            } catch (HTTPJsonException e) {
                assertEquals(403, e.getStatusCode());
                assertEquals("authkey and usn are required", e.getErrJson().getString("error"));
            }
        } finally {
            server.stop();
        }
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A response length of -1 sends no body and no Content-Type, so the error cannot be a JSON
        // one.
        bare.createContext("/", ex -> ex.sendResponseHeaders(502, -1));
        bare.start();
        try {
            ZMIOUtil.getJson(Uri.parse("http://127.0.0.1:" + bare.getAddress().getPort() + "/api/agent/version"));
            fail("an error without a Content-Type is an HTTPException");
        } catch (HTTPException e) {
            // Compares the exact class, because an HTTPJsonException would also be caught here.
            assertEquals(HTTPException.class, e.getClass());
            assertEquals(502, e.getStatusCode());
        } finally {
            bare.stop(0);
        }
    }
}
