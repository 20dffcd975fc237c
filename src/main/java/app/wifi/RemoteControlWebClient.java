/*
 * Handles page events for a WebView hosted by a remote-control activity. A progress bar is shown
 * while a page loads and hidden when it finishes. Every link is loaded in the same view, and its
 * URL is recorded in a static field. HTTP authentication and SSL certificate errors are answered
 * through dialogs built on the host activity, and client-certificate requests are ignored.
 */
package app.wifi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.bradania.android.sdk.util.SdkLogger;

import com.bradania.wifiscan.Activities.RemoteControlWebViewActivity;
import com.bradania.wifiscan.R;

public class RemoteControlWebClient extends WebViewClient {

    /**
     * Static, so one value is shared by every instance and holds the most recent URL loaded
     * through either shouldOverrideUrlLoading overload.
     */
    public static String lastUrl = "";

    private Context appContext;
    private RemoteControlWebViewActivity hostActivity;
    private ProgressBar progressBar;

    public RemoteControlWebClient(final RemoteControlWebViewActivity activity, View view) {
        hostActivity = activity;
        appContext = activity.getApplicationContext();
        progressBar = view.findViewById(R.id.progressBar);
    }

    /**
     * The handler is answered only when the user presses a button; with no host activity the
     * method logs and returns without calling proceed or cancel.
     */
    private void showAuthDialog(final HttpAuthHandler handler) {
        if (hostActivity == null) {
            SdkLogger.logMessage("@ hostActivity == null");
            SdkLogger.logException(new Exception("CustomWebViewClient::hostActivity == null"));
            return;
        }

        // The builder needs the activity as its context so the dialog can be shown, while the
        // layout is inflated from the application context.
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, androidx.appcompat.R.style.Theme_AppCompat_Dialog);

        LayoutInflater inflater = LayoutInflater.from(appContext);
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.dialog_auth, null);

        final EditText username = layout.findViewById(R.id.username);
        final EditText password = layout.findViewById(R.id.password);
        builder.setView(layout);

        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            // The typed username and password are passed to proceed, which resumes the request
            // with those credentials.
            handler.proceed(username.getText().toString(), password.getText().toString());
            dialog.cancel();
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
            handler.cancel();
            dialog.cancel();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // The request continues without a client certificate.
        request.ignore();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
                                          String host, String realm) {
        showAuthDialog(handler);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Any primary error not listed below keeps the generic certificate-error text.
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        String messageString = appContext.getString(R.string.dialogSSLError_certificateError);

        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                messageString = appContext.getString(R.string.dialogSSLError_SSL_NOTYETVALID);
                break;
            case SslError.SSL_EXPIRED:
                messageString = appContext.getString(R.string.dialogSSLError_SSL_EXPIRED);
                break;
            case SslError.SSL_IDMISMATCH:
                messageString = appContext.getString(R.string.dialogSSLError_SSL_IDMISMATCH);
                break;
            case SslError.SSL_UNTRUSTED:
                messageString = appContext.getString(R.string.dialogSSLError_SSL_UNTRUSTED);
                break;
        }

        // The two strings are joined directly, so the separation between them comes from the
        // string resources.
        String message = messageString + appContext.getString(R.string.dialogSSLError_doYouWantToContinue);

        builder.setTitle(R.string.dialogSSLError_certificateError);
        builder.setMessage(message);
        // Continue lets the page load despite the certificate error, and Cancel stops it; the
        // dialog sets no other path.
        builder.setPositiveButton(appContext.getString(R.string.continue_text), (dialog, which) -> handler.proceed());
        builder.setNegativeButton(appContext.getString(R.string.cancel_text), (dialog, which) -> handler.cancel());
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This overload is used on newer platforms and the String overload below on older ones; both
     * do the same work.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        view.loadUrl(url);
        lastUrl = url;
        // Returning true tells the WebView the load has already been handled, so it does not load
        // the URL a second time.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        lastUrl = url;
        return true;
    }


}
