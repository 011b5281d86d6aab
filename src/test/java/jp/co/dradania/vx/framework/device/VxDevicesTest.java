package jp.co.dradania.vx.framework.device;

import static jp.co.dradania.vx.framework.device.DeviceServiceStandIn.await;
import static jp.co.dradania.vx.framework.device.DeviceServiceStandIn.queue;
import static jp.co.dradania.vx.framework.device.DeviceServiceStandIn.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The VX devices through the device service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VxDevicesTest {

    @Before
    public void startService() throws Exception {
        DeviceServiceStandIn.start();
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void serialComWritesReadsAndFollowsControlLines() throws Exception {
        SerialCom com = new SerialCom();
        assertEquals(0, com.open(2, 1, null));
        assertEquals(0, com.connectCom(3, 8, 0, 0, 0));
        assertEquals(0, com.writeData("hello!".getBytes(), 5));
        assertEquals("hello", text(written(2)));

        queue(5, 2, "abcdef".getBytes());
        int[] size = new int[1];
        assertEquals(0, com.getRecvBufferSize(size));
        assertEquals(6, size[0]);
        byte[] buf = new byte[4];
        assertEquals(4, com.readData(buf));
        assertEquals("abcd", text(buf));
        assertEquals(2, com.readData(buf));
        assertEquals(0, com.readData(buf));

        AtomicInteger lines = new AtomicInteger(-1);
        assertEquals(0, com.setCallback(control -> lines.set(control[0])));
        assertEquals(0, com.setControl(9));
        assertTrue(await(() -> lines.get() == 0x06));
        int[] control = new int[1];
        assertEquals(0, com.getControl(control));
        assertEquals(0x06, control[0]);
        assertEquals(0, com.setControl(0));
        assertTrue(await(() -> lines.get() == 0));

        assertEquals(0, com.disconnectCom());
        assertEquals(0, com.close());
    }

    @Test
    public void builtinPrinterSendsInChunksAndReportsStatus() throws Exception {
        BuiltinPrinter200 printer = new BuiltinPrinter200();
        assertEquals(0, printer.open());
        byte[] data = new byte[2500];
        Arrays.fill(data, (byte) 'x');
        assertEquals(0, printer.write(data));
        assertArrayEquals(data, written(8));
        assertEquals(BuiltinPrinter200.Response.SUCCESS, printer.getStatus());
        queue(5, 8, new byte[] {0x08, 0, 0x01, 0});
        assertEquals(BuiltinPrinter200.Response.ERR_PAPEREMPTY, printer.getStatus());
        assertEquals(0, printer.close());
        assertEquals(BuiltinPrinter200.Response.ERR_NOTOPEN, printer.getStatus());
    }

    @Test
    public void lineDisplayWritesToCom3() throws Exception {
        LineDisplay display = new LineDisplay();
        assertEquals(0, display.open(LineDisplay.OPENMODE_COMMON, null));
        assertEquals(0, display.setText("Total".getBytes(), "12.50".getBytes(), "Tack".getBytes(),
                LineDisplay.LCD_CONTROL_NORMAL, LineDisplay.LCD_CONTROL_SCROLL));
        assertEquals(LineDisplay.Response.ERR_PARAMETER,
                display.setText("a".getBytes(), "b".getBytes(), 0, 0));
        assertEquals(0, display.clear());
        assertEquals(0, display.setBacklight(LineDisplay.LCD_BACKLIGHT_GREEN));
        assertEquals(0, display.setSleep(LineDisplay.LCD_SLEEP_OFF));
        assertEquals(0, display.close());
        assertEquals("\u001bQATotal\r\u001bQE12.50\r\u001bQCTack\r"
                + "\u001bQA\r\u001bQB\r\u001bQC\r\u001b'\u0004\u001b'\u0000", text(written(3)));
    }

    @Test
    public void lineDisplayUsesCom7OnTheVR200() throws Exception {
        ShadowBuild.setModel("V-R200");
        LineDisplay display = new LineDisplay();
        assertEquals(0, display.open(LineDisplay.OPENMODE_COMMON, null));
        assertEquals(0, display.setText("Hej".getBytes(), null, LineDisplay.LCD_CONTROL_NORMAL,
                LineDisplay.LCD_CONTROL_REVERSE));
        assertEquals(0, display.setSleep(LineDisplay.LCD_SLEEP_ON));
        assertEquals(0, display.close());
        assertEquals(LineDisplay.Response.ERR_NOTOPEN, display.setText("a".getBytes(), null, 0, 0));
        String sent = text(written(7));
        assertTrue(sent, sent.startsWith("\u001bR"));
        assertTrue(sent, sent.contains("\u001bQAHej                 \r\u001bQF                    \r"));
        assertTrue(sent, sent.endsWith("\u001bQAHej                 \r\u001bQF                    \r"));
        assertEquals("", text(written(3)));
    }

    @Test
    public void arabicTextIsReplayedAsItWasFirstSent() throws Exception {
        LineDisplay display = new LineDisplay();
        assertEquals(0, display.open(LineDisplay.SERIAL_TYPE_COM3, LineDisplay.OPENMODE_COMMON, null,
                LineDisplay.CodeType.CODETYPE_ARABIC));
        assertEquals(0, display.setText(new byte[] {(byte) 0xE9, 'A'}, null, null, 0, 0));
        assertEquals(0, display.setSleep(LineDisplay.LCD_SLEEP_ON));
        assertEquals(0, display.close());
        String line1 = "\u001bQA\u00bdA\r\u001bQB\r\u001bQC\r";
        assertEquals("\u001bR\u0000\u001bt\u0019" + line1 + "\u001b@\u001bR\u0000\u001bt\u0019" + line1,
                text(written(3)));
    }

    @Test
    public void failedStepsReleaseWhatTheyOpened() throws Exception {
        try (ScriptedDeviceService service = new ScriptedDeviceService()) {
            // a reply whose payload comes apart from its header is read whole
            service.payload.put("5-2:6", "abc".getBytes());
            SerialCom com = new SerialCom();
            assertEquals(0, com.open(2, 1, null));
            byte[] buf = new byte[8];
            assertEquals(3, com.readData(buf));
            assertEquals("abc", text(Arrays.copyOf(buf, 3)));
            assertEquals(0, com.close());

            // the line display closes its port when the line settings, the control lines or the
            // code type fail
            service.requests.clear();
            service.status.put("5-3:3", LineDisplay.Response.ERR_BOARD_CONNECTION);
            assertEquals(LineDisplay.Response.ERR_BOARD_CONNECTION, new LineDisplay().open(1, null));
            assertEquals(Arrays.asList("5-3:1", "5-3:3", "5-3:2"), service.requests);
            service.status.clear();
            service.requests.clear();
            service.status.put("5-3:9", LineDisplay.Response.ERR_POWER_FAILURE);
            LineDisplay display = new LineDisplay();
            assertEquals(LineDisplay.Response.ERR_POWER_FAILURE, display.open(1, null));
            assertEquals(Arrays.asList("5-3:1", "5-3:3", "5-3:9", "5-3:4", "5-3:2"), service.requests);
            assertEquals(LineDisplay.Response.ERR_NOTOPEN, display.close());
            service.status.clear();
            service.requests.clear();
            service.status.put("5-3:5", LineDisplay.Response.ERR_POWER_FAILURE);
            assertEquals(LineDisplay.Response.ERR_POWER_FAILURE, new LineDisplay().open(LineDisplay.SERIAL_TYPE_COM3,
                    1, null, LineDisplay.CodeType.CODETYPE_THAI));
            assertEquals(Arrays.asList("5-3:1", "5-3:3", "5-3:9", "5-3:5", "5-3:4", "5-3:2"), service.requests);

            // drawers that opened are closed again when another drawer's open fails
            service.requests.clear();
            service.status.put("3-4:1", Drawer.Response.ERR_OPENCONFLICT);
            assertEquals(Drawer.Response.ERR_OPENCONFLICT, new Drawer().open(Drawer.OPENMODE_COMMON, null));
            assertEquals(Arrays.asList("3-1:1", "3-2:1", "3-3:1", "3-4:1", "3-1:2", "3-2:2", "3-3:2"),
                    service.requests);
        }
    }

    @Test
    public void drawerOpensAndReadsStatusThroughRegIO() throws Exception {
        Drawer drawer = new Drawer();
        assertEquals(0, drawer.open(Drawer.OPENMODE_COMMON, Drawer.DEVICE_HOST_LOCALHOST));
        assertEquals(0, drawer.setOpen(Drawer.DEVICE_DRAWER_NO2));
        boolean[] status = new boolean[1];
        queue(3, 2, new byte[] {0x01});
        assertEquals(0, drawer.getStatus(2, status));
        assertTrue(status[0]);
        assertEquals(0, drawer.getStatus(2, status));
        assertFalse(status[0]);
        assertEquals(0, drawer.close());
    }

    @Test
    public void mcrNotifiesAndReadsThreeTracks() throws Exception {
        Mcr mcr = new Mcr();
        assertEquals(0, mcr.open(Mcr.OPENMODE_COMMON, null));
        AtomicInteger notified = new AtomicInteger();
        assertEquals(0, mcr.setCallback(notified::incrementAndGet));
        byte[] card = new byte[Mcr.MCR_LEN_TRACK1 + Mcr.MCR_LEN_TRACK2 + Mcr.MCR_LEN_TRACK3];
        card[0] = 0x01;
        card[Mcr.MCR_LEN_TRACK1] = '2';
        card[card.length - 1] = '3';
        queue(2, 1, card);
        assertTrue(await(() -> notified.get() == 1));
        byte[] t1 = new byte[Mcr.MCR_LEN_TRACK1];
        byte[] t2 = new byte[Mcr.MCR_LEN_TRACK2];
        byte[] t3 = new byte[Mcr.MCR_LEN_TRACK3];
        assertEquals(0, mcr.readData(t1, t2, t3));
        assertEquals(0x01, t1[0]);
        assertEquals('2', t2[0]);
        assertEquals('3', t3[Mcr.MCR_LEN_TRACK3 - 1]);
        assertEquals(0, mcr.close());
    }

    @Test
    public void iButtonReportsConnectAndDisconnect() throws Exception {
        IButton button = new IButton();
        assertEquals(0, button.open(IButton.OPENMODE_COMMON, null));
        AtomicReference<Boolean> connected = new AtomicReference<>();
        assertEquals(0, button.setCallback((on, data) -> connected.set(on)));
        byte[] key = {0x01, 1, 2, 3, 4, 5, 6, 7, 8};
        queue(4, 1, key);
        assertTrue(await(() -> Boolean.TRUE.equals(connected.get())));
        byte[] data = new byte[IButton.IBUTTON_LEN_DATA];
        boolean[] set = new boolean[1];
        assertEquals(0, button.readData(data, set));
        assertTrue(set[0]);
        assertArrayEquals(key, data);
        queue(4, 1, new byte[] {0x00});
        assertTrue(await(() -> Boolean.FALSE.equals(connected.get())));
        assertEquals(0, button.close());
    }

    @Test
    public void regIOBoardGetsSetsAndResetsSerialConfiguration() throws Exception {
        RegIOBoard board = new RegIOBoard();
        assertEquals(0, board.open(RegIOBoard.DEVICE_REGIO_NO1, RegIOBoard.OPENMODE_COMMON, null));
        byte[] reply = new byte[28];
        reply[4] = 0x00; reply[5] = 0x10; // port 1 send 4096, little-endian
        reply[24] = 0x40;                 // port 3 receive 64
        queue(1, 1, reply);
        RegIOBoard.SerialConfig[] cfg = new RegIOBoard.SerialConfig[3];
        assertEquals(0, board.getSerialConfiguration(cfg));
        assertEquals(4096, cfg[0].sendBufferSize);
        assertEquals(3, cfg[2].portNo);
        assertEquals(64, cfg[2].recvBufferSize);
        assertEquals(0, board.setSerialConfiguration(cfg));
        assertEquals(0, board.resetSerialConfiguration());
        assertEquals(0, board.close());
    }

    @Test
    public void regIOSystemInfoReadsAdminInfo() throws Exception {
        RegIOSystemInfo info = new RegIOSystemInfo();
        assertEquals(0, info.open(RegIOSystemInfo.DEVICE_REGIO_NO1, RegIOSystemInfo.OPENMODE_COMMON, null));
        queue(-16, 1, new byte[] {'V', '1', '.', '2', (byte) 0xFF});
        String[] out = new String[1];
        assertEquals(0, info.getAdminInfo(RegIOSystemInfo.AdminInfo.VERTYPE_ROMNO,
                RegIOSystemInfo.AdminInfo.SOFTID_BOOTER, out));
        assertEquals("V1.2", out[0]);
        queue(-16, 1, new byte[] {0x01, 0x2A});
        assertEquals(0, info.getAdminInfo(RegIOSystemInfo.AdminInfo.VERTYPE_SOFTVER,
                RegIOSystemInfo.AdminInfo.SOFTID_MAIN, out));
        assertEquals("012a", out[0]);
        assertEquals(0, info.close());
    }

    @Test
    public void callsBeforeOpenAnswerNotOpen() {
        assertEquals(DeviceCommon.Response.ERR_NOTOPEN, new SerialCom().writeData(new byte[1], 1));
        assertEquals(DeviceCommon.Response.ERR_NOTOPEN, new SerialCom().readData(new byte[1]));
        assertEquals(DeviceCommon.Response.ERR_NOTOPEN, new SerialCom().close());
        assertEquals(BuiltinPrinter200.Response.ERR_NOTOPEN, new BuiltinPrinter200().write(new byte[1]));
        assertEquals(LineDisplay.Response.ERR_NOTOPEN, new LineDisplay().clear());
        assertEquals(Drawer.Response.ERR_NOTOPEN, new Drawer().setOpen(1));
        assertEquals(Mcr.Response.ERR_NOTOPEN, new Mcr().readData(new byte[78], new byte[39], new byte[71]));
        assertEquals(IButton.Response.ERR_NOTOPEN, new IButton().readData(new byte[9], new boolean[1]));
        assertEquals(RegIOBoard.Response.ERR_NOTOPEN, new RegIOBoard().resetSerialConfiguration());
        assertEquals(RegIOSystemInfo.Response.ERR_NOTOPEN, new RegIOSystemInfo().getAdminInfo(0, 0, new String[1]));
    }

    @Test
    public void badParametersAreRejected() throws Exception {
        SerialCom com = new SerialCom();
        assertEquals(0, com.open(1, 1, null));
        assertEquals(DeviceCommon.Response.ERR_PARAMETER, com.writeData(new byte[2], 3));
        assertEquals(0, com.close());

        assertEquals(LineDisplay.Response.ERR_PARAMETER, new LineDisplay().open(LineDisplay.SERIAL_TYPE_COM7, 1, null));
        assertEquals(LineDisplay.Response.ERR_PARAMETER, new LineDisplay().open(8, 1, null));
        assertEquals(Drawer.Response.ERR_PARAMETER, new Drawer().open(null));
        assertEquals(Drawer.Response.ERR_PARAMETER, new Drawer().getStatus(1, null));
        assertEquals(RegIOBoard.Response.ERR_PARAMETER, new RegIOBoard().open(3, 1, null));
        assertEquals(RegIOSystemInfo.Response.ERR_PARAMETER, new RegIOSystemInfo().open(3, 1, null));

        Drawer drawer = new Drawer();
        assertEquals(0, drawer.open(Drawer.OPENMODE_COMMON, null));
        assertEquals(Drawer.Response.ERR_PARAMETER, drawer.setOpen(5));
        assertEquals(0, drawer.close());

        RegIOBoard board = new RegIOBoard();
        assertEquals(0, board.open(RegIOBoard.DEVICE_REGIO_NO2, 1, null));
        RegIOBoard.SerialConfig[] twice = new RegIOBoard.SerialConfig[3];
        for (int i = 0; i < 3; i++) {
            twice[i] = board.new SerialConfig();
            twice[i].portNo = i == 2 ? 1 : i + 1;
        }
        assertEquals(RegIOBoard.Response.ERR_PARAMETER, board.setSerialConfiguration(twice));
        assertEquals(RegIOBoard.Response.ERR_PARAMETER, board.getSerialConfiguration(new RegIOBoard.SerialConfig[2]));
        assertEquals(0, board.close());

        RegIOSystemInfo info = new RegIOSystemInfo();
        assertEquals(0, info.open(1, 1, null));
        assertEquals(RegIOSystemInfo.Response.ERR_PARAMETER, info.getAdminInfo(5, 0, new String[1]));
        assertEquals(0, info.close());
    }

    @Test
    public void devicesReportTheServiceNotRunning() throws Exception {
        DeviceServiceStandIn.stop();
        try {
            assertEquals(DeviceCommon.Response.ERR_SERVICE_NOTRUNNING, new SerialCom().open(1, 1, null));
            assertEquals(BuiltinPrinter200.Response.ERR_SERVICE_NOTRUNNING, new BuiltinPrinter200().open());
            assertEquals(Mcr.Response.ERR_SERVICE_NOTRUNNING, new Mcr().open(1, null));
            assertEquals(IButton.Response.ERR_SERVICE_NOTRUNNING, new IButton().open(1, null));
            assertEquals(LineDisplay.Response.ERR_SERVICE_NOTRUNNING, new LineDisplay().open(1, null));
        } finally {
            DeviceServiceStandIn.start();
        }
    }
}
