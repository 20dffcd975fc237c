package com.bradania.android.sdk.Helpers;

import android.content.Context;

import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.HashSet;

public final class GdprHelper {
    /**
     * Shared by isGdpr and isGdprCountry; null means not yet decided. Any value set, including the
     * false written while the stored flag is off, is returned by later calls without re-checking
     * the country, until setGdprAccepted changes the flag.
     */
    private static Boolean gdprResult = null;
    /**
     * Two-letter upper-case country codes; lookups upper-case the input first.
     */
    private static HashSet<String> gdprCountries;

    static {
        gdprCountries = new HashSet<>();
        gdprCountries.add("KR"); // Korea
        gdprCountries.add("JP"); // Japan
        gdprCountries.add("BR"); // Brazil
        gdprCountries.add("AT"); // Austria
        gdprCountries.add("BE"); // Belgium
        gdprCountries.add("BG"); // Bulgaria
        gdprCountries.add("HR"); // Croatia
        gdprCountries.add("CY"); // Cyprus
        gdprCountries.add("CZ"); // Czech Republic
        gdprCountries.add("DK"); // Denmark
        gdprCountries.add("EE"); // Estonia
        gdprCountries.add("FI"); // Finland
        gdprCountries.add("FR"); // France
        gdprCountries.add("DE"); // Germany
        gdprCountries.add("GR"); // Greece
        gdprCountries.add("HU"); // Hungary
        gdprCountries.add("IE"); // Ireland
        gdprCountries.add("IT"); // Italy
        gdprCountries.add("LV"); // Latvia
        gdprCountries.add("LT"); // Lithuania
        gdprCountries.add("LU"); // Luxembourg
        gdprCountries.add("MT"); // Malta
        gdprCountries.add("NL"); // Netherlands
        gdprCountries.add("PL"); // Poland
        gdprCountries.add("PT"); // Portugal
        gdprCountries.add("RO"); // Romania
        gdprCountries.add("SK"); // Slovakia
        gdprCountries.add("SI"); // Slovenia
        gdprCountries.add("ES"); // Spain
        gdprCountries.add("SE"); // Sweden
        gdprCountries.add("GB"); // United Kingdom  - United Kingdom of Great Britain and Northern Ireland
        gdprCountries.add("IS"); // Iceland
        gdprCountries.add("NO"); // Norway
        gdprCountries.add("GP"); // Guadeloupe
        gdprCountries.add("GF"); // French Guiana
        gdprCountries.add("MQ"); // Martinique
        gdprCountries.add("YT"); // Mayotte
        gdprCountries.add("RE"); // Reunion
        gdprCountries.add("MF"); // Saint Martin
        gdprCountries.add("LI"); // Liechtenstein
    }

    public static void setGdprAccepted(Context context, boolean accepted) {
        if (context == null) return;
        ProbePreferences.getInstance(context.getApplicationContext()).setGdpr(accepted);
        gdprResult = null;
    }

    /**
     * The checks run in a fixed order: package name, then stored flag, then cached result, then a
     * location lookup that can block for several seconds.
     */
    public static boolean isGdpr(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext.getPackageName().contentEquals("uk.co.broadbandspeedchecker")) {
            return false;
        }
        if (!ProbePreferences.getInstance(appContext).getGdpr()) {
            gdprResult = false;
            SdkLogger.logMessage("** isGDPR -> " + gdprResult);
            return gdprResult;
        }
        if (gdprResult != null) {
            SdkLogger.logMessage("** isGDPR -> " + gdprResult);
            return gdprResult;
        }
        try {
            String countryCode = new LocationHelper(appContext).getCountryCode();
            // An unknown country yields true and is not cached, so the next call looks the country
            // up again.
            if (countryCode == null || countryCode.isEmpty()) return true;
            gdprResult = gdprCountries.contains(countryCode.toUpperCase());
            SdkLogger.logMessage("** isGDPR -> " + gdprResult);
            return gdprResult;
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, appContext);
            // Any lookup failure yields false, also uncached.
            return false;
        }
    }

    /**
     * Same gates and cache as isGdpr, but the caller supplies the code; as there, an unknown
     * country yields true and is not cached.
     */
    public static boolean isGdprCountry(Context context, String countryCode) {
        Context appContext = context.getApplicationContext();
        if (appContext.getPackageName().contentEquals("uk.co.broadbandspeedchecker")) {
            return false;
        }
        if (!ProbePreferences.getInstance(appContext).getGdpr()) {
            gdprResult = false;
            SdkLogger.logMessage("** isGDPR -> " + gdprResult);
            return gdprResult;
        }
        if (gdprResult != null) {
            SdkLogger.logMessage("** isGDPR -> " + gdprResult);
            return gdprResult;
        }
        if (countryCode == null || countryCode.isEmpty()) return true;
        gdprResult = gdprCountries.contains(countryCode.toUpperCase());
        SdkLogger.logMessage("** isGDPR -> " + gdprResult);
        return gdprResult;
    }
}
