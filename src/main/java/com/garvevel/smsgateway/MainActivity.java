/*
 * Starts an HTTP server on port 8080 when the activity is created and stops it when the activity
 * is destroyed; requests need a token kept in private preferences. The activity also serves as the
 * server's callback: it counts sent messages, reports the network operator name, and appends log
 * lines to its single TextView.
 */
package com.garvevel.smsgateway;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends Activity implements WebServer.ServerCallback {
    private static final int PORT = 8080;
    private final AtomicInteger sentCount = new AtomicInteger();
    private WebServer webServer;
    private TextView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 1);

        SharedPreferences prefs = getSharedPreferences("gateway", MODE_PRIVATE);
        String token = prefs.getString("auth_token", null);
        // The token is made once and reused on later launches; the first eight characters of a
        // random UUID string are eight hex digits with no dash, e.g. 3f2a9c1e.
        if (token == null) {
            token = UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString("auth_token", token).apply();
        }

        screen = new TextView(this);
        // The first line ends with the token after ": ", which GatewayTest reads back from the
        // screen.
        screen.setText("رمز الأمان: " + token + "\nالمنفذ: " + PORT + "\n");
        setContentView(screen);

        webServer = new WebServer(PORT, this, this, token);
        try {
            webServer.start();
        } catch (IOException e) {
            onLog("تعذر تشغيل الخادم: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        webServer.stop();
        super.onDestroy();
    }

    @Override
    public void onSmsSent(String recipient, int parts) {
        // Only the count is kept, one per call whatever the number of parts; the atomic counter
        // keeps increments and reads consistent across threads.
        sentCount.incrementAndGet();
    }

    @Override
    public void onLog(String logMessage) {
        // Views may only be changed on the UI thread, so the append is posted there for callers on
        // other threads.
        runOnUiThread(() -> screen.append(logMessage + "\n"));
    }

    @Override
    public int getSentCount() {
        return sentCount.get();
    }

    @Override
    public String getOperatorName() {
        return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkOperatorName();
    }
}
