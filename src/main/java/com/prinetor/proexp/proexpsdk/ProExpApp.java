/*
 * Keeps a static weak reference to the running Application so static helpers can reach it, and
 * writes to the Android log under one tag. error drops a repeat of the same message within 100 ms,
 * then hands off to the overridable err methods. log, warn and info print only when debug is on
 * and the text matches the optional filter. dedupLog also skips any of its last three messages.
 */
package com.prinetor.proexp.proexpsdk;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ProExpApp extends Application {


    private static boolean debug = false;
    private static final String LOGTAG = "ProExpInstance";

    private static String lastErrorMessage;
    private static long lastErrorTime;
    private static List<String> lastLogMessage;
    private static String logFilter = null;

    /**
     * Prints the caller's stack trace to standard error without throwing.
     */
    public static void trace() {
        Thread.dumpStack();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        setup();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setup();
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    /**
     * Runs on creation and on every configuration change, re-pointing the reference at this
     * Application object.
     */
    private synchronized void setup() {
        instance = new WeakReference<>(this);
    }

    private static WeakReference<ProExpApp> instance;

    /**
     * Returns null before onCreate or after the application is collected; every static error
     * method then returns without logging.
     */
    public static ProExpApp getInstance() {
        return instance == null ? null : instance.get();
    }

    public static void error(Exception e) {
        ProExpApp instance = getInstance();
        if (instance == null) return;

        // Example: the same message at 1000 ms and again at 1050 ms is dropped, since 1000 > 1050
        // - 100, while at 1150 ms it is logged. This state is shared with the String overload, so
        // equal messages from either overload suppress each other.
        if (lastErrorMessage != null && lastErrorMessage.equals(e.getMessage()) && lastErrorTime > System.currentTimeMillis() - 100) {
            return;
        }
        lastErrorMessage = e.getMessage();
        lastErrorTime = System.currentTimeMillis();
        instance.err(e);
    }

    public void err(Exception e) {
        // The message may be null, hence String.valueOf; subclasses can override err to report
        // elsewhere.
        Log.e(LOGTAG, String.valueOf(e.getMessage()));
    }

    public static void setLogFilter(String lookfor) {
        logFilter = lookfor;
    }

    public static void error(String text, Object... args) {
        if (text == null) return;
        ProExpApp instance = getInstance();
        if (instance == null) return;

        if (text.equals(lastErrorMessage) && lastErrorTime > System.currentTimeMillis() - 100) {
            return;
        }

        lastErrorMessage = text;
        lastErrorTime = System.currentTimeMillis();
        instance.err(text, args);
    }

    public void err(String text, Object... args) {
        // Formatting happens only when arguments are given, so a text containing % with no
        // arguments is logged as it is. Each error is logged twice, the second time with the err1
        // prefix.
        if (args.length > 0) text = String.format(Locale.US, text, args);

        Log.e(LOGTAG, text);
        Log.e(LOGTAG, "err1 " + text);
    }

    public static void log(String text, Object... args) {
        if (text == null) return;

        if (debug) {
            if (args.length > 0) text = String.format(Locale.US, text, args);

            // The filter is matched case-insensitively against the formatted text; a null filter
            // lets everything through.
            if (logFilter != null && !text.toLowerCase(Locale.US).contains(logFilter.toLowerCase(Locale.US)))
                return;

            Log.i(LOGTAG, text);
        }
    }

    public static void dedupLog(String text, Object... args) {
        if (text == null) return;

        if (debug) {
            // Unlike log, this matches the filter against the raw format string, before the
            // arguments are filled in.
            if (logFilter != null && !text.toLowerCase(Locale.US).contains(logFilter.toLowerCase(Locale.US)))
                return;

            if (args.length > 0) text = String.format(Locale.US, text, args);

            // Only the last three distinct texts are remembered, so a message prints again once
            // three others have been logged after it.
            if (lastLogMessage != null && lastLogMessage.contains(text)) return;

            if (lastLogMessage == null) lastLogMessage = new ArrayList<>();

            lastLogMessage.add(text);

            while (lastLogMessage.size() > 3) lastLogMessage.remove(0);

            // Passing no arguments keeps the already formatted text from being formatted a second
            // time.
            ProExpApp.log(text);
        }
    }

    public static void warn(String text, Object... args) {
        log(text, args);
    }

    public static void info(String text, Object... args) {
        log(text, args);
    }

    public static ProExpApp get() {
        return instance == null ? null : instance.get();
    }

}
