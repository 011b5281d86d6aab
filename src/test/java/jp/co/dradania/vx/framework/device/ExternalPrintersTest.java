/*
 * Drives the VX printer classes against the device service process. It covers an ESC/POS printer
 * writing and reading its port, a drawer opened through a line printer on the built-in printer,
 * and the LAN printer search over loopback. Two nested built-in printers swap in an ESC/POS
 * converter and go off line after set-up. They show that a failed drawer command still closes its
 * printer.
 */
package jp.co.dradania.vx.framework.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import jp.co.dradania.vx.framework.device.lineprintertools.ConvertTmT88;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterDeviceBuiltin200;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterDeviceEscPos;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ESC/POS printer, a drawer on a line printer, and the network printer search. */
@RunWith(RobolectricTestRunner.class)
public class ExternalPrintersTest {

    @Before
    public void startService() throws Exception {
        // Starts or reuses the service and empties its queues before each test.
        DeviceServiceStandIn.start();
    }

    @Test
    public void escPosPrinterWritesAndReadsItsPort() throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        byte[] status = {0x10, 0x04};
        // Calls before open answer ERR_NOTOPEN rather than throwing.
        assertEquals(EscPosPrinter.Response.ERR_NOTOPEN, printer.write(status));
        assertEquals(0, printer.open(new PrinterDeviceEscPos(4, EscPosPrinter.OPENMODE_COMMON, null)));
        assertEquals(0, printer.write(status));
        // The bytes reach port 4's out file unchanged.
        assertArrayEquals(status, DeviceServiceStandIn.written(4));
        // Queued as device type 5, port 4. A read returns the byte count, then 0 once the queue is
        // empty.
        DeviceServiceStandIn.queue(5, 4, new byte[] {0x12});
        byte[] in = new byte[8];
        assertEquals(1, printer.read(in));
        assertEquals(0x12, in[0]);
        assertEquals(0, printer.read(in));
        assertEquals(0, printer.close());
        assertEquals(EscPosPrinter.Response.ERR_NOTOPEN, printer.read(in));
        // A null device is refused with ERR_PARAMETER.
        assertEquals(EscPosPrinter.Response.ERR_PARAMETER, printer.open(null));
    }

    /** The built-in printer with an ESC/POS converter. */
    static class TmOnBuiltin extends PrinterDeviceBuiltin200 {
        TmOnBuiltin() {
            // Set in the constructor, so the printer hands out this converter.
            mLinePrinterConvert = new ConvertTmT88("ISO-8859-1");
        }
    }

    /** A built-in printer that goes off line after its set-up, and counts its closes. */
    static class OffLineAfterInit extends TmOnBuiltin {
        /**
         * init sets this, and every write after it fails.
         */
        boolean initialised;
        int closes;

        @Override
        public void init() throws IOException {
            super.init();
            initialised = true;
        }

        @Override
        public void write(byte[] buf) throws IOException {
            if (initialised) {
                // The error code is set before throwing, and the drawer port's result below is
                // this same code.
                mLastError = BuiltinPrinter200.Response.ERR_PRINTER_CONNECTION;
                throw new IOException("off line");
            }
            super.write(buf);
        }

        @Override
        public int close() {
            closes++;
            return super.close();
        }
    }

    @Test
    public void drawerOpensThroughALinePrinter() throws Exception {
        Drawer drawer = new Drawer();
        // The drawer goes through the built-in printer, whose output appears in serial port 8's
        // out file.
        assertEquals(0, drawer.open(new LinePrinterDrawerPort(new TmOnBuiltin())));
        assertEquals(0, drawer.setOpen(Drawer.DEVICE_DRAWER_NO1));
        byte[] sent = DeviceServiceStandIn.written(8);
        // Only the first six bytes sent to port 8 are compared.
        assertArrayEquals(new byte[] {0x1b, 'R', 0, 0x1b, 't', 0x13}, java.util.Arrays.copyOf(sent, 6));
        boolean[] status = {true};
        // The slot starts true, so the test sees the call overwrite it with false.
        assertEquals(0, drawer.getStatus(1, status));
        assertFalse(status[0]);
        assertEquals(0, drawer.close());
        // A drawer port with no printer answers ERR_NOTOPEN.
        assertEquals(LinePrinterDrawerPort.Response.ERR_NOTOPEN,
                new LinePrinterDrawerPort(null).setOpen(1));

        // a drawer command that fails still closes the printer
        OffLineAfterInit offLine = new OffLineAfterInit();
        // The write after init fails and its error comes back, yet the printer is closed exactly
        // once.
        assertEquals(BuiltinPrinter200.Response.ERR_PRINTER_CONNECTION, new LinePrinterDrawerPort(offLine).setOpen(1));
        assertEquals(1, offLine.closes);
    }

    @Test
    public void networkSearchHearsItsOwnRequestOnLoopback() {
        List<PrinterInfo> found = LinePrinter.getPrinterInfo();
        assertEquals(1, found.size());
        PrinterInfo info = found.get(0);
        assertEquals(PrinterInfo.ConnectType.CONNECTTYPE_LAN, info.getConnectType());
        assertArrayEquals(new byte[] {127, 0, 0, 1}, info.getIp());
        assertEquals(PrinterInfo.DevModel.DEVMODEL_TMT88IV, info.getDevModel());
        assertEquals("", info.getName());
        assertTrue(info.getNo() == 0);
    }
}
