package se.welrivia.casioreceiptprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.welrivia.casioreceiptprint.ReceiptPrintAppTest.http;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import jp.co.dradania.vx.framework.device.DeviceServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/** The app on a CAIOS model: print, logo, serial ports and customer display through caiosdevice.jar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaiosAppTest {

    private ServiceController<ReceiptPrintService> service;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("V-R100");
        DeviceServiceStandIn.start();
        service = ReceiptPrintAppTest.startPrintService();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printGoesThroughTheCaiosLinePrinter() throws Exception {
        String[] reply = http("POST", "/print", "{\"rows\":[{\"columns\":[\"Bulle\",\"15,00\"]}]}");
        assertEquals("200", reply[0]);
        String out = text(DeviceServiceStandIn.written(8));
        assertTrue(out, out.contains("Bulle" + " ".repeat(38) + "15,00\r\n"));
        assertTrue(out.endsWith("\u001bd\u0004\u001bd\u0004\u001bi"));

        DeviceServiceStandIn.stop();
        try {
            reply = http("POST", "/print", "{\"rows\":[{\"columns\":[\"x\"]}]}");
            assertEquals("500", reply[0]);
        } finally {
            DeviceServiceStandIn.start();
        }
    }

    @Test
    public void logoLoadsThroughTheCaiosLinePrinter() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(576, 168, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String[] reply = http("POST", "/logo", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        assertEquals("{\"report\":\"open=0 setBitmap(6)=0\"}", reply[1]);
        assertTrue(text(DeviceServiceStandIn.written(8)).contains("\u001cq"));
    }

    @Test
    public void serialPortsAreProbedWithTheCaiosLibrary() throws Exception {
        String report = http("GET", "/serial_ports", null)[1];
        assertTrue(report, report.contains("V-R100\\nCAIOS library"));
        for (int port = 1; port <= 8; port++) {
            assertTrue(report, report.contains("COM" + port + ": open=0 (present)"));
        }
    }

    @Test
    public void customerDisplayShowsTwoRowsInCp437OrClears() throws Exception {
        String body = "{\"row1\":[{\"percent\":0,\"text\":\"Åsa\"},{\"percent\":50,\"text\":\"12,50\",\"align\":\"right\"}],"
                + "\"row2\":\"Tack\"}";
        assertEquals("{\"report\":\"open=0 setText=0\"}", http("POST", "/display", body)[1]);
        byte[] sent = DeviceServiceStandIn.written(3);
        assertEquals("\u001bQA\u008fsa" + " ".repeat(12) + "12,50\r\u001bQBTack\r\u001bQC\r", text(sent));

        assertEquals("{\"report\":\"open=0 clear=0\"}", http("POST", "/display", "")[1]);
        assertTrue(text(DeviceServiceStandIn.written(3)).endsWith("\u001bQA\r\u001bQB\r\u001bQC\r"));

        ShadowBuild.setModel("V-R200");
        assertEquals("{\"report\":\"open=0 setText=0\"}", http("POST", "/display", body)[1]);
        assertTrue(text(DeviceServiceStandIn.written(7)).endsWith(
                "\u001bQA\u008fsa" + " ".repeat(12) + "12,50\r\u001bQBTack                \r"));
    }
}
