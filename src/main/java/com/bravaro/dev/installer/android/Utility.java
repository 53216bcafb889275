/*
 * Static helpers for an installer app that runs with device-owner rights, root or a vendor control
 * class. APKs go in either by streaming into a PackageInstaller session or through installFile,
 * which picks an install path from the manufacturer and device-owner state. Device-owner helpers
 * pin and start an agent app in lock-task mode, hide packages and reboot. Root helpers pipe
 * commands into an su shell and treat a non-zero exit, or error text containing failure words, as
 * an error. The rest parses versions, hashes and hex-encodes bytes, reads and writes small files,
 * and opens HTTP connections with fixed timeouts.
 */
package com.bravaro.dev.installer.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bravaro.dev.installer.android.vendor.DeviceOwnerCmdCtrl;
import com.bravaro.dev.installer.android.vendor.HisiliconCmdCtrl;
import com.bravaro.dev.installer.android.vendor.RootedCmdCtrl;
import com.bravaro.dev.installer.android.vendor.TPVCmdCtrl;
import com.bravaro.dev.installer.android.vendor.VestelCmdCtrl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;

public class Utility {

  /**
   * Read timeout for openConn, in milliseconds: 30 seconds, so 30000.
   */
  private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
  /**
   * Connect timeout for openConn: 15 seconds, so 15000 ms.
   */
  private static final int CONNECTION_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);
  private static final String TAG = Utility.class.getCanonicalName();

  /**
   * Action of the broadcast that createIntentSender attaches to each committed install session, so
   * a receiver can pick up the install result.
   */
  public static final String ACTION_INSTALL_COMPLETE =
    "com.bravaro.dev.installer.android.INSTALL_COMPLETE";


  /**
   * Streams the APK from in into a new full-install session and commits it. Returning true means
   * only that the commit was handed over; the real outcome arrives later through the
   * ACTION_INSTALL_COMPLETE broadcast. The method closes in, so the caller gives up ownership of
   * it.
   */
  public static boolean installPackage(Context context, InputStream in, String packageName)
    throws IOException {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      throw new UnsupportedOperationException(Build.VERSION.SDK_INT + " not supported");
    }
    PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(packageName);
    int sessionId = packageInstaller.createSession(params);
    PackageInstaller.Session session = packageInstaller.openSession(sessionId);
    // Opens one write stream named "COSU" at offset 0; a length of -1 means the size is not known
    // in advance.
    OutputStream out = session.openWrite("COSU", 0, -1);
    byte[] buffer = new byte[65536];
    int c;
    while ((c = in.read(buffer)) != -1) {
      out.write(buffer, 0, c);
    }
    // fsync makes sure the written bytes are persisted before the session is committed.
    session.fsync(out);
    in.close();
    out.close();

    // Commit starts the install asynchronously, and the session object can be closed right after.
    session.commit(createIntentSender(context, sessionId));
    session.close();
    return true;
  }


  /**
   * Builds the result callback for a session. The sessionId is used as the request code so that
   * each session gets its own PendingIntent rather than sharing one.
   */
  private static IntentSender createIntentSender(Context context, int sessionId) {
    Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
    PendingIntent pendingIntent =
      PendingIntent.getBroadcast(
        context,
        sessionId,
        intent,
        0);
    return pendingIntent.getIntentSender();
  }

  /**
   * Reads the agent package name from the "AGENT_PKG" configuration key and runs lock-task setup
   * for it; ZmAdminReceiver calls this when the admin is enabled.
   */
  static void initTaskLockMode(Context context) {
    initTaskLockMode(context, Configuration.getConfiguration(context).get("AGENT_PKG"));
  }

  /**
   * Lock-task setup takes effect only when this app is device owner and agentPkg is installed. The
   * agent then becomes the single allowed lock-task package and is launched. In every other case
   * the method only logs.
   */
  private static void initTaskLockMode(Context context, String agentPkg) {
    LogHandler.i(TAG, "initTaskLockMode is called");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      throw new UnsupportedOperationException(Build.VERSION.SDK_INT + " not supported");
    }
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName adminReceiver = new ComponentName(context, ZmAdminReceiver.class);
    if (dpm.isDeviceOwnerApp(context.getPackageName())) {
      LogHandler.d(TAG, "Device owner: " + context.getPackageName());
      String[] packages = {agentPkg};
      if (!appInstalledOrNot(context, agentPkg)) {
        LogHandler.d(TAG, "app not installed");
      } else {
        LogHandler.d(TAG, "app is installed");
        dpm.setLockTaskPackages(adminReceiver, packages);
        LogHandler.d(TAG, agentPkg + " will be started");
        Utility.startApp(context, agentPkg);
      }
    } else {
      LogHandler.d(TAG, "OC: Not device owner app");
    }
  }

  static void addUserRestrictions(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      throw new UnsupportedOperationException(Build.VERSION.SDK_INT + " not supported");
    }
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName compName = new ComponentName(context, ZmAdminReceiver.class);
  }

  /**
   * Hides each package in apkList through the device policy manager. If this app is not device
   * owner, it does nothing and reports nothing.
   */
  static void hideInstalledApps(Context context, List<String> apkList) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      throw new UnsupportedOperationException(Build.VERSION.SDK_INT + " not supported");
    }
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName compName = new ComponentName(context, ZmAdminReceiver.class);
    if (dpm.isDeviceOwnerApp(context.getPackageName())) {
      for (String pkg : apkList) {
        dpm.setApplicationHidden(compName, pkg, true);
      }
    }
  }

  /**
   * Below Lollipop the device-owner API does not exist, so the answer there is false.
   */
  public static boolean isDeviceOwnerApp(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    } else {
      return false;
    }
  }

  /**
   * Opens a root shell and writes each command on its own line, followed by "exit". Closing stdin
   * ensures the shell sees end of input. Stderr is read to the end before waitFor, so a full pipe
   * cannot block the child. A command run counts as failed on a non-zero exit, or when stderr
   * contains "failure" or "failed" in any case. The process is destroyed in every case.
   */
  public static void executeAsRoot(String[] cmds) throws ExceptionSuit.ZMInstallerException {
    int exitValue;
    Process process = null;
    DataOutputStream os = null;
    try {
      process = Runtime.getRuntime().exec("su");
      InputStream err = process.getErrorStream();
      os = new DataOutputStream(process.getOutputStream());
      for (String command : cmds) {
        os.writeBytes(command + "\n");
      }
      os.writeBytes("exit\n");
      os.flush();
      os.close();
      os = null;
      byte[] buf = new byte[4096];
      ByteArrayOutputStream errMsg = new ByteArrayOutputStream();
      int read = 0;
      while ((read = err.read(buf)) > 0) {
        errMsg.write(buf, 0, read);
      }
      exitValue = process.waitFor();
      if (exitValue != 0) {
        LogHandler.d(TAG, "Error in executing the command, exit value : " + exitValue);
        throw new ExceptionSuit.ZMInstallerException(errMsg.toString());
      }
      String result = errMsg.toString().toLowerCase();
      if (result.contains("failure") || result.contains("failed")) {
        LogHandler.d(TAG, " Installation failure");
        throw new ExceptionSuit.ZMInstallerException(errMsg.toString());
      }
    } catch (IOException | InterruptedException e) {
      throw new ExceptionSuit.ZMInstallerException("Exception while executing commands " + Arrays.toString(cmds), e);
    } finally {
      // Runs on success and on failure, so no su process is left behind.
      Utility.destroy(process);
    }
  }

  /**
   * Uses the device-policy reboot when three checks all pass: the manufacturer string matches,
   * this app is device owner, and the API level is above M. Any other device goes through the root
   * shell with "reboot".
   */
  public static void reboot(Context context) throws ExceptionSuit.ZMInstallerException {
    if (Build.MANUFACTURER.equalsIgnoreCase("sony")
      && isDeviceOwnerApp(context)
      && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      ComponentName deviceAdmin = new ComponentName(context, ZmAdminReceiver.class);
      LogHandler.i(TAG, "Reboot command received for SONY ");
      dpm.reboot(deviceAdmin);
    } else {
      LogHandler.i(TAG, "Reboot command received for OTHERS ");
      executeAsRoot(new String[]{"reboot"});
    }
  }

  /**
   * Runs a ps command through su and returns each stdout line as one list entry, header line
   * included. Stdout is drained fully before stderr is copied. The same exit-code and failure-word
   * checks as in executeAsRoot apply, and the process is always destroyed.
   */
  static List<String> getProcessList() throws Exception {
    List<String> processList = new ArrayList<>();
    String[] cmds = {"toolbox ps -p -P -x -c"};
    Process process = null;
    DataOutputStream dataOutputStream = null;
    BufferedReader reader = null;
    InputStream inputStream = null;
    try {
      process = Runtime.getRuntime().exec("su");
      inputStream = process.getInputStream();
      reader = new BufferedReader(new InputStreamReader(inputStream));
      dataOutputStream = new DataOutputStream(process.getOutputStream());
      for (String command : cmds) {
        dataOutputStream.writeBytes(command + "\n");
      }
      dataOutputStream.writeBytes("exit\n");
      Utility.close(dataOutputStream);
      dataOutputStream = null;
      ByteArrayOutputStream errMsg = new ByteArrayOutputStream();
      String line;
      while ((line = reader.readLine()) != null) {
        processList.add(line);
      }
      IOUtils.copy(process.getErrorStream(), errMsg);
      int exitValue = process.waitFor();
      if (exitValue != 0) {
        throw new ExceptionSuit.ZMInstallerException("Error in executing the command " + Arrays.toString(cmds) + " exit value : " + exitValue + " errMsg: " + errMsg.toString());
      }
      String result = errMsg.toString().toLowerCase();
      if (result.contains("failure") || result.contains("failed")) {
        throw new ExceptionSuit.ZMInstallerException(errMsg.toString());
      }
    } finally {
      Utility.destroy(process);
    }
    return processList;
  }

  /**
   * Returns the installed package's versionName, which may be null; throws NameNotFoundException
   * when the package is absent.
   */
  static String getAppVersion(Context context, String packageName) throws PackageManager.NameNotFoundException {
    PackageManager pm = context.getPackageManager();
    PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
    return pInfo.versionName;
  }

  /**
   * Lookup for a missing package throws NameNotFoundException, which is turned into false.
   */
  static boolean appInstalledOrNot(Context context, String packageName) {
    PackageManager pm = context.getPackageManager();
    try {
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Creates or updates the channel on O and later, then builds an auto-cancelling notification
   * whose channel name and text are str. Below O the result is null, so callers must check for it.
   */
  static Notification createNotification(NotificationManager notificationManager, Context context, String str) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("bravaro", str, NotificationManager.IMPORTANCE_DEFAULT);
      // Register the channel with the system
      notificationManager.createNotificationChannel(channel);
      Notification.Builder builder = new Notification.Builder(context, "bravaro")
        .setContentTitle("zm")
        .setContentText(str)
        .setAutoCancel(true);
      return builder.build();
    }
    return null;
  }

  /**
   * Compares dotted versions part by part and returns -1, 0 or 1. Equal leading parts are skipped,
   * and the first differing pair is compared as integers: "1.2.10" vs "1.2.9" gives 10 vs 9, so 1.
   * If one version is a prefix of the other, the longer one wins: "1.2" vs "1.2.0" gives
   * signum(2-3) = -1. A non-numeric differing part throws NumberFormatException.
   */
  static Integer versionCompare(String str1, String str2) {
    String[] vals1 = str1.split("\\.");
    String[] vals2 = str2.split("\\.");
    int i = 0;
    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
      i++;
    }
    if (i < vals1.length && i < vals2.length) {
      return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
    } else {
      return Integer.signum(vals1.length - vals2.length);
    }
  }

  /**
   * Packs a three-part version into one int as major*1000 + minor*100 + patch, for example
   * "2.3.15" gives 2000 + 300 + 15 = 2315. Any part count other than three returns -1.
   */
  public static int toVersionCode(String version) {
    String[] vals = version.split("\\.");
    if (vals.length != 3) {
      return -1;
    }
    return 1000 * Integer.parseInt(vals[0]) + 100 * Integer.parseInt(vals[1]) + Integer.parseInt(vals[2]);
  }

  /**
   * Feeds the file through MD5 in 16 KB chunks until read returns -1 and returns the raw 16-byte
   * digest. The stream is closed even if reading fails.
   */
  private static byte[] calculateMD5Digest(String filePath) throws Exception {
    InputStream fis = null;
    byte[] buffer = new byte[1024 * 16];
    MessageDigest md5 = null;
    int numRead = 0;
    fis = new FileInputStream(filePath);
    try {
      md5 = MessageDigest.getInstance("MD5");
      do {
        numRead = fis.read(buffer);
        if (numRead > 0) {
          md5.update(buffer, 0, numRead);
        }
      } while (numRead != -1);
    } finally {
      fis.close();
    }
    return md5.digest();
  }

  /**
   * Adding 0x100 forces three hex digits, and the first one is then dropped to keep two. For byte
   * 0x0a: 10 + 256 = 266, which is "10a", leaving "0a".
   */
  static String getMD5HexDigest(String filePath) throws Exception {
    StringBuilder sb = new StringBuilder();
    byte[] md5_byte = calculateMD5Digest(filePath);
    for (byte b : md5_byte) {
      sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
    }
    return sb.toString();
  }

  /**
   * Hex-encodes bytes with manual zero padding; 0x05 becomes "5", which is padded to "05".
   */
  static String toHexString(byte[] buffer) {
    StringBuilder sb = new StringBuilder();
    for (byte b : buffer) {
      StringBuilder sb1 = new StringBuilder(Integer.toHexString(b & 0xff));
      while (sb1.length() < 2) {
        sb1.insert(0, "0");
      }
      sb.append(sb1);
    }
    return sb.toString();
  }

  /**
   * Returns only the first line of the file, without CR or LF. Returns null for an empty file or
   * on any IOException, including a missing file.
   */
  static String readContentFromFile(File file) {
    BufferedReader fileReader = null;
    try {
      fileReader = new BufferedReader(new FileReader(file));
      String readLine = fileReader.readLine();
      if (readLine != null) {
        readLine = readLine.replace("\n", "").replace("\r", "");
      }
      return readLine;
    } catch (@SuppressWarnings("unused") IOException e) {
      return null;
    } finally {
      Utility.close(fileReader);
    }
  }

  /**
   * FileWriter replaces any existing content. The writer is closed in finally, which flushes the
   * buffered text.
   */
  static void writeContentInFile(File file, String content) throws IOException {
    BufferedWriter fileWriter = null;
    try {
      fileWriter = new BufferedWriter(new FileWriter(file));
      fileWriter.write(content);
    } finally {
      Utility.close(fileWriter);
    }
  }

  /**
   * Null-tolerant destroy; exceptions are logged rather than thrown, so cleanup in finally blocks
   * cannot hide the original error.
   */
  private static void destroy(Process process) {
    if (process == null) {
      return;
    }
    try {
      process.destroy();
    } catch (Exception e) {
      LogHandler.d(TAG, " Exception while destroying process " + process, e);
    }
  }

  /**
   * Null-tolerant close that logs IOException instead of throwing.
   */
  static void close(Closeable conn) {
    if (conn == null) {
      return;
    }
    try {
      conn.close();
    } catch (IOException e) {
      LogHandler.d(TAG, " Exception while closing conn", e);
    }
  }

  /**
   * Null-tolerant disconnect that logs any exception.
   */
  static void disconnect(HttpURLConnection conn) {
    if (conn == null) {
      return;
    }
    try {
      conn.disconnect();
    } catch (Exception e) {
      LogHandler.d(TAG, " Exception while disconnecting conn", e);
    }
  }

  /**
   * Launches the package's launcher activity. If the package is not installed, or has no launch
   * intent, the method only logs or returns.
   */
  static void startApp(Context context, String packageName) {
    if (!appInstalledOrNot(context, packageName)) {
      LogHandler.i(TAG, "This app is not installed: " + packageName);
    } else {
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
      if (intent == null) {
        return;
      }
      context.startActivity(intent);
      LogHandler.i(TAG, "App restarted: " + packageName);
    }
  }

  /**
   * Picks an installer in fixed order: three manufacturer-specific controllers first, then the
   * device-owner path, and root as the fallback. The first match wins, so a matching manufacturer
   * takes precedence over device-owner status. With isTaskLock set, the package is launched after
   * installation.
   */
  static void installFile(Context context, File file, String packageName, String appActivityName, boolean isTaskLock) throws ExceptionSuit.ZMInstallerException {
    LogHandler.d(TAG, "installFile is called: " + file.getAbsolutePath());
    if (Build.MANUFACTURER.equalsIgnoreCase("TPV")) {
      TPVCmdCtrl.getInstance().installApk(context, file, packageName, appActivityName);
    } else if (Build.MANUFACTURER.equalsIgnoreCase("Hisilicon")) {
      HisiliconCmdCtrl.getInstance().installApk(context, file, packageName, appActivityName);
    } else if (Build.MANUFACTURER.equalsIgnoreCase("Vestel")) {
      VestelCmdCtrl.getInstance().installApk(context, file, packageName, appActivityName);
    } else if (Utility.isDeviceOwnerApp(context)) {
      DeviceOwnerCmdCtrl.getInstance().installApk(context, file, packageName, appActivityName);
    } else {
      RootedCmdCtrl.getInstance().installApk(context, file, packageName, appActivityName);
    }
    if (isTaskLock) {
      Utility.startApp(context, packageName);
    }
    LogHandler.i(TAG, "Installed apk " + packageName);
  }

  /**
   * Null-tolerant delete; the boolean result of File.delete is not checked.
   */
  static void deleteFile(File apkFile) {
    if (apkFile == null) {
      return;
    }
    apkFile.delete();
  }

  /**
   * True only when the manufacturer string matches and the API level is N or higher.
   */
  public static boolean isIadea7() {
    return (Build.MANUFACTURER.equalsIgnoreCase("iadea") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
  }

  /**
   * Builds a fresh TLS context on each call. Passing nulls to init uses the platform's default key
   * managers, trust managers and random source.
   */
  private static SSLSocketFactory getSSLSocketFactory() {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, null, null);
      return context.getSocketFactory();
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      throw new ExceptionSuit.ZMRuntimeException("Unable to get TLS context", e);
    }
  }

  /**
   * Only HTTPS connections get the TLS socket factory; plain HTTP connections are returned
   * unchanged. The connection is changed in place, so callers may ignore the return value.
   */
  private static HttpURLConnection enforceTLS(HttpURLConnection connection) {
    if (connection instanceof HttpsURLConnection) {
      HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
      httpsConn.setSSLSocketFactory(getSSLSocketFactory());
      return httpsConn;
    }
    return connection;
  }

  /**
   * Opening the connection does not connect yet. The TLS factory and both timeouts are set first,
   * so they apply when the caller connects.
   */
  public static HttpURLConnection openConn(String url) throws IOException {
    URL u = new URL(url);
    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
    enforceTLS(conn);
    conn.setReadTimeout(READ_TIMEOUT);
    conn.setConnectTimeout(CONNECTION_TIMEOUT);
    return conn;
  }
}
