/*
 * Talks to the speed test backend through one shared Volley queue: it picks a test server, can
 * refine that server's location from a CDN trace, and uploads finished results. getCloseServers
 * posts the device's user, client and location to a lookup URL and pings every returned server
 * through getNearestServer. For a CDN-hosted winner it chains into getCloudflareServer before
 * reporting through the NetworkCallback. sendTestResults posts a result together with the
 * checkVpnConnection state and passes the IP address and provider from the reply to
 * SpeedTestManager's user info callback. Each network method either queues its request
 * asynchronously or blocks on a RequestFuture, chosen by a boolean flag, and the singleton keeps
 * the Context from its first getInstance call.
 */
package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradania.android.sdk.Helpers.ConfigJobHelper;
import com.bradania.android.sdk.Public.Model.Location;
import com.bradania.android.sdk.Public.Model.mobileTakenTest;
import com.bradania.android.sdk.Public.Model.mobileTakenTestWrapper;
import com.bradania.android.sdk.Public.Model.userObject;
import com.bradania.android.sdk.Public.Model.userObjectWrapper;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Tests.AppProfile;
import com.bradania.android.sdk.Tests.SpeedTestManager;
import com.bradania.android.sdk.c.config.Config;
import com.bradania.android.sdk.util.Pinger;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.lang.reflect.Type;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NetworkHelper handle network requests
 */

public class NetworkHelper {
    /**
     * Created once by getInstance; every request sent by this class goes through this instance's
     * queue.
     */
    private static NetworkHelper instance;
    /**
     * Static, but written only by the constructor, so it holds the Context from the first
     * getInstance call; getRequestQueue uses that Context's application context.
     */
    private static Context context;
    private RequestQueue requestQueue;

