/*
 * Loads a page in an offscreen WebView to measure how it loads. startTest reads its parameters
 * from an Intent and builds and starts the WebView on the main thread. While the page loads, the
 * WebViewClient records every resource URL, host and error. When the starting page finishes, it
 * injects a script that reads the browser's Navigation Timing values and calls back through
 * JsBridge. SetResult adds the total load time, the errors, the resolved domains and the URLs, and
 * sends everything as a local "Probe.PAGELOAD" broadcast. Separately, startTrafficMonitor samples
 * this app's traffic counters on its own thread until stopTrafficMonitor is called, and
 * calculateAverageSpeed turns those samples into an average of the fastest ones.
 */
package com.bradania.android.sdk.probe;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.bradania.android.sdk.util.SdkLogger;

public class ProbeWebView {

    private final String tag = "ProbeWebView";
    private Context context;
    private Intent intent;

    private WebView webView;
    private String url = null;
    public int afterFrameLoadTimeout = 0;

    /**
     * Static, so it holds the WebView's built-in user agent from the most recent startTest. It is
     * captured before any override and sent with every result.
     */
    public static String defaultUserAgent = "";

    private HashSet<String> domains = new HashSet<>();
    // Filled on the UI thread while the page loads, read on the script's bridge thread.
    private List<String> urls = Collections.synchronizedList(new ArrayList<String>());
    private List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Static and shared by all instances, so stopTrafficMonitor on any instance ends every running
     * monitor loop.
     */
    private static boolean running = false;

    /**
     * Parallel lists filled by the monitor thread, where index i of both lists describes the same
     * sample: bytes moved and milliseconds taken.
     */
    private List<Long> rxTxBytes = new ArrayList<>();
    private List<Long> sampleDurations = new ArrayList<>();

    private long startTime = 0;
    private boolean browserErrors = false;
    private boolean getDomains = false;
    private boolean getUrls = false;
    private long lastActivityTime = 0;

