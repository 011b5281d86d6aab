/*
 * Builds a plain-text report of the device model, the library in use and the result of opening
 * each of ports 1 to 8. Every model except one uses the CAIOS SerialCom, loaded by reflection
 * through CaiosLinePrinter.loadClass and opened in common mode. That one model uses the directly
 * linked VX SerialCom in exclusive mode. Each probe closes what it opened in a finally block, so
 * the report shows availability without keeping any port.
 */
package se.welrivia.casioreceiptprint;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

import jp.co.dradania.vx.framework.device.DeviceCommon;
import jp.co.dradania.vx.framework.device.SerialCom;

/**
 * Reports which serial ports COM1-COM8 can be opened, using the CAIOS
 * library or, on the V-R200, the VX library. Each port is only opened and
 * closed again; none is kept open.
 */
public final class SerialPorts {

    private static final String TAG = "SerialPorts";
    private static final int MAX_PORT = 8;

    private SerialPorts() {}

    /** One line per port: "COMn: result". */
    public static String probe(Context context) {
        StringBuilder report = new StringBuilder();
        report.append(Build.MODEL).append('\n');

        // Only an exact model match selects the VX library; every other model, including unknown
        // ones, uses CAIOS.
        boolean caios = !"V-R200".equals(Build.MODEL);
        report.append(caios ? "CAIOS library" : "VX library").append('\n');

        for (int port = 1; port <= MAX_PORT; port++) {
            // Example line: port 3 opening with code 0 gives "COM3: open=0 (present)".
            String result = caios ? probeCaios(context, port) : probeVx(port);
            report.append("COM").append(port).append(": ").append(result).append('\n');
            Log.i(TAG, "COM" + port + ": " + result);
        }
        return report.toString();
    }

    /** jp.co.dradania.caios.framework.device.SerialCom, reflectively. */
    private static String probeCaios(Context context, int port) {
        Object com = null;
        try {
            Class<?> cls = CaiosLinePrinter.loadClass(context,
                    "jp.co.dradania.caios.framework.device.SerialCom");
            // newInstance runs the no-argument constructor. If loading or construction fails, com
            // stays null and close is skipped.
            com = cls.newInstance();
            Method open = cls.getMethod("open", int.class, int.class, String.class);
            // The Integer result is unboxed, and 0 is taken as success.
            int rc = (Integer) open.invoke(com, port, DeviceCommon.OPENMODE_COMMON, null);
            return rc == 0 ? "open=0 (present)" : "open=" + rc;
        } catch (Exception e) {
            // Only the exception's class name is reported, and the loop in probe goes on to the
            // next port.
            return "exception: " + e.getClass().getSimpleName();
        } finally {
            if (com != null) {
                try {
                    com.getClass().getMethod("close").invoke(com);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** jp.co.dradania.vx.framework.device.SerialCom, the VX library. */
    private static String probeVx(int port) {
        SerialCom com = new SerialCom();
        try {
            int rc = com.open(port, DeviceCommon.OPENMODE_EXCLUSIVE, null);
            // A non-zero code is reported unchanged.
            return rc == 0 ? "open=0 (present)" : "open=" + rc;
        } catch (Exception e) {
            return "exception: " + e.getClass().getSimpleName();
        } finally {
            try {
                com.close();
            } catch (Exception ignored) {
            }
        }
    }
}
