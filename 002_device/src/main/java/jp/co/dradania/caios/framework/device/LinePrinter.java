package jp.co.dradania.caios.framework.device;

import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase;

/** The VX LinePrinter on a CAIOS printer device. */
public class LinePrinter extends jp.co.dradania.vx.framework.device.LinePrinter {

    public int open(LinePrinterDeviceBase device) {
        return super.open(device);
    }
}
