/*
 * Robolectric tests of the admin receiver and the command provider's call method. Enabling device
 * admin sets the lock-task packages and starts the agent only when the app is device owner and the
 * agent is installed. "reboot" goes through the su shell, except as device owner on the maker the
 * last test sets, where the su log stays unchanged. Unknown methods return null.
 */
package com.bravaro.dev.installer.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Kiosk lock when device admin is enabled, and the agent's reboot command. */
@RunWith(RobolectricTestRunner.class)
public class KioskRebootTest {
    private static final Uri COMMANDS = Uri.parse("content://com.bravaro.dev.installer.android.ZmCommandProvider");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this manager, so the tests can set or clear the device owner.
     */
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = new ComponentName(app, ZmAdminReceiver.class);

    private void enableAdmin() {
        // setPackage limits delivery to this app's receivers. Idling the main looper runs
        // onReceive before the assertions.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceOwnerLocksTasksToTheAgentAndStartsIt() throws Exception {
        // Device owner and agent are both in place before admin is enabled, because the receiver
        // checks them when the broadcast arrives.
        shadowOf(dpm).setDeviceOwner(admin);
        TestDevice.installAgent("2.0.0");

        enableAdmin();

        // The agent is the only lock-task package.
        assertArrayEquals(new String[]{TestDevice.AGENT}, dpm.getLockTaskPackages(admin));
        assertEquals(TestDevice.AGENT, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void nothingIsSetWithoutTheAgentOrWithoutDeviceOwner() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        enableAdmin();
        // With no agent installed, no lock-task package is set.
        assertEquals(0, dpm.getLockTaskPackages(admin).length);

        shadowOf(dpm).setDeviceOwner(null);
        TestDevice.installAgent("2.0.0");
        enableAdmin();
        // Without device owner, no activity is started even with the agent installed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void rebootGoesThroughTheRootShell() throws Exception {
        // The su log may already hold lines from earlier tests, so only what is added after this
        // point is checked.
        String before = TestDevice.read(TestDevice.suLog());

        Bundle answer = app.getContentResolver().call(COMMANDS, "reboot", null, null);

        assertTrue(answer.getBoolean("status"));
        // Exactly one line, "reboot", is appended.
        assertEquals(before + "reboot\n", TestDevice.read(TestDevice.suLog()));
        // An unknown method name gives a null bundle.
        assertNull(app.getContentResolver().call(COMMANDS, "shutdown", null, null));
    }

    @Test
    public void sonyDeviceOwnerRebootsThroughDevicePolicy() throws Exception {
        ShadowBuild.setManufacturer("Sony");
        shadowOf(dpm).setDeviceOwner(admin);
        String before = TestDevice.read(TestDevice.suLog());

        Bundle answer = app.getContentResolver().call(COMMANDS, "reboot", null, null);

        assertTrue(answer.getBoolean("status"));
        // An unchanged su log shows this reboot did not use the root shell.
        assertEquals(before, TestDevice.read(TestDevice.suLog()));
    }
}
