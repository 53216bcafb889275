package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of Vestel's local install service (a device's service, TCP 1986 on localhost). Each
 * connection sends one command line and gets one reply line: "UPGRADEAPK PATH" is answered
 * "OK installing PATH" when that file is there, else an error line; anything else is an error.
 * It installs nothing.
 */
public class VestelService {
    public static final int PORT = 1986;

    /** The command lines received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final ServerSocket server;

    public VestelService() throws IOException {
        server = new ServerSocket(PORT, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "vestel-service");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                String line = in.readLine();
                received.add(line);
                System.out.println("[vestel service] " + line);
                if (line == null || !line.startsWith("UPGRADEAPK ")) {
                    out.println("error: unknown command");
                } else if (!new File(line.substring("UPGRADEAPK ".length())).isFile()) {
                    out.println("error: no apk at " + line.substring("UPGRADEAPK ".length()));
                } else {
                    out.println("OK installing " + line.substring("UPGRADEAPK ".length()));
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }
}
