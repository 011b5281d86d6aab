/*
 * Runs a full-screen, always-on till screen. onCreate starts the receipt print service, picks a
 * writable data directory, installs assets into it, and builds a ServiceSupervisor for two native
 * services. onStart starts the supervisor and loads the till page into a WebView. Because onStart
 * and onStop use the supervisor, it must be created in onCreate. Page loads that fail are retried
 * every second on the main looper, so the page appears once the local server answers.
 */
package se.welrivia.casioreceiptprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Värdsappen. Ordningen vid start:
 *
 * <ol>
 *   <li>kvitto-tjänsten startas</li>
 *   <li>data-katalogen bestäms och assets installeras</li>
 *   <li>ServiceSupervisor skapas med tjänsterna</li>
 *   <li>kassan laddas i en helskärms-WebView mot 127.0.0.1:8090</li>
 * </ol>
 *
 * Back-knappen är avstängd.
 */
public final class TillActivity extends Activity {

    private static final String TAG = "rgo.Till";
    /**
     * Must match the --http address given to web_till in buildServices, or the WebView keeps
     * retrying without ever loading.
     */
    private static final String TILL_URL = "http://127.0.0.1:8090/index.es5.html";

    /**
     * Bound to the main looper so retries touch the WebView on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServiceSupervisor supervisor;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 1. Skrivaren först
        startPrintService();

        // 2. Webvyn
        webView = new WebView(this);
        setContentView(webView);
        configureWebView();

        // 3. Data och tjänster
        File dataDir = resolveDataDir();
        Log.i(TAG, "data directory: " + dataDir.getAbsolutePath());
        AssetInstaller.install(this, dataDir);

        File libDir = new File(getApplicationInfo().nativeLibraryDir);
        // This is the only assignment of supervisor, which onStart and onStop dereference without
        // a null check.
        supervisor = new ServiceSupervisor(libDir, dataDir, buildServices(dataDir));
    }

    private void startPrintService() {
        Intent print = new Intent(this, ReceiptPrintService.class);
        // From API 26 (O), background starts are restricted, so the foreground variant is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(print);
        } else {
            startService(print);
        }
    }

    private List<ServiceSupervisor.Service> buildServices(File dataDir) {
        List<ServiceSupervisor.Service> services = new ArrayList<ServiceSupervisor.Service>();

        // Kassan: http på 8090, websocket på 8091
        String[] tillArgs = {
                "--data-dir", dataDir.getAbsolutePath(),
                "--http", "127.0.0.1:8090",
                "--ws", "127.0.0.1:8091"
        };
        // This service is tied to the print service's serial-bridge websocket port, and that
        // service is started earlier in onCreate.
        services.add(new ServiceSupervisor.Service("web_till", "libweb_till.so", tillArgs)
                .dependsOn(ReceiptPrintService.SERIAL_BRIDGE_WS_PORT));

        // Servicelagret: http på 127.0.0.1:8092
        String[] setupArgs = {
                "--data-dir", dataDir.getAbsolutePath(),
                "--http", "127.0.0.1:8092"
        };
        // Registered without a dependency, on its own port 8092, separate from the till's 8090 and
        // 8091.
        services.add(new ServiceSupervisor.Service("web_setup", "libweb_setup.so", setupArgs));

        return services;
    }

    private File resolveDataDir() {
        File external = new File(Environment.getExternalStorageDirectory(), "rgo");
        // mkdirs is only tried when the path is not already a directory, and canWrite is checked
        // in both cases, so an existing read-only directory also falls back.
        if ((external.isDirectory() || external.mkdirs()) && external.canWrite()) {
            return external;
        }
        File fallback = new File(getFilesDir(), "rgo-data");
        //noinspection ResultOfMethodCallIgnored
        fallback.mkdirs();
        Log.w(TAG, "extern lagring går inte att skriva - använder " + fallback);
        return fallback;
    }

    @SuppressWarnings("deprecation")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Each load fetches fresh from the local server rather than a cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Kassan svarar inte: försök igen om en sekund.
                Log.i(TAG, "kassan svarar inte än (" + description + "), försöker igen");
                // Each error schedules exactly one reload after 1000 ms, so a server that is still
                // down gives one attempt per second until it answers or onStop clears the handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(TILL_URL);
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        supervisor.start();
        // The page may load before the server listens; the error handler covers that start-up
        // race.
        webView.loadUrl(TILL_URL);
    }

    @Override
    protected void onStop() {
        // Services stop whenever the activity is no longer visible and restart in onStart, which
        // loads the page again; pending retries are dropped until then.
        handler.removeCallbacksAndMessages(null);
        supervisor.stop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Avsiktligt tomt: kassan lämnas inte.
    }
}
