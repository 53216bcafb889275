/*
 * Shows the launcher layout, turns on file logging and runs ZmAgentSetupTask on a named background
 * thread. The task sends messages through a main-looper Handler, which writes each message's "SM"
 * string into the status view.
 */
package com.bravaro.dev.installer.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.io.IOException;

/**
 * Launcher screen: runs ZmAgentSetupTask on a worker thread and shows each message it sends.
 */
public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final TextView status = findViewById(R.id.status);
        try {
            // If init fails, file logging stays off, LogHandler writes to Android's log only, and
            // setup still runs.
            LogHandler.init(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Bound to the main looper, so the text view is only touched on the UI thread, whatever
        // thread sends the message.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                status.setText(msg.getData().getString("SM"));
            }
        };
        LogHandler.i(TAG, "Starting agent setup");
        // The thread is named ZmAgentSetupTask.TAG, which RunApp uses to find it and wait for it
        // to end.
        new Thread(new ZmAgentSetupTask(this, handler), ZmAgentSetupTask.TAG).start();
    }
}
