/*
 * Makes sure an agent app named in configuration is installed, then launches it, as a single run
 * on a worker thread. On devices whose manufacturer reports "iadea", a vendor command controller
 * installs the build from a URL and this class polls its status. On other devices the class
 * downloads the APK itself over HTTP with up to three attempts, checks its MD5 against a checksum
 * file fetched separately, installs it, waits, and starts it. Progress text goes to the caller's
 * Handler. All fields are set once in the constructor from Configuration and are only read
 * afterwards.
 */
package com.bravaro.dev.installer.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bravaro.dev.installer.android.util.ZMIOUtil;
import com.bravaro.dev.installer.android.vendor.IadeaCmdCtrl;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class ZmAgentSetupTask implements Runnable {
    public static final String TAG = ZmAgentSetupTask.class.getCanonicalName();

    /**
     * Bundle key under which sendMessage stores its text; whoever handles the Handler's messages
     * must read this same key.
     */
    private static final String MSG_KEY = "SM";

    private Activity activity;
    private Context context;
    private Handler mHandler;
    private Configuration conf = null;
    private String downloadUrl;
    private String dnldAppFile;
    private String dnldAppMd5File;
    private String pkgName;

    public ZmAgentSetupTask(Activity a, Handler h) {
        context = a;
        activity = a;
        mHandler = h;

        conf = Configuration.getConfiguration(context);

        downloadUrl = conf.get("DOWNLOAD_URL");
        dnldAppFile = conf.get("AGENT_APP");
        // The checksum file shares the app file's name plus ".md5" and is fetched from downloadUrl
        // by getMD5Checksum.
        dnldAppMd5File = dnldAppFile + ".md5";
        pkgName = conf.get("AGENT_PKG");
    }

    /**
     * Takes a Message from the handler's pool, so the text is handled on the handler's thread
     * rather than on the thread calling run.
     */
    private void sendMessage(String msg) {
        Message mesg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(MSG_KEY, msg);
        mesg.setData(bundle);
        mHandler.sendMessage(mesg);
    }

    /**
     * Throws if the request fails or the JSON has no "version" string; the caller treats any
     * exception as a reason to stop.
     */
    private String getBuildVersion() throws Exception {
        JSONObject jsonObject = ZMIOUtil.getJson(RestURL.agentBuildVersion());
        return jsonObject.getString("version");
    }

    /**
     * Returns quietly if the package is already present or the version lookup fails. Otherwise it
     * polls every 5 seconds until a 3-minute deadline (1000*60*3 = 180000 ms, about 36 queries).
     * It launches the app on the first status equal to "INSTALLED" in any letter case.
     */
    private void handleIadeaBuildInstall() {
        LogHandler.i(TAG, "handleIadeaBuildInstall");
        String buildUrl = RestURL.agentBuildPath().toString();
        if (Utility.appInstalledOrNot(context, pkgName)) {
            LogHandler.d(TAG, "This app is already installed: " + dnldAppFile);
            return;
        }

        String version;
        try {
            version = getBuildVersion();
            LogHandler.i(TAG, "Build version: " + version);
        } catch (Exception e) {
            LogHandler.e(TAG, "Iadea: Unable to get build version", e);
            return;
        }

        sendMessage("Installing " + dnldAppFile + " ....");

        IadeaCmdCtrl iadeaCmdCtrl = IadeaCmdCtrl.getInstance();
        // The same URL and version pair is passed to queryInstallStatus below, so the poll asks
        // about this exact install.
        iadeaCmdCtrl.installRemoteApk(buildUrl, version, true);

        long timeout = 1000 * 60 * 3;
        long start = System.currentTimeMillis();
        while (timeout + start > System.currentTimeMillis()) {
            String status = iadeaCmdCtrl.queryInstallStatus(buildUrl, version, false);
            if (status != null && status.equalsIgnoreCase("INSTALLED")) {
                sendMessage(dnldAppFile + " has been installed");
                LogHandler.i(TAG, dnldAppFile + " has been installed");
                startApp(pkgName);
                return;
            }

            LogHandler.i(TAG, "handleIadeaBuildInstall...waiting for status");
            // An interrupt is swallowed, so polling goes on until the deadline instead of ending
            // early.
            try {
                Thread.sleep(1000 * 5);
            } catch (InterruptedException ex) {
            }
        }

        sendMessage("Unable to install " + dnldAppFile);
        LogHandler.i(TAG, "Unable to install " + dnldAppFile);
    }

    @Override
    public void run() {
        // The vendor path returns here and never falls through to the download-and-install path
        // below.
        if(Build.MANUFACTURER.equalsIgnoreCase("iadea")) {
            handleIadeaBuildInstall();
            return;
        }

        // Waits 10 seconds before downloading; an interrupt only shortens the wait.
        try {
            LogHandler.d(TAG, "Waiting for 10secs..");
            Thread.sleep(10 * 1000);
        } catch (InterruptedException ex) {
        }

        boolean status = downloadAndInstall();

        // The app is launched only when downloadAndInstall reported true, after a 30-second pause
        // and an empty status text.
        if (status) {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException ex) {
            }
            sendMessage("");
            startApp(pkgName);
        }
    }

    /**
     * Does nothing but log if the package is missing. Otherwise it starts the package's launch
     * intent from the activity.
     */
    private void startApp(String packageName) {
        if (!Utility.appInstalledOrNot(activity, packageName)) {
            LogHandler.d(TAG, "This app is not installed: " + packageName);
            return;
        }

        Intent startApp = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        activity.startActivity(startApp);
        LogHandler.d(TAG, "App restarted: " + packageName);
    }


    /**
     * Returns false if the package is already installed, if three download attempts all return
     * null, or if installFile throws. It returns true only after installFile completes. Failed
     * attempts sleep i*30 seconds, so 30, 60 and then 90; the sleep also happens after the third
     * failure, just before the loop gives up.
     */
    boolean downloadAndInstall() {
        File file = null;

        if (Utility.appInstalledOrNot(context, pkgName)) {
            LogHandler.d(TAG, "This app is already installed: " + dnldAppFile);
            return false;
        }

        LogHandler.d(TAG, "Going to download and install: " + dnldAppFile);
        int i = 0;
        while (file == null && i < 3) {
            file = downloadBuild();
            if (file == null) {
                i++;
                try {
                    LogHandler.d(TAG, "Retrying download...." + i);
                    int sleep = (i * 30);
                    LogHandler.d(TAG, "Sleeping for ...." + sleep);
                    Thread.sleep(sleep * 1000);
                } catch (InterruptedException ex) {
                }
            } else {
                break;
            }
        }

        if (file != null) {
            LogHandler.d(TAG, "The apk has been downloaded:  " + file.getAbsolutePath());
            try {
                // Install errors are caught here and reported as false, so run never launches a
                // half-installed app.
                Utility.installFile(context, file, pkgName, "MainActivity", true);
            } catch (ExceptionSuit.ZMInstallerException e) {
                LogHandler.e(TAG, "Error while installing the app.");
                LogHandler.e(TAG, e.getMessage());
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Streams the build to "<name>.part", hashing it on the way, then renames it to the final
     * name. It returns that file only when the MD5 matches the remote checksum. A non-200
     * response, a checksum mismatch or any exception gives null, and finally closes the streams
     * and disconnects in every case.
     */
    File downloadBuild() {
        File file = null;
        HttpURLConnection con = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            con = Utility.openConn(RestURL.agentBuildPath().toString());
            con.setRequestMethod("GET");
            con.connect();

            int http_status = con.getResponseCode();
            if (http_status != HttpURLConnection.HTTP_OK) {
                LogHandler.d(TAG, dnldAppFile + ":" + "Download failed. Please" +
                        " check internet connection.");
                return file;
            }

            // If the server sends no length, this is -1; progress then comes out negative and no
            // progress messages are sent.
            int fileLength = con.getContentLength();
            Log.d(TAG, "New build is available and  started to downalod");

            File dir = context.getExternalFilesDir(null);
            Log.d(TAG, "DOWNLOAD DIR: " + dir.getAbsolutePath());

            // Writing under a ".part" name keeps an unfinished download from taking the final
            // name; a leftover part file from an earlier attempt is removed first.
            File outFile = new File(dir, dnldAppFile + ".part");
            if (outFile.exists()) {
                boolean deleted = outFile.delete();
                if (!deleted) {
                    Log.d(TAG, "Unable to delete file : " + outFile.getAbsolutePath());
                }
            }

            fos = new FileOutputStream(outFile);

            MessageDigest digester = MessageDigest.getInstance("MD5");
            is = con.getInputStream();
            // Every byte read through this stream also updates the digest, so the checksum needs
            // no second pass over the file.
            DigestInputStream dis = new DigestInputStream(is, digester);

            byte[] buffer = new byte[16384];
            int read;
            long total = 0;
            int progress = 0;
            while ((read = dis.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
                total += read;
                // For example, 8192 bytes read of 16384 gives 819200 / 16384 = 50%; total is a
                // long, so total*100 does not overflow for large files.
                progress = (int) ((total * 100) / fileLength);
                if (progress > 0) {
                    sendMessage("Downloading " + dnldAppFile + " : " + progress + "%");
                }
            }

            // The streams are closed before the rename; finally closes them again through
            // Utility.close.
            fos.close();
            dis.close();
            is.close();

            File downloadedFile = new File(dir, dnldAppFile);
            boolean renamed = outFile.renameTo(downloadedFile);
            if (!renamed) {
                LogHandler.d(TAG, "Unable to rename file : " + outFile.getAbsolutePath());
            }
            file = downloadedFile;
            sendMessage(dnldAppFile + " has been downloaded");
            LogHandler.d(TAG, "Build has been dowloaded");
            LogHandler.d(TAG, "outfile : " + file.getAbsolutePath());

            String remoteChecksum = getMD5Checksum();
            // The digest is complete only after the read loop has hit end of stream. The
            // comparison is an exact, case-sensitive string match, so the remote text must use the
            // same hex form as Utility.toHexString.
            String localChecksum = Utility.toHexString(digester.digest());
            LogHandler.d(TAG, "checksum: " + remoteChecksum + " local: " + localChecksum);

            if (remoteChecksum != null && remoteChecksum.equals(localChecksum)) {
                return file;
            } else {
                LogHandler.e(TAG, "Checksum error : Build upgrade aborted : " +
                        "checksum: " + remoteChecksum + " local: " + localChecksum);
                // The rejected file is deleted, so the next retry in downloadAndInstall downloads
                // from scratch.
                boolean deleted = downloadedFile.delete();
                if (!deleted) {
                    LogHandler.d(TAG, "Unable to delete file :" + downloadedFile.getAbsolutePath());
                }
                return null;
            }
        } catch (Exception e) {
            file = null;
            sendMessage(dnldAppFile + ":Download failed.");
            LogHandler.d(TAG, dnldAppFile + ":Download failed.");
            LogHandler.e(TAG, "Download error! " + e.getMessage());
            e.printStackTrace();
        } finally {
            Utility.close(fos);
            Utility.close(is);
            if (con != null) {
                con.disconnect();
            }
        }
        return file;
    }

    /**
     * Returns the body of the checksum file with CR and LF removed, or null on a non-200 status or
     * any exception. Spaces and other whitespace are kept.
     */
    private String getMD5Checksum() {
        String md5 = null;
        HttpURLConnection con = null;
        InputStream instream = null;
        try {
            con = Utility.openConn((downloadUrl
                    + "/" + dnldAppMd5File));
            con.setRequestMethod("GET");
            con.connect();

            int http_status = con.getResponseCode();
            if (http_status != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Unable to get build checksum: http_status: " + http_status);
                return null;
            }

            instream = con.getInputStream();
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            int len;
            while ((len = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, len);
            }
            md5 = outstream.toString("UTF-8");
            // A body such as "<hex>\r\n" becomes "<hex>", which lets the equals check in
            // downloadBuild match.
            md5 = md5.replace("\n", "").replace("\r", "");
            Log.d(TAG, "Romote checksum:" + md5 + "###");
            instream.close();
        } catch (Exception e) {
            Log.e(TAG, "Unable to get checksum! " + e.getMessage());
        } finally {
            Utility.close(instream);
            Utility.disconnect(con);
        }
        return md5;
    }
}
