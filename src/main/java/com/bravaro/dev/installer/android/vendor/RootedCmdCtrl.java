/*
 * Installs a local APK by running a pm install command through Utility.executeAsRoot, choosing the
 * command form by Android version. Remote installs and status queries throw ZMRuntimeException,
 * and the single instance is created lazily through the holder class.
 */
package com.bravaro.dev.installer.android.vendor;

import android.content.Context;
import android.os.Build;

import com.bravaro.dev.installer.android.ExceptionSuit;
import com.bravaro.dev.installer.android.LogHandler;
import com.bravaro.dev.installer.android.Utility;

import java.io.File;

public class RootedCmdCtrl implements CmdCtrl {
    private static final String TAG = RootedCmdCtrl.class.getName();

    private RootedCmdCtrl() {
    }

    public static RootedCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void installApk(Context ctx, File toInstall, String packageName, String appActivityName) throws ExceptionSuit.ZMInstallerException {
        LogHandler.d(TAG, "installApk is called");
        // Below Android 10 (Q), pm receives the file path directly. From Q on, the file is piped
        // through cat and pm is given its byte length. For example, a 2048000-byte
        // /data/local/tmp/a.apk gives "cat /data/local/tmp/a.apk| pm install -r -S 2048000".
        // File.length returns 0 for a missing file, which would produce -S 0.
        String cmd = Build.VERSION.SDK_INT<Build.VERSION_CODES.Q ? "pm install -r " + toInstall.getAbsolutePath() :
                (
                        "cat " + toInstall.getAbsolutePath() + "| pm install -r -S " + toInstall.length()
                        // hint;
                        // -r : Reinstall an exisiting app, keeping its data.
                        // -S : Size of the APK streamed through stdin.
                );
        Utility.executeAsRoot(new String[]{cmd});
    }

    @Override
    public void installRemoteApk(String link, String version, boolean update) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }

    @Override
    public String queryInstallStatus(String link, String version, boolean update) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }

    @Override
    public boolean canInstall() {
        return true;
    }

    private static class InstanceHolder {
        private static final RootedCmdCtrl INSTANCE = new RootedCmdCtrl();
    }

}
