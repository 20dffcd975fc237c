/*
 * Collects diagnostic text in process-wide static state: appendDevError adds prefixed lines to
 * DEV_ERROR, AGENT_ERROR holds a separate string, toJsonObject packs both into a JSON object, and
 * clean resets them. The appending, exporting and cleaning methods synchronize on the class, so
 * lines written from different threads do not interleave.
 */
package com.bradania.wifiscan.Model;

import com.bradania.android.sdk.util.SdkLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class TestError {

    public static StringBuilder DEV_ERROR = new StringBuilder();
    public static String AGENT_ERROR = "";

    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "dd/MM/yyyy HH:mm:ss.SSS", Locale.US);

    /**
     * Synchronized because the one shared SimpleDateFormat is not thread-safe.
     */
    private static synchronized String getPrefix() {
        return sdf.format(new Date()) + " | pid:" + android.os.Process.myPid() + " tid:" + android.os.Process.myTid() + " | ";
    }

    public static void appendDevError(String error) {
        appendDevError(null, error);
    }

    public static synchronized void appendDevError(Exception e, String error) {
        DEV_ERROR.append(getPrefix());

        try {
            if (e != null) {
                // Records only the top stack frame, as Class::method:line; an exception with an
                // empty stack trace throws here and is logged, and the line is then written
                // without a location.
                StackTraceElement s = e.getStackTrace()[0];
                String place = s.getClassName() + "::" + s.getMethodName() + ":" + s.getLineNumber();
                DEV_ERROR.append(place).append(" | ");
            }
        } catch (Exception ex) {
            SdkLogger.logThrowable(e);
        }

        DEV_ERROR.append(error).append("\n");
    }

    public static synchronized JSONObject toJsonObject() {
        JSONObject jError = new JSONObject();

        try {
            jError.put("agentsErrorDescription", AGENT_ERROR);
            jError.put("devErrorDescription", DEV_ERROR.toString());
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }

        return jError;
    }

    public static synchronized void clean() {
        DEV_ERROR.setLength(0);
        AGENT_ERROR = "";
    }
}
