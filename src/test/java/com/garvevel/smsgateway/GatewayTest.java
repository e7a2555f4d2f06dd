/*
 * Drives the gateway end to end under Robolectric. Before each test it starts MainActivity, which
 * opens the server on port 8080, and reads the token from the first screen line; each test then
 * sends real HTTP requests to 127.0.0.1. Together the tests check the status reply, short and
 * multipart sends seen through the shadow SmsManager, refusal of a missing or wrong token, bad
 * input, a failing send, CORS preflight and unknown routes. After each test the activity is
 * destroyed, which stops the server.
 */
package com.garvevel.smsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private ActivityController<MainActivity> controller;
    private String token;

    @Before
    public void startGateway() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Set before setup so that getOperatorName returns a known name, which the status reply is
        // checked for.
        shadowOf(telephony).setNetworkOperatorName("Test Operator");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first screen line reads like "<label>: 3f2a9c1e", so splitting at the newline and
        // then at ": " leaves the token at index 1.
        token = screen().split("\n")[0].split(": ")[1];
    }

    @After
    public void stopGateway() {
        // Destroying runs onDestroy, which stops the server before the next test starts another on
        // the same port.
        controller.destroy();
    }

    @Test
    public void startShowsTokenThatOpensStatus() throws Exception {
        assertTrue(screen().contains("8080"));
        Response status = request("GET", "/status", token, null);
        assertEquals(200, status.code);
        JSONObject json = new JSONObject(status.body);
        assertEquals("ok", json.getString("status"));
        assertEquals("Test Operator", json.getString("operator"));
        assertEquals(0, json.getInt("sentCount"));
    }

    @Test
    public void sendsShortAndLongMessagesThroughBothRoutes() throws Exception {
        Response shortSend = request("POST", "/send-sms", token, "{\"phone\":\"+15550001\",\"message\":\"hello\"}");
        assertEquals(200, shortSend.code);
        // Five characters fit in one part, so SmsSender takes the single-message route.
        assertEquals(1, new JSONObject(shortSend.body).getInt("parts"));
        assertEquals("+15550001", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", sms().getLastSentTextMessageParams().getText());

        // The test expects 200 characters to split into two parts, which sends them by the
        // multipart route; this request also uses the other path and the recipient/text field
        // names.
        String longText = "a".repeat(200);
        Response longSend = request("POST", "/api/send", token, "{\"recipient\":\"+15550002\",\"text\":\"" + longText + "\"}");
        assertEquals(200, longSend.code);
        assertEquals(2, new JSONObject(longSend.body).getInt("parts"));
        ShadowSmsManager.TextMultipartParams multipart = sms().getLastSentMultipartTextMessageParams();
        assertEquals("+15550002", multipart.getDestinationAddress());
        // Joining the parts must give back the whole text, so nothing is lost at the split.
        assertEquals(longText, String.join("", multipart.getParts()));

        // Two requests give a count of 2, because the count goes up once per send and not once per
        // part; the long message alone had two parts.
        assertEquals(2, new JSONObject(request("GET", "/status", token, null).body).getInt("sentCount"));
        assertTrue(screen().contains("+15550002"));
    }

    @Test
    public void missingOrWrongTokenIsRefused() throws Exception {
        assertEquals(401, request("GET", "/status", null, null).code);
        assertEquals(401, request("POST", "/send-sms", "wrong", "{\"phone\":\"+15550001\",\"message\":\"hi\"}").code);
        // Nothing reached the shadow SmsManager, so the refused request sent no message.
        assertNull(sms().getLastSentTextMessageParams());
        assertTrue(screen().contains("مرفوضة"));
    }

    @Test
    public void badInputIsRejected() throws Exception {
        assertEquals(400, request("POST", "/send-sms", token, "{not json").code);
        // Valid JSON that lacks the message field is also expected to get 400.
        assertEquals(400, request("POST", "/send-sms", token, "{\"phone\":\"+15550001\"}").code);
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void sendThatThrowsAnswers500() throws Exception {
        // The test expects this default subscription to make the send throw, the server to answer
        // 500, and the count to stay at zero.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
        Response failed = request("POST", "/send-sms", token, "{\"phone\":\"+15550001\",\"message\":\"hi\"}");
        assertEquals(500, failed.code);
        assertEquals(0, new JSONObject(request("GET", "/status", token, null).body).getInt("sentCount"));
    }

    @Test
    public void preflightNeedsNoTokenAndUnknownRouteIsNotFound() throws Exception {
        // No token header is sent here, yet the preflight is expected to get 204 with a wildcard
        // origin.
        Response preflight = request("OPTIONS", "/send-sms", null, null);
        assertEquals(204, preflight.code);
        assertEquals("*", preflight.allowOrigin);
        Response unknown = request("GET", "/nowhere", token, null);
        assertEquals(404, unknown.code);
        assertEquals("Route not found", new JSONObject(unknown.body).getString("error"));
    }

    private String screen() {
        // Idling the main looper first runs any appends that onLog posted, so the returned text is
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private static ShadowSmsManager sms() {
        // Looks the manager up the same way SmsSender does, so the returned shadow is the one that
        // records the gateway's sends.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId()));
    }

    private static Response request(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("X-Auth-Token", token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.code = connection.getResponseCode();
        response.allowOrigin = connection.getHeaderField("Access-Control-Allow-Origin");
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so an error
        // body is read from getErrorStream, which may be null when there is no body.
        InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bytes);
        response.body = bytes.toString(StandardCharsets.UTF_8);
        return response;
    }

    private static class Response {
        int code;
        String body;
        String allowOrigin;
    }
}
