/*
 * Runs as a started background service that checks a REST endpoint for a newer build of the
 * monitored app, downloads the APK and installs it. onCreate schedules UpdateChecker on a
 * single-thread executor; each run compares the server's version with the installed one and with
 * the local version file (content "version#flag"), then either cleans up, resumes or skips, and
 * finally starts an UpgradeTask. The task downloads with HTTP Range requests into a ".part" file,
 * renames it to ".apk", checks its MD5 against the server and installs it in onPostExecute. The
 * flags downloadInProgress and downloadFailed, with lastDownloadTime, are shared between the
 * executor thread and the AsyncTask callbacks. On "iadea" devices the whole upgrade is handed to a
 * vendor controller and polled instead.
 */
package com.bravaro.dev.installer.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.bravaro.dev.installer.android.apihelper.ApplicationManager;
import com.bravaro.dev.installer.android.apihelper.OnInstalledPackaged;
import com.bravaro.dev.installer.android.vendor.IadeaCmdCtrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** 
 * Service class for monitoring and downloading the build
 */
public class DownloadService extends Service {
  public static final String TAG = DownloadService.class.getName();
  
  
  /**
   * Created once in onCreate with a single thread, so update checks never overlap; shut down in
   * onDestroy.
   */
  private ScheduledThreadPoolExecutor exec = null;
  
  /**
   * Raised just before an UpgradeTask is started or an Iadea install is sent. It is cleared in
   * onPostExecute, cancelDownloadTask and handleIadeaBuildUpgrade. It is volatile because the
   * executor thread reads it while the main thread writes it.
   */
  private volatile boolean downloadInProgress = false;
  
  /**
   * Together with lastDownloadTime, makes continueDownload hold back new downloads until
   * retryInterval milliseconds after the last recorded failure.
   */
  private volatile boolean downloadFailed = false;
  private volatile long lastDownloadTime = 0;
  /**
   * onCreate replaces this with FAILURE_RETRY_INTERVAL from the configuration times 1000, so from
   * then on it is in milliseconds. It bounds both the failure back-off and the Iadea polling loop.
   */
  private long retryInterval = 1 * 60 * 60;
  
  //Version file i.e local zm.version 
  private static final String VERSION_FILE = "zm.version";
  /**
   * downloadBuild sets the failure flag once retryCount goes above this, that is on the 11th
   * counted exception.
   */
  public static final int MAX_RETRY_COUNT = 10;

  /**
   * Only initNewDownload and the threshold branch in downloadBuild reset this, so a successful
   * download leaves the count as it was.
   */
  public int retryCount = 0;
  
  private String manufacturer = Build.MANUFACTURER;

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service works only when started.
    throw new UnsupportedOperationException("Not yet implemented");
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate() {
    // creating the foreground task
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification = Utility.createNotification(notificationManager, this, "App Updater");
      // On Android 8 and later the service is made foreground under notification id 1 so the
      // system keeps it running in the background.
      startForeground(1, notification);
    }
       
