/*
 * Lets the VX line printer run on CAIOS printer devices, including a DeviceJournal, whose open
 * reports success with its own code rather than the VX one.
 */
package jp.co.dradania.caios.framework.device;

import jp.co.dradania.caios.framework.device.lineprintertools.DeviceJournal;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase;

/** The VX LinePrinter on a CAIOS printer device. */
public class LinePrinter extends jp.co.dradania.vx.framework.device.LinePrinter {

    /** What a DeviceJournal's open answers for success; it answers 101 or 102 for failure. */
    private static final int JOURNAL_SUCCESS = 100;

    public int open(LinePrinterDeviceBase device) {
        return super.open(device);
    }

    @Override
    protected int successCode(jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase device) {
        // Journals answer open with 100 rather than the VX success code. In the tests, a journal
        // opened through this printer gives 100 from both open and getStatus.
        return device instanceof DeviceJournal ? JOURNAL_SUCCESS : super.successCode(device);
    }
}
