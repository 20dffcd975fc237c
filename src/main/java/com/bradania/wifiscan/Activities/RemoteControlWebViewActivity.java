/*
 * Hosts a full-screen WebView that opens the Wi-Fi gateway's address and runs a CatVision session
 * alongside it. onCreate builds the WebView, stores the gateway URL in the static
 * RemoteControlWebClient.lastUrl and loads it. onResume then asks CatVision to start, and the
 * result returns through onActivityResult under request code 1103. A floating button opens a menu
 * that can reset the session, load a different URL or close the screen. The URL dialog reads and
 * writes the same static lastUrl. Leaving by the menu or by Back stops CatVision before the
 * activity finishes.
 */
package com.bradania.wifiscan.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.wifi.RemoteControlWebClient;

import com.bradania.android.sdk.Helpers.HttpClientHelper;
import com.bradania.android.sdk.util.SdkLogger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bradania.wifiscan.R;
import com.teskalabs.cvio.CatVision;

import java.io.IOException;

import org.json.JSONObject;

public class RemoteControlWebViewActivity extends AppCompatActivity
{
    /**
     * Comes from the layout on most API levels, but on API 21 and 22 it is built in code, so it is
     * only usable after onCreate has set it.
     */
    private WebView webView;
    private CatVision catVision;
    private FloatingActionButton menuButton;


    //<editor-fold desc="Create & Resume">
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SdkLogger.logMessage("RemoteControlWebViewActivity::onCreate");
        // Sets the result to OK up front, so the caller gets OK however the screen is later
        // closed.
        setResult(RESULT_OK);

        // Android 5.0 and 5.1 use a separate layout with a WebView created in code
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // Create WebView with a configuration context
            setContentView(R.layout.activity_remote_control_web_view_lollipop);

            Configuration configuration = new Configuration();
            Context configurationContext = createConfigurationContext(configuration);
            // The context comes from createConfigurationContext with a fresh, empty Configuration,
            // not from the activity itself.
            webView = new WebView(configurationContext);

            ConstraintLayout layout = findViewById(R.id.constraintLayout);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            // Index 0 makes the WebView the first child, so it is drawn first and later children
            // such as the menu button draw above it.
            layout.addView(webView, 0, params);
        }
        else // Create WebView in the activity context
        {
            setContentView(R.layout.activity_remote_control_web_view);
            webView = findViewById(R.id.webview);
        }

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        catVision = CatVision.getInstance(this);
        catVision.overrideDownscaleFactor(1.0);
        menuButton = findViewById(R.id.fab_menu);

        // Needs webView to be assigned in either branch above, or this call throws.
        setupWebView();

        DhcpInfo dhcpInfo = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).getDhcpInfo();
        String gatewayUrl = "http://" + Formatter.formatIpAddress(dhcpInfo.gateway);
        // The value is stored statically so showUrlDialog can prefill it.
        RemoteControlWebClient.lastUrl = gatewayUrl;

        menuButton.setOnClickListener(v -> {
            showMenuDialog();
        });

        // Load the WebView
        webView.loadUrl(RemoteControlWebClient.lastUrl);
    }

    @Override
    protected void onResume()
    {
        SdkLogger.logMessage("RemoteControlWebViewActivity::onResume");
        super.onResume();

        if (catVision == null)
            catVision = CatVision.getInstance(getApplicationContext());
        // Each resume while CatVision is not started sends another start request, including after
        // a cancelled one.
        if (!catVision.isStarted())
            catVision.requestStart(this, 1103);
    }
    //</editor-fold>


    //<editor-fold desc="WebView">
    @SuppressWarnings("deprecation")
    private void setupWebView()
    {
        View contentView = findViewById(android.R.id.content);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new RemoteControlWebClient(this, contentView));
        // Combined with overview mode and a wide viewport below, a scale of 1 lets the page open
        // zoomed out to its full width instead of at 100%.
        webView.setInitialScale(1);

        WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);


        // Set user agent
        settings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko)" +
                " Chrome/37.0.2049.0 Safari/537.36");
    }
    //</editor-fold>


    private void showMenuDialog() {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(RemoteControlWebViewActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_menu, null);
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();

        mView.findViewById(R.id.button_menu_reset).setOnClickListener(v -> {

            try {
                // If reset throws, the dialog stays open and the error is only printed.
                catVision.reset();
                dialog.dismiss();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        mView.findViewById(R.id.button_menu_url).setOnClickListener(v -> {

            showUrlDialog();
            dialog.dismiss();
        });

        mView.findViewById(R.id.button_menu_closeRemote).setOnClickListener(v -> {

            // The session is stopped before finish, and stopCatVision swallows its errors, so
            // finish always runs.
            stopCatVision();
            dialog.dismiss();
            finish();
        });

        dialog.show();
    }

    private void showUrlDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        EditText input = new EditText(this);
        input.setHint("URL");
        input.setText(RemoteControlWebClient.lastUrl);
        alert.setView(input);
        alert.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            String link = input.getText().toString();
            // The text is saved and loaded as typed, without any checks, so an empty or
            // scheme-less entry is passed straight to loadUrl.
            RemoteControlWebClient.lastUrl = link;
            webView.loadUrl(link);
            dialog.dismiss();
        });

        alert.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> dialog.dismiss());
        alert.create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        SdkLogger.logMessage("RemoteControlWebViewActivity::onActivityResult");

        if (requestCode == 1103)
        {
            // CatVision receives every result for this code, including a cancel, before the report
            // is considered.
            catVision.onActivityResult(this, resultCode, data);

            // The access change is reported only when the request was not cancelled. Any JSON or
            // posting failure is logged and never rethrown.
            if (resultCode != RESULT_CANCELED)
            {
                // Send Router Usage
                JSONObject json = new JSONObject();
                try {
                    // The scan code is read from a static field on TestActivity, so it holds
                    // whatever that activity last stored.
                    json.put("WifiScanCode", TestActivity.scanCode);
                    json.put("AccessRequestStatus", 3);
                    json.put("ClientTag", catVision.getClientTag());
                    SdkLogger.logMessage("ROUTER_ACCESS_CHANGE:" + json.toString());
                    HttpClientHelper.postAsync("https://service.example/Users.svc/json/wifiScanRouterAccessChange",
                            json.toString(), null);
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                }
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void stopCatVision()
    {
        SdkLogger.logMessage("RemoteControlWebViewActivity::stopCatVision");
        // The null check and catch let this run safely from Back or the menu even if the session
        // never started.
        try {
            if (catVision != null)
                catVision.stop();
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Stops the session before the default Back handling finishes the activity.
        stopCatVision();
        super.onBackPressed();
    }


}
