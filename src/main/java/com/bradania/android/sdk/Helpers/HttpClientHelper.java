/*
 * Static wrappers that build OkHttp GET and POST requests, all sent through one lazily built
 * OkHttpClient shared by every call. Each public method first calls initClient, may append a
 * params map as query parameters, and logs the URL and body. It then either enqueues the call with
 * a callback or executes it and returns the Response. The async JSON POST and the async GET check
 * the final URL, report a bad one through callback.onFailure, and use a do-nothing callback in
 * place of a null one.
 */
package com.bradania.android.sdk.Helpers;

import com.bradania.android.sdk.util.SdkLogger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.util.ArrayMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class HttpClientHelper {

    /**
     * JSON bodies are sent with this UTF-8 media type.
     */
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Created on first use by initClient and reused afterwards, so every request shares its
     * connection pool and timeouts.
     */
    private static OkHttpClient client;

    public static void postAsyncWithParams(String url, HashMap<String, String> params, String json, Callback callback) {

        initClient();

        // Parameters are added with URL encoding; for example, a=1 and b=2 give ...?a=1&b=2 in map
        // order. If url cannot be parsed, the resulting exception is logged and url is kept
        // unchanged.
        try {
            if (params != null && !params.isEmpty()) {
                // newBuilder(url) resolves the same absolute string against itself, which gives a
                // builder for that URL.
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url)
                        .newBuilder(url);

                for (String key : params.keySet()) {
                    urlBuilder.addQueryParameter(key, params.get(key));
                }

                url = urlBuilder.build().toString();
            }
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }

        RequestBody body = RequestBody.create(HttpClientHelper.jsonMediaType, json);

        Request.Builder requestBuilder = new Request.Builder();
        // Not a URL (such as an empty one): the caller hears it as a failed call
        if (HttpUrl.parse(url) == null) {
            // The Call passed to onFailure is null here, so a callback must not rely on it.
            if (callback != null) callback.onFailure(null, new IOException("Net::POST: not a URL -> " + url));
            return;
        }
        requestBuilder.url(url);
        requestBuilder.post(body);

        Request request = requestBuilder.build();

        SdkLogger.logMessage("Net::POST URL: " + url);
        SdkLogger.logMessage("Net::POST BODY: " + json);

        // A null callback is replaced by one that ignores both outcomes (closing the response), so
        // the request is still sent without anyone waiting on it.
        if (callback == null) {
            SdkLogger.logMessage("Net::POST: !NULL CALLBACK");
            callback = new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            };
        }

        // enqueue returns at once; the callback later runs on an OkHttp dispatcher thread, not on
        // the caller's thread.
        client.newCall(request).enqueue(callback);
    }

    /**
     * POSTs the parameters as an HTML form (application/x-www-form-urlencoded) and reports to the
     * callback; a null callback is passed on like in postAsyncWithParams.
     */
    public static void postForm(String url, ArrayMap<String, String> params, Callback callback) {

        initClient();

        FormBody.Builder form = new FormBody.Builder();
        // params must be non-null; entries are read by index, so the form body keeps ArrayMap
        // order.
        for (int i = 0; i < params.size(); i++) {
            form.add(params.keyAt(i), params.valueAt(i));
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(form.build());

        SdkLogger.logMessage("Net::POST FORM URL: " + url);
        SdkLogger.logMessage("Net::POST FORM: " + params);

        // The callback is enqueued exactly as given; unlike the JSON POST, the URL is not checked
        // first.
        client.newCall(requestBuilder.build()).enqueue(callback);
    }

    public static void postAsync(String url, String json, Callback callback) {

        postAsyncWithParams(url, null, json, callback);
    }

    /**
     * The caller must close the returned Response; network errors arrive as IOException.
     */
    public static Response postSync(String url, String json) throws IOException {

        return postSyncWithParams(url, null, json);
    }

    /**
     * Builds the query the same way as postAsyncWithParams, but runs on the calling thread and
     * blocks until a response arrives or a timeout expires.
     */
    public static Response postSyncWithParams(String url, HashMap<String, String> params, String json) throws IOException {

        initClient();

        try {
            if (params != null && !params.isEmpty()) {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url)
                        .newBuilder(url);

                for (String key : params.keySet()) {
                    urlBuilder.addQueryParameter(key, params.get(key));
                }

                url = urlBuilder.build().toString();
            }
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }

        RequestBody body = RequestBody.create(HttpClientHelper.jsonMediaType, json);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);

        Request request = requestBuilder.build();

        SdkLogger.logMessage("Net::POST URL: " + url);
        SdkLogger.logMessage("Net::POST BODY: " + json);

        return client.newCall(request).execute();
    }

    public static Response getSync(String url, HashMap<String, String> params) {

        initClient();

        try {
            if (params != null && !params.isEmpty()) {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url)
                        .newBuilder(url);

                for (String key : params.keySet()) {
                    urlBuilder.addQueryParameter(key, params.get(key));
                }

                url = urlBuilder.build().toString();
            }
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }

        SdkLogger.logMessage("Net::GET URL: " + url);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        Request request = requestBuilder.build();

        // Network failures are logged and give null, so callers must check for null and close a
        // non-null Response.
        try {
            return client.newCall(request).execute();
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }
        return null;
    }

    public static void getAsync(String url, HashMap<String, String> params, Callback callback) {

        initClient();

        try {
            if (params != null && !params.isEmpty()) {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url)
                        .newBuilder(url);

                for (String key : params.keySet()) {
                    urlBuilder.addQueryParameter(key, params.get(key));
                }

                url = urlBuilder.build().toString();
            }

        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
        }

        SdkLogger.logMessage("Net::GET URL: " + url);

        Request.Builder requestBuilder = new Request.Builder();
        // Not a URL (such as an empty one): the caller hears it as a failed call
        if (HttpUrl.parse(url) == null) {
            if (callback != null) callback.onFailure(null, new IOException("Net::GET: not a URL -> " + url));
            return;
        }
        requestBuilder.url(url);

        Request request = requestBuilder.build();

        if (callback == null) {
            SdkLogger.logMessage("Net::GET: !NULL CALLBACK");
            callback = new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            };
        }

        client.newCall(request).enqueue(callback);
    }

    /**
     * Builds the client only when none exists yet. callTimeout caps a whole call at 120 seconds,
     * while connect, write and read each time out on their own after 10, 10 and 30 seconds.
     */
    private static void initClient() {

        if (client != null) {
            return;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.callTimeout(120, TimeUnit.SECONDS);
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);

        client = builder.build();
    }


}
