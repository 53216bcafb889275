/*
 * Long-running started service that, at a configured interval, asks the agent's content provider
 * for its credentials through AgentConf, whose side effect keeps the cached copy in preferences
 * current; the returned object itself is discarded. onCreate promotes the service to the
 * foreground on Android O and later, installs a logging crash handler and starts a one-thread
 * scheduler, which onDestroy shuts down. Binding is not supported, and onStartCommand asks the
 * system to recreate the service after it is killed.
 */
package com.bravaro.dev.installer.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppMonitorService extends Service {

	private static final String TAG = AppMonitorService.class.getName();
	private ScheduledThreadPoolExecutor exec = null;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public void onCreate() {

		// On O and later the service is launched with startForegroundService, which requires
		// startForeground to be called soon after or the system raises an error against the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = Utility.createNotification(notificationManager, this, "App Monitor");
			startForeground(AppMonitorServiceNotificationID, notification);
		}
		// Replaces the process-wide default handler: uncaught exceptions on any thread are logged,
		// then handed on to the handler before it (the system's ends the process).
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				handleUncaughtException (thread, throwable);
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, throwable);
				}
			}
		});
		LogHandler.i(TAG, "Created AppMonitorService " + this + " with PID " + android.os.Process.myPid() );
		Configuration config = Configuration.getConfiguration(this);
		
		// The guard keeps a second schedule from being created if onCreate runs again on this
		// instance. The first run waits 5 seconds, and each later run starts a full interval after
		// the previous one ends; for example APP_MONITOR_INTERVAL=60 gives 60000 ms. A missing or
		// non-numeric value makes parseLong throw here.
		if( exec == null ) {
			exec = new ScheduledThreadPoolExecutor(1);
			long delay = Long.parseLong(config.get("APP_MONITOR_INTERVAL")) * 1000L;
			exec.scheduleWithFixedDelay(new AppMonitorTask(), 5000, delay, TimeUnit.MILLISECONDS);
		}
	}

	private void handleUncaughtException(Thread thread, Throwable throwable) {
		LogHandler.e(TAG, "!!! Critical !!! \r\n Thread " + thread + "\r\n" , throwable);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		LogHandler.i(TAG, "Destroying " + this );
		exec.shutdown();
	}

	@Override
	public void onLowMemory() {
		LogHandler.i(TAG, "onLowMemory " + this );
	}

	@Override
	public boolean onUnbind(Intent intent) {
		boolean resp = super.onUnbind(intent);
		LogHandler.i(TAG, "onUnbind called with intent " + intent +
				" resp " + resp + this );
		return resp;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogHandler.i(TAG, "onTaskRemoved called " + this );
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level) {
		LogHandler.i(TAG, "onTrimMemory called level " + level + this );
		super.onTrimMemory(level);
	}

	private class AppMonitorTask implements Runnable {
		
		AppMonitorTask() {
		}
		
		@Override
		public void run() {
			LogHandler.i(TAG, "Inside app monitor task");
			queryAgentForAppMonitor();
		}
		
		/**
		 * Catching Throwable matters because a scheduled executor never runs a task again once it
		 * has thrown, so one failed query would stop all later monitoring.
		 */
		private void queryAgentForAppMonitor() {
			try {
				AgentConf.getAgentConf(getBaseContext());
			} catch (Throwable t) {
				LogHandler.e(TAG, "Exception while getting token", t);
			}
		}
	}

	/**
	 * Id for the foreground notification; startForeground does not accept zero.
	 */
	private static int AppMonitorServiceNotificationID = 2;
}
