package com.bradania.android.sdk.Helpers;

/**
 * Re-runs the SDK start-up after a reboot, as UpdateReceiver does after an app update. Declared
 * disabled in the manifest; the alarm receivers enable it once they have set their alarms.
 */
public class BootReceiver extends UpdateReceiver {
}
