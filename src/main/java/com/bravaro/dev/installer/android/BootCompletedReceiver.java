/*
 * Starts the download and app-monitor services once the device finishes booting, after setting up
 * the log handler.
 */
package com.bravaro.dev.installer.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompletedReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Got " + intent.getAction());
        // Any other action delivered to this receiver is only written to logcat.
        if( intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) ) {

            try {
                // init must run before LogHandler.i is used; if it throws, the error is printed
                // and both services are still started.
                LogHandler.init(context);
                LogHandler.i(TAG + ".onReceive", "Got Intent " +  Intent.ACTION_BOOT_COMPLETED);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent downloadService = new Intent(context, DownloadService.class);
            Intent appMonitorService = new Intent(context, AppMonitorService.class);
            // From O onward a background app must use startForegroundService, and the started
            // service must then call startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(downloadService);
                context.startForegroundService(appMonitorService);
            } else {
                context.startService(downloadService);
                context.startService(appMonitorService);
            }

        }
    }

}
