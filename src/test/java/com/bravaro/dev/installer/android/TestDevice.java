package com.bravaro.dev.installer.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.AgentProvider;

/** Test helpers: the device's agent app, the builds folder, the su stand-in's record. */
final class TestDevice {
    static final String AGENT = "com.bravaro.dev.android";

    private TestDevice() {
    }

    /** The su stand-in's record; fails at once when the real su would be run. */
    static File suLog() {
        String path = System.getenv("PATH");
        assertTrue("stubs/ must come first on PATH: " + path, path != null && path.split(":")[0].endsWith("stubs")
                && new File(path.split(":")[0], "su").canExecute());
        return new File(System.getenv("SU_LOG"));
    }

    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static File write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
        return file;
    }

    static File buildsDir() throws IOException {
        return Files.createTempDirectory("builds").toFile();
    }

    /** Installs the agent app at the given version, with a launcher activity. */
    static void installAgent(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = AGENT;
        info.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(AGENT, AGENT + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The first-run setup task on a plain activity; each message it sends is added to screen. */
    static ZmAgentSetupTask setupTask(List<String> screen) {
        return new ZmAgentSetupTask(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                screen.add(msg.getData().getString("SM"));
            }
        });
    }

    /** Registers the agent's content provider stand-in, answering these values. */
    static String agentAnswers(String usn, String token, String version) {
        AgentProvider.usn = usn;
        AgentProvider.token = token;
        AgentProvider.version = version;
        String authority = Uri.parse(Configuration.getConfiguration(RuntimeEnvironment.getApplication())
                .get("CONTENT_URI")).getAuthority();
        Robolectric.setupContentProvider(AgentProvider.class, authority);
        return authority;
    }

    /** Creates the updater service and waits for its first update check to end. */
    static DownloadService createDownloadService() throws InterruptedException {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        ScheduledThreadPoolExecutor exec = ReflectionHelpers.getField(service, "exec");
        waitFor(() -> exec.getCompletedTaskCount() > 0, 10000);
        return service;
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
