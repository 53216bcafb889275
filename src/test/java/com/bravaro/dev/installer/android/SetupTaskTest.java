package com.bravaro.dev.installer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.UpdateServer;

/** First-run download, checksum and install of the agent (rooted device). */
@RunWith(RobolectricTestRunner.class)
public class SetupTaskTest {
    private final List<String> screen = new ArrayList<>();
    private File builds;
    private UpdateServer server;
    private ZmAgentSetupTask task;

    @Before
    public void setUp() throws Exception {
        builds = TestDevice.buildsDir();
        server = new UpdateServer(builds, UpdateServer.PORT);
        task = TestDevice.setupTask(screen);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsChecksAndInstallsTheAgent() throws Exception {
        TestDevice.write(new File(builds, "agent.apk"), new byte[40000]);
        String before = TestDevice.read(TestDevice.suLog());

        assertTrue(task.downloadAndInstall());

        TestDevice.waitFor(() -> screen.contains("agent.apk has been downloaded"), 2000);
        assertTrue(screen.contains("Downloading agent.apk : 100%"));
        String su = TestDevice.read(TestDevice.suLog()).substring(before.length());
        assertTrue(su, su.matches("cat .*/agent\\.apk\\| pm install -r -S 40000\n"));
    }

    @Test
    public void checksumMismatchDeletesTheDownloadAndInstallsNothing() throws Exception {
        TestDevice.write(new File(builds, "agent.apk"), new byte[]{1, 2, 3});
        TestDevice.write(new File(builds, "agent.apk.md5"), "0123456789abcdef0123456789abcdef\n".getBytes());
        String before = TestDevice.read(TestDevice.suLog());

        assertNull(task.downloadBuild());

        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        assertFalse(new File(dir, "agent.apk").exists());
        assertEquals(before, TestDevice.read(TestDevice.suLog()));
    }

    @Test
    public void alreadyInstalledAgentIsLeftAlone() throws Exception {
        TestDevice.installAgent("2.0.0");
        assertFalse(task.downloadAndInstall());
        assertTrue(server.requests.isEmpty());
    }
}
