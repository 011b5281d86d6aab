/*
 * Lets callers send two rows with one control mode on any port: when the two-row form rejects its
 * parameters, it retries the three-row form with a null third row.
 */
package jp.co.dradania.caios.framework.device;

/**
 * The customer display: the VX LineDisplay on the port the model has (COM7 on the V-R200, COM3
 * elsewhere), with a two-row setText for either port.
 */
public class LineDisplay extends jp.co.dradania.vx.framework.device.LineDisplay {

    /** Shows two rows, both with the given control mode. */
    public int setText(byte[] row1, byte[] row2, int control) {
        int ret = setText(row1, row2, control, control);
        // the two-row form is COM7's; the other ports take three rows
        return ret == Response.ERR_PARAMETER ? setText(row1, row2, null, control, control) : ret;
    }
}
