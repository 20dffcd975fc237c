/*
 * Shows the six-character scan code from the test, offers to restart the test or open the web
 * result, and in the background polls the server until it asks for remote access. While the
 * activity is resumed, one worker thread posts an access request every five seconds. When the
 * server answers with Status 416, the worker hands off to the UI thread to open the remote-control
 * activity. The static flag sharingInProgress is shared by that worker, openRemoteControl and the
 * callbacks in onActivityResult. The worker idles while the flag is set, and onPause and onDestroy
 * interrupt the worker so that the next onResume starts a new one.
 */
package com.bradania.wifiscan.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.Helpers.HttpClientHelper;
import com.bradania.android.sdk.util.SdkLogger;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.wifiscan.R;
import com.teskalabs.cvio.CatVision;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ResultsActivity extends DrawerActivity {

    private Button restartTestButton;
    private Button viewResultButton;

    private TextView codeView1;
    private TextView codeView2;
    private TextView codeView3;
    private TextView codeView4;
    private TextView codeView5;
    private TextView codeView6;

    /**
     * Passed to startActivityForResult and matched in onActivityResult, so that only the
     * remote-control result triggers the access-release post.
     */
    private int remoteControlRequestCode = 1234;
    /**
     * A non-null value means a poller was started and not yet stopped, and requestRemoteAccess
     * uses it as a guard. It stays non-null after the loop breaks on Status 416, so no new poller
     * starts until onPause clears it, which happens when the remote-control activity covers this
     * one.
     */
    private Thread remoteAccessThread = null;
    /**
     * Written on the UI thread and on OkHttp callback threads, and read by the worker, hence
     * volatile. Because it is static, it outlives a single instance of this activity.
     */
    private static volatile boolean sharingInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        // Keeps the display awake while this screen is in front.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // Builds Hawk here if no earlier screen has done it, because put needs a built store.
            // Any failure is only logged and the screen still loads.
            if (!Hawk.isBuilt())
                Hawk.init(this).build();

            Hawk.put("HAWK_LATEST_NOT_SHOWN_TEST_RESULT_CODE_KEY", null);
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logCrashlytics(e, this);
        }

        restartTestButton = findViewById(R.id.button_restartTest);
        restartTestButton.setOnClickListener(view -> {
            Intent startTestActivity = new Intent(getApplicationContext(), IntroActivity.class);
            // NEW_TASK together with CLEAR_TASK starts IntroActivity as the root of a fresh task
            // and drops this screen and everything under it from the back stack. finish() then
            // ends this instance.
            startTestActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(startTestActivity);
            finish();
        });

        viewResultButton = findViewById(R.id.button_viewResult);
        viewResultButton.setOnClickListener(view -> {
            Intent webActivity = new Intent(getApplicationContext(), WebViewActivity.class);
            // The scan code goes in as a path segment and the device id as the customerDeviceID
            // query parameter. scanCode is read when the button is clicked, not when the screen is
            // created.
            webActivity.putExtra("URL", "https://web.vendor.example/scan-flow/" + TestActivity.scanCode + "?customerDeviceID=" + CommonUtils.getUniqueId(this));
            startActivity(webActivity);
        });
        // Hidden by default. It is shown only when the config, its settings and the flag are all
        // present, so a failed config fetch in SplashActivity leaves the button hidden.
        viewResultButton.setVisibility(View.GONE);

        // show the "view result" button only when the downloaded config allows it
        if (TestActivity.wifiConfig != null && TestActivity.wifiConfig.getSettings() != null && TestActivity.wifiConfig.getSettings().isDisplayViewResultForUser())
            viewResultButton.setVisibility(View.VISIBLE);

        codeView1 = findViewById(R.id.textView_code1);
        codeView2 = findViewById(R.id.textView_code2);
        codeView3 = findViewById(R.id.textView_code3);
        codeView4 = findViewById(R.id.textView_code4);
        codeView5 = findViewById(R.id.textView_code5);
        codeView6 = findViewById(R.id.textView_code6);

        // Exactly one character is needed per code box. For example, "12345" (five characters)
        // shows the toast, and the boxes keep whatever text the layout gives them.
        if (TestActivity.scanCode == null || TestActivity.scanCode.length() != 6) {
            Toast.makeText(getApplicationContext(), R.string.toast_somethingWrongWithTestCode, Toast.LENGTH_SHORT).show();

        } else {
            codeView1.setText(String.valueOf(TestActivity.scanCode.charAt(0)));
            codeView2.setText(String.valueOf(TestActivity.scanCode.charAt(1)));
            codeView3.setText(String.valueOf(TestActivity.scanCode.charAt(2)));
            codeView4.setText(String.valueOf(TestActivity.scanCode.charAt(3)));
            codeView5.setText(String.valueOf(TestActivity.scanCode.charAt(4)));
            codeView6.setText(String.valueOf(TestActivity.scanCode.charAt(5)));
        }

        // Called with no callback, so nothing on this screen reacts to the downloaded settings.
        BradaniaSDK.WifiCare.downloadSettingsFromTheServer(this, null);
    }

    /**
     * Starts a thread that keeps polling the server for a remote access request
     */
    private void requestRemoteAccess() {
        SdkLogger.logMessage("ResultsActivity::requestRemoteAccess");
        // onResume calls this each time, and this guard stops a second poller from starting while
        // one is still tracked.
        if (remoteAccessThread != null) {
            SdkLogger.logMessage("requestRemoteAccessThread != null");
            return;
        }

        remoteAccessThread = new Thread(() -> {
            try {
                SdkLogger.logMessage("ResultsActivity::requestRemoteAccessThread");
                // The client tag is read once before the loop. It is re-read each round while it
                // is null or equal to the placeholder, and the placeholder replaces null so that
                // the request always carries a ClientTag value.
                CatVision catVision = CatVision.getInstance(getApplicationContext());
                String clientTag = catVision.getClientTag();

                while (!Thread.currentThread().isInterrupted()) {
                    // While a remote session or its release post is in progress, the worker checks
                    // every 100 ms and posts nothing.
                    if (sharingInProgress) {
                        SdkLogger.logMessage("! sharingInProgress");
                        Thread.sleep(100);
                        continue;
                    }

                    if (clientTag == null || clientTag.contentEquals("[AAAAAAAAAAAAAAAA]")) {
                        clientTag = catVision.getClientTag();
                        if (clientTag == null) clientTag = "[AAAAAAAAAAAAAAAA]";
                    }

                    JSONObject json = new JSONObject();
                    json.put("WifiScanCode", TestActivity.scanCode);
                    // 1 marks a request for access; onActivityResult sends 0 to release it.
                    json.put("AccessRequestStatus", 1);
                    json.put("ClientTag", clientTag);

                    SdkLogger.logMessage("ROUTER_ACCESS_CHANGE:" + json.toString());

                    // Try-with-resources closes each response. A non-200 code, a parse error or a
                    // network error all fall through to the five-second sleep, and the worker
                    // tries again.
                    try (Response response = HttpClientHelper.postSync("https://api.vendor.example/Users.svc/json/wifiScanRouterAccessChange", json.toString())) {
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            String responseString = response.body().string();
                            SdkLogger.logData("requestRemoteAccess: " + responseString, Boolean.TRUE);

                            int status = new JSONObject(responseString).getInt("Status");
                            // Only Status 416 ends polling. The worker posts openRemoteControl to
                            // the UI thread and breaks, so it exits without clearing
                            // remoteAccessThread.
                            if (status == 416) {
                                SdkLogger.logMessage("requestRemoteAccess: status == 416");
                                runOnUiThread(this::openRemoteControl);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        SdkLogger.logException(e);
                    }

                    // Five seconds between posts. An interrupt during this sleep throws
                    // InterruptedException, which the outer catch logs, and that is how the worker
                    // normally stops.
                    Thread.sleep(5000);
                }
            } catch (Exception e) {
                SdkLogger.logException(e);
            }
        });
        remoteAccessThread.start();
    }

    /**
     * Marks sharing as in progress and starts the remote control web view activity
     */
    private void openRemoteControl() {
        // Set before the launch. The worker started in the next onResume therefore holds off until
        // the release post below finishes.
        sharingInProgress = true;
        Intent intent = new Intent(this, RemoteControlWebViewActivity.class);
        startActivityForResult(intent, remoteControlRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLogger.logMessage("ResultsActivity::onActivityResult");

        // Any result carrying this request code is handled, whatever its resultCode. Both
        // callbacks clear sharingInProgress, so polling resumes whether the release post succeeds
        // or fails.
        if (requestCode == remoteControlRequestCode) {
            SdkLogger.logMessage("ResultsActivity::onActivityResult:RESULT_OK");

            JSONObject json = new JSONObject();
            try {
                CatVision catVision = CatVision.getInstance(getApplicationContext());

                json.put("WifiScanCode", TestActivity.scanCode);
                json.put("AccessRequestStatus", 0);
                json.put("ClientTag", catVision.getClientTag());

                SdkLogger.logMessage("ROUTER_ACCESS_CHANGE:" + json.toString());

                HttpClientHelper.postAsync("https://api.vendor.example/Users.svc/json/wifiScanRouterAccessChange", json.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        sharingInProgress = false;
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        sharingInProgress = false;
                    }
                });
            } catch (Exception e) {
                SdkLogger.logException(e);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkLogger.logMessage("ResultsActivity::onResume");
        // Starts or keeps the poller, and the guard in requestRemoteAccess makes repeated resumes
        // harmless.
        requestRemoteAccess();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkLogger.logMessage("ResultsActivity::onPause");
        if (remoteAccessThread != null) {
            // Interrupting and then clearing the field lets the next onResume start a fresh
            // worker. The old worker exits at its next sleep.
            remoteAccessThread.interrupt();
            remoteAccessThread = null;
        }
    }

    @Override
    protected void onDestroy() {
        SdkLogger.logMessage("ResultsActivity::onDestroy");
        // The same cleanup as onPause, in case a worker is still tracked when the activity is
        // destroyed.
        if (remoteAccessThread != null) {
            remoteAccessThread.interrupt();
            remoteAccessThread = null;
        }
        super.onDestroy();
    }
}
