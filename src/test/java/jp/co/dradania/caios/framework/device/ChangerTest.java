package jp.co.dradania.caios.framework.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.co.dradania.vx.framework.device.DeviceServiceStandIn;
import jp.co.dradania.vx.framework.device.ScriptedDeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The changer on COM5 of the device service stand-in, with its replies queued there. */
@RunWith(RobolectricTestRunner.class)
public class ChangerTest {

    private static final int COM = 5;
    private static final byte ACK = 0x06;

    private final Changer changer = new Changer();

    @Before
    public void open() throws Exception {
        DeviceServiceStandIn.start();
        assertEquals(0, changer.open(COM, 1, null));
    }

    /** DLE STX code1 code2 data ETX BCC, the check byte over code1 to ETX. */
    static byte[] frame(String codes, String data) {
        byte[] body = (codes + data).getBytes(StandardCharsets.ISO_8859_1);
        byte[] f = new byte[body.length + 4];
        f[0] = 0x10;
        f[1] = 0x02;
        System.arraycopy(body, 0, f, 2, body.length);
        f[f.length - 2] = 0x03;
        for (int i = 2; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        return f;
    }

    private static void reply(byte... bytes) throws Exception {
        DeviceServiceStandIn.queue(5, COM, bytes);
    }

    private static String sent() throws Exception {
        return new String(DeviceServiceStandIn.written(COM), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void changerCommandsAndReplies() throws Exception {
        assertFalse(changer.checkConnect());
        jp.co.dradania.vx.framework.device.SerialCom lines = new jp.co.dradania.vx.framework.device.SerialCom();
        assertEquals(0, lines.open(COM, 1, null));
        assertEquals(0, lines.setControl(9));
        assertTrue(changer.checkConnect());
        lines.close();

        String status = "1".repeat(51);
        reply(frame("33", status));
        byte[] data = new byte[Changer.CHANGER_LEN_STATUS];
        assertEquals(0, changer.getStatus(data));
        assertEquals(status, new String(data, StandardCharsets.ISO_8859_1));
        assertTrue(sent().startsWith("\u0002\u0011H00\u0003"));

        reply(ACK);
        assertEquals(0, changer.setCountMode(Changer.CHANGER_COUNT_START));
        assertTrue(sent().contains("\u0002\u0011F045000\u0003"));

        // ten 3-digit counts, then two reject flags at 33 and 34
        reply(frame("23", "001002003004005006007008009010" + "00" + "x10"));
        int[] count = new int[Changer.CHANGER_LEN_COUNT_APL];
        assertEquals(0, changer.readCount(count));
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, Changer.CHANGER_REJECT_ON,
                Changer.CHANGER_REJECT_OFF}, count);

        reply(ACK);
        assertEquals(0, changer.setPayment(1250));
        assertTrue(sent().contains("\u0002\u0011!0501250\u0003"));

        // fourteen 3-digit counts: the first four added to the next four, then six more
        reply(frame("46", "001002003004010020030040005006007008009010" + "0".repeat(28)));
        int[] coins = new int[Changer.CHANGER_LEN_CHANGER_APL];
        assertEquals(0, changer.readChanger(coins));
        assertArrayEquals(new int[] {11, 22, 33, 44, 5, 6, 7, 8, 9, 10}, coins);

        reply(ACK);
        assertEquals(0, changer.setUnitMode(Changer.CHANGER_UNIT_POFF_COFF));
        assertTrue(sent().endsWith("b0211\u0003" + (char) (0x11 ^ 'b' ^ '0' ^ '2' ^ '1' ^ '1' ^ 0x03)));

        assertEquals(0, changer.setLog(Changer.CHANGER_LOG_OFF));
        assertEquals(-1, changer.setLog(7));
        assertEquals(0, changer.close());
        assertEquals(-3, changer.close());
    }

    @Test
    public void aFailedConnectClosesThePortAgain() throws Exception {
        assertEquals(0, changer.close());
        try (ScriptedDeviceService service = new ScriptedDeviceService()) {
            service.status.put("5-" + COM + ":3", -7);
            assertEquals(-3, new Changer().open(COM, 1, null));
            assertEquals(Arrays.asList("5-5:1", "5-5:3", "5-5:2"), service.requests);
        }
    }

    @Test
    public void badRepliesGiveTheCodesThatTheChangerNames() throws Exception {
        byte[] data = new byte[Changer.CHANGER_LEN_STATUS];
        byte[] bad = frame("33", "1".repeat(51));
        bad[bad.length - 1] ^= 0x01;
        reply(bad);
        assertEquals(Changer.CHANGER_STAT_FORMAT, changer.getStatus(data));

        reply(frame("34", "1".repeat(51)));
        assertEquals(Changer.CHANGER_STAT_FORMAT, changer.getStatus(data));

        reply(frame("23", "00100200300400500600700800901x" + "00010"));
        assertEquals(Changer.CHANGER_STAT_FORMAT, changer.readCount(new int[Changer.CHANGER_LEN_COUNT_APL]));

        reply((byte) 0x15);
        assertEquals(Changer.CHANGER_STAT_NAK, changer.getStatus(data));
        reply((byte) 0x18);
        assertEquals(Changer.CHANGER_STAT_CAN, changer.setUnitMode(Changer.CHANGER_UNIT_PON_CON));

        assertEquals(-6, changer.getStatus(data));      // no reply within a second

        assertEquals(-1, changer.getStatus(new byte[10]));
        assertEquals(-1, changer.setCountMode(9));
        assertEquals(-1, changer.setPayment(Changer.CHANGER_MAX_PAYMENT));
        assertEquals(-1, changer.setPayment("12a45".getBytes()));
        assertEquals(0, changer.close());
        assertEquals(-3, changer.getStatus(data));
    }
}
