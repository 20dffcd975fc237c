/*
 * Static helpers for the SDK. They read connectivity, Wi-Fi, battery and telephony state from
 * Android system services, map mobile subtypes to generation labels and names, and build a hashed
 * device ID. Others compute hex digests, round numbers, escape text, probe reachability with a
 * plain TCP connect, send analytics events, measure the spread of samples and broadcast test state
 * to a service. Most methods catch their own exceptions, log them through SdkLogger and return a
 * fallback value, so callers must expect "", null, false, 0 or marker strings rather than
 * exceptions.
 */
package com.bradania.android.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bradania.android.sdk.probe.ProbeCommandsManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class CommonUtils {


    /**
     * checkCallingOrSelfPermission passes if either the current IPC caller or this app holds the
     * permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false without ACCESS_NETWORK_STATE instead of calling getActiveNetworkInfo, which
     * needs that permission.
     */
    public static boolean isNetworkConnected(Context context) {
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null){
                return activeNetwork.isConnected();
            }
        }
        return false;
    }

    /**
     * Looks only at the type of the active network, not at isConnected, and does no permission
     * check, unlike isNetworkConnected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }

        return (activeNetwork != null
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Uses the application context to get WIFI_SERVICE; returns null when the service is
     * unavailable.
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.getConnectionInfo();
        }
        return null;
    }

    /**
     * Returns null when there is no Wi-Fi info, when the BSSID is null or empty, or when it equals
     * the fixed value 02:00:00:00:00:00. Exceptions are logged and also give null.
     */
    public static String getWifiBssid(Context context) {
        try {
            WifiInfo wifiInfo = getWifiInfo(context);
            if (wifiInfo != null
                    && wifiInfo.getBSSID() != null
                    && !wifiInfo.getBSSID().isEmpty()
                    && !wifiInfo.getBSSID().toUpperCase().contentEquals("02:00:00:00:00:00")) {
                return wifiInfo.getBSSID();
            }
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }
        return null;
    }

    /**
     * Tri-state result: null below API 23 (M), where BatteryManager.isCharging is not available,
     * and null on any failure; otherwise true or false.
     */
    public static Boolean isCharging(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        try {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return batteryManager.isCharging();
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }
        return null;
    }

    /**
     * false when there is no manager, no active network, or an exception.
     */
    public static boolean isRoaming(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return false;
            }

            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            if (nInfo == null) {
                return false;
            }

            return nInfo.isRoaming();
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }
        return false;
    }

    /**
     * "-" means no manager or no active network; "?" means a non-Wi-Fi, non-mobile type or an
     * unlisted subtype. For example, a mobile network with subtype NETWORK_TYPE_HSPAP gives "3G".
     * GSM is not listed and falls to "?".
     */
    public static String getNetworkGeneration(Context context) {
        String generation = "-";
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return generation;
        }

        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo == null) {
            return generation;
        }

        if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            generation = "WIFI";
        } else if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (nInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN: {
                    generation = "2G";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                {
                    generation = "3G";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: {  // LTE_CA
                    generation = "4G";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_NR: {
                    generation = "5G";
                    break;
                }
                default: {
                    generation = "?";
                    break;
                }
            }
        } else {
            generation = "?";
        }

        return generation;
    }

    /**
     * Same "-" and "?" fallbacks as getNetworkGeneration, but mobile networks get the subtype
     * name: subtype NETWORK_TYPE_LTE gives "LTE".
     */
    public static String getNetworkTypeName(Context context) {
        String typeName = "-";
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return typeName;
        }

        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo == null) {
            return typeName;
        }

        if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            typeName = "WIFI";
        } else if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            typeName = getNetworkSubtypeName(nInfo.getSubtype());
        } else {
            typeName = "?";
        }

        return typeName;
    }

    /**
     * Get unique User ID: SHA-256 of the Android ID, or of build properties when the Android ID is missing.
     */
    public static String getUniqueId(Context context) {
        try {
            // Switched to the application context, so the ContentResolver and the Crashlytics log
            // below don't depend on a short-lived context.
            context = context.getApplicationContext();

            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Fallback when no Android ID exists. Note that CPU_ABI adds only its length, not its
            // value, to the string that is hashed.
            if (androidId == null) {
                androidId = Build.BOARD + Build.BRAND + Build.CPU_ABI.length() + Build.DEVICE +
                        Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
            }

            String sha256 = sha256(androidId);
            SdkLogger.logMessage("getUniqueID(): " + androidId + " | " + sha256);
            // Three distinct results: a 64-character hex hash, "NONE" when sha256 returned null,
            // and "NONE_ERROR" when an exception escaped.
            return (sha256 != null ? sha256 : "NONE");
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
            SdkLogger.logCrashlytics(ex, context);
        }
        return "NONE_ERROR";
    }


    /**
     * An interrupt ends the sleep early; the exception is logged and not rethrown, so the caller
     * continues as if the full time had passed.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            SdkLogger.logThrowableWithMessage(ex, "Sleep");
        }
    }

    /**
     * Unlike getNetworkGeneration, this names GSM. Any unlisted value is returned as text, e.g. 99
     * gives "UNKNOWN_99".
     */
    public static String getNetworkSubtypeName(int networkType) {
        if (networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
            return "GPRS";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
            return "EDGE";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
            return "CDMA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
            return "1xRTT";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_IDEN) {
            return "IDEN";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_GSM) {
            return "GSM";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
            return "UMTS";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            return "EVDO_0";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            return "EVDO_A";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
            return "HSUPA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
            return "HSDPA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            return "EVDO_B";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EHRPD) {
            return "EHRPD";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
            return "HSPAP";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPA) {
            return "HSPA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
            return "TD_SCDMA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            return "LTE";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
            return "IWLAN";
        } else if (networkType == 19) {
            return "LTE_CA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
            return "NR";
        } else {
            return "UNKNOWN_" + networkType;
        }
    }

    /**
     * Asks TelephonyManager directly, not the active network, so it can report GPRS or EDGE even
     * while Wi-Fi is active. Any exception gives false.
     */
    public static boolean isGprsOrEdge(Context context) {
        try {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) {
                return false;
            }

            final int networkType = telephonyManager.getNetworkType();

            if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return true;
            }
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }
        return false;
    }

    /**
     * Includes NETWORK_TYPE_GSM, which getNetworkGeneration labels "?".
     */
    public static boolean is2G(int networkType) {
        return (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE
                || networkType == TelephonyManager.NETWORK_TYPE_CDMA || networkType == TelephonyManager.NETWORK_TYPE_1xRTT
                || networkType == TelephonyManager.NETWORK_TYPE_IDEN || networkType == TelephonyManager.NETWORK_TYPE_GSM);
    }

    public static boolean is3G(int networkType) {
        return (networkType == TelephonyManager.NETWORK_TYPE_UMTS || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
                || networkType == TelephonyManager.NETWORK_TYPE_HSDPA || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
                || networkType == TelephonyManager.NETWORK_TYPE_EHRPD || networkType == TelephonyManager.NETWORK_TYPE_HSPAP
                || networkType == TelephonyManager.NETWORK_TYPE_HSPA || networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA);
    }

    public static boolean is4G(int networkType) {
        return (networkType == TelephonyManager.NETWORK_TYPE_LTE || networkType == TelephonyManager.NETWORK_TYPE_IWLAN
                || networkType == 19); // LTE_CA, which has no public constant
    }

    public static boolean is5G(int networkType) {
        return (networkType == TelephonyManager.NETWORK_TYPE_NR);
    }

    /**
     * Appends the suffix "[DEFAULT]" before hashing and encodes with the platform default charset.
     * Each digest byte becomes two lowercase hex digits: byte 0x0A gives "a", padded to "0a". The
     * result is always 32 characters. Returns "" if MD5 is unavailable.
     */
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            final java.security.MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            String messageWithSalt = s + "[DEFAULT]";
            digest.update(messageWithSalt.getBytes());
            final byte messageDigest[] = digest.digest();

            // Create Hex String
            final StringBuilder hexString = new StringBuilder();
            for (final byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            SdkLogger.logThrowable(e);
        }
        return "";
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters, zero-padded per byte as in
     * md5 but with no suffix. Any exception, such as a null text, gives null.
     */
    public static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] encodedText = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < encodedText.length; i++) {
                String hex = Integer.toHexString(0xff & encodedText[i]);
                if(hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }
        return null;
    }

    public static String escapeUnicode(String input)
    {
        try {
            if (input == null || input.isEmpty()) {
                return "";
            }

            StringBuilder b = new StringBuilder();
            for (int i = 0; i < input.length(); i++)
            {
                char c = input.charAt(i);
                if (c < 128) {
                    b.append(c);
                } else {
                    b.append("\\u");

                    if (c < 16) {
                        b.append("000");
                    } else if (c < 256) {
                        b.append("00");
                    } else if (c < 4096) {
                        b.append("0");
                    }

                    b.append(Integer.toHexString(c));
                }
            }
            return b.toString();
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
            SdkLogger.logException(ex);
        }
        return "";
    }

    /**
     * Blocks for up to 2500 ms while the TCP connect runs; any Throwable, including a bad
     * host:port value, gives false. The value is split on ':', so the host part must not contain
     * colons.
     */
    public static boolean isInternetReachable() {
        try {
            // The "internet.check.address" setting (host:port) points the check at this machine in
            // tests and local runs.
            String[] address = System.getProperty("internet.check.address", "1.1.1.1:853").split(":");
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 2500);
            }
            return true;
        } catch(Throwable ex) {

        }
        return false;
    }

    /**
     * Receives the single result of one checkInternetConnection call.
     */
    public interface InternetCheckListener {
        void onResult(boolean isOnline);
    }

    /**
     * isInternetReachable off the calling thread; the listener hears the answer on that thread.
     */
    public static void checkInternetConnection(final InternetCheckListener listener) {
        // Starts a new, unpooled thread per call; onResult runs on that new thread, so UI work
        // must be posted back by the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(isInternetReachable());
            }
        }).start();
    }

    /**
     * Reverses the whole string, including the digits inside each group, then parses each
     * space-separated group as base 2. For example "0000101" reverses to "1010000", which is 80,
     * giving 'P'. Null or empty gives null. A group that is not binary throws
     * NumberFormatException, which is not caught here.
     */
    public static String decodeBinary(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }

        String reversed = new StringBuilder(str).reverse().toString();
        String[] binary = reversed.split(" ");

        StringBuilder b = new StringBuilder();

        for (String value : binary) {
            int charInt = Integer.parseInt(value, 2);
            b.append((char) charInt);
        }

        return b.toString();
    }

    /**
     * new BigDecimal(value) takes the exact binary value, so 2.675 (stored just below 2.675)
     * rounds to 2.67 at two places, not 2.68. Negative places throw IllegalArgumentException, and
     * NaN or infinity make the BigDecimal constructor throw NumberFormatException.
     */
    public static double roundDouble(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Same rule as roundDouble; the float widens exactly to double, so its binary error carries
     * into the rounding.
     */
    public static float roundFloat(float value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.floatValue();
    }

    /**
     * Events are sent only when the host package name is exactly com.bradania.bh.weather; for any
     * other app the call is logged and dropped. Any Throwable, including Firebase errors, is
     * logged and swallowed.
     */
    public static void logAnalyticsEvent(Context context, String event) {
        try {
            SdkLogger.logMessage("CommonUtils::logEvent() -> " + event);

            final String packageName = context.getPackageName();
            if (!packageName.contentEquals("com.bradania.bh.weather")) {
                SdkLogger.logMessage("@ CommonUtils::logEvent() -> will not send logs for this packageName -> " + packageName);
                return;
            }

            Bundle extras = new Bundle();
            extras.putString("Ver", "4.2.88-ws-1" + "|" + ProbeCommandsManager.getAppVersion(context));
            extras.putString("OSVer", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            extras.putString("Timestamp", String.valueOf(System.currentTimeMillis()));

            FirebaseAnalytics.getInstance(context).logEvent(event, extras);
        } catch (Throwable ex) {
            SdkLogger.logThrowable(ex);
        }
    }

    /**
     * Drops the first sample by default.
     */
    public static double calculatePercentDeviation(List<?> list) {
        return calculatePercentDeviation(list, true);
    }

    /**
     * Mean absolute deviation as a percent of the mean. For [100, 10, 20, 30] with the first value
     * ignored: the average of 10, 20, 30 is 20, the deviations 10, 0, 10 sum to 20, 20 / 3 =
     * 6.667, / 20 = 0.333, * 100 = 33.3. Elements are parsed from their toString, so Numbers and
     * numeric Strings both work. The copy leaves the caller's list untouched. An empty list throws
     * on remove(0) and gives 0, and a zero count or zero average gives NaN or infinity, which also
     * becomes 0.
     */
    public static double calculatePercentDeviation(List<?> list, boolean ignoreFirstValue) {
        try {
            List<Object> listSafe = new ArrayList<Object>(list);
            if (ignoreFirstValue) {
                listSafe.remove(0);
                SdkLogger.logMessage("! calculatePercentDeviation::removed first sample");
            }

            int count = listSafe.size();
            double sum = 0;
            for (Object element: listSafe) {
                sum += Double.parseDouble(element + "");
            }

            double average = sum / count;
            double subSum = 0;
            for (Object element: listSafe) {
                subSum += Math.abs(Double.parseDouble(element + "") - average);
            }

            double percentDeviation = (subSum / count) / average;
            percentDeviation *= 100;

            if (Double.isInfinite(percentDeviation) || Double.isNaN(percentDeviation)) {
                percentDeviation = 0;
            }

            return percentDeviation;
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
            SdkLogger.logException(ex);
        }
        return 0;
    }

    /**
     * Finds services that handle the START_SERVICE action and sends the working or finished action
     * only to the picked service's package via setPackage. A null context does nothing, and when
     * no service matches only a failure is logged.
     */
    public static void sendBroadcastActiveTestAction(Context context, boolean isWorking) {
        if (context == null) {
            return;
        }

        context = context.getApplicationContext();

        try {

            List<ResolveInfo> list = null;

            Intent bindIntent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
            list = context.getPackageManager().queryIntentServices(bindIntent, PackageManager.GET_META_DATA);

            // Pick the service declaring the highest "version" meta-data, else the first one
            ResolveInfo pickedPackage = null;
            if (!list.isEmpty()) {
                // Only a version above 0 can win, and a tie keeps the earlier entry; services with
                // no positive version leave pickedPackage null, so the first one in the list is
                // used.
                int maxVersion = 0;
                for (ResolveInfo resolveInfo: list) {
                    if (resolveInfo.serviceInfo.metaData != null && resolveInfo.serviceInfo.metaData.containsKey("version") && resolveInfo.serviceInfo.metaData.getInt("version") > maxVersion) {
                        maxVersion = resolveInfo.serviceInfo.metaData.getInt("version");
                        pickedPackage = resolveInfo;
                    }
                }
            }

            if (pickedPackage == null && !list.isEmpty()) {
                pickedPackage = list.get(0);
            }

            if (pickedPackage != null) {
                String action = isWorking ? "com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION" : "com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION";

                Intent intent = new Intent(action);
                intent.setPackage(pickedPackage.serviceInfo.packageName);

                context.sendBroadcast(intent);
                SdkLogger.logMessage("sendBroadcastActiveTestAction(): SENT! action -> " + action);
            } else {
                SdkLogger.logMessage("@ sendBroadcastActiveTestAction(): FAILED");
            }

        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
            SdkLogger.logCrashlytics(ex, context);
        }
    }
}
