/*
 * Obtains a device location and turns it into a country code or city name. A location cached in
 * preferences is reused while it is under five minutes old. Otherwise requestLocation asks the
 * fused provider for its last fix and, failing that, startLocationUpdates subscribes to updates on
 * a dedicated HandlerThread with a one-minute timeout thread. The callback, the timeout and
 * resolveCountryCode all end a request through stopLocationUpdates, which clears inProgress and
 * hands lastLocation to the single registered listener. Several steps poll Play services tasks
 * with one-second sleeps, so requestLocation and resolveCountryCode block their calling thread for
 * seconds.
 */
package com.bradania.android.sdk.Helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper {

    // Indirect return of Location via interface subscriber
    public interface OnLocationReadyListener {
        /**
         * Receives lastLocation when a request ends; the value may be null, for example when
         * permission is missing.
         */
        void onLocationReady(Location location);
    }

    /**
     * Only one listener is kept. Each requestLocation call replaces it, even a call that is
     * ignored because a request is already in progress, and refreshLocation sets it to null.
     */
    private OnLocationReadyListener listener;
    private FusedLocationProviderClient fusedClient;
    /**
     * Looper thread that delivers fused updates to locationCallback; it is created on each
     * startLocationUpdates call and quit in stopLocationUpdates.
     */
    private HandlerThread locationThread;
    /**
     * Ends updates after one minute unless it is interrupted first by a location result or by
     * stopLocationUpdates.
     */
    private Thread timeoutThread;
    private long requestTime;
    /**
     * Volatile because it is written on the location thread and read by polling loops on other
     * threads, such as the wait in resolveCountryCode.
     */
    private volatile Location lastLocation;
    private Context context;
    /**
     * True while a request is being served; a requestLocation call made while it is true returns
     * without notifying anyone.
     */
    private boolean inProgress = false;

    public LocationHelper(Context ctx) {
        this.context = ctx.getApplicationContext();
        // Seeds lastLocation from the preferences cache, or null when the cached fix is older than
        // five minutes.
        lastLocation = getLastKnownLocation(ctx);
    }

    /**
     * Delivers the current lastLocation, possibly null, to the listener if one is set.
     */
    private void notifySubscriber() {
        SdkLogger.logMessage("LocationHelper::notifySubscriber() -> " + listener);
        if (listener != null) {
            listener.onLocationReady(getLastLocation());
        }
    }

    /**
     * Resolves from lastLocation, with the waits and network fallback described at
     * resolveCountryCode.
     */
    public String getCountryCode() {
        return resolveCountryCode(null);
    }

    /**
     * Returns the stored location if its timestamp is at most 300000 ms (five minutes) old. A
     * stored fix that is 300001 ms old gives null, and so does a missing one.
     */
    private Location getLastKnownLocation(Context ctx) {
        Location location = ProbePreferences.getInstance(ctx).getLocation();
        if (location == null || System.currentTimeMillis() - location.getTime() <= 300000) {
            return location;
        }
        return null;
    }

    /**
     * Runs on the looper of locationThread.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            SdkLogger.logMessage("locationCallback::onLocationResult()");
            // Any delivered result cancels the one-minute timeout, whether or not it brings a
            // usable fix.
            if (timeoutThread != null) timeoutThread.interrupt();
            List<Location> locations = result.getLocations();
            if (locations.isEmpty()) return;
            // Each fix in the batch is compared with the best so far, so lastLocation ends up as
            // the best of the batch and the earlier fix.
            for (final Location location : locations) {
                if (isBetterLocation(location, lastLocation)) {
                    updateLocation(location);
                    // Persists the new best fix; updateLocation itself saves only when it replaces
                    // an earlier fix.
                    ProbePreferences.getInstance(context).saveLocation(lastLocation);
                    SdkLogger.logFormatted("LastLocation: %f %f acc = %f",
                            lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy());
                }
            }
            // The first usable fix ends the request and notifies the listener.
            if (lastLocation != null) stopLocationUpdates();
        }
    };

    /**
     * Synchronized so that concurrent callers set lastLocation one at a time. When a previous fix
     * exists, the new one is saved to preferences only if it is better. The location is handed to
     * PassiveLocationHelper.storeWifiLocation on a new thread, so this call does not wait for it.
     */
    private synchronized void updateLocation(final Location location) {
        if (lastLocation != null && context != null && isBetterLocation(location, lastLocation)) {
            ProbePreferences.getInstance(context).saveLocation(location);
        }
        SdkLogger.logMessage("==== NEW LOCATION! ====");
        SdkLogger.logMessage(location.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                PassiveLocationHelper.storeWifiLocation(context, location);
            }
        }).start();
        // Set even when the new fix is not better than the old one.
        lastLocation = location;
    }

    /**
     * Starts a request with no listener; resolveCountryCode uses it and then polls lastLocation
     * instead of waiting for a callback.
     */
    public void refreshLocation() {
        requestLocation(context, null);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void requestLocation(final OnLocationReadyListener callback) {
        requestLocation(context, callback);
    }

    /**
     * Resolves a two-letter country code by reverse geocoding the given location, or lastLocation
     * if none is given, and falls back to the mobile network's country. Returns null if neither
     * source yields a code. Errors are logged and reported, never thrown.
     */
    public String resolveCountryCode(Location location) {
        String countryCode = null;
        try {
            if (location == null) location = getLastLocation();
            // Unlike requestLocation, which proceeds with either permission, this wait requires
            // both fine and coarse permission.
            boolean locationPermissionGranted =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Waiting is skipped on the main thread, so there a missing fix goes straight to the
            // network fallback.
            if (location == null && locationPermissionGranted && Looper.myLooper() != Looper.getMainLooper()) {
                refreshLocation();
                int tries = 0;
                // After the refresh call returns, polls up to 8 times at 1000 ms, about eight
                // seconds, then stops any updates the refresh started.
                while (tries < 8) {
                    location = getLastLocation();
                    if (location != null) break;
                    CommonUtils.sleep(1000);
                    tries++;
                }
                stopLocationUpdates();
            }
            if (location != null) {
                try {
                    // Locale.US fixes the locale of the returned address fields.
                    Geocoder geoCoder = new Geocoder(context, Locale.US);
                    List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        countryCode = addresses.get(0).getCountryCode();
                        // Rejects codes that are empty, longer than two characters or all digits.
                        // For example, a three-letter value becomes null and the network country
                        // is tried instead.
                        if (countryCode.isEmpty() || countryCode.length() > 2 || TextUtils.isDigitsOnly(countryCode)) {
                            countryCode = null;
                        }
                    }
                } catch (NullPointerException e) {
                    SdkLogger.logCrashlytics(e, context);
                    SdkLogger.logMessage("@ LocationHelper::getConfigFromTheServer(): Can't get countryCode (Geocoder): " + e.getMessage());
                } catch (IOException e) {
                    SdkLogger.logCrashlytics(e, context);
                    SdkLogger.logMessage("@ LocationHelper::getConfigFromTheServer(): Can't get countryCode (Geocoder): " + e.getMessage());
                }
            }
            if (countryCode != null) return countryCode;
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // An empty ISO string is returned as it is, not turned into null.
                    countryCode = tm.getNetworkCountryIso().toUpperCase();
                }
            } catch (Exception e) {
                SdkLogger.logCrashlytics(e, context);
                SdkLogger.logMessage("@ LocationHelper::getConfigFromTheServer(): Can't get countryCode (TelephonyManager): " + e.getMessage());
            }
            return countryCode;
        } catch (Throwable throwable) {
            SdkLogger.logThrowable(throwable);
            SdkLogger.logCrashlytics(new Exception(throwable), context);
            return countryCode;
        }
    }

    /**
     * Starts a request with no listener, using the given context for the permission and settings
     * checks.
     */
    public void requestLocation(Context ctx) {
        requestLocation(ctx, null);
    }

    // Start Location requesting - From cache or via the system
    public void requestLocation(Context ctx, OnLocationReadyListener callback) {
        try {
            SdkLogger.logMessage("LocationHelper::requestLocation()");
            // Set before the checks so that early exits notify this callback with the current,
            // possibly null, lastLocation.
            listener = callback;
            // The request proceeds when at least one of the fine and coarse permissions is
            // granted.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                SdkLogger.logMessage("LocationHelper::requestLocation: Permission not granted!");
                notifySubscriber();
            } else if (!ProbePreferences.getInstance(ctx).getSettingsUseLocation()) {
                SdkLogger.logMessage("LocationHelper::requestLocation: SettingsUseLocation == false!");
                notifySubscriber();
            } else if (inProgress) {
                SdkLogger.logMessage("LocationHelper:: inProgress!");
            } else {
                inProgress = true;
                // Takes the preferences cache when nothing is held yet.
                if (lastLocation == null) lastLocation = getLastKnownLocation(ctx);
                if (lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() > 300000) lastLocation = null;
                // Ages are compared strictly on both sides. A fix exactly 300000 ms old is kept by
                // the first test but fails the second, so it takes the fused provider path.
                if (lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() < 300000) {
                    SdkLogger.logMessage("LocationHelper::requestLocation(): current location time < UPDATE_INTERVAL");
                    // Reuses the fresh fix; updateLocation saves nothing here because a fix is
                    // never better than itself.
                    updateLocation(lastLocation);
                    inProgress = false;
                    notifySubscriber();
                } else {
                    FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
                    int numberOfTries = 0;
                    // Waits for the provider's last known fix, sleeping 1000 ms per check and
                    // giving up after the sixth sleep, about six seconds.
                    Task<Location> task = fusedLocationClient.getLastLocation();
                    while (!task.isComplete()) {
                        SdkLogger.logMessage("LocationHelper::requestLocation(): task is working...");
                        CommonUtils.sleep(1000);
                        numberOfTries++;
                        if (numberOfTries > 5) break;
                    }
                    SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation()");
                    inProgress = false;
                    // A task that is still incomplete after the wait is not successful, so it
                    // falls through to live updates.
                    if (task.isSuccessful()) {
                        SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation(): task.isSuccessful()");
                        Location fusedLastLocation = task.getResult();
                        if (fusedLastLocation == null) {
                            SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation(): fusedLastLocation == null");
                            startLocationUpdates(ctx);
                        } else if (lastLocation != null) {
                            SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation(): lastLocation != null");
                            // The fused fix is taken only if it beats the held fix and is under
                            // five minutes old; otherwise live updates are started.
                            if (isBetterLocation(fusedLastLocation, lastLocation) && System.currentTimeMillis() - fusedLastLocation.getTime() < 300000) {
                                SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation(): new Location by Fused");
                                updateLocation(fusedLastLocation);
                                notifySubscriber();
                            } else {
                                SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation(): startWithFusedLocationMethod");
                                startLocationUpdates(ctx);
                            }
                        } else {
                            SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation(): lastLocation == null");
                            // With no held fix, the fused fix only has to be under five minutes
                            // old.
                            if (System.currentTimeMillis() - fusedLastLocation.getTime() < 300000) {
                                SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation(): Location time < UPDATE_INTERVAL");
                                updateLocation(fusedLastLocation);
                                notifySubscriber();
                            } else {
                                SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation(): startWithFusedLocationMethod");
                                startLocationUpdates(ctx);
                            }
                        }
                    } else {
                        SdkLogger.logMessage("LocationHelper::requestLocation():getLastLocation(): !task.isSuccessful()");
                        startLocationUpdates(ctx);
                    }
                }
            }
        } catch (Throwable t) {
            // Failures are logged and reported; no listener is notified here.
            SdkLogger.logCrashlytics(new Exception(t), ctx);
            SdkLogger.logThrowable(t);
        }
    }

    // Stop any incoming data and unregister the Listener
    public void stopLocationUpdates() {
        SdkLogger.logMessage("LocationHelper::removeLocationUpdates()");
        // Clears the flag so a new request can start. It is called from the callback thread, from
        // the timeout thread and by callers of this class.
        inProgress = false;
        if (locationThread != null) locationThread.quit();
        if (fusedClient != null) fusedClient.removeLocationUpdates(locationCallback);
        if (timeoutThread != null) timeoutThread.interrupt();
        // Hands the current lastLocation, possibly null, to the listener.
        notifySubscriber();
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates(final Context ctx) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest
                .setInterval(3000)
                .setFastestInterval(100)
                .setSmallestDisplacement(0)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(ctx);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        int numberOfTries = 0;
        // Waits up to about six seconds for the settings check; if it is still incomplete, updates
        // are requested anyway.
        while (!task.isComplete()) {
            SdkLogger.logMessage("LocationHelper::startWithFusedLocationMethod(): LocationSettings task is working...");
            CommonUtils.sleep(1000);
            numberOfTries++;
            if (numberOfTries > 5) break;
        }
        try {
            if (task.isComplete()) {
                // Throws ApiException when the settings are not satisfied; the response itself is
                // not used.
                LocationSettingsResponse response = task.getResult(ApiException.class);
                SdkLogger.logMessage("LocationHelper::startWithFusedLocationMethod(): All location settings are satisfied.");
            } else {
                SdkLogger.logMessage("@ LocationHelper::startWithFusedLocationMethod(): Task not complete. Can't get device settings but let's try to get location...");
            }
            inProgress = true;
        } catch (ApiException e) {
            // Both status codes change only the log text; every ApiException ends the request.
            switch (e.getStatusCode()) {
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    SdkLogger.logMessage("@ LocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. But could be fixed");
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    SdkLogger.logMessage("@ LocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. We have no way to fix this");
                    break;
            }
            stopLocationUpdates();
            return;
        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, ctx);
            SdkLogger.logThrowable(e);
            stopLocationUpdates();
            return;
        }
        try {
            timeoutThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    // Thread.interrupted clears the flag as it reads it. Setting the flag again in
                    // the catch below makes an interrupt during sleep end this loop at the next
                    // check.
                    while (!Thread.interrupted()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        // 60 * 1000L is 60000 ms; past that, the request is ended as if no fix had
                        // arrived.
                        if (System.currentTimeMillis() - startTime > 60 * 1000L) {
                            SdkLogger.logMessage("Location Helper interrupted because of timeout (1 minute)!");
                            SdkLogger.logMessage("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                            stopLocationUpdates();
                            return;
                        }
                    }
                    SdkLogger.logMessage("Quit from timeoutLocationHelperThread");
                }
            });
            timeoutThread.start();
            locationThread = new HandlerThread("location_request_thread");
            locationThread.start();
            // Spins until both threads report alive before the looper of locationThread is used
            // below.
            while (!timeoutThread.isAlive() || !locationThread.isAlive()) {
                // Loop until both threads are alive.
            }
            fusedClient = LocationServices.getFusedLocationProviderClient(ctx);
            requestTime = System.currentTimeMillis();
            // Results go to locationCallback on the looper of locationThread.
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, locationThread.getLooper());
        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, ctx);
            // Clears inProgress so that later requests are not refused.
            inProgress = false;
            SdkLogger.logThrowable(e);
        }
    }

    /**
     * Judges a new fix first by age, then by accuracy in meters. A fix more than two minutes newer
     * wins and one more than two minutes older loses. Within that window, a more accurate fix
     * wins, and a newer one wins if it is not less accurate, or if it is at most 200 m less
     * accurate and comes from the same provider. The accuracy difference is truncated to int: 20.7
     * against 20.2 gives 0, so a newer fix counts as no less accurate and wins.
     */
    private boolean isBetterLocation(Location location, Location oldLocation) {
        if (oldLocation == null) return true;
        long timeDelta = location.getTime() - oldLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2;
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        int accuracyDelta = (int) (location.getAccuracy() - oldLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), oldLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null-safe equality; two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) return provider2 == null;
        return provider1.equals(provider2);
    }

    /**
     * Reverse-geocodes to the locality of the first address, escaped with
     * CommonUtils.escapeUnicode. Returns null for a null location, when no address is found, or on
     * a Geocoder error.
     */
    public String getCityName(final Location location) {
        String cityName = null;
        if (location != null) {
            try {
                Geocoder geoCoder = new Geocoder(context, Locale.US);
                List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    cityName = addresses.get(0).getLocality();
                    if (cityName != null && !cityName.isEmpty()) {
                        cityName = CommonUtils.escapeUnicode(cityName);
                    }
                }
            } catch (NullPointerException e) {
                SdkLogger.logCrashlytics(e, context);
                SdkLogger.logMessage("@ LocationHelper:getCityName: Can't get cityName (Geocoder): " + e.getMessage());
            } catch (IOException e) {
                SdkLogger.logCrashlytics(e, context);
                SdkLogger.logMessage("@ LocationHelper:getCityName: Can't get cityName (Geocoder): " + e.getMessage());
            }
        }
        return cityName;
    }
}
