/*
 * Adapts a line printer device to the drawer-port interface of DrawerPortBase. open and close hold
 * no state and just report success. Each setOpen call opens a new LinePrinter on the stored
 * device, fires one drawer and closes the printer again, so no printer session lasts between
 * calls. getStatus never queries the device: it only checks its inputs and writes false.
 */
package jp.co.dradania.vx.framework.device;

import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase;

//**************************************************
// Printer  Drawer Class
//**************************************************
public class LinePrinterDrawerPort extends DrawerPortBase
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// public variables
	///////////////////////////////////////////////////////////////////////////////////////////////
	public class Response
	{
		/** SUCCESS */
		public static final int SUCCESS = 0;

        /** Parameter Error */
        public static final int ERR_PARAMETER = -1;

        /** not open */
        public static final int ERR_NOTOPEN = -2;

        /** Open conflict */
        public static final int ERR_OPENCONFLICT = -3;

        /** Service not running */
        public static final int ERR_SERVICE_NOTRUNNING = -4;

        /** Service connection error */
        public static final int ERR_SERVICE_CONNECTION = -5;

        /** Board not running */
        public static final int ERR_BOARD_NOTRUNNING = -6;

        /** Board connection error */
        public static final int ERR_BOARD_CONNECTION = -7;

        /** Power failure */
        public static final int ERR_POWER_FAILURE = -8;

        /** Timeout */
        public static final int ERR_TIMEOUT = -9;


        /** paper jam */
        public static final int ERR_PAPERJAM = -103;

        /** paper empty */
        public static final int ERR_PAPEREMPTY = -104;

        /** head open */
        public static final int ERR_HEADOPEN = -105;

        /** head over heat */
        public static final int ERR_OVERHEAT = -106;

        /** offline */
        public static final int ERR_OFFLINE = -108;

        /** printer connection error */
        public static final int ERR_PRINTER_CONNECTION = -109;


        /** printer job busy */
        public static final int ERR_BUSY = -112;

        /** print buffer over/underrun */
        public static final int ERR_BUFFEROVER = -115;

        public static final int ERR_UNRECOVERABLE = -116;

        public static final int ERR_UNDEFINED = -117;

        public static final int CANCELED = -118;




	}	

	///////////////////////////////////////////////////////////////////////////////////////////////
	// private variables
	///////////////////////////////////////////////////////////////////////////////////////////////
	private LinePrinterDeviceBase mDevice;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// constractors
	///////////////////////////////////////////////////////////////////////////////////////////////
	public LinePrinterDrawerPort(LinePrinterDeviceBase dev) {
		// The device is stored as given. A null device is accepted here, and later makes setOpen
		// and getStatus return ERR_NOTOPEN.
		mDevice = dev;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Inherits override
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int open() {
		// Nothing is acquired here, because setOpen opens and closes the printer itself on every
		// call.
		return (Response.SUCCESS);
	}

	@Override
	public int close() {
		return (Response.SUCCESS);
	}

	@Override
	public int setOpen(int drawer) {

		LinePrinter printer = new LinePrinter();
        if (mDevice == null) return (Response.ERR_NOTOPEN);

        // Opens the printer on the stored device for this one drawer operation.
        int nRet = printer.open(mDevice);
        // A nonzero open result is returned unchanged, and close is not called.
        if (nRet != 0)  return (nRet);

        // Callers number drawers from 1, so drawer 1 is sent as 0 and drawer 2 as 1.
        nRet = printer.openDrawer(drawer - 1); // Line Printer uses  0-base drawer value;
        if (nRet != 0) {
            // The printer is closed, but the openDrawer error is returned rather than the close
            // result.
            printer.close();
            return (nRet);
        }

        // On success the close result becomes the method's result, so a close failure is reported
        // even after openDrawer returned 0.
        return (printer.close());

	}


	@Override
	public int getStatus(int drawer, boolean[] boolStatus) {

		if (mDevice == null) return (Response.ERR_NOTOPEN);
		// Only element 0 is written, so the array needs at least one element. A null array gives
		// ERR_PARAMETER.
		if (null != boolStatus) {
			boolStatus[0] = false;
			return (Response.SUCCESS);
		}
		else
			return (Response.ERR_PARAMETER);
	}

}
