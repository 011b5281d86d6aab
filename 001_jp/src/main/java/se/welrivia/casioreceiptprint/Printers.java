package se.welrivia.casioreceiptprint;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * Chooses the right print backend for the device we are running on.
 *
 * <ul>
 * <li>V-R200: {@link CasioLinePrinter}, built on the
 * {@code jp.co.dradania.vx.framework} library.</li>
 * <li>Every other model: {@link CaiosLinePrinter}, the CAIOS (V-R100)
 * library.</li>
 * </ul>
 */
public final class Printers {

    private static final String TAG = "Printers";

    private Printers() {}

    private static boolean isVxModel() {
        // This is an exact, case-sensitive match. Any other model string, including near variants,
        // falls through to the CAIOS backend.
        return "V-R200".equals(Build.MODEL);
    }

    /** prints the lines with the backend for this model */
    public static boolean print(Context context, List<String> lines) {
        if (isVxModel()) {
            return CasioLinePrinter.print(context, lines);
        }
        Log.i(TAG, "model " + Build.MODEL + " - using the CAIOS (V-R100) library");
        return CaiosLinePrinter.print(context, lines);
    }

}
