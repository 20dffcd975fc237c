/*
 * Broadcast receiver that runs SDK initialisation with the receiving context on each broadcast it
 * receives. An exception from init is logged and reported instead of leaving onReceive.
 */
package com.bradania.android.sdk.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.util.SdkLogger;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            BradaniaSDK.init(context);
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }
    }
}
