/*
 * Vendor-neutral contract for four operations: installing an APK from a local file, installing one
 * from a remote link, querying the status of a remote install, and reporting whether installing is
 * possible.
 */
package com.bravaro.dev.installer.android.vendor;

import android.content.Context;

import com.bravaro.dev.installer.android.ExceptionSuit;

import java.io.File;

public interface CmdCtrl {

    void installApk(Context ctx, File toInstall, String packageName, String appActivityName)
            throws ExceptionSuit.ZMInstallerException;

    void installRemoteApk(String link, String version, boolean isKiosk);

    String queryInstallStatus(String link, String version, boolean isKiosk);

    boolean canInstall();
}
