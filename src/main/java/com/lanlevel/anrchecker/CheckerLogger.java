/*
 * Wraps a java.util.logging Logger named ANR with a level filter, and builds the thread dumps that
 * AnrChecker caches and forwards. collectThreadsState snapshots every thread's stack, then prints
 * a JSON-shaped string with the build fingerprint, a device name read from secure settings, and
 * one entry per thread holding only its top frames. When any thread is blocked and logAllThreads
 * is off, the dump narrows to blocked threads plus the thread named main.
 */
package com.lanlevel.anrchecker;

import android.content.ContentResolver;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckerLogger {
    private final Logger _logger;
    /**
     * Stays null after the no-argument constructor, and then log filters nothing out.
     */
    private LogLevel _logLevel;
    private boolean _logAllThreads = false;
    private final String _name = "ANR";
    private final String _prefix = "[Anr Checker]: ";
    /**
     * Frame limit used when a negative maxLinesNumber is passed.
     */
    private static final int DefaultMaxLinesNumber = 3;

    public CheckerLogger () {
        this._logger = Logger.getLogger(_name);
    }

    public CheckerLogger (LogLevel logLevel) {
        this();
        setLogLevel(logLevel);
    }

    public CheckerLogger (LogLevel logLevel, boolean logAllThreads) {
        this();
        setLogLevel(logLevel);
        setLogAllThreads(logAllThreads);
    }

    public void setLogLevel(LogLevel logLevel) {
        _logLevel = logLevel;
    }

    public void setLogAllThreads(boolean logAllThreads) {
        _logAllThreads = logAllThreads;
    }

    public void log (LogLevel logLevel, Object data) {
        // Only Debug messages under a Production setting are dropped; everything that passes is
        // written at INFO.
        if (_logLevel == LogLevel.Production && logLevel == LogLevel.Debug)
            return;

        _logger.log(Level.INFO, _prefix + data);
    }

    public void logError (Object data) {
        // Errors skip the level filter and are always written at SEVERE.
        _logger.log(Level.SEVERE, _prefix + data);
    }

    public String getThreadsState(int maxLinesNumber) {
        return collectThreadsState(maxLinesNumber);
    }

    private String collectThreadsState (int maxLinesNumber) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        Map<Thread, StackTraceElement[]> threadSet = Thread.getAllStackTraces();
        Locale locale = Locale.getDefault();

        String device = "";
        // Any failure here, such as having no current Unity activity, is logged and leaves device
        // as an empty string.
        try {
            ContentResolver contentResolver = UnityPlayer.currentActivity.getApplicationContext().getContentResolver();
            device = Settings.Secure.getString(contentResolver, "device_name");
            if (device == null || device.length() == 0) {
                // Alternate ways
                device = Settings.Secure.getString(contentResolver, "bluetooth_name");
            }

            // Quotes become spaces so the name cannot close the quoted field early. If both
            // settings are missing, the null name is printed by %s as the text null.
            if (device != null) {
                device = device.replace('"', ' ');
            }
        } catch (Exception ex) {
            logError(ex.getMessage());
        }

        String deviceInfo = String.format(locale, "\"device\":\"%s\",\"name\":\"%s\",", Build.FINGERPRINT, device);

        ps.print("{" + "\"title\":\"ANR Report\"," + deviceInfo + "\"callstacks\":[");

        boolean first = true;

        Thread mainThread = Looper.getMainLooper().getThread();

        // This first pass over all threads decides whether the filter in the next loop applies.
        boolean foundBlocked = false;
        for (Thread t : threadSet.keySet())
        {
            if (t.getState() == Thread.State.BLOCKED)
            {
                foundBlocked = true;
                break;
            }
        }

        for (Thread t : threadSet.keySet()) {
            // Example: with one BLOCKED worker and logAllThreads false, only that worker and the
            // thread named main are written. With no blocked thread, every thread is written.
            if (!_logAllThreads && foundBlocked) {
                if (!(t.getState() == Thread.State.BLOCKED || t.getName().equalsIgnoreCase("main")))
                    continue;
            }
            if (first)
                first = false;
            else
                ps.print(",");

            ps.print(String.format(locale, "{\"name\":\"%s\",\"state\":\"%s\"", t.getName(), t.getState()));

            // The main looper's thread is matched by identity here, whatever its name.
            if (t == mainThread)
                ps.print(",\"supervised\":true");
            else
                ps.print(",\"supervised\":false");

            StackTraceElement[] st = threadSet.get(t);

            if (st != null && st.length > 0) {
                ps.print(",\"stack\":[");
                // A negative limit becomes 3, and a limit of zero prints an empty stack array. A
                // thread with 12 frames and limit 5 shows its top 5 frames.
                if (maxLinesNumber < 0)
                    maxLinesNumber = DefaultMaxLinesNumber;
                int numElementsToShow = Math.min(st.length, maxLinesNumber);

                boolean firstElem = true;

                for (int i = 0; i < numElementsToShow; i++) {
                    if (firstElem)
                        firstElem = false;
                    else
                        ps.print(",");

                    StackTraceElement el = st[i];

                    ps.print(String.format(locale, "{\"func\":\"%s.%s\",\"file\":\"%s\",\"line\":%d}",
                            el.getClassName(),
                            el.getMethodName(),
                            el.getFileName(),
                            el.getLineNumber()));
                }

                ps.print("]");
            }

            ps.print("}");
        }
        ps.print("]}");

        // Decodes with the platform default charset, which is the charset the PrintStream encoded
        // with.
        return new String(baos.toByteArray());
    }
}
