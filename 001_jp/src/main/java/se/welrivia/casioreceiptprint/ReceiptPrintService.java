/*
 * Runs as a sticky foreground service that owns two listeners: a hand-rolled HTTP/1.1 server on a
 * cached thread pool and a SerialBridgeServer WebSocket bridge. onStartCommand posts the
 * notification and then starts both listeners. onDestroy stops both and shuts the pool down. Each
 * accepted socket is handled on its own pool thread: handleClient reads the request line and
 * headers, reads Content-Length body bytes, dispatches on method and path, writes one JSON
 * response through writeResponse and closes the connection. The accept loop and stopHttpServer
 * share serverSocket and the volatile serverRunning flag.
 */
package se.welrivia.casioreceiptprint;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service running an HTTP server on port 8080 and a serial
 * WebSocket bridge on port 8081.
 *
 * POST /print, /print_layout  JSON layout, formatted with
 *                             ReceiptLayoutFormatter and printed.
 * POST /feed_cut              acknowledged only.
 * POST /logo                  base64 PNG logo.
 * POST /display               customer display rows.
 * GET  /serial_ports          probe COM1-COM8 and report which can be opened.
 * GET  /status                liveness probe
 */
public class ReceiptPrintService extends Service {

    private static final String TAG = "ReceiptPrintService";
    static final int HTTP_PORT = 8080;
    static final int SERIAL_BRIDGE_WS_PORT = 8081;