    private NetworkHelper(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Later calls return the same instance and ignore their context argument; synchronized so that
     * two simultaneous first calls cannot build two queues.
     */
    public static synchronized NetworkHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkHelper(context);
        }
        return instance;
    }

    /**
     * Returns 1 as soon as any interface that is up and has at least one address has a name
     * containing tun0 or ppp0, so a VPN on an interface with any other name counts as not
     * connected.
     */
    public static int checkVpnConnection() { // 1: VPN connected, 0: not connected, -1: error
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                if (networkInterface.isUp() && networkInterface.getInterfaceAddresses().size() != 0) {
                    String interfaceName = networkInterface.getName();
                    if (interfaceName.contains("tun0") || interfaceName.contains("ppp0")) {
                        return 1;
                    }
                }
            }
            return 0;
        } catch (SocketException e) {
            SdkLogger.logThrowable(e);
        }
        return -1;
    }

    /**
     * Returns a Request queue for all the requests
     *
     * @return {@link RequestQueue}
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Adds the requests to the Queue
     */
    public <T> void addRequest(final Request<T> request) {
        // DefaultRetryPolicy allows a retry only while its retry count is at most the maximum, so
        // -1 retries means a single attempt with a 60 s timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    public <T> void addRequest(final Request<T> request, int timeoutInMillis, int maxRetries) {
        // maxRetries counts attempts, so one less is passed as retries. Volley adds timeout ×
        // multiplier on each retry, so a multiplier of 1 doubles the timeout: with 2500 and 3 the
        // attempts get 2.5 s, 5 s and 10 s.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutInMillis, maxRetries - 1, 1f));
        getRequestQueue().add(request);
    }

    /**
     * Pings the servers one after another, so the time taken grows with the list. With pings of
     * -1, 40 and 25 ms, the first server is held, then replaced by the second (no time known yet),
     * then by the third (25 < 40). If every ping fails the first server is returned, and an empty
     * list gives null.
     */
    public static Server getNearestServer(List<Server> servers) {
        int pingTime = -1;
        Server serverNearest = null;
        for (Server server : servers) {
            int currentPing = Pinger.pingDefaultGroup(server.Domain, 3, 1, 0.3);
            SdkLogger.logFormatted("GetNearestServer:PING: %s = %d", server.Domain, currentPing);

            // the first server is kept until one answers; a failed ping (-1) never beats a real time
            if (serverNearest == null || (currentPing != -1 && (pingTime == -1 || currentPing < pingTime))) {
                pingTime = currentPing;
                serverNearest = server;
            }
        }
        return serverNearest;
    }

    /**
     * Stops at once with onError when no client profile id is set. Otherwise it posts the user id,
     * client id and device location to the server lookup URL and reports the chosen server or an
     * error through callback.
     */
    public static void getCloseServers(final Context context, final NetworkCallback callback, final boolean fromSdkStartMethod) {
        if (AppProfile.profileId == 0) {
            callback.onError("Wrong clientId. Please, contact us to get more information.");
            return;
        }

        // The app profile's servers URL is the default; a server lookup URL from the config
        // replaces it only when every object on the way to it is present.
        String tempAppProfileUrl = AppProfile.getProfile(context).getServersUrl();
        Config config = ConfigJobHelper.getConfig(context, null);
        if (config != null && config.getSettings() != null && config.getSettings().getServerLookup() != null && config.getSettings().getServerLookup().getUrlForApp(context) != null) {

            tempAppProfileUrl = config.getSettings().getServerLookup().getUrlForApp(context);
        }
        String url = tempAppProfileUrl;

        // If the payload cannot be built, jsonObject stays null and the request is still sent with
        // that body.
        JSONObject jsonObject = null;
        try {
            Gson gson = new Gson();
            userObjectWrapper userInfoWrapper = new userObjectWrapper(
                    new userObject(
                            ProbePreferences.getInstance(context).getUserId(),
                            new com.bradania.android.sdk.Public.Model.Client(AppProfile.profileId),
                            new com.bradania.android.sdk.Public.Model.Location(context)));
            jsonObject = new JSONObject(gson.toJson(userInfoWrapper));
        } catch (JSONException e) {
            SdkLogger.logThrowable(e);
        }

        // add the network operator (MCC+MNC) as the mnc parameter
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service or with an empty operator string, the URL is sent without
        // the parameter.
        if (telManager != null) {
            String networkOperator = telManager.getNetworkOperator();
            if (networkOperator != null && !networkOperator.isEmpty()) {
                url += "?mnc=" + networkOperator;
            }
        }
        SdkLogger.logMessage("! GetCloseServers():: GetServersURL -> " + url);

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SdkLogger.logThrowableWithMessage(error, "GetCloseServers:onErrorResponse");
                callback.onError("Error: " + error.getMessage());
            }
        };

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The array is turned back into a string so that Gson can map it onto a
                // List<Server> through the TypeToken.
                String strJson = response.toString();
                SdkLogger.logMessage(strJson);

                Gson gson = new Gson();
                Type type = new TypeToken<List<Server>>() {
                }.getType();
                List<Server> listServer = gson.fromJson(strJson, type);

                // getNearestServer always picks a server from a non-empty list, and a null element
                // makes it throw, so the null branch below is never reached.
                if (listServer.size() > 0) {
                    Server srv = getNearestServer(listServer);
                    // Servers on this CDN need a second trace lookup to fill the server's Location
                    // before onSuccess is called.
                    if (srv != null && srv.Domain.contains("cdn-test.example")) {
                        getCloudflareServer(context, srv, callback, fromSdkStartMethod);
                    } else if (srv != null) {
                        callback.onSuccess(srv);
                    } else {
                        callback.onError("Server == null");
                    }
                } else {
                    callback.onError("Empty server list");
                }
            }
        };

        SdkLogger.logFormatted("GetCloseServers: %s : %s", url, jsonObject);

        // From the start method the request is asynchronous: Volley answers on the main thread,
        // which hands the list to a thread of its own for the pings, and the callback runs there
        // (or, after a CDN server's trace lookup, on the main thread). Otherwise, the callback runs
        // on the calling thread before this method returns.
        if (fromSdkStartMethod) {
            // Volley calls this listener on the main thread; the new thread keeps the pings in
            // getNearestServer off it.
            ServerJsonRequest request = new ServerJsonRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(final JSONArray response) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    }).start();
                }
            }, errorListener);
            // Up to three attempts with timeouts of 2.5 s, 5 s and 10 s, as addRequest computes
            // them.
            getInstance(context.getApplicationContext()).addRequest(request, 2500, 3);

        } else {
            // Blocking path: the future serves as both the listener and the error listener, and
            // the request keeps Volley's default retry policy. Volley delivers results on the main
            // thread, so calling this from the main thread leaves get waiting until its 5 s
            // timeout.
            RequestFuture<JSONArray> future = RequestFuture.newFuture();
            ServerJsonRequest request = new ServerJsonRequest(Request.Method.POST, url, jsonObject, future, future);
            getInstance(context.getApplicationContext()).getRequestQueue().add(request);
            try {
                // Each of the three failures of get, including the 5 s timeout, is wrapped in a
                // VolleyError and passed to errorListener, so callback.onError reports it the same
                // way as an HTTP error.
                listener.onResponse(future.get(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            } catch (ExecutionException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            } catch (TimeoutException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }
    }

    /**
     * Reads the CDN's trace page to learn which point of presence answered and copies that point's
     * city and country into server before handing server to callback.onSuccess.
     */
    public static void getCloudflareServer(final Context context, final Server server, final NetworkCallback callback, final boolean fromSdkStartMethod) {
        final String url = "https://uk.cdn-test.example/cdn-cgi/trace";

        SdkLogger.logFormatted("GetCloudflareServer: %s", url);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                SdkLogger.logFormatted("GetCloudflareServer:onResponse: %s", response);
                try {
                    HashMap<String, String> keyValues = new HashMap<>();
                    // The body is read as key=value lines, and only lines that split into exactly
                    // two parts are kept. A line with no '=', an empty value or a second '=' in
                    // its value is therefore ignored; colo=ABC stores ABC under colo.
                    String[] lines = response.split("\\r?\\n");
                    for (String line : lines) {
                        String[] keyValue = line.split("=");
                        if (keyValue.length == 2) {
                            keyValues.put(keyValue[0], keyValue[1]);
                        }
                    }
                    // Without a colo entry there is nothing to look up, and the call ends in
                    // onError.
                    String cityCode = keyValues.get("colo");
                    if (cityCode != null) {
                        // The point of presence becomes the chosen server's location. An unknown
                        // colo code leaves the location as the server list gave it.
                        String country = CloudflareLocations.countryCodes.get(cityCode);

                        if (country != null) {
                            // Location is an inner class of Server, so it is created through the
                            // server instance when the server list gave none.
                            if (server.Location == null) {
                                server.Location = server.new Location();
                            }
                            server.Location.City = CloudflareLocations.cities.get(cityCode);
                            // country is used as a region code, and its display name is taken in
                            // English rather than in the device's language.
                            Locale loc = new Locale("", country);
                            server.Location.Country = loc.getDisplayCountry(new Locale("en"));
                            server.Location.CountryCode = country;
                        }

                        // Reached whether or not the colo code was found in the table.
                        callback.onSuccess(server);

                    } else {
                        callback.onError("Cloudflare cityCode == null");
                    }

                } catch (Exception e) {
                    // Any exception during parsing or filling the location, including one thrown
                    // by the callback's own onSuccess, ends in onError with its message.
                    callback.onError(e.getMessage());
                    SdkLogger.logThrowable(e);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SdkLogger.logThrowableWithMessage(error, "GetCloudflareServer:onErrorResponse");
                callback.onError("Error: " + error.getMessage());
            }
        };

        // Same two modes as getCloseServers: an async GET with three growing timeouts, or a
        // blocking wait of at most 5 s.
        if (fromSdkStartMethod) {
            StringRequest request = new StringRequest(Request.Method.GET, url, listener, errorListener);
            getInstance(context.getApplicationContext()).addRequest(request, 2500, 3);

        } else {
            RequestFuture<String> future = RequestFuture.newFuture();
            StringRequest request = new StringRequest(Request.Method.GET, url, future, future);
            getInstance(context.getApplicationContext()).getRequestQueue().add(request);
            try {
                listener.onResponse(future.get(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            } catch (ExecutionException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            } catch (TimeoutException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }
    }

    /**
     * Does nothing unless the app profile allows saving taken tests. Otherwise it posts the result
     * with the user id, location, server and VPN state, and reports the IP address and provider
     * from the reply to SpeedTestManager's user info callback when one is set.
     */
    public static void sendTestResults(final Context context, final SpeedTestResult speedTestResult, final boolean async) {
        if (!AppProfile.getProfile(context).isSaveTakenTestAllowed()) {
            SdkLogger.logMessage("NetworkHelper::SendTestResults: SaveToTakenTest - permission denied");
            return;
        }

        final String url = "https://results.example/TakenTests.svc/json/SaveMobileTakenTest";
        JSONObject jsonObject = null;

        try {
            Gson gson = new Gson();
            // The location is built from the result's latitude, longitude and accuracy, with the
            // coordinates narrowed to float, and the current checkVpnConnection value is passed
            // along with them.
            mobileTakenTestWrapper takenTestWrapper = new mobileTakenTestWrapper(
                    new mobileTakenTest(
                            context,
                            ProbePreferences.getInstance(context).getUserId(),
                            new Location(context,
                                    speedTestResult.getLatitude().floatValue(),
                                    speedTestResult.getLongitude().floatValue(),
                                    speedTestResult.getAccuracy()),
                            speedTestResult.getServer(),
                            speedTestResult,
                            checkVpnConnection())
            );
            jsonObject = new JSONObject(gson.toJson(takenTestWrapper));
        } catch (JSONException e) {
            SdkLogger.logThrowable(e);
            // A failed payload is also reported to crash logging; jsonObject stays null and the
            // post is still sent.
            SdkLogger.logCrashlytics(e, context);
        }

        SdkLogger.logFormatted("SendTestResults: %s : %s", url, jsonObject);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The two values are read one after the other, so a reply that holds the IP
                // address but no Provider reports the real address with "-" as provider.
                String ipAddress = "-";  // IP may be missing
                String providerName = "-";  // Provider may be missing
                try {
                    ipAddress = response.getJSONObject("SaveMobileTakenTestResult")
                            .getJSONObject("User").getJSONObject("Location").getString("IPAddress");
                    providerName = response.getJSONObject("SaveMobileTakenTestResult")
                            .getJSONObject("Provider").getString("Title");
                } catch (Exception e) {
                    SdkLogger.logMessage(e.getMessage());
                } finally {
                    // The finally block makes a registered user info callback fire even when the
                    // reply lacks these fields.
                    if (SpeedTestManager.getUserInfo() != null) {
                        SpeedTestManager.getUserInfo().getUserInfoCallback(ipAddress, providerName);
                    }
                }
                SdkLogger.logFormatted("SendTestResults:onResponse: %s", response.toString());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request reports null for both values, which tells it apart from a reply
                // that merely lacks them and yields "-".
                if (SpeedTestManager.getUserInfo() != null) {
                    SpeedTestManager.getUserInfo().getUserInfoCallback(null, null);
                }
                SdkLogger.logThrowable(error);
            }
        };

        // Otherwise this blocks for up to 10 s waiting for the server.
        if (async) {
            Request<JSONObject> postSpeedRequest =
                    new JsonObjectRequest(Request.Method.POST, url, jsonObject, listener, errorListener);
            // addRequest replaces this policy with its single attempt of up to 60 s. The blocking
            // path below gets one attempt as long as its 10 s future wait, so the network thread
            // is not held after the caller gives up.
            postSpeedRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getInstance(context.getApplicationContext()).addRequest(postSpeedRequest);

        } else {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            Request<JSONObject> postSpeedRequest =
                    new JsonObjectRequest(Request.Method.POST, url, jsonObject, future, future);
            postSpeedRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getInstance(context.getApplicationContext()).getRequestQueue().add(postSpeedRequest);

            try {
                // Interruption, request failure and the 10 s timeout all go to errorListener, so
                // in each case the user info callback receives nulls.
                listener.onResponse(future.get(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            } catch (ExecutionException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            } catch (TimeoutException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }
    }
}
