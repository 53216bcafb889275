/*
 * Installs a local APK by broadcasting an update intent that carries the file path, the package
 * name and the activity to launch, for a receiver of that action to act on. It follows the same
 * steps as the Hisilicon variant except for the action string and an extra intent flag on Android
 * 8.0 (O) and later. Remote installs and status queries throw ZMRuntimeException.
 */
package com.bravaro.dev.installer.android.vendor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bravaro.dev.installer.android.ExceptionSuit;
import com.bravaro.dev.installer.android.LogHandler;

import java.io.File;

public class TPVCmdCtrl implements CmdCtrl {
    private static final String TAG = TPVCmdCtrl.class.getName();

    private TPVCmdCtrl(){}

    public static TPVCmdCtrl getInstance(){
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void installApk(Context ctx, File toInstall, String packageName, String appActivityName) throws ExceptionSuit.ZMInstallerException {
        // Create the update broadcast intent
        Intent intent = new Intent();
        // Set action
        intent.setAction("php.intent.action.UPDATE_APK");
        // The flag is added only from API level 26 (O) on. Earlier versions send the intent
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(0x01000000);
        }
        // Set APK absolute path for upgrade
        intent.putExtra("filePath", toInstall.getAbsolutePath());
        // Set false means not retain old file
        intent.putExtra("keep", false);
        // Set the package name to be upgraded
        intent.putExtra("packageName", packageName);
        // Set the result activity.
        intent.putExtra("activityName", packageName + "." + appActivityName);

        // Do not allow downgrades
        intent.putExtra("isAllowDowngrade", false);

        // After the broadcast, the caller is blocked for five seconds so the receiver has time to
        // act before installApk returns. An interruption cuts the wait short and is only logged.
        ctx.sendBroadcast(intent);

        try {
            Thread.sleep(5_000);
        } catch (InterruptedException e) {
            LogHandler.d(TAG, "Got interrupted", e);
        }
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
        private static final TPVCmdCtrl INSTANCE = new TPVCmdCtrl();
    }
}
