package se.welrivia.casioreceiptprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.dradania.vx.framework.device.DeviceServiceStandIn;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/** The app on a V-R200: start screen, HTTP print service and serial bridge, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptPrintAppTest {

    private ServiceController<ReceiptPrintService> service;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("V-R200");
        DeviceServiceStandIn.start();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private void startService() throws Exception {
        service = startPrintService();
    }

    /** Starts the print service as the app does and waits until it answers. */
    static ServiceController<ReceiptPrintService> startPrintService() throws Exception {
        ServiceController<ReceiptPrintService> service =
                Robolectric.buildService(ReceiptPrintService.class).create().startCommand(0, 1);
        assertTrue(DeviceServiceStandIn.await(() -> {
            try {
                return http("GET", "/status", null)[0].equals("200");
            } catch (Exception e) {
                return false;
            }
        }));
        return service;
    }

    /** Status code and body of one request to the service. */
    static String[] http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        c.disconnect();
        return new String[] {String.valueOf(code), text};
    }

    private static String printed() throws Exception {
        return new String(DeviceServiceStandIn.written(8), "IBM00858");
    }

    @Test
    public void mainActivityStartsTheServiceAndAgainFromItsButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReceiptPrintService.class.getName(), started.getComponent().getClassName());

        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout layout = (LinearLayout) content.getChildAt(0);
        TextView status = (TextView) layout.getChildAt(0);
        Button button = (Button) layout.getChildAt(1);
        assertTrue(status.getText().toString().startsWith("Casio kvittoutskrift"));
        assertEquals("Starta tjänsten", button.getText().toString());

        button.performClick();
        assertEquals(ReceiptPrintService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Tjänsten startad - lyssnar på port 8080", status.getText().toString());
    }

    private static boolean listening(int port) {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void aRepeatedStartKeepsOneServerOfEachThatDestroyReleases() throws Exception {
        startService();
        service.startCommand(0, 2);
        Thread.sleep(500);
        assertEquals("200", http("GET", "/status", null)[0]);
        service.destroy();
        service = null;
        assertTrue(DeviceServiceStandIn.await(() -> !listening(8080) && !listening(8081)));
    }

    @Test
    public void statusFeedCutAndUnknownPaths() throws Exception {
        startService();
        assertArrayEquals(new String[] {"200", "{\"healthy\":true}"}, http("GET", "/status", null));
        assertEquals("200", http("POST", "/feed_cut", "")[0]);
        assertEquals("404", http("GET", "/nothing", null)[0]);
    }

    @Test
    public void printSendsTheFormattedLinesThenFeedAndCut() throws Exception {
        startService();
        String layout = "{\"rows\":["
                + "{\"type\":\"image\",\"source\":\"logo\"},"
                + "{\"columns\":[\"Kaffe\",\"2\",\"25,00\"],\"tabs_percent\":[0,60,80],"
                + "\"alignments\":[\"left\",\"right\",\"right\"]},"
                + "{\"columns\":[\"TOTAL\"],\"style\":\"dbl_width\",\"align\":\"center\"},"
                + "{\"type\":\"qr\",\"data\":\"x\"}],"
                + "\"footer\":[\"Tack för besöket\"]}";
        String[] reply = http("POST", "/print_layout", layout);
        assertEquals("200", reply[0]);
        assertTrue(reply[1].contains("\"success\":true"));

        String out = printed();
        String item = "Kaffe" + " ".repeat(24) + " ".repeat(8) + "2" + " ".repeat(5) + "25,00";
        assertEquals(48, item.length());
        assertTrue(out.contains("\u001cp\u0001\u0000"));            // the logo, bitmap 1
        assertTrue(out, out.contains(item + "\r\n"));
        assertTrue(out.contains(" ".repeat(9) + "TOTAL" + " ".repeat(10) + "\r\n"));
        assertTrue(out.contains("[QR-kod - använd koden nedan]\r\n"));
        assertTrue(out.contains("\r\nTack för besöket\r\n"));
        assertTrue(out.endsWith("\u001bd\u0004\u001bd\u0004\u001bi"));
        assertEquals((byte) 0x94, DeviceServiceStandIn.written(8)[out.indexOf("besöket") + 3]); // ö in PC858
    }

    @Test
    public void printReportsBadJsonAndAPrinterFault() throws Exception {
        startService();
        String[] reply = http("POST", "/print", "{\"rows\":[");
        assertEquals("500", reply[0]);
        assertTrue(reply[1], reply[1].contains("\"success\":false") && reply[1].contains("Unterminated array"));

        DeviceServiceStandIn.queue(5, 8, new byte[] {0x08, 0, 0x01, 0});
        reply = http("POST", "/print", "{\"rows\":[{\"columns\":[\"x\"]}]}");
        assertEquals("500", reply[0]);
        assertTrue(reply[1].contains("printer not ready"));
        assertFalse(printed().contains("x\r\n"));
    }

    private static String base64Png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void logoLoadsSixBitmapsOrSaysWhyNot() throws Exception {
        startService();
        String[] reply = http("POST", "/logo", base64Png(576, 168));
        assertEquals("{\"report\":\"open=0 setBitmap(6)=0\"}", reply[1]);
        byte[] sent = DeviceServiceStandIn.written(8);
        int define = new String(sent, StandardCharsets.ISO_8859_1).indexOf("\u001cq");
        assertTrue(define >= 0);
        assertEquals(2 + 6 * 72 * 168, sent.length - define);
        assertEquals((byte) 0x80, sent[define + 2]);                 // the black top-left pixel

        assertEquals("{\"report\":\"logo must be exactly 576x168, got 100x50\"}",
                http("POST", "/logo", base64Png(100, 50))[1]);
        assertEquals("{\"report\":\"could not decode PNG\"}",
                http("POST", "/logo", Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP))[1]);
    }

    @Test
    public void serialPortsAreProbedWithTheVxLibrary() throws Exception {
        startService();
        String report = http("GET", "/serial_ports", null)[1];
        assertTrue(report, report.contains("VX library"));
        for (int port = 1; port <= 8; port++) {
            assertTrue(report, report.contains("COM" + port + ": open=0 (present)"));
        }
    }

    @Test
    public void webSocketBridgeJoinsClientsAndCom1() throws Exception {
        startService();
        List<ByteBuffer> received = new CopyOnWriteArrayList<>();
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:8081")) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) {}
            @Override public void onMessage(ByteBuffer bytes) { received.add(bytes); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        assertTrue(client.connectBlocking());
        try {
            assertTrue(DeviceServiceStandIn.await(() -> {
                client.send("ping");
                try {
                    return new String(DeviceServiceStandIn.written(1), StandardCharsets.ISO_8859_1).contains("ping");
                } catch (Exception e) {
                    return false;
                }
            }));
            client.send(new byte[] {1, 2, 3});
            assertTrue(DeviceServiceStandIn.await(() -> {
                try {
                    return new String(DeviceServiceStandIn.written(1), StandardCharsets.ISO_8859_1).endsWith("\u0001\u0002\u0003");
                } catch (Exception e) {
                    return false;
                }
            }));
            DeviceServiceStandIn.queue(5, 1, "scale 1.250 kg".getBytes());
            assertTrue(DeviceServiceStandIn.await(() -> {
                StringBuilder all = new StringBuilder();
                for (ByteBuffer b : received) {
                    all.append(StandardCharsets.ISO_8859_1.decode(b.duplicate()));
                }
                return all.toString().equals("scale 1.250 kg");
            }));
        } finally {
            client.closeBlocking();
        }
    }

    @Test
    public void nvImageDefinesTheBitmapColumnByColumn() {
        Bitmap bitmap = Bitmap.createBitmap(17, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 8, Color.BLACK);
        bitmap.setPixel(2, 3, Color.argb(100, 0, 0, 0));  // mostly transparent: white
        byte[] cmd = NvImage.defineCommand(bitmap);
        assertArrayEquals(new byte[] {0x1c, 'q', 1, 2, 0, 2, 0}, java.util.Arrays.copyOf(cmd, 7));
        assertEquals(7 + 16 * 2, cmd.length);
        assertEquals((byte) 0x80, cmd[7]);      // x 0, band 0
        assertEquals(0, cmd[8]);                // x 0, band 1
        assertEquals((byte) 0x80, cmd[10]);     // x 1, band 1: y 8
        assertEquals(0, cmd[11]);               // x 2, band 0
    }
}
