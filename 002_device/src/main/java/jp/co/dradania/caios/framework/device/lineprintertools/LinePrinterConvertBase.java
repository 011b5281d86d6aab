/*
 * Gives CAIOS code its own converter type over the VX converter base, passing the encoding name
 * straight through.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

/** A CAIOS converter: the VX converter base. */
public class LinePrinterConvertBase extends jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase {

    public LinePrinterConvertBase(String encoding) {
        super(encoding);
    }
}
