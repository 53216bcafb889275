/*
 * Mirrors every log call to Android's log and, once init has set the shared static logFile, also
 * appends a timestamped line and any stack trace to that file. Calls made before init, or after a
 * failed init, reach only Android's log.
 */
package com.bravaro.dev.installer.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to Android's log and, once init has run, also appends each line to a log file in the app's
 * files directory.
 */
public class LogHandler {

    /**
     * Package-visible so tests can find and read the same file in the app's files directory.
     */
    static final String LOG_FILE = "zm_installer.log";

    /**
     * Shared by init and write, which both synchronize on the class, so a write sees the file set
     * by a finished init.
     */
    private static File logFile = null;

    public static synchronized void init(Context context) throws IOException {
        File file = new File(context.getFilesDir(), LOG_FILE);
        // An existing file is kept, so lines from earlier runs stay and new lines are appended
        // after them.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Unable to create log file " + file.getAbsolutePath());
        }
        logFile = file;
    }

    public static void i(String tag, String msg) {
        // String.valueOf logs a null msg as the text "null", and write's concatenation does the
        // same.
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
        write("D", tag, msg, t);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
        write("E", tag, msg, t);
    }

    /**
     * Synchronized so lines from concurrent threads don't interleave in the file. The file is
     * reopened in append mode for every line, which is written as "yyyy-MM-dd HH:mm:ss.SSS I/Tag:
     * message".
     */
    private static synchronized void write(String level, String tag, String msg, Throwable t) {
        if (logFile == null) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            out.println(time + " " + level + "/" + tag + ": " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (IOException e) {
            // A failed write is reported only to Android's log, so a logging call never throws to
            // its caller.
            Log.e(LogHandler.class.getName(), "Unable to write to " + logFile, e);
        }
    }
}
