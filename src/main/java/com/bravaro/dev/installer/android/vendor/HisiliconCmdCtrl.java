/*
 * Installs a local APK by broadcasting an update intent that names the file path, the package and
 * the activity to start. The install itself is left to whatever receiver handles that action.
 * Remote installs and status queries throw ZMRuntimeException, and the single instance is created
 * lazily through the holder class.
 */
package com.bravaro.dev.installer.android.vendor;

import android.content.Context;
import android.content.Intent;

import com.bravaro.dev.installer.android.ExceptionSuit;
import com.bravaro.dev.installer.android.LogHandler;

import java.io.File;

public class HisiliconCmdCtrl implements CmdCtrl {

    private static final String TAG = HisiliconCmdCtrl.class.getName();
    private HisiliconCmdCtrl(){}

    public static HisiliconCmdCtrl getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * The activityName extra joins the package and activity names with a dot. For example,
     * "com.example" and "MainActivity" give "com.example.MainActivity".
     */
    @Override
    public void installApk(Context ctx, File toInstall, String packageName, String appActivityName) throws ExceptionSuit.ZMInstallerException {
        // Create the update broadcast intent
        Intent intent = new Intent();
        // Set action
        intent.setAction("cms.intent.action.UPDATE_APK");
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

        // sendBroadcast returns without waiting for receivers, so the method then blocks the
        // calling thread for five seconds. An interruption only ends the wait early and is logged.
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
        private static final HisiliconCmdCtrl INSTANCE = new HisiliconCmdCtrl();
    }
}
