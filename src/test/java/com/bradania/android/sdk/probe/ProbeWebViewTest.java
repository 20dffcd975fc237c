/*
 * Drives ProbeWebView's page-load test under Robolectric and checks the Probe.PAGELOAD local
 * broadcast it sends, with a result of timing fields plus fullyLoaded, and an urls extra.
 */
package com.bradania.android.sdk.probe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ProbeWebViewTest {

    // The shadow WebView loads no page and runs no script: the test makes the page callbacks,
    // checks the injected timing script, and calls the bridge as that script would.
    @Test
    public void pageLoadResultIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] got = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got[0] = i;
            }
        }, new IntentFilter("Probe.PAGELOAD"));
        ProbeWebView probe = new ProbeWebView();
        // getURLs is set to true, which is why the broadcast below carries an urls extra.
        probe.startTest(app, new Intent().putExtra("url", "https://speedtest.example/speedtest/page").putExtra("getURLs", true));
        // Idling the main looper runs the work startTest queued, after which the URL has been
        // loaded.
        shadowOf(Looper.getMainLooper()).idle();
        // webView is private, so reflection reads it to reach its shadow.
        Field field = ProbeWebView.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(probe);
        ShadowWebView view = shadowOf(webView);
        String url = "https://speedtest.example/speedtest/page";
        assertEquals(url, view.getLastLoadedUrl());
        view.getWebViewClient().onPageStarted(webView, url, null);
        view.getWebViewClient().onPageFinished(webView, url);
        // onPageFinished injects the timing script as a javascript: URL, which becomes the last
        // loaded URL.
        assertTrue(view.getLastLoadedUrl().startsWith("javascript:(function() {"));
        ((ProbeWebView.JsBridge) view.getJavascriptInterface("SPEEDCHECKEROBJECT")).SetResult("|TTFB=12|loadEventEnd=40");
        // A second idle delivers the broadcast produced by the bridge call.
        shadowOf(Looper.getMainLooper()).idle();
        // The result keeps the bridge's text and appends fullyLoaded with a number.
        assertTrue(got[0].getStringExtra("result"), got[0].getStringExtra("result").matches("\\|TTFB=12\\|loadEventEnd=40\\|fullyLoaded=\\d+"));
        // No resources load in the shadow, so urls holds only its label.
        assertEquals("|urls=", got[0].getStringExtra("urls"));
    }
}
