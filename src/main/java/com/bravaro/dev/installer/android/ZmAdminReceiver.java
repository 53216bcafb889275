/*
 * Device admin receiver that logs when this app is enabled as an admin, then runs lock-task setup
 * for the configured agent package.
 */
package com.bravaro.dev.installer.android;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class ZmAdminReceiver extends DeviceAdminReceiver {

  public static final String TAG = ZmAdminReceiver.class.getName();

  @Override
  public void onEnabled(Context context, Intent intent) {
    super.onEnabled(context, intent);
    LogHandler.i(TAG, "onEnabled is called");
    Utility.initTaskLockMode(context);
  }
}
