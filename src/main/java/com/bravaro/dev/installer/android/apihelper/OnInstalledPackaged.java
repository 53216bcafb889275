/*
 * Callback that receives an installed package's name and an integer return code.
 */
package com.bravaro.dev.installer.android.apihelper;

public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int returnCode);
}