    private static final String CHANNEL_ID = "receipt_print_service";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The pool is cached, so the accept loop holds one thread for the server's life and each
     * client gets another. Threads therefore grow with concurrent connections, and shutdownNow in
     * onDestroy interrupts them.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;
    /**
     * Set true only after bind succeeds, on the pool thread. stopHttpServer clears it before
     * closing the socket, so the accept loop's IOException is treated as a shutdown and not
     * reported as a crash.
     */
    private volatile boolean serverRunning = false;
    private SerialBridgeServer serialBridgeServer;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification("Startar...");
        if (notification != null) {
            // On old platform versions buildNotification returns null, and the service then starts
            // without going foreground.
            startForeground(NOTIFICATION_ID, notification);
        }
        startHttpServer();
        startSerialBridge();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, and both start methods return early when their listener is already up.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the HTTP server first, then the bridge, then the pool; shutdownNow interrupts
        // client threads that are still working.
        stopHttpServer();
        stopSerialBridge();
        executor.shutdownNow();
        super.onDestroy();
    }

    private void startSerialBridge() {
        // A repeated start keeps the bridge that runs.
        if (serialBridgeServer != null) return;
        try {
            // The bridge serves port 8081 and is bound to serial port number 1.
            serialBridgeServer = new SerialBridgeServer(SERIAL_BRIDGE_WS_PORT, 1);
            serialBridgeServer.start();
        } catch (Exception e) {
            Log.e(TAG, "failed to start serial bridge", e);
        }
    }

    private void stopSerialBridge() {
        if (serialBridgeServer != null) {
            // shutdownSerial ends the bridge's read loop and closes the port before stop() closes
            // the WebSocket listener. An exception from stop is ignored, so the field is always
            // cleared.
            serialBridgeServer.shutdownSerial();
            try {
                serialBridgeServer.stop();
            } catch (Exception ignored) {
            }
            serialBridgeServer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startHttpServer() {
        // A repeated start keeps the server that listens.
        if (serverRunning) return;
        // bind and accept block, so the whole server runs on a pool thread instead of the thread
        // that calls onStartCommand.
        executor.execute(() -> {
            try {
                serverSocket = new ServerSocket();
                // Setting SO_REUSEADDR before bind lets a restarted service rebind 8080 while an
                // old connection on it is still in TIME_WAIT.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(HTTP_PORT));
                serverRunning = true;
                updateNotification("Lyssnar på port " + HTTP_PORT);

                while (serverRunning) {
                    // accept blocks until a client connects or until stopHttpServer closes the
                    // socket. Closing the socket throws an IOException that ends the loop.
                    Socket client = serverSocket.accept();
                    executor.execute(() -> handleClient(client));
                }
            } catch (IOException e) {
                // When serverRunning is false, the exception came from stopHttpServer closing the
                // socket and is expected. A bind failure happens before the flag is set, so it is
                // not reported here either.
                if (serverRunning) {
                    Log.e(TAG, "HTTP server crashed", e);
                    updateNotification("HTTP-server kraschade: " + e.getMessage());
                }
            }
        });
    }

    private void stopHttpServer() {
        serverRunning = false;
        try {
            // Closing the socket is what wakes the blocked accept; clearing the flag alone would
            // leave the loop waiting for one more client.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads one HTTP header line (up to CRLF or LF) as ISO-8859-1, or null at EOF. */
    private static String readHeaderLine(InputStream in) throws IOException {
        // Reading byte by byte stops exactly at the line end, which leaves the buffered stream at
        // the first byte after the headers for readBody. Example: the bytes "GET / HTTP/1.1\r\n"
        // return "GET / HTTP/1.1" with the trailing CR dropped.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                byte[] bytes = out.toByteArray();
                int end = bytes.length;
                if (end > 0 && bytes[end - 1] == '\r') end--;
                return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
            }
            out.write(b);
        }
        // At EOF a partial line with no LF is still returned. Only a stream that ends with nothing
        // pending gives null, which ends header parsing.
        return out.size() == 0 ? null : new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Reads up to contentLength bytes of UTF-8 text, fewer if the stream ends. */
    private static String readBody(InputStream in, int contentLength) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // A negative Content-Length is treated as 0, so no body is read.
        int remaining = Math.max(contentLength, 0);
        while (remaining > 0) {
            // Each read asks for no more than what is left, so bytes past the body are never
            // consumed, and a short read simply loops. Example: contentLength 10000 takes one
            // 8192-byte read and one 1808-byte read when the data arrives in full.
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) break;
            body.write(buf, 0, n);
            remaining -= n;
        }
        // The whole body is decoded once, so a multi-byte UTF-8 character split across two reads
        // stays intact.
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A display row is either a layout-row array or a plain string; an
     * absent row becomes "".
     */
    private static String rowFrom(JSONObject root, String key) {
        // optJSONArray returns null when the key is missing or holds a non-array value. optString
        // then falls back to the value's string form, or to the empty default.
        JSONArray arr = root.optJSONArray(key);
        if (arr != null) {
            return CaiosCustomerDisplay.layoutRow(arr);
        }
        return root.optString(key, "");
    }

    private void handleClient(Socket client) {
        try {
            // Header and body reading share this one buffered stream; wrapping the socket stream
            // twice could lose bytes already buffered.
            InputStream in = new BufferedInputStream(client.getInputStream());
            String requestLine = readHeaderLine(in);
            if (requestLine == null) return;
            // Example: "POST /print HTTP/1.1" splits into method "POST" and path "/print". A path
            // carrying a query string matches no route and gets a 404.
            String[] parts = requestLine.split(" ");
            // An empty or one-word request line gets no response; the finally block just closes
            // the socket.
            if (parts.length < 2) return;
            String method = parts[0];
            String path = parts[1];

            int contentLength = 0;
            String header;
            while ((header = readHeaderLine(in)) != null) {
                // An empty line ends the headers, and the body starts right after it.
                if (header.isEmpty()) break;
                final String CL = "Content-Length:";
                // The header name is matched case-insensitively. The last Content-Length seen
                // wins, and an unparseable value resets it to 0.
                if (header.regionMatches(true, 0, CL, 0, CL.length())) {
                    try {
                        contentLength = Integer.parseInt(header.substring(header.indexOf(':') + 1).trim());
                    } catch (NumberFormatException ignored) {
                        contentLength = 0;
                    }
                }
            }

            OutputStream out = client.getOutputStream();
            // Routes match on exact method and path. Anything else, including a known path with
            // the wrong method, falls to the 404 branch.
            if ("POST".equals(method) && ("/print".equals(path) || "/print_layout".equals(path))) {
                handlePrint(readBody(in, contentLength), out);
            } else if ("POST".equals(method) && "/feed_cut".equals(path)) {
                // Feed and cut happen with every print job; the request is
                // only read and acknowledged.
                readBody(in, contentLength);
                writeResponse(out, 200,
                        "{\"success\":true,\"message\":\"feed/cut already applied per print job\"}");
            } else if ("POST".equals(method) && "/logo".equals(path)) {
                // The body is the logo as a base64-encoded PNG.
                String b64 = readBody(in, contentLength).trim();
                String report;
                try {
                    // Base64.DEFAULT accepts line breaks in the input. A decode or load error
                    // lands in the catch and is reported as text, still with status 200.
                    byte[] png = Base64.decode(b64, Base64.DEFAULT);
                    report = LogoLoader.load(this, png);
                } catch (Exception e) {
                    report = "failed: " + e;
                }
                // The JSON report carries success or failure as text; the HTTP status is 200
                // either way.
                writeResponse(out, 200, "{\"report\":" + JSONObject.quote(report) + "}");
            } else if ("POST".equals(method) && "/display".equals(path)) {
                // An empty body clears the display; otherwise the body is JSON
                // with "row1" and "row2", each a layout-row array or a string.
                String body = readBody(in, contentLength).trim();
                String report;
                try {
                    if (body.isEmpty()) {
                        report = CaiosCustomerDisplay.clear(this);
                    } else {
                        // A non-empty body that is not a JSON object throws here and is reported
                        // as failed.
                        JSONObject root = new JSONObject(body);
                        String row1 = rowFrom(root, "row1");
                        String row2 = rowFrom(root, "row2");
                        report = CaiosCustomerDisplay.show(this, row1, row2);
                    }
                } catch (Exception e) {
                    report = "failed: " + e;
                }
                writeResponse(out, 200, "{\"report\":" + JSONObject.quote(report) + "}");
            } else if ("GET".equals(method) && "/serial_ports".equals(path)) {
                // Every port is opened and closed on this client thread before the response is
                // written.
                writeResponse(out, 200, "{\"report\":" + JSONObject.quote(SerialPorts.probe(this)) + "}");
            } else if ("GET".equals(method) && "/status".equals(path)) {
                writeResponse(out, 200, "{\"healthy\":true}");
            } else {
                writeResponse(out, 404, "{\"error\":\"not found\"}");
            }
        } catch (IOException e) {
            // IO failures are only logged. finally always closes the socket, so each connection
            // serves exactly one request.
            Log.e(TAG, "client handling failed", e);
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handlePrint(String requestBody, OutputStream out) throws IOException {
        try {
            // A JSONException from parsing or from the formatter becomes a 500 carrying the
            // message. Other runtime exceptions are not caught here or in handleClient, and
            // handleClient's finally still closes the socket.
            List<String> lines = ReceiptLayoutFormatter.format(new JSONObject(requestBody), CasioLinePrinter.LINE_WIDTH_80MM);
            boolean ok = Printers.print(this, lines);
            if (ok) {
                writeResponse(out, 200, "{\"success\":true,\"message\":\"printed successfully\"}");
            } else {
                writeResponse(out, 500,
                        "{\"success\":false,\"message\":\"printer not ready (see LinePrinter status)\"}");
            }
        } catch (JSONException e) {
            writeResponse(out, 500, "{\"success\":false,\"message\":" +
                    JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private void writeResponse(OutputStream out, int status, String body) throws IOException {
        // Any status other than 200 or 404 gets the reason phrase "Error", which covers the 500
        // responses.
        String statusText = (status == 200) ? "OK" : (status == 404) ? "Not Found" : "Error";
        // Content-Length counts UTF-8 bytes rather than characters, so a report with non-ASCII
        // text is sized correctly.
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " " + statusText + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Type: application/json\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Length: " + bodyBytes.length + "\r\n").getBytes(StandardCharsets.UTF_8));
        // Connection: close matches handleClient closing the socket after one response.
        out.write(("Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bodyBytes);
        out.flush();
    }

    private void createNotificationChannel() {
        // Notification channels exist from API 26 on; earlier versions post without one. Creating
        // a channel that already exists is a no-op, so repeating this on each onCreate does no
        // harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Kvittoutskrift", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text) {
        // Below API 11 no notification is built, and callers treat null as "skip".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return null;
        return NotificationBuilder.build(this, CHANNEL_ID, text);
    }

    private void updateNotification(String text) {
        Notification notification = buildNotification(text);
        if (notification == null) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing NOTIFICATION_ID replaces the text of the foreground notification in place
        // instead of adding a second notification.
        nm.notify(NOTIFICATION_ID, notification);
    }
}
