/*
 * Collects SDK diagnostics along three paths. logMessage encrypts and compresses each message
 * before handing it to Crashlytics. logErrorToFile appends stack traces to a file in the public
 * Downloads folder. appendLog gathers entries in an in-memory buffer that drainLog compresses and
 * empties. All state is static: sessionId from init tags file entries, and the synchronized
 * methods serialize writers of the file and buffer.
 */
package com.bradania.android.sdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.bradania.android.sdk.probe.NetworkUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static class for logging
 */
public final class SdkLogger {

    /**
     * The file name is fixed when the class loads, so the date in it is the date of first use for
     * the whole process run.
     */
    private static File logFile = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "LOG_SDK_4.2.88-ws-1_" + Build.MODEL + "_" +
                    new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + ".txt");


    public static LogCallback callback = null;

    private static StringBuilder logBuffer = new StringBuilder();

    /**
     * Stays null until init runs, and until then file entries show null as the session.
     */
    private static String sessionId = null;

    /**
     * Starts a logging session for one test, named by its scan code.
     */
    public static void init(String session) {
        sessionId = session;
        logMessage("SdkLogger::init: session -> " + sessionId);
    }

    /**
     * The id the crash reports of this device are filed under.
     */
    public static void setDeviceId(String deviceId) {
        Crashlytics.setUserIdentifier(deviceId);
    }

    /**
     * Logs a block of data: encrypted like logMessage, or as it is when encrypt is false.
     */
    public static void logData(String data, Boolean encrypt) {
        if (encrypt) {
            logMessage(data);
        } else if (data != null && !data.isEmpty()) {
            Crashlytics.log(data);
        }
    }

    public static void logMessage(String message, boolean encrypt) {
        logData(message, encrypt);
    }

    /**
     * Appends the error's stack trace, with the time and session, to the log file.
     */
    public static synchronized void logErrorToFile(Throwable e, Context context) {
        // The true flag opens the file in append mode, so entries accumulate across calls. If
        // writing fails, the IOException goes to both the encrypted log and Crashlytics, using the
        // given context.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write("[" + new Date() + "][" + sessionId + "] " + stackTraceToString(e) + "\n");
        } catch (IOException ex) {
            logThrowable(ex);
            logCrashlytics(ex, context);
        }
    }

    /**
     * Passes no context, so if Fabric is not yet initialized the exception is dropped after one
     * log line.
     */
    public static void logException(final Exception ex) {
        //Logging to crashlytics
        logCrashlytics(ex, null);
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter errors = new StringWriter(256);
        PrintWriter pw = new PrintWriter(errors, false);
        throwable.printStackTrace(pw);
        pw.flush();
        return errors.toString();
    }

    /**
     * Initializes Fabric from the context only when needed. Catching Throwable keeps a failed
     * crash report from reaching the caller.
     */
    public static void logCrashlytics(final Exception ex, final Context context) {
        //Logging to crashlytics
        logMessage("logCrashlytics");

        try {
            if (!Fabric.isInitialized() && context == null) {
                logMessage("@ logCrashlytics:: !Fabric.isInitialized() && context == null");
                return;
            }

            if (!Fabric.isInitialized() && context != null) {
                Fabric.with(context, new Crashlytics());
            }

            Crashlytics.logException(ex);
        } catch (Throwable e){
            logMessage("@ logCrashlytics::Exception:" + e.getMessage());
        }
    }

    public static void logFormatted(String format, Object... params) {
        String message;
        // With no params the format string is logged as it is, so a message containing % is never
        // parsed as a format.
        if (params != null && params.length > 0) {
            message = String.format(Locale.US, format, params);
        } else {
            message = format;
        }
        logMessage(message);
    }

    public static void logThrowableFormatted(Throwable e, String format, Object... params) {
        if (e != null) {
            logMessage(stackTraceToString(e));
        }

        logFormatted(format, params);
    }

    public static void logThrowableWithMessage(Throwable e, String message) {
        if (e != null) {
            logMessage(stackTraceToString(e));
        }

        logMessage(message);
    }

    public static void logThrowable(Throwable e) {
        logMessage(stackTraceToString(e));
    }

    public static synchronized void logMessage(String message) {
        if (message == null || message.isEmpty()) return;

        try {
            // The message is encrypted, compressed and wrapped in marker tags. If any of these
            // steps throws, the message is silently dropped, so logging never fails its caller.
            message = "#???# " + NetworkUtils.compress(DesEncryptor.encrypt(message)) + " #/???#";
            Crashlytics.log(message);
        } catch (Exception e) {
        }
    }

    public static synchronized void appendLog(String sourceName, String message) {
        try {
            // Each entry reads [millis]source::message| with no separator after the timestamp, for
            // example [1234]Scan::start|.
            logBuffer.append("[")
                    .append(System.currentTimeMillis()).append("]")
                    .append(sourceName).append("::").
                    append(message).append("|");
        } catch (Throwable t) {
            // If appending throws, for instance when the buffer cannot grow, the older half of the
            // buffer is discarded before the failure is reported.
            if (logBuffer.length() > 0) {
                logBuffer.delete(0, logBuffer.length() / 2);
            }

            logThrowable(t);
            logException(new Exception(t));
        }
    }

    public static synchronized String drainLog() {
        String result = null;
        try {
            result = NetworkUtils.compress(logBuffer.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The buffer is emptied even when compression failed; in that case null is returned and
        // the entries are gone.
        logBuffer.setLength(0);
        return result;
    }

    public interface LogCallback {}
}
