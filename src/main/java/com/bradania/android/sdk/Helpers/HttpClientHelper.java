package com.bradania.android.sdk.Helpers;

import com.bradania.android.sdk.util.SdkLogger;

import e.a0;
import e.b0;
import e.s;
import e.u;
import e.w;
import e.z;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for GET and POST calls that share one client, built on first use. Query
 * parameters are added to the URL before the request is built, and POST bodies always carry the
 * JSON media type declared below.
 */
public final class HttpClientHelper {

    private static final u jsonMediaType = u.c("application/json; charset=utf-8");

    private static w client;

    public static void postAsyncWithParams(String url, HashMap<String, String> params, String json, e.f_2 callback) {

        initClient();

        try {
            // A null or empty map leaves the URL as passed in. If adding the parameters throws,
            // the exception is logged and the request goes to the unmodified URL.
            if (params != null && !params.isEmpty()) {
                s.a_2 urlBuilder = s.q(url)
                        .p(url);

                // Parameters are added in the map's iteration order, which a HashMap does not fix,
                // so query order can vary between runs.
                for (String key : params.keySet()) {
                    urlBuilder.b(key, params.get(key));
                }

                url = urlBuilder.c().toString();
            }
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }

        a0 body = a0.d(HttpClientHelper.jsonMediaType, json);

        z.a_2 requestBuilder = new z.a_2();
        requestBuilder.i(url);
        requestBuilder.g(body);

        z request = requestBuilder.b();

        SdkLogger.logMessage("Net::POST URL: " + url);
        SdkLogger.logMessage("Net::POST BODY: " + json);

        // A null callback is replaced by one that ignores both outcomes, so the request is still
        // sent without anyone waiting on it.
        if (callback == null) {
            SdkLogger.logMessage("Net::POST: !NULL CALLBACK");
            callback = new e.f_2() {

                @Override
                public void onFailure(e.e_2 call, IOException e) {

                }

                @Override
                public void onResponse(e.e_2 call, b0 response) {

                }
            };
        }

        client.u(request).v(callback);
    }

    public static void postAsync(String url, String json, e.f_2 callback) {

        postAsyncWithParams(url, null, json, callback);
    }

    public static b0 postSync(String url, String json) {

        return postSyncWithParams(url, null, json);
    }

    public static b0 postSyncWithParams(String url, HashMap<String, String> params, String json) {

        initClient();

        try {
            if (params != null && !params.isEmpty()) {
                s.a_2 urlBuilder = s.q(url)
                        .p(url);

                for (String key : params.keySet()) {
                    urlBuilder.b(key, params.get(key));
                }

                url = urlBuilder.c().toString();
            }
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }

        a0 body = a0.d(HttpClientHelper.jsonMediaType, json);

        z.a_2 requestBuilder = new z.a_2();
        requestBuilder.i(url);
        requestBuilder.g(body);

        z request = requestBuilder.b();

        SdkLogger.logMessage("Net::POST URL: " + url);
        SdkLogger.logMessage("Net::POST BODY: " + json);

        // Blocks the calling thread until the call completes. Nothing here catches, so anything
        // this throws reaches the caller, unlike getSync.
        return client.u(request).d();
    }

    public static b0 getSync(String url, HashMap<String, String> params) {

        initClient();

        try {
            if (params != null && !params.isEmpty()) {
                s.a_2 urlBuilder = s.q(url)
                        .p(url);

                for (String key : params.keySet()) {
                    urlBuilder.b(key, params.get(key));
                }

                url = urlBuilder.c().toString();
            }
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }

        SdkLogger.logMessage("Net::GET URL: " + url);

        z.a_2 requestBuilder = new z.a_2();
        requestBuilder.i(url);

        z request = requestBuilder.b();

        // Any exception from the call is logged and becomes a null return, so callers must check
        // for null.
        try {
            return client.u(request).d();
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }
        return null;
    }

    public static void getAsync(String url, HashMap<String, String> params, e.f_2 callback) {

        initClient();

        try {
            if (params != null && !params.isEmpty()) {
                s.a_2 urlBuilder = s.q(url)
                        .p(url);

                for (String key : params.keySet()) {
                    urlBuilder.b(key, params.get(key));
                }

                url = urlBuilder.c().toString();
            }

        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }

        SdkLogger.logMessage("Net::GET URL: " + url);

        z.a_2 requestBuilder = new z.a_2();
        requestBuilder.i(url);

        z request = requestBuilder.b();

        if (callback == null) {
            SdkLogger.logMessage("Net::GET: !NULL CALLBACK");
            callback = new e.f_2() {

                @Override
                public void onFailure(e.e_2 call, IOException e) {

                }

                @Override
                public void onResponse(e.e_2 call, b0 response) {

                }
            };
        }

        client.u(request).v(callback);
    }

    /**
     * Only the first call builds the client. Later calls return at once and reuse that instance
     * and its timeouts.
     */
    private static void initClient() {

        if (client != null) {
            return;
        }

        w.b_2 builder = new w.b_2();
        builder.c(120, TimeUnit.SECONDS);
        builder.d(10, TimeUnit.SECONDS);
        builder.j(10, TimeUnit.SECONDS);
        builder.h(30, TimeUnit.SECONDS);

        client = builder.a();
    }


}
