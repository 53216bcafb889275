/*
 * Reads system properties to set the maker, device owner and agent. It creates the launcher
 * activity and polls the main looper every 100 ms until the setup thread, found by name, ends. It
 * then broadcasts boot and builds each started service, polling until the service's executor
 * finishes a task (and for DownloadService, until no download is in progress) or checkSeconds run
 * out. printInstalls runs after each phase and drains activities and broadcasts, so its second
 * output shows only what followed boot.
 */
package com.bravaro.dev.installer.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import stubs.IadeaDevice;
import stubs.UpdateServer;
import stubs.VestelService;

/**
 * The host run (README's start command; left out of the plain test run). It does the host's part:
 * sets the device from -D properties, starts the stand-ins, launches the launcher screen and
 * prints its texts until the setup task ends, then delivers BOOT_COMPLETED, creates the services
 * that were started, lets them run one update check and prints what they did.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty property keeps Robolectric's default manufacturer.
        String maker = System.getProperty("manufacturer", "");
        if (!maker.isEmpty()) {
            ShadowBuild.setManufacturer(maker);
        }
        // Boolean.getBoolean is true only when the property is set to "true".
        if (Boolean.getBoolean("deviceOwner")) {
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setDeviceOwner(new ComponentName(app, ZmAdminReceiver.class));
        }
        String agentVersion = System.getProperty("agentVersion", "2.0.0");
        if (Boolean.getBoolean("agentInstalled")) {
            TestDevice.installAgent(agentVersion);
        }
        // The builds directory defaults to "builds", relative to the working directory.
        UpdateServer server = new UpdateServer(new File(System.getProperty("builds", "builds")), UpdateServer.PORT);
        // Only the maker that uses the socket service or the REST device gets one. For other
        // makers these stay null and printInstalls skips them.
        VestelService vestel = maker.equalsIgnoreCase("Vestel") ? new VestelService() : null;
        IadeaDevice iadea = maker.equalsIgnoreCase("Iadea") ? new IadeaDevice(System.getProperty("iadeaPassword", "")) : null;
        File suLog = TestDevice.suLog();
        // The log's length before the run, so only su lines added afterwards are printed.
        int suBefore = TestDevice.read(suLog).length();
        System.out.println("== device: manufacturer " + android.os.Build.MANUFACTURER + ", device owner "
                + Utility.isDeviceOwnerApp(app) + ", agent installed " + Utility.appInstalledOrNot(app, TestDevice.AGENT));

        System.out.println("== first run: launcher screen");
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).create();
        // The text shown after onCreate is printed here, and each later change is printed by the
        // watcher.
        TextView status = launcher.get().findViewById(R.id.status);
        System.out.println("[screen] " + status.getText());
        status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                System.out.println("[screen] " + s);
            }
        });
        // The setup thread already started in create(). Its messages wait in the main-looper queue
        // until idle runs, so attaching the watcher afterwards misses none.
        launcher.start().resume().visible();
        // A snapshot of live threads, filtered by name. If the setup thread has already ended it
        // is not in the set, and the loop below ends after one pass.
        Set<Thread> setup = new HashSet<>(Thread.getAllStackTraces().keySet());
        setup.removeIf(t -> !t.getName().equals(ZmAgentSetupTask.TAG));
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // idle delivers queued status messages, and the sleep gives the worker time to run.
            Thread.sleep(100);
        } while (setup.stream().anyMatch(Thread::isAlive));
        // One more idle delivers messages posted just before the thread ended.
        shadowOf(Looper.getMainLooper()).idle();
        printInstalls(app, suLog, suBefore, vestel, iadea);
        File log = new File(app.getFilesDir(), LogHandler.LOG_FILE);
        System.out.println("log of the setup:\n" + TestDevice.read(log));

        System.out.println("== boot: BOOT_COMPLETED, agent at " + agentVersion);
        // The agent's answers are set before boot, so the services' first check sees them. The
        // defaults are usn-0001 and token-0001.
        TestDevice.agentAnswers(System.getProperty("agentUsn", "usn-0001"), System.getProperty("agentToken", "token-0001"), agentVersion);
        // Offsets taken here limit the later output to what happened after boot.
        int logBefore = TestDevice.read(log).length();
        suBefore = TestDevice.read(suLog).length();
        // No package is set, so every receiver registered for BOOT_COMPLETED gets the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Each started service is created in turn, and services that it starts are picked up by
        // this same loop.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("started service " + started.getComponent().getShortClassName());
            Service service = Robolectric.buildService(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().get();
            // Reads the service's private exec field by reflection to see when its first scheduled
            // check has completed.
            ScheduledThreadPoolExecutor exec = ReflectionHelpers.getField(service, "exec");
            long end = System.currentTimeMillis() + Long.getLong("checkSeconds", 120) * 1000;
            // Waits until a task has completed and, for DownloadService, downloadInProgress is
            // false, but no longer than checkSeconds (120 by default, so 120 000 ms).
            while ((exec.getCompletedTaskCount() == 0 || service instanceof DownloadService
                    && ReflectionHelpers.<Boolean>getField(service, "downloadInProgress")) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        // A short wait, then an idle, so results posted at the end reach the looper before
        // printing.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        printInstalls(app, suLog, suBefore, vestel, iadea);
        File dir = app.getExternalFilesDir(null);
        System.out.println("zm.version: " + TestDevice.read(new File(dir, "zm.version")));
        System.out.println("downloaded files: " + Arrays.toString(dir.list()));
        System.out.println("cached usn and token: " + app.getSharedPreferences("zm_config", Context.MODE_PRIVATE).getAll());
        // substring(logBefore) prints only the lines written after the boot broadcast.
        System.out.println("log since boot:\n" + TestDevice.read(log).substring(logBefore));
        server.stop();
    }

    private static void printInstalls(Application app, File suLog, int suBefore, VestelService vestel, IadeaDevice iadea) throws Exception {
        // Prints the su lines added since suBefore, with trim dropping the trailing newline.
        System.out.println("su was given: " + TestDevice.read(suLog).substring(suBefore).trim());
        for (PackageInstaller.SessionInfo s : app.getPackageManager().getPackageInstaller().getAllSessions()) {
            System.out.println("PackageInstaller session " + s.getSessionId() + " for " + s.getAppPackageName());
        }
        Intent sent;
        // getNextStartedActivity removes each intent as it returns it, so a later call prints only
        // newer activities.
        while ((sent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + sent.getComponent());
        }
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            // Only update broadcasts are printed. The list is cleared afterwards, so the next call
            // starts fresh.
            if (b.getAction() != null && b.getAction().endsWith("UPDATE_APK")) {
                System.out.println("broadcast " + b.getAction() + " " + b.getExtras());
            }
        }
        shadowOf(app).clearBroadcastIntents();
        if (vestel != null) {
            System.out.println("Vestel service was sent: " + vestel.received);
        }
        if (iadea != null) {
            System.out.println("Iadea device installs: " + iadea.states);
        }
    }
}
