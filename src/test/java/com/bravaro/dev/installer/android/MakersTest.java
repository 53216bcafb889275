/*
 * Robolectric tests of Utility.installFile and the update paths for each device maker. Each test
 * sets the maker or device owner, uses agent builds served by the UpdateServer started in setUp,
 * and checks what reached the device: the su log, a PackageInstaller session, an update broadcast,
 * a socket command or the REST device's install states. Results that arrive on other threads are
 * awaited with TestDevice.waitFor, and failures are counted from lines in LogHandler's file.
 */
package com.bravaro.dev.installer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.bravaro.dev.installer.android.vendor.IadeaCmdCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.IadeaDevice;
import stubs.UpdateServer;
import stubs.VestelService;

/** An install goes the way of the device's maker. */
@RunWith(RobolectricTestRunner.class)
public class MakersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File builds;
    private File apk;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // File logging must be on, since several tests read the log file to see failures.
        LogHandler.init(app);
        builds = TestDevice.buildsDir();
        // Two builds are served: the versioned agent-2.1.0.apk and the first-run agent.apk. Their
        // contents are only zero bytes of different lengths.
        apk = TestDevice.write(new File(builds, "agent-2.1.0.apk"), new byte[2048]);
        TestDevice.write(new File(builds, "agent.apk"), new byte[1024]);
        // Started before each test and stopped in tearDown, so the fixed port is free for the next
        // test.
        server = new UpdateServer(builds, UpdateServer.PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String log() throws Exception {
        // Returns the whole file since init, including earlier tests' lines, so callers search or
        // count rather than compare.
        return TestDevice.read(new File(app.getFilesDir(), LogHandler.LOG_FILE));
    }

    @Test
    public void rootedInstallFailureComesBackAsException() throws Exception {
        File suLog = TestDevice.suLog();
        try {
            // With no maker and no device owner set, the install goes through su, and the missing
            // file's length of 0 is passed to pm install -S.
            Utility.installFile(app, new File(builds, "missing.apk"), TestDevice.AGENT, "MainActivity", false);
            fail("pm's Failure line is an error");
        } catch (ExceptionSuit.ZMInstallerException e) {
            // pm's answer, which starts with "Failure", is raised as ZMInstallerException with
            // that line as its message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failure"));
        }
        assertTrue(TestDevice.read(suLog).endsWith("missing.apk| pm install -r -S 0\n"));
    }

    @Test
    public void deviceOwnerInstallsThroughAPackageInstallerSession() throws Exception {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(app, ZmAdminReceiver.class));
        // As device owner, the install opens a PackageInstaller session for the agent package,
        // which Robolectric records.
        Utility.installFile(app, apk, TestDevice.AGENT, "MainActivity", false);
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(TestDevice.AGENT, sessions.get(0).getAppPackageName());
    }

    @Test
    public void tpvAndHisiliconInstallByUpdateBroadcast() throws Exception {
        for (String maker : new String[]{"TPV", "Hisilicon"}) {
            // Each maker gets its own broadcast action. The list is cleared after each round, so
            // get(0) is always this maker's broadcast.
            ShadowBuild.setManufacturer(maker);
            Utility.installFile(app, apk, TestDevice.AGENT, "MainActivity", false);
            Intent sent = shadowOf(app).getBroadcastIntents().get(0);
            shadowOf(app).clearBroadcastIntents();
            assertEquals(maker.equals("TPV") ? "php.intent.action.UPDATE_APK" : "cms.intent.action.UPDATE_APK", sent.getAction());
            assertEquals(apk.getAbsolutePath(), sent.getStringExtra("filePath"));
            // The activity name is the package, a dot, and the given class name.
            assertEquals(TestDevice.AGENT + ".MainActivity", sent.getStringExtra("activityName"));
            // The default is true, so reading false shows the extra was sent as false.
            assertFalse(sent.getBooleanExtra("isAllowDowngrade", true));
        }
    }

    @Test
    public void tpvUpdaterStartsTheAgent() throws Exception {
        ShadowBuild.setManufacturer("TPV");
        TestDevice.installAgent("2.0.0");
        // On this maker, with the agent installed, creating the download service starts the
        // agent's activity.
        Robolectric.buildService(DownloadService.class).create();
        assertEquals(TestDevice.AGENT, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void vestelSendsUpgradeCommandAndLogsItsError() throws Exception {
        ShadowBuild.setManufacturer("Vestel");
        // A service that closes without a reply line: a failed install, logged.
        try (ServerSocket silent = new ServerSocket(VestelService.PORT, 10, InetAddress.getLoopbackAddress())) {
            Utility.installFile(app, apk, TestDevice.AGENT, "MainActivity", false);
            // accept blocks until installFile's connection arrives.
            silent.accept().close();
            // The install runs off the test thread, so this waits up to 5000 ms for the failure
            // line.
            TestDevice.waitFor(() -> failedInstalls() == 1, 5000);
        }
        VestelService vestel = new VestelService();
        try {
            Utility.installFile(app, apk, TestDevice.AGENT, "MainActivity", false);
            File missing = new File(builds, "gone.apk");
            // This path doesn't exist, so the service answers with an error that the app logs.
            Utility.installFile(app, missing, TestDevice.AGENT, "MainActivity", false);
            // Both commands reach the service, the one for the real file and the one for the
            // missing file.
            TestDevice.waitFor(() -> vestel.received.size() == 2, 5000);
            assertTrue(vestel.received.contains("UPGRADEAPK " + apk.getAbsolutePath()));
            // The count includes the earlier failure from the silent socket, so 2 means exactly
            // one new failure.
            TestDevice.waitFor(() -> failedInstalls() == 2, 5000);
            assertTrue(log().contains("error: no apk at " + missing.getAbsolutePath()));
        } finally {
            vestel.stop();
        }
    }

    private int failedInstalls() {
        try {
            // split gives one more piece than there are matches, so two failure lines give three
            // pieces and a count of 2.
            return log().split("Unable to install the latest apk").length - 1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void iadeaInstallsThroughItsRestApiAndRefusedTokenInstallsNothing() throws Exception {
        String link = "http://127.0.0.1:8090/builds/agent-2.1.0.apk";
        // A device with a non-empty password refuses the install. Its states stay empty and the
        // status query returns null.
        IadeaDevice refusing = new IadeaDevice("secret");
        try {
            IadeaCmdCtrl.getInstance().installRemoteApk(link, "2.1.0", true);
            assertTrue(refusing.states.isEmpty());
            assertNull(IadeaCmdCtrl.getInstance().queryInstallStatus(link, "2.1.0", true));
        } finally {
            refusing.stop();
        }
        // With an empty password the device accepts the install and reports INSTALLED for the
        // link.
        IadeaDevice device = new IadeaDevice("");
        try {
            IadeaCmdCtrl.getInstance().installRemoteApk(link, "2.1.0", true);
            assertEquals("INSTALLED", IadeaCmdCtrl.getInstance().queryInstallStatus(link, "2.1.0", true));
        } finally {
            device.stop();
        }
    }

    @Test
    public void iadeaFirstRunAndUpdateGoThroughTheDevice() throws Exception {
        ShadowBuild.setManufacturer("Iadea");
        IadeaDevice device = new IadeaDevice("");
        try {
            List<String> screen = new ArrayList<>();
            // Runs the setup task on the test thread. Idling the looper then delivers its screen
            // messages into the list.
            TestDevice.setupTask(screen).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[Installing agent.apk ...., agent.apk has been installed]", screen.toString());
            // The first run installs the unversioned agent.apk link.
            assertEquals("INSTALLED", device.states.get("http://127.0.0.1:8090/builds/agent.apk"));

            // The agent reports usn-7, token-7 and version 2.0.0. The download service then
            // installs from the download URI built from these values.
            TestDevice.agentAnswers("usn-7", "token-7", "2.0.0");
            TestDevice.createDownloadService();
            assertEquals("INSTALLED", device.states.get(RestURL.getDownloadUri("token-7", "usn-7", "2.0.0").toString()));
        } finally {
            device.stop();
        }
    }

    @Test
    public void iadea7SavesTheVersionOnlyWhenTheInstallSucceedsAndDropsTheDownload() throws Exception {
        ShadowBuild.setManufacturer("Iadea");
        for (boolean succeeds : new boolean[]{true, false}) {
            // Each round uses a fresh service, so the two rounds share no state.
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            TestDevice.agentAnswers("usn-7", "token-7", "2.0.0");
            DownloadService.UpgradeTask task = service.new UpgradeTask();
            // The upgrade task takes the agent conf and the target version 2.1.0 and returns the
            // downloaded file. get waits up to 10 seconds for it.
            task.execute(AgentConf.getAgentConf(app), "2.1.0");
            File download = task.get(10, TimeUnit.SECONDS);

            if (succeeds) {
                // Idling runs onPostExecute and the install, and Robolectric's committed session
                // then reports success.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                // onPostExecute alone; the system's status then says the install failed.
                shadowOf(Looper.getMainLooper()).runOneTask();
                int told = 0;
                // Exactly one registered receiver must listen for the install status, and it is
                // given STATUS_FAILURE directly.
                for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                    if (w.getIntentFilter().hasAction(Utility.ACTION_INSTALL_COMPLETE)) {
                        w.getBroadcastReceiver().onReceive(app, new Intent(Utility.ACTION_INSTALL_COMPLETE)
                                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
                        told++;
                    }
                }
                assertEquals(1, told);
            }
            String saved = TestDevice.read(new File(service.getExternalFilesDir(null), "zm.version"));
            // The saved text is the version, then "#", then 1 after a successful install or 0
            // after a failed one.
            assertEquals(succeeds ? "2.1.0#1" : "2.1.0#0", saved);
            // Deleted either way, so a failed install is downloaded and tried again.
            assertFalse(download.exists());
        }
    }
}