    /**
     * Turns each sample into megabits per second: bytes*8/ms gives kilobits per second, and
     * dividing by 1000 gives Mbit/s. For example, 250,000 bytes in 100 ms is 20 Mbit/s. Samples
     * with zero bytes or zero duration are skipped. The speeds are then sorted from fastest down
     * and the first topCount are averaged: speeds 20, 12 and 5 with topCount 2 give 16. It returns
     * null when nothing counted and also on any exception.
     */
    Float calculateAverageSpeed(int topCount){

        try {
            List<Float> speedList = new ArrayList<>();

            for (int i = 0; i < rxTxBytes.size(); i++) {

                Long bytes = rxTxBytes.get(i);
                Long duration = sampleDurations.get(i);

                if (bytes == 0 || duration == 0) {

                } else {

                    float speed = (((bytes * 8.0F) / duration) / 1000.0F);
                    speedList.add(speed);

                }
            }

            Collections.sort(speedList, Collections.<Float>reverseOrder());

            int itemCount = 0;
            float sum = 0;

            for (int j = 0; j < speedList.size() && j < topCount; j++) {
                sum += speedList.get(j); itemCount++;

                SdkLogger.logMessage(itemCount + " - " + speedList.get(j));
            }
            // With no usable samples this is a float 0/0, which gives NaN without throwing; the
            // check below then turns it into null.
            float average = sum / itemCount;

            SdkLogger.logMessage("SpeedAvg:" + average);

            if(sum == 0 || itemCount == 0) return null;

            return average;
        }
        catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logException(e);
            return null;
        }

    }


    /**
     * The Intent must carry at least "url"; the other extras fall back to the defaults given here.
     * The setup itself is posted to the main looper, so it runs after this method returns.
     */
    public void startTest(Context context, final Intent intent)  {

        this.context = context;
        this.intent = intent;

        url = this.intent.getStringExtra("url");

        String userAgent = this.intent.getStringExtra("userAgent");
        boolean cache = this.intent.getBooleanExtra("cache", false);

        boolean ignoreCertificateErrors = this.intent.getBooleanExtra("ignoreCertificateErrors", false);

        browserErrors = this.intent.getBooleanExtra("browserErrors", true);

        getDomains = this.intent.getBooleanExtra("getDomains", false);
        getUrls = this.intent.getBooleanExtra("getURLs", false);

        final int width = this.intent.getIntExtra("width", 720);
        final int height = this.intent.getIntExtra("height", 1280);
        afterFrameLoadTimeout = this.intent.getIntExtra("afterFrameLoadTimeout", 0);

        // Clears the lists from the previous run so that one result never mixes in URLs, hosts or
        // errors from an earlier page.
        domains.clear(); urls.clear(); errors.clear();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // From Android P, WebViews in different processes of one app need different data
                // directories. The current process name is used as the suffix, and "sp_" is used
                // if this pid is not found. The call throws if a WebView was already created in
                // this process, for example on a second test, so it is caught and logged.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String processName = "sp_";
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List processes = am.getRunningAppProcesses();
                    Iterator i = processes.iterator();
                    while (i.hasNext()) {
                        ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
                        if (info.pid == android.os.Process.myPid()) {
                            processName = info.processName;
                        }
                    }
                    SdkLogger.logMessage("! ProbeWebView::directorySuffix -> " + processName);
                    try {
                        WebView.setDataDirectorySuffix(processName);
                    } catch (Exception ex) {
                        SdkLogger.logThrowable(ex);
                    }
                }

                webView = new WebView(context);
                // The flag decides whether disk cache files are cleared as well; the in-memory
                // cache is cleared either way.
                webView.clearCache(cache);

                webView.setDrawingCacheEnabled(true);
                // Gives the detached view a size so that the page lays out as if it were on a
                // screen of width by height.
                webView.measure(width, height);
                webView.layout(0, 0, width, height);
                webView.getSettings().setJavaScriptEnabled(true);


                // This name is what the injected timing script calls, as
                // window.SPEEDCHECKEROBJECT.SetResult.
                webView.addJavascriptInterface(new JsBridge(), "SPEEDCHECKEROBJECT");


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                }


                defaultUserAgent = webView.getSettings().getUserAgentString();

                if (userAgent != null) {
                    webView.getSettings().setUserAgentString(userAgent);
                }

                webView.setWebViewClient(new ProbeWebViewClient(ignoreCertificateErrors));

                // Set right before loading, so the "fullyLoaded" value in SetResult counts from
                // this point.
                startTime = System.currentTimeMillis();
                webView.loadUrl(url);

            }

        });

    }


    /**
     * Posted to the main looper behind startTest's setup, so it must only be called after
     * startTest; otherwise webView is null when this runs.
     */
    void destroyWebView(){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                webView.destroy();
                webView = null;

            }
        });

    }


    /**
     * Each loop takes one sample: it reads this app's total received plus sent bytes, sleeps
     * sampleInterval ms, reads them again, and stores the byte difference and the real elapsed
     * time. The counters cover all traffic of the app's uid, not only the WebView. The running
     * flag is checked only between samples, so stopping can take up to one interval.
     */
    void startTrafficMonitor(final int sampleInterval) {

        running = true;

        new Thread(new Runnable() {

            public void run() {

                SdkLogger.logMessage("WebView SpeedTest thread started!");


                try {
                    int uid = android.os.Process.myUid();
                    while (running) {

                        long rxTxBytesBefore = android.net.TrafficStats.getUidRxBytes(uid) + android.net.TrafficStats.getUidTxBytes(uid);
                        long sampleStart = System.currentTimeMillis();
                        try {
                            // An interrupt is only printed, and the sample is still recorded with
                            // its shorter real duration.
                            Thread.sleep(sampleInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        long rxTxBytesAfter = android.net.TrafficStats.getUidRxBytes(uid) + android.net.TrafficStats.getUidTxBytes(uid);

                        sampleDurations.add(System.currentTimeMillis() - sampleStart);
                        rxTxBytes.add(rxTxBytesAfter - rxTxBytesBefore);

                    }
                }
                catch (Throwable e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logException(new Exception(e));
                }

                SdkLogger.logMessage("WebView SpeedTest thread finished! Array size -> " + rxTxBytes.size());

            }
        }).start();


    }


    void stopTrafficMonitor() {
        running = false;
    }


    /**
     * Does nothing when there is no script, or when webView does not exist yet or has already been
     * destroyed.
     */
    void executeScript(final String script) {

        if (script == null || script.isEmpty() || webView == null) {
            SdkLogger.logMessage("@ ProbeWebView::executeScript: script == null || script.isEmpty() || webView == null");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                webView.loadUrl("javascript:" + script);
                SdkLogger.logFormatted("ProbeWebView:: executeScript %s", new Object[]{script});

            }

        });
    }


    final class JsBridge {

        /**
         * Called from page JavaScript on a WebView background thread, not the main thread, which
         * is why the shared lists are read under their locks. It may run more than once if the
         * script fires again, and each call sends its own broadcast.
         */
        @JavascriptInterface
        public void SetResult(String value) {

            SdkLogger.logFormatted("SetResult:begin: %s", new Object[]{value});

            String resultString = value + "|fullyLoaded=" + (System.currentTimeMillis() - startTime);

            String errorsString = "";
            synchronized (errors) {
                if(browserErrors && errors.size() > 0) {
                    errorsString = "|errors=" + TextUtils.join("^", errors);
                }
            }

            String domainsString = "";
            if (getDomains) {
                HashSet<String> loadedDomains;
                // Copies the hosts under the lock and resolves the copy, so the slow DNS lookups
                // never hold the lock the UI thread needs when it adds hosts.
                synchronized (domains) { loadedDomains = new HashSet<>(domains); }
                domainsString = "|domains=" + resolveDomains(loadedDomains);
            }

            String urlsString = "";
            synchronized (urls) {
                if (getUrls) {
                    urlsString = "|urls=" + TextUtils.join("\u00a7", urls);
                }
            }

            SdkLogger.logFormatted("SetResult:end: %s", new Object[]{resultString});

            sendResult(resultString, errorsString, domainsString, urlsString);

        }


        public String resolveDomains(HashSet<String> domains) {
            String domainsIPs = "";
            try {

                for (String domain : domains) {
                    try {

                        InetAddress[] addresses = InetAddress.getAllByName(domain);
                        String IPs = "";

                        for (int i = 0; i < addresses.length; i++) {
                            IPs += addresses[i].getHostAddress();

                            if(i < addresses.length - 1) IPs = IPs + ",";
                        }

                        if(!domainsIPs.isEmpty()) {
                            domainsIPs = domainsIPs + "#";
                        }

                        domainsIPs += domain + ":" + IPs;

                    }
                    catch (Exception dnsE) {

                        domainsIPs = domainsIPs + "#" + domain;

                    }
                }

            }
            catch (Exception e) {

                SdkLogger.logThrowableWithMessage(e, "GetDomainsIPs");

            }

            return domainsIPs;
        }


        /**
         * Uses LocalBroadcastManager, so only receivers registered in this app's process get the
         * "Probe.PAGELOAD" intent. Every part except the user agent already carries its own
         * "|key=" prefix, or is empty.
         */
        public void sendResult(String result, String errors, String domains, String urls) {

            try {

                Intent intent = new Intent("Probe.PAGELOAD");
                intent.putExtra("result", result);
                intent.putExtra("userAgent", defaultUserAgent);
                intent.putExtra("errors", errors);
                intent.putExtra("domains", domains);
                intent.putExtra("urls", urls);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }
            catch (Exception ex) {
                SdkLogger.logThrowableWithMessage(ex, "sendBroadcast");
            }

        }


    }


    /**
     * Records every resource, host and error of the page load, injects the timing script when the
     * starting page finishes, and decides whether to go on past SSL errors.
     */
    private final class ProbeWebViewClient extends WebViewClient {

        private boolean ignoreSslErrors = false;

        public ProbeWebViewClient(boolean ignoreCertificateErrors) {
            this.ignoreSslErrors = ignoreCertificateErrors;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            lastActivityTime = System.currentTimeMillis();
            super.onLoadResource(view, url);
            Log.i(tag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":onLoadResource:" + url);


            // Uri.getHost can be null, for example for data URLs, so the host set may hold a null
            // entry.
            urls.add(url);
            Uri uri = Uri.parse(url);
            synchronized (domains) { domains.add(uri.getHost()); }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            lastActivityTime = System.currentTimeMillis();
            super.onPageFinished(view, url);

            Log.i(tag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":onPageFinished:" + url);
            // The url field grows with each "<URL>"-joined started URL in onPageStarted. A
            // finished URL therefore matches if it is the requested URL or any page started later,
            // such as a redirect target.
            if (ProbeWebView.this.url.contains(url)) {

                String jsCode = "(function() {";


                // The script returns early with an error string when the Navigation Timing API is
                // missing. Otherwise it builds "|name=ms" pairs, where each pair is added only
                // when its timing fields are non-zero. The result is sent through the bridge only
                // once DOMContentLoaded or the load event has ended, so a finish that comes
                // earlier produces no result.
                jsCode += "if (!('performance' in window) || !('timing' in window.performance) || !('navigation' in window.performance)) return '|ERROR:Performance API is not supported';";
                jsCode += "var result = '';";
                jsCode += "var timing = window.performance.timing;";
                jsCode += "if ((timing.domainLookupStart != 0) && (timing.domainLookupEnd != 0)) result += '|dnsLookup='+(timing.domainLookupEnd-timing.domainLookupStart);";
                jsCode += "if ((timing.connectStart != 0) && (timing.connectEnd != 0)) result += '|initialConnection='+(timing.connectEnd-timing.connectStart);";
                jsCode += "if ((timing.secureConnectionStart != 0) && (timing.connectEnd != 0)) result += '|sslNegotiation='+(timing.connectEnd-timing.secureConnectionStart);";
                jsCode += "if (timing.responseStart != 0) result += '|TTFB='+(timing.responseStart-timing.navigationStart);";
                jsCode += "if ((timing.responseStart != 0) && (timing.responseEnd != 0)) result += '|contentDownload='+(timing.responseEnd-timing.responseStart);";
                jsCode += "if (timing.domContentLoadedEventStart != 0) result += '|domContentLoadedStart='+(timing.domContentLoadedEventStart-timing.navigationStart);";
                jsCode += "if (timing.domContentLoadedEventEnd != 0) result += '|domContentLoadedEnd='+(timing.domContentLoadedEventEnd-timing.navigationStart);";
                jsCode += "if (timing.loadEventStart != 0) result += '|loadEventStart='+(timing.loadEventStart-timing.navigationStart);";
                jsCode += "if (timing.loadEventEnd != 0) result += '|loadEventEnd='+(timing.loadEventEnd-timing.navigationStart);";
                jsCode += "if (timing.domComplete != 0) result += '|documentComplete='+(timing.domComplete-timing.navigationStart);";

                jsCode += "if ((timing.domContentLoadedEventEnd != 0) || (timing.loadEventEnd != 0)) window.SPEEDCHECKEROBJECT.SetResult(result);";

                jsCode += "return result;";
                jsCode += "})();void(0);";

                view.loadUrl("javascript:" + jsCode);



            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            lastActivityTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);
            ProbeWebView.this.url = ProbeWebView.this.url + "<URL>" + url;
            Log.i(tag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":onPageStarted:" + url);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedError(view, request, error);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                errors.add(request.getUrl().toString() + "#" + error.getDescription());
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedHttpError(view, request, errorResponse);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // Errors are stored as "url#status", where the status is the HTTP status code of
                // the failing response.
                errors.add(request.getUrl().toString() + "#" + errorResponse.getStatusCode());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            lastActivityTime = System.currentTimeMillis();
            // If ignoreSslErrors is false, the default handling cancels the load on a certificate
            // error.
            if (ignoreSslErrors) {
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            lastActivityTime = System.currentTimeMillis();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.i(tag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":shouldInterceptRequest1:" + url);
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                errors.add(failingUrl + "#" + description);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            lastActivityTime = System.currentTimeMillis();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(tag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":shouldInterceptRequest2:" + request.getUrl());
            }
            return super.shouldInterceptRequest(view, request);
        }
    }

}
