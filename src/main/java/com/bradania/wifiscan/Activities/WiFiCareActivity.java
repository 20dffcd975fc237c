/*
 * Opens the Wi-Fi care web page in an in-app WebView, sending the device id and the system
 * language as query parameters. The Lollipop-specific view construction, in-app link handling,
 * progress bar, client certificate handling and TLS error dialog work as in WebViewActivity. In
 * addition, a failed main-page load shows an error container from the layout.
 */
package com.bradania.wifiscan.Activities;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import com.bradania.wifiscan.R;

import java.util.Locale;

public class WiFiCareActivity extends DrawerActivity {

    private WebView webView;

    private ProgressBar progressBar;

    /**
     * Base address only; onCreate appends the query parameters.
     */
    private String wifiCareUrl = "https://web.vendor.example/wificare";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP
                || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

            setContentView(R.layout.activity_wi_fi_care_lollipop);

            // On API 21 and 22 the WebView is created in code and added at index 0, below the
            // layout's other children, instead of being inflated.
            webView = new WebView(createConfigurationContext(new Configuration()));

            ConstraintLayout constraintLayout = findViewById(R.id.constraintLayout);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;

            // All four edges are pinned to the parent, so the view fills the container.
            constraintLayout.addView(webView, 0, params);

        } else {
            setContentView(R.layout.activity_wi_fi_care);
            webView = findViewById(R.id.webview_wifiCare);
        }

        // Both layout variants must contain R.id.progressBar and R.id.errorPage_container, because
        // the callbacks use them directly.
        progressBar = findViewById(R.id.progressBar);

        setupWebView();

        // For example, a German locale gives "?customerDeviceID=<id>&lang=de"; getLanguage
        // supplies the language code.
        String pageUrl = wifiCareUrl + "?customerDeviceID=" + CommonUtils.getUniqueId(this) + "&lang=" + Locale.getDefault().getLanguage();
        SdkLogger.logMessage("WiFiCareActivity::onCreate(): pageUrl -> " + pageUrl);
        webView.loadUrl(pageUrl);
    }

    private void setupWebView() {
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SdkLogger.logMessage("WiFiCareActivity::shouldOverrideUrlLoading" + " URL -> " + url);
                view.loadUrl(url);
                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                SdkLogger.logMessage("WiFiCareActivity::shouldOverrideUrlLoading" + " URL -> " + url);

                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                SdkLogger.logMessage("WiFiCareActivity::onPageStarted");
                super.onPageStarted(view, url, favicon);

                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                SdkLogger.logMessage("WiFiCareActivity::onPageFinished");
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                // Continues without a client certificate.
                request.ignore();
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main page shows the error container; failed images,
                // scripts and other subresources are ignored.
                if (request.isForMainFrame()) showErrorPage();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older overload, used by older platforms, shows the error container for every
                // error it reports.
                showErrorPage();
            }

            @Override
            public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(WiFiCareActivity.this);

                String errorMessage = getString(R.string.dialogSSLError_certificateError);

                // Codes not listed here keep the general certificate-error text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        errorMessage = getString(R.string.dialogSSLError_SSL_NOTYETVALID);
                        break;
                    case SslError.SSL_EXPIRED:
                        errorMessage = getString(R.string.dialogSSLError_SSL_EXPIRED);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errorMessage = getString(R.string.dialogSSLError_SSL_IDMISMATCH);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errorMessage = getString(R.string.dialogSSLError_SSL_UNTRUSTED);
                        break;
                }

                builder.setTitle(R.string.dialogSSLError_certificateError);
                builder.setMessage(errorMessage);
                // The only dialog button cancels the load through the handler.
                builder.setNegativeButton(getString(R.string.cancel_text), (dialogInterface, which) -> handler.cancel());
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // JavaScript and DOM storage are enabled for the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    private void showErrorPage(){
        // The container is only ever made visible. Nothing in this class hides it again, so it
        // stays on screen after a later successful load.
        findViewById(R.id.errorPage_container).setVisibility(View.VISIBLE);
    }
}
