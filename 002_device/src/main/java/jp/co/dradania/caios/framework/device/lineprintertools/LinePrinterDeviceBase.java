/*
 * Common ground for CAIOS printer devices. Subclasses choose the converter and the multi-byte mode
 * through protected fields. init and setImage default to doing nothing and answering 0.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.IOException;

/**
 * A CAIOS printer device: the VX device with the CAIOS converter and multi-byte character mode.
 * A device with nothing to initialise or no image store keeps the defaults.
 */
public abstract class LinePrinterDeviceBase extends jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase {

    /** The multi-byte character set the printer is in. */
    public enum MultiCharMode {
        MULTICHARMODE_JISKANJI,
        MULTICHARMODE_BIG5,
        MULTICHARMODE_SHIFTJIS,
        MULTICHARMODE_TIS620,
    }

    /** The converter handed out by getConverter; null lets the device make its own. */
    protected LinePrinterConvertBase mLinePrinterConvert = null;

    /** null for single-byte characters. */
    protected MultiCharMode mMulticharMode = null;

    @Override
    public void init() throws IOException {
    }

    @Override
    public int setImage(byte[] img) {
        return 0;
    }
}
