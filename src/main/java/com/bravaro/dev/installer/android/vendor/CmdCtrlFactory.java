/*
 * Picks the installer singleton by a case-insensitive match on Build.MANUFACTURER. "Hisilicon",
 * "TPV" and "Vestel" select their vendor classes, and any other value falls back to the
 * rooted-shell installer.
 */
package com.bravaro.dev.installer.android.vendor;

import android.os.Build;

public class CmdCtrlFactory {

    public static CmdCtrl getCmdCtrl() {
        String manuf = Build.MANUFACTURER;
        if(manuf.equalsIgnoreCase("Hisilicon"))
            return HisiliconCmdCtrl.getInstance();

        if(manuf.equalsIgnoreCase("TPV"))
            return TPVCmdCtrl.getInstance();

        if(manuf.equalsIgnoreCase("Vestel"))
            return VestelCmdCtrl.getInstance();

        return RootedCmdCtrl.getInstance();
    }
}
