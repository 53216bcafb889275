/*
 * Installs a local APK by sending a one-line text command to a service on a local TCP port and
 * reading one line of reply. installApk builds the command, and makeRequestToVestel hands it to a
 * new background thread. In that thread, TCPClient connects, writes the bytes and reads the reply,
 * with ten-second connect and read timeouts. Remote installs and status queries throw
 * ZMRuntimeException.
 */
package com.bravaro.dev.installer.android.vendor;

import android.content.Context;

import com.bravaro.dev.installer.android.ExceptionSuit;
import com.bravaro.dev.installer.android.LogHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class VestelCmdCtrl implements CmdCtrl {

    private static final String TAG = VestelCmdCtrl.class.getName();

    private VestelCmdCtrl(){}

    public static VestelCmdCtrl getInstance(){
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void installApk(Context ctx, File toInstall, String packageName, String appActivityName) throws ExceptionSuit.ZMInstallerException {
        // The command is "UPGRADEAPK", a space, the absolute path and a newline. For example,
        // "/sdcard/app.apk" gives "UPGRADEAPK /sdcard/app.apk\n".
        String cmd = "UPGRADEAPK " + toInstall.getAbsolutePath() + "\n";
        LogHandler.i(TAG, cmd);
        // makeRequestToVestel only starts a thread, so installApk returns before any reply
        // arrives. The outcome appears only in the log lines written by that thread.
        try {
            makeRequestToVestel(cmd);
        } catch (IOException e) {
            LogHandler.e(TAG, e.getMessage());
            throw new ExceptionSuit.ZMInstallerException(e.getMessage());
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
     * cmd.getBytes uses the platform default charset. IOExceptions raised inside the thread print
     * a stack trace and do not reach the caller.
     */
    private static void makeRequestToVestel(String cmd) throws IOException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TCPClient tcpClient = new TCPClient("localhost", 1986);
                    String output = tcpClient.sendCommand(cmd.getBytes());
                    // No reply line, or a reply containing "error" anywhere, is treated as a failed install.
                    if (output == null || output.indexOf("error") != -1) {
                        LogHandler.e(TAG, "Unable to install the latest apk.");
                        LogHandler.e(TAG, output);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean canInstall() {
        return true;
    }

    private static class InstanceHolder {
        private static final VestelCmdCtrl INSTANCE = new VestelCmdCtrl();
    }

    static class TCPClient {

        private final String address;
        private final int port;
        /**
         * Ten seconds, applied both to connecting and to each blocking read.
         */
        private final int SOCKET_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);

        private TCPClient(String address, int port) {
            this.address = address;
            this.port = port;
        }

        public TCPClient() {
            this("127.0.0.1", 1986);
        }

        /**
         * Returns only the first line of the reply, or null if the stream ends before any line
         * arrives.
         */
        private String process(InputStream stream) throws IOException{
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            return in.readLine();
        }

        /**
         * The finally block closes the socket whether the reply was read or an exception was
         * thrown. One such exception is a SocketTimeoutException after ten seconds without data.
         */
        private String sendCommand(byte[] command) throws IOException {
            Socket cliSock = null;
            try {
                cliSock = new Socket();
                cliSock.connect(new InetSocketAddress(address, port), SOCKET_TIMEOUT);
                cliSock.setSoTimeout(SOCKET_TIMEOUT);
                DataOutputStream dataOutputStream = new DataOutputStream(cliSock.getOutputStream());
                dataOutputStream.write(command);
                dataOutputStream.flush();
                return process(cliSock.getInputStream());
            } finally {
                cliSock.close();
            }
        }
    }
}
