/*
 * Copies a stream into logcat one line at a time on a named daemon thread, so the caller never
 * blocks reading it.
 */
package se.welrivia.casioreceiptprint;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Forwards a stream, such as a child process's output, into logcat line by
 * line on a daemon thread.
 */
final class LogPump {

    private LogPump() {
    }

    static void drain(final InputStream stream, final String tag) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Decodes with the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                try {
                    for (String line; (line = reader.readLine()) != null; ) Log.i(tag, line);
                } catch (Exception e) {
                    // A read failure ends the loop and is logged at debug level, not thrown.
                    Log.d(tag, "output closed: " + e.getMessage());
                } finally {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, tag + "-log");
        // Daemon, so this thread alone never keeps the process running.
        t.setDaemon(true);
        t.start();
    }
}