    //Handling the uncaught execption
    // Logged, then handed on to the handler before it; the system's ends the process.
    final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    // Installed as the process-wide default handler, so uncaught exceptions from any thread are
    // logged here first.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        handleUncaughtException(t, e);
        if (previousHandler != null) {
          previousHandler.uncaughtException(t, e);
        }
      }
    });
    
    LogHandler.i(TAG, "Creating " + this + " with PID " + android.os.Process.myPid());
    Configuration config = Configuration.getConfiguration(this);
    // Configuration values are in seconds and are converted to milliseconds; a non-numeric value
    // makes parseLong throw and onCreate fails.
    retryInterval = Long.parseLong(config.get("FAILURE_RETRY_INTERVAL")) * 1000;
    if(exec == null) {
      exec = new ScheduledThreadPoolExecutor(1);
      long checkInterval = Long.parseLong(config.get("VERSION_CHECK_INTERVAL")) * 1000;
      // An initial delay of 0 runs the first check at once. With a fixed delay, the next check
      // starts checkInterval after the previous run ends, so a long Iadea poll pushes later checks
      // back.
      exec.scheduleWithFixedDelay(new UpdateChecker(), 0, checkInterval, TimeUnit.MILLISECONDS);
    }
    
    // On TPV devices the monitored app is launched again whenever the service is created.
    if(manufacturer.equalsIgnoreCase("TPV")){
    	startApp(Configuration.getConfiguration(this.getBaseContext()).get("PACKAGE_NAME_TO_MONITOR"));
    }
    
  }

  private void handleUncaughtException(Thread t, Throwable e) {
    LogHandler.e(TAG, "!!! Critical !!! \r\n Thread " + t +"\r\n", e);
  }
  
  @Override
  public void onLowMemory() {
    LogHandler.i(TAG, "onLowMemory " + this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    boolean resp = super.onUnbind(intent);
    LogHandler.i(TAG, "onUnbind called with intent " + intent+" resp "+resp + this);
    return resp;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    LogHandler.i(TAG, "onTaskRemoved called " + this);
    super.onTaskRemoved(rootIntent);
  }
  
  @Override
  public void onTrimMemory(int level) {
    LogHandler.i(TAG, "onTrimMemory called level " + level + this);
    super.onTrimMemory(level);
  }
  
  @Override
  public void onDestroy() {
    LogHandler.i(TAG, "Destroying " + this);
    // Stops future checks; a check or download that is already running is not interrupted by this
    // call.
    exec.shutdown();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service if it kills the process.
    return START_STICKY;
  }

  private void startApp(String packageName) {
    
    // The launch is skipped when the package is missing or has no launcher intent.
    if(!Utility.appInstalledOrNot(getBaseContext(), packageName)){
      LogHandler.i(TAG, "This app is not installed: "+packageName);
      return;
    }
    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent == null) {
      return;
    }
    startActivity(intent);
    LogHandler.i(TAG, "App restarted: "+packageName);
  }
  
 private void setDownloadFailureFlag() {
    downloadFailed = true;
    lastDownloadTime = System.currentTimeMillis();
  }
  
  private void resetDownloadFailureFlag() {
    downloadFailed = false;
    lastDownloadTime = 0;
  }

  /**
   * Returns false while a download runs. After a failure it also returns false until retryInterval
   * has passed: with retryInterval 600000 and a failure at time t, checks before t+600000 stop
   * here. Otherwise it clears the failure state and allows the download.
   */
  private boolean continueDownload() {
    if(downloadInProgress) {
      //Download already running
      return false;
    }
    if(downloadFailed) {
      if(System.currentTimeMillis() < lastDownloadTime + retryInterval) {
        return false;
      }
    }
    //Resetting the flag as if this download fails only then it should be set again.
    resetDownloadFailureFlag();
    return true;
  }

  
  private File getBaseDataDir() {
    return getExternalFilesDir(null);
  }


  /**
   * With BUILD_FILE_NAME "app" and version "1.2", this gives "app.1.2.apk"; the part name below
   * gives "app.1.2.part". Both live in the app's external files directory.
   */
  private String getBuildFileName(String version) {
    Configuration config = Configuration.getConfiguration(this);
    return config.get("BUILD_FILE_NAME") + "." + version + ".apk";
  }

  private String getPartBuildFileName(String version) {
    Configuration config = Configuration.getConfiguration(this);
    return config.get("BUILD_FILE_NAME") + "." + version + ".part";
  }

  private File getBuildFile(String version) {
    File baseDataDir = getBaseDataDir();
    return new File(baseDataDir, getBuildFileName(version));
  }

  private File getPartBuildFile(String version) {
    File baseDataDir = getBaseDataDir();
    return new File(baseDataDir, getPartBuildFileName(version));
  }

  /**
   * Returns the text before the first '#' of the version file, so "1.2#0" gives "1.2". It returns
   * null when readContentFromFile gives null.
   */
  private String getPreviousVersion() {
    File baseDataDir = getBaseDataDir();
    File verFile = new File(baseDataDir, DownloadService.VERSION_FILE);
    String data = Utility.readContentFromFile(verFile);
    
    if(data != null) {
      return data.split("#")[0];
    } else {
      return null;
    }
  }
  
  /**
   * The flag alone decides the result: "1.2#1" gives true, while "1.2#0" or "1.2" gives false. The
   * caller only gets here when the stored version equals the one checked. A non-numeric flag makes
   * parseInt throw.
   */
  private boolean isAlreadyInstalled (String  version) {
    File baseDataDir = getBaseDataDir();
    File verFile = new File(baseDataDir, DownloadService.VERSION_FILE);
    String data = Utility.readContentFromFile(verFile);
    int isInstalled = 0;
    if(data != null) {
        String installedVersion []= data.split("#");
        if(installedVersion.length==2){
      	  isInstalled=Integer.parseInt(installedVersion[1]);
        }
    } 
    if(isInstalled ==1){
  	  return true;
    }else{
  	  return false;
    }
  }

  /**
   * "#0" marks a download that was started but not yet installed.
   */
  private void saveProgressVersion(String version) throws IOException {
    version = version + "#0";
    saveCurrentVersion(version);

  }

  /**
   * "#1" marks an install that has finished, which isAlreadyInstalled later reads.
   */
  private void saveCompletedVersion(String version) throws IOException {
    version = version + "#1";
    saveCurrentVersion(version);
  }

  private void saveCurrentVersion(String version) throws IOException {
    File baseDataDir = getBaseDataDir();
    File verFile = new File(baseDataDir, DownloadService.VERSION_FILE);
    Utility.writeContentInFile(verFile, version);
  }

  /**
   * Cancels the running task with interruption, deletes the part file of the version named in the
   * version file, and clears the task and the in-progress flag.
   */
  private void cancelDownloadTask() {
    //FIXME: Need to take care of different threads trying to update same object
    if(!downloadInProgress) {
      return;
    }

    if(upgradeTask != null) {
      upgradeTask.cancel(true);
    }

    String previousVersion = getPreviousVersion();
    if(previousVersion != null) {
      File partBuildFile = getPartBuildFile(previousVersion);
      if(partBuildFile.exists()) {
        partBuildFile.delete();
      }
    }
    downloadInProgress = false;
    upgradeTask = null;
  }

  /**
   * The length of the existing part file is the resume offset; 0 means start from the beginning.
   */
  private long getPartBuildFilePosition(String version) {
    File partBuildFile = getPartBuildFile(version);
    if(partBuildFile.exists()) {
      return partBuildFile.length();
    } else {
      return 0;
    }
  }
  
  /**
   * Deletes the APK and part file of the version recorded in the version file, then the version
   * file itself, so the next check sees no previous version.
   */
  private void cleanupOldDownload() {
    File baseDataDir = getBaseDataDir();
    File verFile = new File(baseDataDir, DownloadService.VERSION_FILE);
    String version = getPreviousVersion();
    if(version != null) {
      File fp = getBuildFile(version);
      File fpp = getPartBuildFile(version);
      if(fp.exists()) {
        fp.delete();
      }
      if(fpp.exists()) {
        fpp.delete();
      }
    }

    if(verFile.exists()) {
      verFile.delete();
    }
  }
  
  private boolean isBuildAlreadyDownloaded(String version) {
    File buildFile = getBuildFile(version);
    return buildFile.exists();
  }

  /**
   * Removes the previous version's files and restarts the retry count. It then deletes any files
   * already present for the new version, so the download starts from byte 0.
   */
  private void initNewDownload(String version) {
    cleanupOldDownload();
    retryCount = 0;
    File buildFile = getBuildFile(version);
    File buildPartFile = getPartBuildFile(version);

    if (buildFile.exists()) {
      buildFile.delete();
    }

    if(buildPartFile.exists()) {
      buildPartFile.delete();
    }
  }

  /**
   * Sends a GET for the next build and reads the whole body as UTF-8 JSON, returning its "version"
   * field. A non-200 status or any exception gives null.
   */
  private String getNextBuildVersion(AgentConf conf) {
    HttpURLConnection ucon = null;
    InputStream iStream = null;
    try {
      String authkey = conf.getAuthkey();
      String version = conf.getVersion();
      String usn = conf.getUsn();

      ucon = Utility.openConn(RestURL.hasNewBuild(authkey, usn, version).toString());
      ucon.setRequestMethod("GET");
      ucon.connect();
      int http_status = ucon.getResponseCode();
      if (http_status != 200) {
        LogHandler.d(TAG, "Unable to get next build version :http error: " + http_status);
        return null;
      }
      iStream = ucon.getInputStream();
      byte[] buff = new byte[1024];
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      int readLen = -1;
      while ((readLen = iStream.read(buff)) != -1) {
        bout.write(buff, 0, readLen);
      }
      String resp = bout.toString("UTF-8");
      JSONObject j = new JSONObject(resp);
      String nextVersion = j.getString("version");
      iStream.close();
      return nextVersion;
    } catch (Exception e) {
      LogHandler.e(TAG, "Unable to get next build version! " + e.getMessage());
    } finally {
      Utility.close(iStream);
      Utility.disconnect(ucon);
    }
    return null;
  }

  /**
   * Task to download and install the newer version of APK
   */
  public class UpgradeTask extends AsyncTask<Object, Void, File> {
    /**
     * Set in doInBackground and read in onPostExecute to record the installed version.
     */
    private String nextVersion;

    public UpgradeTask() {
     
    }

    @Override
    protected File doInBackground(Object... param) {
      // The parameter order (configuration, then version string) must match the execute call in
      // UpdateChecker.
      AgentConf conf = (AgentConf)param[0];
      nextVersion = (String) param[1];
      return downloadBuild(conf, nextVersion);
    }
    
    @Override
    protected void onPostExecute(File outfile) {
      // For a cancelled task, only the in-progress flag is cleared; the partial files are handled
      // by cancelDownloadTask.
      if(isCancelled()) {
        downloadInProgress = false;
        return;
      }
      if(outfile != null) {
        Configuration cfg = Configuration.getConfiguration(getBaseContext());
        String packageName = cfg.get("PACKAGE_NAME_TO_MONITOR");

        try {
          // On Iadea 7, installation finishes later in a callback, which saves the version; the
          // other path saves "#1" and deletes the APK here. If installing throws, the APK is
          // deleted and the version file keeps "#0", so a later check downloads again.
          if(Utility.isIadea7()) { //For iadea calling the different utility installer
            iadeaInstallApk(getBaseContext(), outfile, nextVersion);
          } else {
            Utility.installFile(getBaseContext(), outfile, packageName, "MainActivity", true);
            saveCompletedVersion(nextVersion);
            resetDownloadFailureFlag();
            Utility.deleteFile(outfile);
            LogHandler.d(TAG,"installation procedure completed successfully");
          }
        } catch (Exception e) {
          LogHandler.e(TAG, "Exception while installing apk "+outfile, e);
          Utility.deleteFile(outfile);
        }
      }
      // Cleared after every install attempt. For the Iadea 7 path this happens before its install
      // callback reports.
      downloadInProgress = false;
    }

    /**
     * Strips CR and LF from the body so it can be compared as a string with the local hex digest.
     * A non-200 status gives null. An IOException reaches downloadBuild's catch and counts as a
     * retry.
     */
    private String getMD5Checksum(String authKey, String usn, String version) throws IOException {
      HttpURLConnection uConn = null;
      InputStream iStream = null;
      try {
        uConn = Utility.openConn(RestURL.getChecksumUri(authKey, usn, version).toString());
        uConn.setRequestMethod("GET");
        uConn.connect();
        int http_status = uConn.getResponseCode();
        if(http_status != 200) {
          LogHandler.d(TAG, "Unable to get build checksum: http_status: " + http_status);
          return null;
        }

        iStream = uConn.getInputStream();
        byte[] buff = new byte[1024];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int readLen = -1;
        while ((readLen = iStream.read(buff)) != -1) {
          bout.write(buff, 0, readLen);
        }
        String resp = bout.toString("UTF-8").replace("\n", "").replace("\r", "");
        return resp;
      } finally {
        Utility.close(iStream);
        Utility.disconnect(uConn);
      }
    }
    
    File downloadBuild(AgentConf conf, String version) {
      HttpURLConnection uConn = null;
      InputStream iStream = null;
      FileOutputStream out = null;
      try {
        // Written before any network access, so an interrupted download leaves "version#0" and the
        // next check resumes it.
        saveProgressVersion(version);
        uConn = Utility.openConn(RestURL.getDownloadUri(conf.getAuthkey(), conf.getUsn(), conf.getVersion()).toString());
        uConn.setRequestMethod("GET");
        long position = getPartBuildFilePosition(version);

        if (position > 0) {
          LogHandler.i(TAG, "Resuming download from " + position);
        }
        // Asks for the remainder of the file: with 5000 bytes already saved, the header is
        // "bytes=5000-". A 206 reply appends to the part file; a 200 reply carries the full body,
        // so the part file is overwritten.
        uConn.setRequestProperty("Range", "bytes=" + position + "-");
        uConn.connect();
        int http_status = uConn.getResponseCode();
        if (http_status != HttpURLConnection.HTTP_OK
            && http_status != HttpURLConnection.HTTP_PARTIAL) {
          LogHandler.e(TAG, "HTTP Connection Error: " + http_status);
          return null;
        }
        boolean appendMode = true;
        if (http_status == HttpURLConnection.HTTP_OK) {
          appendMode = false;
        }

        // A JSON reply instead of binary data means the server has no build to send.
        if (uConn.getHeaderField("content-type") != null
            && uConn.getHeaderField("content-type").startsWith("application/json")) {
          // No new build
          return null;
        }

        LogHandler.i(TAG, "New build is available and  started to downalod");
        File partFile = getPartBuildFile(version);
        out = new FileOutputStream(partFile, appendMode);
        iStream = uConn.getInputStream();
        byte[] buff = new byte[16 * 1024];
        int readLen = -1;
        while ((readLen = iStream.read(buff)) != -1) {
          out.write(buff, 0, readLen);
          // Flushing each chunk keeps the part file's length equal to the bytes received, which is
          // the offset used for the next resume.
          out.flush();
        }

        File outfile = getBuildFile(version);
        // The ".apk" name appears only after the stream ends, so UpdateChecker treats the
        // existence of that file as a finished download.
        boolean success = partFile.renameTo(outfile);
        if (!success) {
          LogHandler.i(TAG, "Unable to rename file : " + partFile.getAbsolutePath());
          return null;
        }
        LogHandler.i(TAG, "Build has been dowloaded");
        LogHandler.i(TAG, "outfile : " + outfile.getAbsolutePath());
        String localMd5 = null;
        String webMd5 = getMD5Checksum(conf.getAuthkey(), conf.getUsn(), conf.getVersion());
        localMd5 = Utility.getMD5HexDigest(outfile.getAbsolutePath());

        // Only a non-null server checksum equal to the local one returns the file. On a mismatch
        // the APK is deleted and the failure back-off starts.
        if (webMd5 != null && webMd5.equals(localMd5)) {
          return outfile;
        }

        LogHandler.e(TAG, "Checksum error : Build upgrade aborted : checksum: " + webMd5
            + " local: " + localMd5);
        boolean delete = outfile.delete();
        if (!delete) {
          LogHandler.i(TAG, "Unable to delete file :" + outfile.getAbsolutePath());
        }
        setDownloadFailureFlag();
      } catch (Exception e) {
        LogHandler.e(TAG, "Download error! " + e.getMessage());
        // Network and IO errors do not start the back-off at once; they only count up until
        // MAX_RETRY_COUNT is passed.
        retryCount++;
        if(retryCount > MAX_RETRY_COUNT) {
          setDownloadFailureFlag();
          retryCount = 0;
        }
      } finally {
        Utility.disconnect(uConn);
        Utility.close(iStream);
        Utility.close(out);
      }
      return null;
    }
  }
  
  /**
   * Kept so cancelDownloadTask can cancel the running download.
   */
  private UpgradeTask upgradeTask = null;
  
  private class UpdateChecker extends Thread {
    @Override
    public void run() {
      AgentConf conf = null;
      // Throwable is caught because an exception escaping run would stop the executor from
      // scheduling any further checks.
      try {
        conf = AgentConf.getAgentConf(getBaseContext());
      } catch (Throwable e) {
        LogHandler.e(TAG, "Exception while getting token", e);
      } 
      if(conf == null || !conf.isValid()) {
        return;
      }
            
      String nextVersion = getNextBuildVersion(conf);
      if(nextVersion == null) {
        LogHandler.d(TAG, "Unable to get next build version: ");
        return;
      }
      int compareVal = Utility.versionCompare(nextVersion, conf.getVersion());
      //new version is not newer than the installed version
      if (compareVal < 1) {
        return;
      }
      
      String previousVersion = getPreviousVersion();
      // A complete ".apk" for this version already exists, so no new download is started.
      boolean alreadyDownloaded = isBuildAlreadyDownloaded(nextVersion);
      if(alreadyDownloaded) {
        return;
      }

      String manufacturer = Build.MANUFACTURER;
      // Iadea devices delegate the whole upgrade to the vendor controller. That call blocks this
      // executor thread for up to retryInterval.
      if(manufacturer.equalsIgnoreCase("iadea")) {
        handleIadeaBuildUpgrade(conf, nextVersion);
        return;
      }
      // There are three cases: no record or an older record starts a fresh download and cancels
      // any running one; a newer record is wiped and the check stops; an equal record resumes
      // unless its flag says it is installed.
      if (previousVersion == null || Utility.versionCompare(previousVersion, nextVersion) < 0) {
        LogHandler.i(TAG, "New download is available. Cleaning up old files");
        initNewDownload(nextVersion);
        cancelDownloadTask();
        resetDownloadFailureFlag();
      } else if(Utility.versionCompare(previousVersion, nextVersion) != 0) {
        LogHandler.e(TAG, "previous version is greater than new version. This should not happen");
        cleanupOldDownload();
        return;
      } else {
        if(isAlreadyInstalled (nextVersion))
        {
          LogHandler.d(TAG, conf.getVersion()+" is already installed.");
          return;
        }
      }
      
      if(!continueDownload()){
        return;
      }

      //Start the new download task
      downloadInProgress = true;
      upgradeTask = new UpgradeTask();
      // doInBackground runs on AsyncTask's background executor and onPostExecute on the main
      // thread, which is why the shared flags are volatile.
      upgradeTask.execute(conf, nextVersion);
    }
  }

  /**
   * Installs through ApplicationManager with a callback: on success it saves "version#1", resets
   * the failure state and deletes the APK; on failure or exception it only deletes the APK.
   */
  private void iadeaInstallApk(final Context context, final File apkFile, final String nextVersion) {
    try {
      ApplicationManager appManager = new ApplicationManager(context);
      appManager.setOnInstalledPackaged(new OnInstalledPackaged() {
        
        @Override
        public void packageInstalled(String packageName, int returnCode) {
          if (returnCode == ApplicationManager.INSTALL_SUCCEEDED) {
            try {
              saveCompletedVersion(nextVersion);
            } catch(IOException e) {
              LogHandler.e(TAG, e.getMessage());
            }
            resetDownloadFailureFlag();
            Utility.deleteFile(apkFile);
            LogHandler.d(TAG,"Installation(Iadea) procedure completed successfully");
          } else {
            LogHandler.d(TAG,"Installing APK in Iadea failed: " + returnCode);
            Utility.deleteFile(apkFile);
          }
        }
      });
      appManager.installPackage(apkFile);
    } catch (Exception e) {
      LogHandler.e(TAG,"Exception while installing in Iadea");
      LogHandler.e(TAG,e.getMessage());
      Utility.deleteFile(apkFile);
    }
  }
  
  /**
   * Sends a remote install request and then polls its status every 5 seconds until it reports
   * INSTALLED or retryInterval runs out. With retryInterval 600000, that is about 120 polls. The
   * in-progress flag is cleared on both exits.
   */
  private void handleIadeaBuildUpgrade(AgentConf conf, String nextVersion)  {
    LogHandler.i(TAG, "handleIadeaBuildUpgrade");
    if(downloadInProgress) {
      return;
    }
    
    String uri = RestURL.getDownloadUri(conf.getAuthkey(), conf.getUsn(), conf.getVersion()).toString();
    IadeaCmdCtrl iadeaCmdCtrl = IadeaCmdCtrl.getInstance();
    iadeaCmdCtrl.installRemoteApk(uri, nextVersion, true);
    this.downloadInProgress = true;
    long startTime = System.currentTimeMillis();
    long endTime = startTime + this.retryInterval;
    
    while(endTime > System.currentTimeMillis()) {
      String state = iadeaCmdCtrl.queryInstallStatus(uri, nextVersion, true);
      if (state != null && state.equalsIgnoreCase("INSTALLED")) {
       this.downloadInProgress = false;
        break;
      } else {
        LogHandler.i(TAG, "handleIadeaBuildUpgrade...waiting for status");
      }
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
      }
    }
    this.downloadInProgress = false;
  }
}
