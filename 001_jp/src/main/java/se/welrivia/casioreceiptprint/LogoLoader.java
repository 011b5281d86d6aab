package se.welrivia.casioreceiptprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import jp.co.dradania.vx.framework.device.LinePrinter;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterDeviceBuiltin200;

/**
 * Loads a logo PNG into the printer's logo slots.
 *
 * <p>On a <b>V-R200</b> this goes through the {@code jp.co.dradania.vx.framework}
 * {@link LinePrinter} library; every other model uses
 * {@link CaiosLinePrinter#loadLogos}. The uploaded logo goes into slot
 * {@code 0}; the remaining slots are filled with blank white images.</p>
 */
public final class LogoLoader {

    private static final String TAG = "LogoLoader";

    /** number of slots in the bitmap array handed to the printer */
    private static final int SLOTS = 6;

    /** the only size {@link #load} accepts the uploaded PNG in */
    public static final int LOGO_WIDTH = 576;
    public static final int LOGO_HEIGHT = 168;

    private LogoLoader() {}

    /**
     * Decodes {@code png} and loads it into the printer's logo slots.
     *
     * @return a human-readable status string describing the result
     */
    public static String load(Context context, byte[] png) {
        // decodeByteArray returns null instead of throwing when the bytes are not a decodable
        // image, so the null check below is the only decode failure path.
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (decoded == null) {
            return "could not decode PNG";
        }

        /* reject anything but the exact logo size up front with a clear message */
        if (decoded.getWidth() != LOGO_WIDTH || decoded.getHeight() != LOGO_HEIGHT) {
            return "logo must be exactly " + LOGO_WIDTH + "x" + LOGO_HEIGHT + ", got "
                    + decoded.getWidth() + "x" + decoded.getHeight();
        }

        // The printer gets a full array of six images of the same size. Only slot 0 carries the
        // upload; slots 1-5 are blank white 576x168 images, so loading a logo also blanks every
        // other slot.
        Bitmap[] logos = new Bitmap[SLOTS];
        logos[0] = decoded;
        for (int i = 1; i < SLOTS; i++) {
            logos[i] = Bitmap.createBitmap(LOGO_WIDTH, LOGO_HEIGHT, Bitmap.Config.ARGB_8888);
            logos[i].eraseColor(Color.WHITE);
        }

        // This is the same exact model test as Printers.isVxModel. Keep the two in step so logos
        // and receipts reach the same backend.
        if (!"V-R200".equals(Build.MODEL)) {
            // Other models: the CAIOS library path.
            return CaiosLinePrinter.loadLogos(context, logos);
        }

        LinePrinterDeviceBase device = new PrinterDeviceBuiltin200();
        LinePrinter printer = new LinePrinter();
        StringBuilder status = new StringBuilder();

        try {
            int open = printer.open(device);
            status.append("open=").append(open);
            // A nonzero open result returns early with only "open=N" in the status. The finally
            // block still closes the printer and the device.
            if (open != 0) {
                return status.toString();
            }

            int r = printer.setBitmap(logos);
            // On success the status reads like "open=0 setBitmap(6)=0".
            status.append(" setBitmap(").append(SLOTS).append(")=").append(r);
            Log.i(TAG, "setBitmap(all six) = " + r);
        } catch (Exception e) {
            Log.e(TAG, "logo load failed", e);
            status.append(" exception: ").append(e);
        } finally {
            // Each close is guarded on its own, so a failure closing the printer still lets the
            // device close, and neither failure changes the returned status.
            try { printer.close(); } catch (Exception ignored) { }
            try { device.close(); } catch (Exception ignored) { }
        }

        return status.toString();
    }
}
