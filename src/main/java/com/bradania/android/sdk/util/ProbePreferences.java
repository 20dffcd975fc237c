/*
 * Keeps the SDK's flags, timestamps, tokens, ids and cached JSON state in the app's default
 * SharedPreferences, behind one instance that getInstance creates on first use. Scalar values go
 * through small private put and get helpers. Each put opens an editor and calls apply().
 * Structured values (job start points, geofence config, geofence actions, per-job test locations)
 * are each stored as one Gson JSON string under a single key. Their readers return null when the
 * string is empty, missing or fails to parse, and report any error through logError. The job
 * start-point map is updated by reading the whole map, changing one entry and writing the whole
 * map back.
 */
package com.bradania.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradania.android.sdk.c.config.Config;
import com.bradania.android.sdk.model.GeofenceTestAction;
import com.bradania.android.sdk.model.SimpleLocation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class ProbePreferences {
    /**
     * Only read and written inside the synchronized getInstance, so one instance exists per
     * process once created.
     */
    private static volatile ProbePreferences instance = null;
    /**
     * Holds the application context rather than the caller's, so the long-lived singleton keeps no
     * Activity or Service reachable. logError also checks it to choose its reporting path.
     */
    private Context appContext;

    /**
     * Keys in the app's default preferences file. Renaming any of these strings makes values
     * already saved under the old name unreachable. The location is spread over the five location
     * keys. The connection-type key is a literal in its getter and setter, not a field.
     */
    private final String userIdKey = "SPROBE_user_id";
    private final String uniqueIdKey = "SPROBE_UniqueID";
    private final String reportWifiNetworksKey = "SPROBE_ReportWifiNetworks";
    private final String postResultUrlKey = "SPROBE_POSTResultURL";
    private final String probeLoginParamsKey = "SPROBE_ProbeLoginParams";
    private final String backgroundNetworkTestsKey = "SPROBE_BACKGROUND_NETWORK_TESTS_KEY";
    private final String settingsShareLocationKey = "SPROBE_SETTINGS_SHARE_LOCATION_KEY";
    private final String gdprKey = "SPROBE_IS_GDPR";
    private final String lastProbeLoginKey = "SPROBE_LAST_PROBE_LOGIN";
    private final String lastProbeNetworkKey = "SPROBE_LAST_PROBE_NETWORK";
    private final String lastWifiBssidKey = "SPROBE_LAST_WIFI_BSSID_KEY";
    private final String lastFcmTokenKey = "SPROBE_LAST_FCM_TOKEN_KEY";
    private final String lastFcmToken2Key = "SPROBE_LAST_FCM_TOKEN2_KEY";
    private final String locationLatKey = "SPROBE_LOCATION_LAT_KEY";
    private final String locationLonKey = "SPROBE_LOCATION_LON_KEY";
    private final String locationAccKey = "SPROBE_LOCATION_ACC_KEY";
    private final String locationProviderKey = "SPROBE_LOCATION_PROVIDER_KEY";
    private final String locationTimeKey = "SPROBE_LOCATION_TIME_KEY";
    private final String geofenceConfigKey = "SPROBE_GEOFENCE_CONFIG_KEY";
    private final String gridStartLocationPointKey = "SPROBE_GRID_START_LOCATION_POINT_KEY";
    private final String configLastRequestTimeKey = "SPROBE_CONFIG_LAST_REQUEST_TIME_KEY";
    private final String geofenceActionListKey = "SPROBE_GEOFENCE_ACTION_LIST_KEY";
    private final String usedMbMobileConnectionKey = "SPROBE_USED_MB_MOBILE_CONNECTION_KEY";
    private final String lastMonthlyUpdateTimeUsedMbMobileConnectionKey = "SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY";
    private final String backupLastConfigTestResultKey = "SPROBE_BACKUP_LAST_CONFIG_TEST_RESULT_KEY";
    private final String configNotFoundLastTimestampKey = "SPROBE_CONFIG_NOT_FOUND_LAST_TIMESTAMP_KEY";
    private final String lastTestLocationsKey = "SPROBE_LAST_TEST_LOCATIONS_KEY";
    /**
     * These keys and the wifi-care keys below have no SPROBE_ prefix. They are stored exactly as
     * written, so adding the prefix would lose saved values.
     */
    private final String latestStartPassiveWorkTimestampKey = "LATEST_START_PASSIVE_WORK_TIMESTAMP";
    private final String latestBackupWorkTimestampKey = "LATEST_BACKUP_WORK_TIMESTAMP";
    private final String latestConfigWorkTimestampKey = "LATEST_CONFIG_WORK_TIMESTAMP";
    private final String latestMlsLocationKey = "LATEST_MLS_LOCATION";
    private final String wifiCareDeviceConfigKey = "WIFI_CARE_DEVICE_CONFIG";
    private final String latestWifiCareWorkTimestampKey = "LATEST_WIFI_CARE_WORK_TIMESTAMP";
    private final String wifiCareLatestAlarmTimestampLaunchKey = "WIFI_CARE_LATEST_ALARM_TIMESTAMP_LAUNCH";

    private ProbePreferences(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Fetched on every call instead of kept in a field. All helpers below go through it, so every
     * key shares the app's default preferences file with any other code that uses it.
     */
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * The context is used only on the first call, and later calls get the same instance whatever
     * context they pass. Being synchronized, two threads racing on the first call still produce
     * one instance.
     */
    public static synchronized ProbePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ProbePreferences(context);
        }
        return instance;
    }

    /**
     * Save timestamp when latest config background work was executed.
     *
     * @param timestamp timestamp to save
     */
    public void setLatestConfigWorkerTimestamp(long timestamp) {
        // putLong uses apply(), so the in-memory value changes at once and the disk write follows
        // in the background. A following getLatestConfigWorkTimestamp already sees the new value.
        SdkLogger.logFormatted("PREF:setLatestConfigWorkerTimestamp: %d", timestamp);
        putLong(latestConfigWorkTimestampKey, timestamp);
    }

    /**
     * Fetch timestamp when latest config background work was executed.
     *
     * @return Timestamp (long value)
     */
    public long getLatestConfigWorkTimestamp() {
        SdkLogger.logMessage("PREF:getLatestConfigWorkerTimestamp");
        // 0 when no config work time has ever been saved.
        return getLong(latestConfigWorkTimestampKey, 0);
    }

    /**
     * Save latest MLS location.
     *
     * @param jsonStr latest location json
     */
    public void setLatestMlsLocation(String jsonStr) {
        SdkLogger.logFormatted("PREF:setLatestMLSLocation: %s", jsonStr);
        // Stored as given with no JSON check. Per the SharedPreferences contract, a null value
        // removes the key, so getLatestMlsLocation then returns null again.
        putString(latestMlsLocationKey, jsonStr);
    }

    /**
     * Fetch latest saved MLS location.
     *
     * @return location json, or null if none is saved
     */
    public String getLatestMlsLocation() {
        SdkLogger.logMessage("PREF:getLatestMLSLocation");
        return getString(latestMlsLocationKey, null);
    }

    /**
     * Save latest wifi-care device config
     *
     * @param jsonStr latest config json
     */
    public void setWifiCareDeviceConfig(String jsonStr) {
        SdkLogger.logFormatted("PREF:setWifiCareDeviceConfigJsonStr: %s", jsonStr);
        putString(wifiCareDeviceConfigKey, jsonStr);
    }

    /**
     * Fetch latest wifi-care device config json string
     *
     * @return json string
     */
    public String getWifiCareDeviceConfig() {
        // Read before logging so the log shows the value actually returned, which is null when
        // nothing is saved.
        String jsonStr = getString(wifiCareDeviceConfigKey, null);
        SdkLogger.logFormatted("PREF:getWifiCareDeviceConfigJsonStr: %s", jsonStr);
        return jsonStr;
    }

    /**
     * Save timestamp when latest wifi-care background work was executed.
     *
     * @param timestamp timestamp to save
     */
    public void setWifiCareLatestTestTimestamp(long timestamp) {
        SdkLogger.logFormatted("PREF:setWifiCareLatestTestTimestamp: %d", timestamp);
        putLong(latestWifiCareWorkTimestampKey, timestamp);
    }

    /**
     * Fetch timestamp when latest wifi-care background work was executed.
     *
     * @return Timestamp (long value)
     */
    public long getWifiCareLatestTestTimestamp() {
        SdkLogger.logMessage("PREF:getWifiCareLatestTestTimestamp");
        // 0 when no wifi-care work time has been saved.
        return getLong(latestWifiCareWorkTimestampKey, 0);
    }

    /**
     * Boxed return type, but the value comes from a primitive read that defaults to true, so it is
     * never null.
     */
    public Boolean getReportWifiNetworks() {
        Boolean result = getBoolean(reportWifiNetworksKey, true);
        SdkLogger.logFormatted("PREF:getReportWifiNetworks: %b", result);
        return result;
    }

    public void setProbeLoginParams(String probeLoginParams) {
        // The CRLF pairs are replaced with | only in the log text so it stays on one line. The
        // stored value keeps them. A null argument throws NullPointerException from replace before
        // anything is stored.
        SdkLogger.logFormatted("PREF:setProbeLoginParams: %s", probeLoginParams.replace("\r\n", "|"));
        putString(probeLoginParamsKey, probeLoginParams);
    }

    /**
     * Defaults to true, so background tests count as enabled until
     * setSettingsBackgroundNetworkTesting(false) has been saved.
     */
    public boolean getSettingsBackgroundNetworkTesting() {
        boolean use = getBoolean(backgroundNetworkTestsKey, true);
        SdkLogger.logFormatted("PREF:getSettingsBackgroundNetworkTesting: %b", use);
        return use;
    }

    /**
     * Reads the key written by setSettingsShareLocation and defaults to true when that was never
     * called.
     */
    public boolean getSettingsUseLocation() {
        boolean use = getBoolean(settingsShareLocationKey, true);
        SdkLogger.logFormatted("PREF:getSettingsUseLocation: %b", use);
        return use;
    }
    /**
     * 0 when no login time has been saved.
     */
    public long getLastProbeLoginTime() {
        long time = getLong(lastProbeLoginKey, 0);
        SdkLogger.logFormatted("PREF:getLastProbeLoginTime: %d", time);
        return time;
    }

    /**
     * 0 until setLastProbeNetworkChangeTime has stored a value.
     */
    public long getLastProbeNetworkChangeTime() {
        long time = getLong(lastProbeNetworkKey, 0);
        SdkLogger.logFormatted("PREF:getLastProbeNetworkChangeTime: %d", time);
        return time;
    }

    /**
     * 0 until setConfigLastRequestTime runs.
     */
    public long getConfigLastRequestTime() {
        long time = getLong(configLastRequestTimeKey, 0);
        SdkLogger.logFormatted("PREF:getConfigLastRequestTime: %d", time);
        return time;
    }

    /**
     * Returns null, not an empty map, for a missing key, an empty string or a parse failure.
     * setGridStartLocationPoint uses that null to start a new map, and clearGridStartLocationPoint
     * uses it to do nothing.
     */
    public HashMap<String, SimpleLocation> getMapOfStartLocationPoints() {
        try {
            String jsonStr = getString(gridStartLocationPointKey, "");

            if (jsonStr.isEmpty()) {
                SdkLogger.logMessage("PREF:getMapOfStartLocationPoints:jsonStr.isEmpty()");
                return null;
            }

            SdkLogger.logFormatted("PREF:getMapOfStartLocationPoints: %s", jsonStr);
            Type type = new TypeToken<HashMap<String, SimpleLocation>>() {
            }.getType();
            // A stored JSON literal null also parses to null, which callers cannot tell apart from
            // an absent map.
            return new Gson().fromJson(jsonStr, type);
        } catch (Throwable e) {
            logError(e);
            return null;
        }
    }

    /**
     * Raw JSON as stored, "" when nothing is saved. Unlike getMapOfStartLocationPoints it neither
     * parses nor logs.
     */
    public String getGridStartLocationPointJson() {
        return getString(gridStartLocationPointKey, "");
    }

    /**
     * Null for a config that was never saved or was cleared, since clearGeofenceConfig leaves an
     * empty string. Also null for JSON that Gson cannot map onto Config.
     */
    public Config getGeofenceConfig() {
        try {
            String jsonStr = getString(geofenceConfigKey, "");

            if (jsonStr.isEmpty()) {
                SdkLogger.logMessage("PREF:getGeofenceConfig:jsonStr.isEmpty()");
                return null;
            }

            SdkLogger.logFormatted("PREF:getGeofenceConfig: %s", jsonStr);
            return new Gson().fromJson(jsonStr, Config.class);
        } catch (Throwable e) {
            logError(e);
            return null;
        }
    }

    public void clearGeofenceConfig() {
        try {
            SdkLogger.logMessage("PREF:clearGeofenceConfig");
            // Writes an empty string instead of removing the key. getGeofenceConfig treats the
            // empty string as no config, so the effect for readers is the same.
            putString(geofenceConfigKey, "");
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Null when nothing is stored or parsing fails. setMapGeofenceActions returns early on an
     * empty map, so a value written through it has at least one job entry.
     */
    public Map<String, List<GeofenceTestAction>> getMapGeofenceActions() {
        try {
            String jsonStr = getString(geofenceActionListKey, "");

            if (jsonStr.isEmpty()) {
                SdkLogger.logMessage("PREF:getMapGeofenceActions:jsonStr.isEmpty()");
                return null;
            }

            SdkLogger.logFormatted("PREF:getMapGeofenceActions: %s", jsonStr);
            // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds
            // ArrayList values of GeofenceTestAction instead of generic maps. ArrayList satisfies the
            // declared List value type.
            Type type = new TypeToken<Map<String, ArrayList<GeofenceTestAction>>>() {
            }.getType();
            return new Gson().fromJson(jsonStr, type);
        } catch (Throwable e) {
            logError(e);
            return null;
        }
    }

    /**
     * Get last successful test locations for each job
     *
     * @return hash map with last successful test locations for each job, where key is job name and value is location as string in format "Lat|Long"
     */
    public HashMap<String, String> getLastSuccessfulTestJobsLocations() {
        try {
            // Values stay as the raw Lat|Long strings here. Only
            // getLastSuccessfulTestLocationByJob splits them into numbers.
            String jsonStr = getString(lastTestLocationsKey, "");

            if (jsonStr.isEmpty()) {
                SdkLogger.logMessage("PREF:getLastSuccessfulTestJobsLocations:jsonStr.isEmpty()");
                return null;
            }

            SdkLogger.logFormatted("PREF:getLastSuccessfulTestJobsLocations: %s", jsonStr);
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            return new Gson().fromJson(jsonStr, type);
        } catch (Throwable e) {
            logError(e);
            return null;
        }
    }

    /**
     * Get last successful test location of one job
     *
     * @param jobName job name
     * @return latitude and longitude, or null if no location is saved for the job
     */
    public Double[] getLastSuccessfulTestLocationByJob(String jobName) {
        try {
            // Example: stored {"jobA":"45.5|9.2"} with jobName jobA gives [45.5, 9.2]. With
            // jobName jobB it falls through and returns null.
            String jsonStr = getString(lastTestLocationsKey, "");

            if (jsonStr.isEmpty()) {
                SdkLogger.logMessage("PREF:getLastSuccessfulTestLocationByJob:jsonStr.isEmpty()");
                return null;
            }

            SdkLogger.logFormatted("PREF:getLastSuccessfulTestLocationByJob: %s", jsonStr);
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> map = new Gson().fromJson(jsonStr, type);
            // containsKey alone is not enough, because the JSON may map the job to null.
            if (map.containsKey(jobName) && map.get(jobName) != null) {
                // split takes a regex, and an unquoted | is an alternation of empty patterns that
                // would split between every character. Pattern.quote makes it a literal bar.
                String[] latLon = map.get(jobName).split(Pattern.quote("|"));
                // Only the first two parts are read. A value with no bar throws
                // ArrayIndexOutOfBoundsException, and a non-numeric part throws
                // NumberFormatException. The catch below takes both, so the method returns null.
                return new Double[]{Double.valueOf(latLon[0]), Double.valueOf(latLon[1])};
            }
        } catch (Throwable e) {
            logError(e);
        }
        // Reached when the job has no entry or after an exception was logged.
        return null;
    }

    /**
     * Rebuilds a Location from the five string keys written by saveLocation. If any one is missing
     * the result is null, and a value that does not parse is caught and also gives null.
     */
    public Location getLocation() {
        try {
            String lat = getString(locationLatKey, null);
            String lon = getString(locationLonKey, null);
            String acc = getString(locationAccKey, null);
            String provider = getString(locationProviderKey, null);
            String time = getString(locationTimeKey, null);
            if (lat == null || lon == null || acc == null || provider == null || time == null) {
                return null;
            } else {
                // Only provider, latitude, longitude, accuracy and time are restored. Other
                // Location fields such as altitude and speed stay unset.
                Location location = new Location(provider);
                location.setLatitude(Double.parseDouble(lat));
                location.setLongitude(Double.parseDouble(lon));
                location.setAccuracy(Float.parseFloat(acc));
                location.setTime(Long.parseLong(time));

                SdkLogger.logMessage("PREF:getLocation");
                return location;
            }
        } catch (Throwable e) {
            logError(e);
            return null;
        }
    }

    public String getLastWifiBssid() {
        // Reads the preferences directly instead of using the getString helper. "" means no BSSID
        // was saved or it was cleared with null.
        return getPreferences().getString(lastWifiBssidKey, "");
    }

    public String getLastFcmToken() {
        SdkLogger.logMessage("PREF:getLastFCMToken");
        return getPreferences().getString(lastFcmTokenKey, "");
    }

    public String getLastFcmToken2() {
        SdkLogger.logMessage("PREF:getLastFCMToken2");
        return getPreferences().getString(lastFcmToken2Key, "");
    }

    public String getLastConnectionType() {
        // The key is a literal and must stay identical to the one in setLastConnectionType.
        return getPreferences().getString("SPROBE_LAST_CONNECTION_TYPE_KEY", "");
    }

    /**
     * Megabytes as a float, 0 when unset. Written by setUsedMbMobileConnection.
     */
    public float getUsedMbMobileConnection() {
        SdkLogger.logMessage("PREF:getUsedMbMobileConnection");
        return getFloat(usedMbMobileConnectionKey, 0);
    }

    /**
     * Fetch timestamp when latest monthly update was executed for {@link #getUsedMbMobileConnection()}
     *
     * @return Timestamp (long)
     */
    public long getLastMonthlyUpdateTimeUsedMbMobileConnection() {
        SdkLogger.logMessage("PREF:getLastMonthlyUpdateTimeUsedMbMobileConnection");
        return getLong(lastMonthlyUpdateTimeUsedMbMobileConnectionKey, 0);
    }

    /**
     * 0 when no config-not-found time has been saved.
     */
    public long getConfigNotFoundLastTimestamp() {
        SdkLogger.logMessage("PREF:getConfigNotFoundLastTimestamp");
        return getLong(configNotFoundLastTimestampKey, 0);
    }

    /**
     * Defaults to true, so GDPR handling counts as on until setGdpr(false) is stored.
     */
    public boolean getGdpr() {
        boolean isGdpr = getBoolean(gdprKey, true);
        SdkLogger.logFormatted("PREF:getGDPR: %b", isGdpr);
        return isGdpr;
    }

    /**
     * Fetch latest passive background work start timestamp
     *
     * @return Timestamp (long)
     */
    public long getLatestPassiveWorkerStartTimestamp() {
        SdkLogger.logMessage("PREF:getLatestPassiveWorkerStartTimestamp");
        return getLong(latestStartPassiveWorkTimestampKey, 0);
    }

    /**
     * Fetch latest backup worker timestamp
     *
     * @return Timestamp (long)
     */
    public long getLatestBackupWorkerTimestamp() {
        SdkLogger.logMessage("PREF:getLatestBackupWorkerTimestamp");
        return getLong(latestBackupWorkTimestampKey, 0);
    }

    /**
     * Fetch latest wifi-care alarm launch timestamp
     *
     * @return Timestamp (long)
     */
    public long getWifiCareLatestAlarmTimestampLaunch() {
        SdkLogger.logMessage("PREF:getWifiCareLatestAlarmTimestampLaunch");
        return getLong(wifiCareLatestAlarmTimestampLaunchKey, 0);
    }

    /************************************************ PRIVATE METHODS ************************************************/

    private void putString(String key, String value) {
        // Each put helper opens its own editor and applies at once. A method that calls several of
        // them, such as saveLocation, therefore makes several separate applies instead of one
        // batched edit.
        getPreferences().edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    private void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    private void putFloat(String key, float value) {
        getPreferences().edit().putFloat(key, value).apply();
    }

    private void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    /**
     * Like the other typed getters, SharedPreferences throws ClassCastException if the key holds
     * another type. Only getUserId catches that, to detect an id stored as a string.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    private String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    private long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    private float getFloat(String key, float defaultValue) {
        return getPreferences().getFloat(key, defaultValue);
    }

    private void logError(Throwable e) {
        // The throwable is wrapped in a new Exception before reporting. With a context, the
        // crash-report call receives it; otherwise the context-free logger is used. The message
        // log after the branch runs in both cases.
        if (appContext != null)
            SdkLogger.logCrashlytics(new Exception(e), appContext);
        else
            SdkLogger.logException(new Exception(e));

        SdkLogger.logThrowableWithMessage(e, "@ PreferencesUtils -> " + e.getMessage());
    }

    public void setGdpr(boolean isGdpr) {
        SdkLogger.logFormatted("PREF:setGDPR: %b", isGdpr);
        putBoolean(gdprKey, isGdpr);
    }

    public void setLastProbeLoginTime(long time) {
        SdkLogger.logFormatted("PREF:setLastProbeLoginTime: %d", time);
        putLong(lastProbeLoginKey, time);
    }

    public void setLastProbeNetworkChangeTime(long time) {
        SdkLogger.logFormatted("PREF:setLastProbeNetworkChangeTime: %d", time);
        putLong(lastProbeNetworkKey, time);
    }

    public void setConfigLastRequestTime(long time) {
        SdkLogger.logFormatted("PREF:setConfigLastRequestTime: %d", time);
        putLong(configLastRequestTimeKey, time);
    }

    public void setGridStartLocationPoint(String jobId, Location location) {
        try {
            String mapJsonStr = null;
            if (location != null) {
                SimpleLocation startPoint = SimpleLocation.create(location);

                // When create gives null, nothing is written and any existing entry for jobId
                // stays.
                if (startPoint == null)
                    return;

                // Read-modify-write of the whole map. Other jobIds keep their entries and only this
                // one is replaced. A stored map that fails to parse comes back as null, so it is
                // replaced by a new map holding only this entry.
                Map<String, SimpleLocation> map = getMapOfStartLocationPoints();

                if (map == null) {
                    map = new HashMap<>();
                }

                map.put(jobId, startPoint);
                // Example: a stored map with job a plus jobId b gives a map with both a and b. The
                // whole map is serialized back under the one key.
                mapJsonStr = new Gson().toJson(map);
            } else {
                SdkLogger.logMessage("PREF:setGridStartLocationPoint:config == null");
                return;
            }

            SdkLogger.logFormatted("PREF:setGridStartLocationPoint: %s", mapJsonStr);
            putString(gridStartLocationPointKey, mapJsonStr);
        } catch (Throwable e) {
            logError(e);
        }
    }

    public void clearGridStartLocationPoint(String jobId) {
        try {
            Map<String, SimpleLocation> map = getMapOfStartLocationPoints();

            // Nothing to remove when no map is stored or it fails to parse, so nothing is written.
            if (map == null)
                return;

            map.remove(jobId);
            SdkLogger.logMessage("PREF:clearGridStartLocationPoint");
            // Removing the last job writes {} rather than an empty string.
            // getMapOfStartLocationPoints then returns an empty map instead of null.
            putString(gridStartLocationPointKey, new Gson().toJson(map));
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Save geofence config to shared preferences
     *
     * @param config config to set
     */
    public void setGeofenceConfig(Config config) {
        try {
            String configJsonStr = null;
            // A null config is logged and ignored, leaving any stored config in place. Only
            // clearGeofenceConfig empties it.
            if (config != null) {
                configJsonStr = new Gson().toJson(config);
            } else {
                SdkLogger.logMessage("PREF:setGeofenceConfig:config == null");
                return;
            }

            SdkLogger.logFormatted("PREF:setGeofenceConfig: %s", configJsonStr);
            putString(geofenceConfigKey, configJsonStr);
        } catch (Throwable e) {
            logError(e);
        }
    }

    public void setMapGeofenceActions(Map<String, List<GeofenceTestAction>> map) {
        try {
            String actionListJsonStr = null;
            // An empty map returns early and keeps the previously stored actions, so this method
            // cannot clear them. A null map throws NullPointerException on isEmpty, and the catch
            // logs it.
            if (!map.isEmpty()) {
                actionListJsonStr = new Gson().toJson(map);
            } else {
                SdkLogger.logMessage("PREF:setMapGeofenceActions:emptyList");
                return;
            }

            SdkLogger.logFormatted("PREF:setMapGeofenceActions: %s", actionListJsonStr);
            putString(geofenceActionListKey, actionListJsonStr);
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Save last successful test location for each job
     *
     * @param map hash map of last successful test locations for each job, where key is job name and value is location
     */
    public void setLastSuccessfulTestJobsLocations(HashMap<String, String> map) {
        try {
            String locationsJsonStr = null;
            // A null map leaves the stored locations unchanged. An empty map is written as {} and
            // reads back as an empty map, not null.
            if (map != null) {
                locationsJsonStr = new Gson().toJson(map);
            } else {
                SdkLogger.logMessage("PREF:setLastSuccessfulTestJobsLocations:config == null");
                return;
            }

            SdkLogger.logFormatted("PREF:setLastSuccessfulTestJobsLocations: %s", locationsJsonStr);
            putString(lastTestLocationsKey, locationsJsonStr);
        } catch (Throwable e) {
            logError(e);
        }
    }

    public void saveLocation(Location location) {
        // Null is ignored, keeping the last saved location for getLocation.
        if (location == null) return;

        try {
            // Numbers are stored as String.valueOf text and parsed back in getLocation. Double's
            // text form round-trips, so latitude and longitude keep full precision.
            putString(locationLatKey, String.valueOf(location.getLatitude()));
            putString(locationLonKey, String.valueOf(location.getLongitude()));
            putString(locationAccKey, String.valueOf(location.getAccuracy()));
            // A null provider removes this key, and getLocation then returns null until a location
            // with a provider is saved.
            putString(locationProviderKey, location.getProvider());
            putString(locationTimeKey, String.valueOf(location.getTime()));

            SdkLogger.logMessage("PREF:saveLocation");
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Save last wifi BSSID
     *
     * @param bssid BSSID to set
     */
    public void setLastWifiBssid(String bssid) {
        // Same effect as putString. Passing null to putString removes the key, so the getter then
        // returns "".
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(lastWifiBssidKey, bssid);
        editor.apply();
    }

    public void setLastFcmToken(String token) {
        SdkLogger.logMessage("PREF:setLastFCMToken");
        SharedPreferences.Editor editor = getPreferences().edit();
        // The token is stored as given. The log line above names the call but not the value,
        // unlike most setters here.
        editor.putString(lastFcmTokenKey, token);
        editor.apply();
    }

    public void setLastFcmToken2(String token) {
        SdkLogger.logMessage("PREF:setLastFCMToken2");
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(lastFcmToken2Key, token);
        editor.apply();
    }

    public void setLastConnectionType(String lastConnectionType) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Same literal key that getLastConnectionType reads.
        editor.putString("SPROBE_LAST_CONNECTION_TYPE_KEY", lastConnectionType);
        editor.apply();
    }

    public void setUsedMbMobileConnection(float usedMbMobileConnection) {
        // %.2f only shortens the log text. The full float is stored.
        SdkLogger.logFormatted("PREF:setUsedMbMobileConnection: %.2f", usedMbMobileConnection);
        putFloat(usedMbMobileConnectionKey, usedMbMobileConnection);
    }

    public void setLastMonthlyUpdateTimeUsedMbMobileConnection(long time) {
        SdkLogger.logFormatted("PREF:getLastMonthlyUpdateTimeUsedMbMobileConnection: %d", time);
        putLong(lastMonthlyUpdateTimeUsedMbMobileConnectionKey, time);
    }

    public void setConfigNotFoundLastTimestamp(long timestamp) {
        SdkLogger.logFormatted("PREF:setConfigNotFoundLastTimestamp: %d", timestamp);
        putLong(configNotFoundLastTimestampKey, timestamp);
    }

    public String getPostResultUrl(String defaultValue) {
        // The caller's default comes back when no URL is saved, including null if null was passed.
        String url = getString(postResultUrlKey, defaultValue);
        SdkLogger.logFormatted("PREF:getPostResultURL: %s", url);
        return url;
    }
    public String getProbeLoginParams() {
        // Defaults to "" so the replace call in the log line cannot hit null.
        String probeLoginParams = getString(probeLoginParamsKey, "");
        SdkLogger.logFormatted("PREF:getProbeLoginParams: %s", probeLoginParams.replace("\r\n", "|"));
        return probeLoginParams;
    }

    public void setLatestPassiveWorkerStartTimestamp(long timestamp) {
        SdkLogger.logFormatted("PREF:setLatestPassiveWorkerStartTimestamp: %d", timestamp);
        putLong(latestStartPassiveWorkTimestampKey, timestamp);
    }

    public void setLatestBackupWorkerTimestamp(long timestamp) {
        SdkLogger.logFormatted("PREF:setLatestBackupWorkerTimestamp: %d", timestamp);
        putLong(latestBackupWorkTimestampKey, timestamp);
    }

    /**
     * Save timestamp when latest wifi-care alarm launch was executed.
     *
     * @param timestamp timestamp to save
     */
    public void setWifiCareLatestAlarmTimestampLaunch(long timestamp) {
        SdkLogger.logFormatted("PREF:setWifiCareLatestAlarmTimestampLaunch: %d", timestamp);
        putLong(wifiCareLatestAlarmTimestampLaunchKey, timestamp);
    }

    public void setPostResultUrl(String value) {
        SdkLogger.logFormatted("PREF:setPostResultURL: %s", value);
        putString(postResultUrlKey, value);
    }

    public void setSettingsBackgroundNetworkTesting(boolean use) {
        SdkLogger.logFormatted("PREF:setSettingsBackgroundNetworkTesting: %b", use);
        putBoolean(backgroundNetworkTestsKey, use);
    }

    public void setSettingsShareLocation(boolean share) {
        SdkLogger.logFormatted("PREF:setSettingsShareLocation: %b", share);
        putBoolean(settingsShareLocationKey, share);
    }

    public void setReportWifiNetworks(Boolean report) {
        SdkLogger.logFormatted("PREF:setReportWifiNetworks: %b", report);
        // report is unboxed here, so a null Boolean throws NullPointerException.
        putBoolean(reportWifiNetworksKey, report);
    }

    /**
     * Save uniqueId to shared preferences.
     *
     * @param uniqueID value to save
     */
    public void setUniqueId(String uniqueID) {
        SdkLogger.logFormatted("setUniqueID:%s", uniqueID);
        // Overwrites any id that getUniqueId generated earlier.
        putString(uniqueIdKey, uniqueID);
    }

    // Generates and saves a new random id when none is stored yet
    public String getUniqueId() {
        // Stays "" only if the preferences read throws before an id is obtained.
        String uniqueId = "";
        try {
            uniqueId = getPreferences().getString(uniqueIdKey, "");
            // A missing key and an empty stored string both count as no id. After setUniqueId(""),
            // the next call generates and saves a fresh UUID.
            if (uniqueId.isEmpty()) {
                uniqueId = UUID.randomUUID().toString();
                setUniqueId(uniqueId);
                SdkLogger.logFormatted("PREF:UniqueID:%s", uniqueId);
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
        return uniqueId;
    }

    /**
     * Save userId to shared preferences.
     *
     * @param value value to save
     */
    public void setUserId(Integer value) {
        SdkLogger.logFormatted("setUserId:%d", value);
        // value is unboxed for putInt, so a null Integer throws NullPointerException.
        putInt(userIdKey, value);
    }

    /**
     * Fetch user id from shared preferences. A value stored as string is converted and saved back as int.
     *
     * @return User id, or -1 if none is stored
     */
    public Integer getUserId() {
        SdkLogger.logMessage("getUserId:begin");
        // -1 is returned when the key is absent, or when neither an int nor a parsable string is
        // stored.
        int userId = -1;

        SharedPreferences prefs = getPreferences();

        if (prefs.contains(userIdKey)) {
            try {
                // getInt throws ClassCastException when the key holds a String, which moves
                // control to the fallback below.
                userId = prefs.getInt(userIdKey, userId);
            } catch (Exception e) {
                SdkLogger.logThrowableWithMessage(e, "getUserId");

                try {
                    // Example: a stored string "42" parses to 42 and is saved back as an int, so
                    // the next call succeeds on getInt. "abc" throws NumberFormatException,
                    // nothing is rewritten and -1 is returned.
                    String value = prefs.getString(userIdKey, null);
                    if (value != null) {
                        userId = Integer.parseInt(value);
                        setUserId(userId);
                    }
                } catch (Exception e2) {
                    SdkLogger.logThrowableWithMessage(e2, "getUserId");
                }
            }
        }

        SdkLogger.logFormatted("getUserId:%d", userId);
        return userId;
    }
}
