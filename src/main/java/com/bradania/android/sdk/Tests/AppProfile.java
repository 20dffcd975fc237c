/*
 * Answers the SDK's permission questions from one shared instance whose fields start false or
 * null. Several getters read the same field: the two passive worker checks share passiveWorker,
 * four Wi-Fi Care checks share wifiCare, and two checks share wifiOnlyTesting. Setting one field
 * therefore changes every answer tied to it.
 */
package com.bradania.android.sdk.Tests;

import android.content.Context;

/**
 * The client's licence profile: which SDK features this app may use and where its server list
 * lives. Nothing tells the SDK where a profile comes from, so the profile grants no rights: every
 * check answers false, there is no servers URL and profileId stays 0. The package-private fields
 * exist so that a test, and only a test, can grant rights through its own call.
 */
public class AppProfile {

    /**
     * The client id sent with server-list and result requests. 0 means no client.
     */
    public static int profileId = 0;

    /**
     * Created once at class load; getProfile always returns this same object, so a field set on it
     * is seen by every caller.
     */
    private static final AppProfile profile = new AppProfile();

    /**
     * getServersUrl returns null for as long as nothing sets this field, so callers must handle a
     * missing URL.
     */
    String serversUrl = null;
    boolean saveTakenTest = false;
    boolean probeCommands = false;
    boolean backgroundJob = false;
    boolean passiveWorker = false;
    boolean wifiCare = false;
    boolean probeConfig = false;
    boolean probeLogin = false;
    /**
     * A restriction rather than a right: true limits background tests to Wi-Fi.
     */
    boolean wifiOnlyTesting = false;

    private AppProfile() {
    }

    public static AppProfile getProfile(Context context) {
        return profile;
    }

    public String getServersUrl() {
        return serversUrl;
    }

    public boolean isSaveTakenTestAllowed() {
        return saveTakenTest;
    }

    public boolean isProbeCommandsAllowed() {
        return probeCommands;
    }

    public boolean isBackgroundJobAllowed() {
        return backgroundJob;
    }

    public boolean isPassiveWorkerAllowed() {
        return passiveWorker;
    }

    public boolean isPassiveWorkerEnabled() {
        return passiveWorker;
    }

    public boolean isWifiCareAllowed() {
        return wifiCare;
    }

    public boolean isWifiCareEnabled() {
        return wifiCare;
    }

    public boolean hasWifiCareAccess() {
        return wifiCare;
    }

    public boolean isPermissionGranted() {
        return wifiCare;
    }

    public boolean isProbeConfigAllowed() {
        return probeConfig;
    }

    public boolean isProbeLoginAllowed() {
        return probeLogin;
    }

    public boolean isWifiOnlyTestingEnabled() {
        return wifiOnlyTesting;
    }

    public boolean isTestsWithWifiConnectionOnly() {
        return wifiOnlyTesting;
    }
}
