package se.welrivia.casioreceiptprint;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lays the APK's own files out in the app's writable data directory.
 * <p>
 * The web clients under rgo/ are replaced whenever the APK changes. The config
 * under rgo/config/ is only written where a file is missing, so files already
 * in place survive an update.
 */
final class AssetInstaller {

    private static final String TAG  = "rgo.Install";
    private static final String ROOT = "rgo";

    private static final String[] APP_DIRS = {"web_client", "web_client_setup", "web_client_customer"};

    private AssetInstaller() {
    }

    /**
     * Lays out the assets into {@code dataDir}.
     */
    static void install(Context context, File dataDir) {
        AssetManager am = context.getAssets();
        long apk = apkStamp(context);
        File apkMarker = new File(dataDir, ".apk_installed");
        // A missing or unreadable marker reads as "", which never equals a number, so the first
        // run always counts as a new APK.
        boolean newApk = !String.valueOf(apk).equals(read(apkMarker));

        try {
            if (newApk) {
                for (String app : APP_DIRS) {
                    // The old tree is removed first so files dropped from the new APK do not
                    // linger beside the new copy.
                    deleteTree(new File(dataDir, app));
                    copy(am, ROOT + "/" + app, new File(dataDir, app), true);
                }
            }

            // Config files are only added where missing; existing ones are kept.
            copy(am, ROOT + "/config", new File(dataDir, "config"), false);

            // The marker is written only after every copy succeeded. An IOException above skips
            // it, so the next start repeats the full copy.
            if (newApk) write(apkMarker, String.valueOf(apk));

            Log.i(TAG, newApk ? "web clients and missing config written to " + dataDir
                    : "missing config checked");
        } catch (IOException e) {
            Log.e(TAG, "could not lay out the APK's files in " + dataDir, e);
        }
    }

    /* The package's last update time identifies the installed APK. */
    private static long apkStamp(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.lastUpdateTime;
        } catch (Exception e) {
            // On failure every run gets 0. Once "0" is stored, later runs no longer count as a new
            // APK.
            return 0L;
        }
    }

    /* AssetManager has no "is this a directory?", so list() decides it: a
       non-empty array means directory, anything else is a plain file. */
    private static void copy(AssetManager am, String assetPath, File target,
                             boolean overwrite) throws IOException {
        String[] children = am.list(assetPath);
        if (children != null && children.length != 0) {
            target.mkdirs();
            for (String child : children) {
                copy(am, assetPath + "/" + child, new File(target, child), overwrite);
            }
            return;
        }

        if (target.exists() && !overwrite) return;   // an existing file is kept

        target.getParentFile().mkdirs();
        try (InputStream in = am.open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    private static void deleteTree(File file) {
        // listFiles() returns null for a plain file or a missing path, which ends the recursion.
        // delete() on a missing path just returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    private static String read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The marker holds one decimal long, at most 20 characters, so 64 bytes covers it.
            byte[] buf = new byte[64];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, "UTF-8").trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static void write(File file, String content) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }
}
