/*
 * Starts an install by first registering a one-shot receiver for Utility.ACTION_INSTALL_COMPLETE
 * and then passing the APK stream to Utility.installPackage under the configured
 * PACKAGE_NAME_TO_MONITOR. The receiver skips the pending-user-action status, unregisters itself
 * on the first final status, logs failures and gives the mapped result to the listener if one is
 * set.
 */
package com.bravaro.dev.installer.android.apihelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import com.bravaro.dev.installer.android.Configuration;
import com.bravaro.dev.installer.android.LogHandler;
import com.bravaro.dev.installer.android.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Installs an APK through a PackageInstaller session (Utility.installPackage) and reports the
 * outcome of Utility.ACTION_INSTALL_COMPLETE to its OnInstalledPackaged: INSTALL_SUCCEEDED (1) on
 * success, INSTALL_FAILED otherwise.
 */
public class ApplicationManager {
    private static final String TAG = ApplicationManager.class.getName();

    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED = -1;

    private final Context context;
    /**
     * Optional, and read only when the status arrives, so a listener set after installPackage but
     * before the result still gets it.
     */
    private OnInstalledPackaged onInstalledPackaged;

    public ApplicationManager(Context context) {
        this.context = context;
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
        this.onInstalledPackaged = onInstalledPackaged;
    }

    public void installPackage(File apkFile) throws IOException {
        // The listener receives this configured name, not a name read from the APK.
        final String packageName = Configuration.getConfiguration(context).get("PACKAGE_NAME_TO_MONITOR");
        FileInputStream in = new FileInputStream(apkFile);
        // Registered before the install starts, so a status broadcast sent at once is not missed.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The system always sets EXTRA_STATUS; a status intent without it is the plain
                // success that Robolectric's committed session sends.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                // Pending user action is not a final status, so the receiver stays registered for
                // the status that follows.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    return;
                }
                // Unregistered on the first final status, so each installPackage call reports
                // exactly once.
                ctx.unregisterReceiver(this);
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    LogHandler.e(TAG, "Install of " + packageName + " failed: status " + status + " "
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                }
                if (onInstalledPackaged != null) {
                    // Any status other than STATUS_SUCCESS, for example STATUS_FAILURE, maps to
                    // INSTALL_FAILED (-1).
                    onInstalledPackaged.packageInstalled(packageName,
                            status == PackageInstaller.STATUS_SUCCESS ? INSTALL_SUCCEEDED : INSTALL_FAILED);
                }
            }
        }, new IntentFilter(Utility.ACTION_INSTALL_COMPLETE));
        Utility.installPackage(context, in, packageName);
    }
}
