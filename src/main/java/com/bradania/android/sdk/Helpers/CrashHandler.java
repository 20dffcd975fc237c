/*
 * Uncaught-exception handler that logs the throwable, reports it wrapped in an Exception with the
 * stored context, then ends the process.
 */
package com.bradania.android.sdk.Helpers;

import android.content.Context;

import com.bradania.android.sdk.util.SdkLogger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context = null;

    public CrashHandler(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        SdkLogger.logThrowableWithMessage(exception, "@@@ -> SDK uncaughtException");
        SdkLogger.logCrashlytics(new Exception(exception), context);
        // Halts the VM with status 2; the throwable is not passed on to any other handler.
        System.exit(2);
    }
}
