package se.welrivia.casioreceiptprint;

import android.content.Context;
import android.util.Log;

import java.util.List;

import jp.co.dradania.vx.framework.device.LinePrinter;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterDeviceBuiltin200;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterInfo;

/** The built-in receipt printer, driven through the Casio VX SDK.
 */
public final class CasioLinePrinter {

    private static final String TAG = "CasioLinePrinter";

    /**
     * Feed, then cut.
     */
    public static final String FEED_AND_CUT = "\u001B|4lF\u001B|fP";

    /**
     * Characters per line on 80 mm paper.
     */
    public static final int LINE_WIDTH_80MM = 48;

    private CasioLinePrinter() {
    }

    /**
     * Open / print / close the printer in one short-lived session.
     *
     * @return true when the lines and the feed-and-cut went out.
     */
    public static boolean print(Context context, List<String> lines80) {
        LinePrinterDeviceBase device = new PrinterDeviceBuiltin200();
        LinePrinter printer = new LinePrinter();
        try {
            int opened = printer.open(device);
            int status = printer.getStatus();

            Log.i(TAG, "open=" + opened + " status=" + status);

            // Diagnostic only. Throwable is caught so that a failing or absent getPrinterInfo
            // never stops the print.
            try {
                List<PrinterInfo> known = LinePrinter.getPrinterInfo();
                Log.i(TAG, "printers known to the SDK: " + (known == null ? "null" : known.size()));
                if (known != null) {
                    for (PrinterInfo info : known) Log.i(TAG, "  printer: " + info);
                }
            } catch (Throwable probe) {
                Log.w(TAG, "getPrinterInfo failed", probe);
            }

            // Open is checked before status. A status is only meaningful from an opened printer.
            if (opened != 0) {
                Log.e(TAG, "printer did not open (" + opened + ") - nothing will print");
                return false;
            }

            /* Print only when the printer reports a ready status. */
            if (status != 0) return false;

            // Exceptions here are not caught. They reach the caller after the finally block closes
            // both objects.
            for (String line : lines80) printer.printNormal(line + "\r\n");
            printer.printNormal(FEED_AND_CUT);

            Log.i(TAG, "printed " + lines80.size() + " line(s)");
            return true;
        } finally {
            // Each close has its own guard, so a failing printer.close() does not skip
            // device.close().
            try {
                printer.close();
            } catch (Exception ignored) {
            }
            try {
                device.close();
            } catch (Exception ignored) {
            }
        }
    }
}
