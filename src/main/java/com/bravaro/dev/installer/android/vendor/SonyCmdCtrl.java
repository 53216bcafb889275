/*
 * Installer for which no operation is supported: both install methods and the status query throw
 * ZMRuntimeException with "Not supported". getInstance is package-private, so only code in this
 * package can obtain the single instance. The holder class creates that instance on first use.
 */
package com.bravaro.dev.installer.android.vendor;

import android.content.Context;

import com.bravaro.dev.installer.android.ExceptionSuit;

import java.io.File;

/**
 * Every install and query method throws ZMRuntimeException, so canInstall reports false.
 */
public class SonyCmdCtrl implements CmdCtrl {
    private static final String TAG = SonyCmdCtrl.class.getName();

    private SonyCmdCtrl(){}

    static SonyCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void installApk(Context ctx, File toInstall, String packageName, String appActivityName) throws ExceptionSuit.ZMInstallerException {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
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
        return false;
    }

    private static class InstanceHolder {
        private static final SonyCmdCtrl INSTANCE = new SonyCmdCtrl();
    }
}
