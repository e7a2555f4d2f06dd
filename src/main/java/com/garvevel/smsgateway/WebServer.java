/*
 * Runs a small HTTP/1.1 server that lets network clients trigger SMS sends through
 * SmsSender.sendSms and read a JSON status reply. A background accept thread hands each connection
 * to a cached thread pool, where handleClient parses the request head, checks the X-Auth-Token
 * header, routes by method and path, and writes one JSON response before closing the socket. The
 * isRunning flag and serverSocket are shared between start, stop and the accept thread. Every
 * event and outcome is reported through ServerCallback.
 */
package com.garvevel.smsgateway;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WebServer {
    private final int port;
    private final Context context;
    private final ServerCallback callback;
    /**
     * Stored trimmed. An empty value turns off the token check in isAuthorized.
     */
    private final String authToken;
    private ServerSocket serverSocket;
    /**
     * Set by start and cleared by stop. The accept loop runs only while it is true.
     */
    private boolean isRunning = false;
    private ExecutorService threadPool;

    /**
     * The server calls onLog for events and onSmsSent after a successful send. It reads
     * getSentCount and getOperatorName only to build the status reply.
     */
    public interface ServerCallback {
        void onSmsSent(String recipient, int parts);
        void onLog(String logMessage);
        int getSentCount();
        String getOperatorName();
    }

    public WebServer(int port, Context context, ServerCallback callback, String authToken) {
        this.port = port;
        this.context = context;
        this.callback = callback;
        // A null token becomes empty, so a server built without a token accepts every request.
        this.authToken = authToken == null ? "" : authToken.trim();
    }

    /**
     * Scans every line of the request head, the request line included. The first line whose name
     * matches X-Auth-Token in any letter case decides the result, so later duplicates are ignored.
     * The value is compared exactly after trimming: for "x-auth-token:  abc " and token "abc" the
     * result is true.
     */
    private boolean isAuthorized(String[] headers) {
        if (authToken.isEmpty()) return true;
        for (String header : headers) {
            if (header == null) continue;
            String trimmed = header.trim();
            int sep = trimmed.indexOf(':');
            // Skips lines with no colon, and lines whose colon is the first character, since they
            // have no header name.
            if (sep <= 0) continue;
            String key = trimmed.substring(0, sep).trim();
            if (!key.equalsIgnoreCase("X-Auth-Token")) continue;
            String value = trimmed.substring(sep + 1).trim();
            return value.equals(authToken);
        }
        return false;
    }

    public synchronized void start() throws IOException {
        // Calling start again while running does nothing.
        if (isRunning) return;
        try {
            // Binds to all IPv4 interfaces with a backlog of 50. If that fails for any reason, it
            // falls back to the default ServerSocket constructor on the same port.
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"));
            serverSocket.setReuseAddress(true);
        } catch (Exception e) {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);
        }
        isRunning = true;
        // A fresh pool is created on each start because stop shuts the previous one down, and a
        // shut-down pool rejects new tasks.
        threadPool = Executors.newCachedThreadPool();

        new Thread(() -> {
            // The loop ends once stop clears the flag or closes the socket.
            while (isRunning && serverSocket != null && !serverSocket.isClosed()) {
                try {
                    Socket clientSocket = serverSocket.accept();
                    // A 20-second read timeout makes a stalled client's read throw. handleClient
                    // catches that and closes the socket.
                    clientSocket.setSoTimeout(20000);
                    threadPool.execute(() -> handleClient(clientSocket));
                } catch (IOException e) {
                    // While running, a failed accept is skipped and the loop retries. After stop
                    // has closed the socket, accept throws and the loop exits.
                    if (isRunning) continue;
                    break;
                }
            }
        }).start();

        if (callback != null) {
            callback.onLog("خادم الرسائل نشط وجاهز على المنفذ " + port);
        }
    }

    public synchronized void stop() {
        // The flag is cleared before the socket is closed, so the accept thread's catch sees false
        // and breaks.
        isRunning = false;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (IOException ignored) {}
        if (threadPool != null) {
            try {
                // shutdownNow interrupts handlers that are still running.
                threadPool.shutdownNow();
            } catch (Exception ignored) {}
        }
    }

    private void handleClient(Socket clientSocket) {
        try {
            InputStream in = clientSocket.getInputStream();
            OutputStream out = clientSocket.getOutputStream();

            // Read the request head byte by byte until an empty line ends it
            ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
            int b;
            // Reads one byte at a time so that no body bytes are taken past the head. The body is
            // read later from the same stream. If the stream ends first, whatever was read is
            // used.
            while ((b = in.read()) != -1) {
                headerBuffer.write(b);
                if (b == '\n') {
                    byte[] bytes = headerBuffer.toByteArray();
                    int len = bytes.length;
                    // CRLF CRLF ends a normal head, for example "GET / HTTP/1.1\r\n\r\n". A bare
                    // LF LF is also accepted below.
                    if (len >= 4 && bytes[len - 4] == '\r' && bytes[len - 3] == '\n' && bytes[len - 2] == '\r' && bytes[len - 1] == '\n') {
                        break;
                    }
                    if (len >= 2 && bytes[len - 2] == '\n' && bytes[len - 1] == '\n') {
                        break;
                    }
                }
            }

            String headerText = headerBuffer.toString("UTF-8");
            // A connection that sends nothing, or only whitespace, is closed without a reply.
            if (headerText.trim().isEmpty()) {
                clientSocket.close();
                return;
            }

            // Splits on LF with an optional CR. The request line is always element 0.
            String[] lines = headerText.split("\r?\n");
            String firstLine = lines[0];
            String[] firstLineParts = firstLine.split(" ");
            // The request line needs at least a method and a path.
            if (firstLineParts.length < 2) {
                clientSocket.close();
                return;
            }

            // The method is uppercased, but the path is compared exactly, so "/status?x=1" matches
            // no route.
            String method = firstLineParts[0].toUpperCase();
            String path = firstLineParts[1];
            // Stays 0 when the header is absent. The last parseable Content-Length line wins, and
            // a bad value keeps the previous one. For example, "Content-Length: 42" gives 42.
            int contentLength = 0;
            for (String line : lines) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    try {
                        contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
                    } catch (NumberFormatException ignored) {}
                }
            }

            // OPTIONS is answered before the token check, so a cross-origin preflight without a
            // token still gets 204 with the CORS headers.
            if ("OPTIONS".equals(method)) {
                sendResponse(out, 204, "No Content", "application/json", "");
                out.flush();
                clientSocket.close();
                return;
            }

            // Every other request, unmatched routes included, must pass the token check.
            if (!isAuthorized(lines)) {
                if (callback != null) {
                    callback.onLog("محاولة اتصال مرفوضة: رمز أمان غير صحيح.");
                }
                JSONObject err = new JSONObject();
                err.put("success", false);
                err.put("error", "رمز الأمان غير صحيح. أدخل الرمز الظاهر على شاشة الهاتف في إعدادات البرنامج.");
                sendResponse(out, 401, "Unauthorized", "application/json", err.toString());
                out.flush();
                clientSocket.close();
                return;
            }

            // Three paths serve the same status JSON.
            if ("GET".equals(method) && ("/status".equals(path) || "/".equals(path) || "/ping".equals(path))) {
                JSONObject resp = new JSONObject();
                resp.put("status", "ok");
                resp.put("app", "GarveVel SMS Gateway");
                resp.put("operator", callback != null ? callback.getOperatorName() : "SIM");
                resp.put("sentCount", callback != null ? callback.getSentCount() : 0);
                resp.put("version", "2.0");
                sendResponse(out, 200, "OK", "application/json", resp.toString());
                out.flush();
                clientSocket.close();
                return;
            }

            if ("POST".equals(method) && ("/send-sms".equals(path) || "/api/send".equals(path))) {
                ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int totalRead = 0;
                // Reads exactly contentLength bytes in chunks of at most 8192. For 10000 bytes
                // that is 8192, then 1808. An early end of stream stops reading with what arrived.
                while (totalRead < contentLength) {
                    int read = in.read(chunk, 0, Math.min(chunk.length, contentLength - totalRead));
                    if (read == -1) break;
                    bodyBuffer.write(chunk, 0, read);
                    totalRead += read;
                }
                // With a zero Content-Length the body is empty, and JSON parsing fails below with
                // a 400.
                String bodyString = new String(bodyBuffer.toByteArray(), StandardCharsets.UTF_8);

                String recipient = "";
                String content = "";
                try {
                    JSONObject json = new JSONObject(bodyString);
                    // "phone" is preferred and "recipient" is the fallback. Likewise "message" is
                    // preferred and "text" is the fallback.
                    recipient = json.optString("phone", json.optString("recipient", ""));
                    content = json.optString("message", json.optString("text", ""));
                } catch (Exception e) {
                    JSONObject errJson = new JSONObject();
                    errJson.put("success", false);
                    errJson.put("error", "خطأ في قراءة بيانات الرسالة: " + e.getMessage());
                    sendResponse(out, 400, "Bad Request", "application/json", errJson.toString());
                    out.flush();
                    clientSocket.close();
                    return;
                }

                // Both fields must be non-empty after lookup. A field that is present but empty
                // counts as missing.
                if (recipient.isEmpty() || content.isEmpty()) {
                    JSONObject errJson = new JSONObject();
                    errJson.put("success", false);
                    errJson.put("error", "رقم الهاتف ونص الرسالة مطلوبان");
                    sendResponse(out, 400, "Bad Request", "application/json", errJson.toString());
                    out.flush();
                    clientSocket.close();
                    return;
                }

                try {
                    // The part count returned here goes to both the callback and the response. Any
                    // exception from sending becomes a 500 carrying its message.
                    int parts = SmsSender.sendSms(context, recipient, content);
                    if (callback != null) {
                        callback.onSmsSent(recipient, parts);
                        callback.onLog("تم إرسال SMS بنجاح إلى: " + recipient + " (" + parts + " أجزاء)");
                    }
                    JSONObject resp = new JSONObject();
                    resp.put("success", true);
                    resp.put("phone", recipient);
                    resp.put("parts", parts);
                    resp.put("message", "تم إرسال الرسالة بنجاح عبر الشريحة");
                    sendResponse(out, 200, "OK", "application/json", resp.toString());
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onLog("فشل إرسال SMS إلى " + recipient + ": " + e.getMessage());
                    }
                    JSONObject resp = new JSONObject();
                    resp.put("success", false);
                    resp.put("error", e.getMessage());
                    sendResponse(out, 500, "Internal Server Error", "application/json", resp.toString());
                }
                out.flush();
                clientSocket.close();
                return;
            }

            // Any method and path pair not matched above gets a 404, including a GET to a send
            // path.
            JSONObject notFound = new JSONObject();
            notFound.put("error", "Route not found");
            sendResponse(out, 404, "Not Found", "application/json", notFound.toString());
            out.flush();
            clientSocket.close();

        } catch (Exception e) {
            try {
                clientSocket.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Writes the status line, headers and body, and appends "; charset=utf-8" to the given content
     * type.
     */
    private void sendResponse(OutputStream out, int code, String status, String contentType, String body) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters. An Arabic letter takes two bytes, so
        // the length is larger than the string length. Connection: close matches the handler
        // closing the socket after each reply.
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        String headers = "HTTP/1.1 " + code + " " + status + "\r\n" +
                "Content-Type: " + contentType + "; charset=utf-8\r\n" +
                "Content-Length: " + bodyBytes.length + "\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                "Access-Control-Allow-Headers: *\r\n" +
                "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.UTF_8));
        out.write(bodyBytes);
        out.flush();
    }
}
