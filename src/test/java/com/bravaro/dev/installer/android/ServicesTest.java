package com.bravaro.dev.installer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AgentProvider;
import stubs.UpdateServer;

/** Boot start, agent update, agent monitor. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File builds;
    private UpdateServer server;
    private String authority;

    @Before
    public void setUp() throws Exception {
        builds = TestDevice.buildsDir();
        server = new UpdateServer(builds, UpdateServer.PORT);
        authority = TestDevice.agentAnswers("usn-7", "token-7", "2.0.0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bootStartsBothServices() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(TestDevice.read(new File(app.getFilesDir(), LogHandler.LOG_FILE)).contains("Got Intent android.intent.action.BOOT_COMPLETED"));
    }

    @Test
    public void newerBuildIsDownloadedCheckedAndInstalled() throws Exception {
        TestDevice.write(new File(builds, "agent-2.1.0.apk"), new byte[30000]);
        String su = TestDevice.read(TestDevice.suLog());

        DownloadService service = TestDevice.createDownloadService();

        TestDevice.waitFor(() -> versionFile(service).equals("2.1.0#1"), 10000);
        assertFalse(new File(service.getExternalFilesDir(null), "agent.2.1.0.apk").exists());
        assertTrue(TestDevice.read(TestDevice.suLog()).substring(su.length()).matches("cat .*/agent\\.2\\.1\\.0\\.apk\\| pm install -r -S 30000\n"));
    }

    @Test
    public void noCheckWithoutUsnAndNoDownloadOfABuildThatIsNotNewer() throws Exception {
        TestDevice.write(new File(builds, "agent-2.0.0.apk"), new byte[10]);
        AgentProvider.usn = "";
        TestDevice.createDownloadService();
        assertTrue(server.requests.isEmpty());

        AgentProvider.usn = "usn-7";
        DownloadService service = TestDevice.createDownloadService();
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0).startsWith("GET /api/build/version"));
        assertEquals("", versionFile(service));
    }

    @Test
    public void versionsCompareByNumberAndLength() {
        assertEquals(1, (int) Utility.versionCompare("2.10.0", "2.9.0"));
        assertEquals(-1, (int) Utility.versionCompare("2.1", "2.1.0"));
        assertEquals(2304, Utility.toVersionCode("2.3.4"));
        assertEquals(-1, Utility.toVersionCode("2.3"));
    }

    @Test
    public void halfDownloadedBuildResumesWithRange() throws Exception {
        byte[] build = new byte[20000];
        Arrays.fill(build, (byte) 7);
        TestDevice.write(new File(builds, "agent-2.1.0.apk"), build);
        File dir = app.getExternalFilesDir(null);
        TestDevice.write(new File(dir, "zm.version"), "2.1.0#0".getBytes());
        TestDevice.write(new File(dir, "agent.2.1.0.part"), Arrays.copyOf(build, 5000));
        TestDevice.suLog();

        DownloadService service = TestDevice.createDownloadService();

        TestDevice.waitFor(() -> versionFile(service).equals("2.1.0#1"), 10000);
        assertTrue(server.requests.toString(), server.requests.get(1).contains("Range: bytes=5000- -> 206"));
    }

    @Test
    public void wrongChecksumDeletesTheBuildAndWaitsBeforeTheNextTry() throws Exception {
        TestDevice.write(new File(builds, "agent-2.1.0.apk"), new byte[100]);
        TestDevice.write(new File(builds, "agent-2.1.0.apk.md5"), "00000000000000000000000000000000".getBytes());

        DownloadService service = TestDevice.createDownloadService();
        TestDevice.waitFor(() -> !ReflectionHelpers.<Boolean>getField(service, "downloadInProgress"), 10000);
        assertEquals("2.1.0#0", versionFile(service));
        assertFalse(new File(service.getExternalFilesDir(null), "agent.2.1.0.apk").exists());

        int requests = server.requests.size();
        Runnable nextCheck = (Runnable) ReflectionHelpers.callConstructor(
                Class.forName(DownloadService.class.getName() + "$UpdateChecker"),
                ReflectionHelpers.ClassParameter.from(DownloadService.class, service));
        nextCheck.run();
        assertEquals(requests + 1, server.requests.size());
        assertFalse(ReflectionHelpers.<Boolean>getField(service, "downloadInProgress"));
    }

    @Test
    public void monitorCachesUsnAndTokenAndFallsBackToThem() throws Exception {
        Robolectric.buildService(AppMonitorService.class).create();
        TestDevice.waitFor(() -> "usn-7".equals(app.getSharedPreferences("zm_config", Context.MODE_PRIVATE)
                .getString("deezbox_machine_id", null)), 10000);

        TestDevice.installAgent("2.0.3");
        Robolectric.setupContentProvider(FailingProvider.class, authority);
        AgentConf conf = AgentConf.getAgentConf(app);
        assertEquals("usn-7", conf.getUsn());
        assertEquals("token-7", conf.getAuthkey());
        assertEquals("2.0.3", conf.getVersion());
    }

    @Test
    public void uncaughtExceptionsAreLoggedAndHandedOnToTheSystem() throws Exception {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        LogHandler.init(app);
        try {
            for (Class<? extends Service> service : Arrays.asList(DownloadService.class, AppMonitorService.class)) {
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
                Robolectric.buildService(service).create();
                Thread crashing = new Thread(() -> {
                    throw new IllegalStateException("crash in " + service.getSimpleName());
                });
                crashing.start();
                crashing.join();
                assertEquals("crash in " + service.getSimpleName(), handedOn.remove(0).getMessage());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        assertTrue(TestDevice.read(new File(app.getFilesDir(), LogHandler.LOG_FILE)).contains("!!! Critical !!!"));
    }

    /** The agent's provider refusing the query. */
    public static class FailingProvider extends AgentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new SecurityException("Permission Denial: the agent's provider is not available");
        }
    }

    private static String versionFile(DownloadService service) {
        try {
            return TestDevice.read(new File(service.getExternalFilesDir(null), "zm.version"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
