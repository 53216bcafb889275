/*
 * Installs a local APK by streaming the file into Utility.installPackage. Remote installs and
 * status queries throw ZMRuntimeException. The single instance lives in a holder class and is
 * created by JVM class initialisation on the first getInstance call.
 */
package com.bravaro.dev.installer.android.vendor;

import android.content.Context;

import com.bravaro.dev.installer.android.ExceptionSuit;
import com.bravaro.dev.installer.android.LogHandler;
import com.bravaro.dev.installer.android.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DeviceOwnerCmdCtrl implements CmdCtrl {
    private static final String TAG = DeviceOwnerCmdCtrl.class.getName();

    private DeviceOwnerCmdCtrl(){}

    public static DeviceOwnerCmdCtrl getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * A missing or unreadable file makes the FileInputStream constructor throw
     * FileNotFoundException. That exception is caught along with other IOExceptions and only
     * logged, so the caller receives no ZMInstallerException for it.
     */
    @Override
    public void installApk(Context context, File toInstall, String packageName, String appActivityName) throws ExceptionSuit.ZMInstallerException {
        LogHandler.d(TAG, "installKioskApp is called");

        try {
            Utility.installPackage(context, new FileInputStream(toInstall),packageName);
        } catch (IOException e) {
            LogHandler.e(TAG,e.getMessage());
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

    /**
     * Returns true without checking anything, so it says nothing about whether an install will
     * succeed.
     */
    @Override
    public boolean canInstall() {
        return true;
    }

    private static class InstanceHolder {
        private static final DeviceOwnerCmdCtrl INSTANCE = new DeviceOwnerCmdCtrl();
    }
}
