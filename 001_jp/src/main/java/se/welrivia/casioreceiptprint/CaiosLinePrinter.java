package se.welrivia.casioreceiptprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The receipt printer, reached through the CAIOS SDK classes loaded at run
 * time from caiosdevice.jar.
 * <p>
 * The JAR is an APK asset: extracted once into app-private storage, then loaded
 * via DexClassLoader, with the optimised dex written to the app's own
 * "caios-dex" directory.
 */
public final class CaiosLinePrinter {

    private static final String TAG = "CaiosLinePrinter";

    private static final String JAR_ASSET         = "caiosdevice.jar";
    private static final String CLASS_PRINTER     = "jp.co.dradania.caios.framework.device.LinePrinter";
    private static final String CLASS_DEVICE_BASE = "jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase";
    private static final String CLASS_EX840       = "jp.co.dradania.caios.framework.device.lineprintertools.BuildinEx840";

    private CaiosLinePrinter() {
    }

    /**
     * Shared by every caller in the process. Only the synchronized loader() reads or sets it.
     */
    private static ClassLoader loader;

    /**
     * Extracts the jar once and loads it. Synchronised so that only one loader is created.
     */
    private static synchronized ClassLoader loader(Context context) throws Exception {
        if (loader != null) return loader;

        File jar = new File(context.getFilesDir(), JAR_ASSET);
        // Only a missing jar is extracted. An existing file in files/ is loaded as it stands, so
        // the copy is written beside it and renamed into place only once it is whole.
        if (!jar.exists()) {
            File part = new File(jar.getPath() + ".part");
            InputStream in = context.getAssets().open(JAR_ASSET);
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!part.renameTo(jar)) {
                throw new IOException("could not rename " + part + " to " + jar);
            }
            Log.i(TAG, "extracted " + JAR_ASSET + " (" + jar.length() + " bytes)");
        }

        // getDir() creates the directory when it does not exist.
        File dexCache = context.getDir("caios-dex", Context.MODE_PRIVATE);
        // No native library path. The app's own loader is the parent, so Android and app classes
        // resolve as usual.
        loader = new DexClassLoader(
                jar.getAbsolutePath(),
                dexCache.getAbsolutePath(),
                null,
                CaiosLinePrinter.class.getClassLoader());
        return loader;
    }

    /**
     * Load a class from caiosdevice.jar, through the same loader as the printer classes.
     */
    static Class<?> loadClass(Context context, String name) throws Exception {
        return loader(context).loadClass(name);
    }

    /**
     * Opens the printer, prints the already-laid-out lines, then feeds and cuts.
     *
     * @return true when the lines and the feed-and-cut went out.
     */
    public static boolean print(Context context, List<String> lines80) {
        Object printer = null;
        Object device = null;
        try {
            ClassLoader cl = loader(context);
            Class<?> printerClass = cl.loadClass(CLASS_PRINTER);
            Class<?> deviceBaseClass = cl.loadClass(CLASS_DEVICE_BASE);
            Class<?> ex840Class = cl.loadClass(CLASS_EX840);

            device = ex840Class.newInstance();
            printer = printerClass.newInstance();

            Method open = printerClass.getMethod("open", deviceBaseClass);
            Method getStatus = printerClass.getMethod("getStatus");
            Method printNormal = printerClass.getMethod("printNormal", String.class);

            // getStatus() is asked even when open failed, only so that both values reach the log.
            int opened = (Integer) open.invoke(printer, device);

            int status = (Integer) getStatus.invoke(printer);
            Log.i(TAG, "open=" + opened + " status=" + status);
            if (opened != 0) {
                Log.e(TAG, "printer did not open (" + opened + ") - nothing will print");
                return false;
            }

            // Every line gets CR LF. Callers must pass lines already fitted to the paper width.
            for (String line : lines80) printNormal.invoke(printer, line + "\r\n");
            printNormal.invoke(printer, CasioLinePrinter.FEED_AND_CUT);

            Log.i(TAG, "printed " + lines80.size() + " line(s)");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "print failed", e);
            return false;
        } finally {
            // The printer is closed before the device it was opened on.
            close(printer);
            close(device);

        }
    }

    /**
     * Loads the given logos into the printer through its {@code setBitmap(Bitmap[])}.
     *
     * @return what the run reported:
     * <ul>
     *     <li>"open=0 setBitmap(n)=r" - ran, r is what setBitmap returned
     *     <li>"open=n" - the printer did not open, so nothing loaded
     *     <li>"exception: ..." - loading or calling the SDK failed
     * </ul>
     */
    public static String loadLogos(Context context, Bitmap[] slots) {
        Object printer = null;
        Object device = null;
        try {
            ClassLoader cl = loader(context);
            Class<?> printerClass = cl.loadClass(CLASS_PRINTER);
            Class<?> deviceBaseClass = cl.loadClass(CLASS_DEVICE_BASE);
            Class<?> ex840Class = cl.loadClass(CLASS_EX840);

            device = ex840Class.newInstance();
            printer = printerClass.newInstance();

            int opened = (Integer) printerClass.getMethod("open", deviceBaseClass).invoke(printer, device);
            if (opened != 0) return "open=" + opened;

            Method setBitmap = printerClass.getMethod("setBitmap", Bitmap[].class);
            // The cast passes the array as the single argument instead of spreading it as varargs.
            int result = (Integer) setBitmap.invoke(printer, (Object) slots);
            Log.i(TAG, "setBitmap(" + slots.length + ") = " + result);
            return "open=0 setBitmap(" + slots.length + ")=" + result;
        } catch (Exception e) {
            Log.e(TAG, "logo load failed", e);
            return "exception: " + e;
        } finally {
            close(printer);
            close(device);
        }
    }

    private static void close(Object o) {
        if (o == null) return;
        try {
            // Close errors are ignored so cleanup never changes the result already returned.
            o.getClass().getMethod("close").invoke(o);
        } catch (Exception ignored) {}
    }

}
