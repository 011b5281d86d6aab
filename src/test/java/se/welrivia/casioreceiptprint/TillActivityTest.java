/*
 * Drives `TillActivity` and `ServiceSupervisor` under Robolectric. Creating the activity starts
 * `ReceiptPrintService` and copies the web folders into an rgo folder, only when the package's
 * update time differs from the one recorded there, keeping settings.json. While the activity is
 * shown, native programs launched from the stubs folder answer the till page on 8090 and settings
 * on 8092. Stopping the activity takes both down, and restarting brings them back. The WebView
 * retries a failed load about a second later, and the supervisor relaunches a program that exits,
 * one thread per service.
 */
package se.welrivia.casioreceiptprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Optional;

import jp.co.dradania.vx.framework.device.DeviceServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The till host screen: its assets, its native services (the stand-ins in stubs/) and its WebView. */
@RunWith(RobolectricTestRunner.class)
public class TillActivityTest {

    /**
     * The address the WebView is expected to load first, and the one the till process answers.
     */
    private static final String TILL_URL = "http://127.0.0.1:8090/index.es5.html";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * `till` and `print` stay null unless a test starts them, which is why `tearDown` checks each.
     */
    private ActivityController<TillActivity> till;
    private ServiceController<ReceiptPrintService> print;

    @Before
    public void setUp() throws Exception {
        // Android sets the native library directory; under the host it points at the stand-ins.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // Each test begins as an install at update time 1000; the activity compares this to the
        // .apk_installed marker.
        stamp(1000);
    }

    @After
    public void tearDown() {
        if (till != null) {
            // Walks the activity down its lifecycle so that the programs it runs while shown are
            // stopped before the next test.
            till.pause().stop().destroy();
        }
        if (print != null) {
            print.destroy();
        }
    }

    /**
     * Sets lastUpdateTime in the shadow package manager's own `PackageInfo`, so the activity reads
     * it back as the install time.
     */
    private void stamp(long lastUpdateTime) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
                lastUpdateTime;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The page at url, or null while nothing answers there. */
    private static String page(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(500);
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            return body;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Polls every 200 ms for up to 40 s until the answering state matches `up`, then checks once
     * more. The result reflects the final state even when time ran out; with `up` false it waits
     * for the server to stop.
     */
    private static boolean awaitPage(String url, boolean up) throws InterruptedException {
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end && (page(url) != null) != up) {
            Thread.sleep(200);
        }
        return (page(url) != null) == up;
    }

    /**
     * The first creation copies everything and records 1000. A second creation with the same stamp
     * leaves an edited page alone. A new stamp of 2000 restores the page from the assets, keeps
     * the edited config and rewrites the marker.
     */
    @Test
    public void startLaysOutTheAssetsOncePerApk() throws Exception {
        TillActivity activity = Robolectric.buildActivity(TillActivity.class).create().get();
        assertEquals(ReceiptPrintService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        File rgo = new File(Environment.getExternalStorageDirectory(), "rgo");
        File page = new File(rgo, "web_client/index.es5.html");
        File config = new File(rgo, "config/settings.json");
        assertTrue(read(page).contains("Kassa"));
        assertTrue(new File(rgo, "web_client_setup/index.html").isFile());
        assertTrue(new File(rgo, "web_client_customer/index.html").isFile());
        // The marker holds the package's lastUpdateTime as text.
        assertEquals("1000", read(new File(rgo, ".apk_installed")));

        Files.write(page.toPath(), "changed".getBytes());
        Files.write(config.toPath(), "{\"local\":true}".getBytes());
        // Same stamp as the marker, so nothing is copied again.
        Robolectric.buildActivity(TillActivity.class).create();
        assertEquals("changed", read(page));
        stamp(2000);
        Robolectric.buildActivity(TillActivity.class).create();
        assertTrue(read(page).contains("Kassa"));
        assertEquals("{\"local\":true}", read(config));
        assertEquals("2000", read(new File(rgo, ".apk_installed")));

        // The back key does not finish the till screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // where external storage cannot take the folder, the app's own files do
        for (File f : new File[] {page, config}) {
            f.delete();
        }
        // Replacing the rgo folder with a plain file of the same name makes the external path
        // unusable, so the copy has to fall back to rgo-data under the app's files directory.
        Runtime.getRuntime().exec(new String[] {"rm", "-rf", rgo.getAbsolutePath()}).waitFor();
        assertTrue(rgo.createNewFile());
        Robolectric.buildActivity(TillActivity.class).create();
        assertTrue(read(new File(app.getFilesDir(), "rgo-data/web_client/index.es5.html")).contains("Kassa"));
    }

    /**
     * Relies on the supervisor naming each service's thread "rgo-" followed by the service name.
     */
    private static long supervising(String name) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("rgo-" + name)).count();
    }

    @Test
    public void aStopEndsTheSupervisingThreadEvenInItsBackOff() throws Exception {
        // No libabsent.so exists in the stubs folder, so every launch fails and the thread keeps
        // backing off.
        ServiceSupervisor supervisor = new ServiceSupervisor(new File("stubs"), new File("."),
                java.util.Collections.singletonList(new ServiceSupervisor.Service("absent", "libabsent.so")));
        supervisor.start();
        Thread.sleep(300);      // the launch failed; the thread waits out its back-off
        supervisor.stop();
        supervisor.start();
        // Restarting straight after a stop must give exactly one live thread.
        assertTrue(DeviceServiceStandIn.await(() -> supervising("absent") == 1));
        Thread.sleep(2500);     // past the first back-off
        // Had the stopped thread woken after its back-off instead of ending, two threads would be
        // alive here.
        assertEquals(1, supervising("absent"));
        supervisor.stop();
        assertTrue(DeviceServiceStandIn.await(() -> supervising("absent") == 0));
    }

    @Test
    public void servicesRunWhileTheTillIsShownAndComeBack() throws Exception {
        // `startPrintService` waits for /status to answer, which needs the device service running
        // first.
        DeviceServiceStandIn.start();
        print = ReceiptPrintAppTest.startPrintService();
        // `setup()` runs create, start and resume, so the native programs are launched.
        till = Robolectric.buildActivity(TillActivity.class).setup();
        // The WebView is the activity's only content view.
        WebView webView = (WebView) ((android.view.ViewGroup) till.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(TILL_URL, shadowOf(webView).getLastLoadedUrl());

        assertTrue(awaitPage(TILL_URL, true));
        assertTrue(page(TILL_URL).contains("Kassa"));
        assertTrue(awaitPage("http://127.0.0.1:8092/", true));
        assertTrue(page("http://127.0.0.1:8092/").contains("Inställningar"));

        // the till not answering: the page is asked for again a second later
        webView.loadUrl("about:blank");
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -6, "refused", TILL_URL);
        // 500 ms after the connect error the blank page is still loaded. After 1100 ms in all, the
        // till address has been loaded again.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(Duration.ofMillis(600).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(TILL_URL, shadowOf(webView).getLastLoadedUrl());

        // web_till exits: the supervisor starts it again after its back-off
        Optional<ProcessHandle> webTill = ProcessHandle.allProcesses().filter(p -> p.info().arguments()
                .map(a -> String.join(" ", a).contains("127.0.0.1:8090")).orElse(false)).findFirst();
        assertTrue(webTill.isPresent());
        webTill.get().destroy();
        assertTrue(awaitPage(TILL_URL, false));
        // The page answering again shows the supervisor relaunched the killed program.
        assertTrue(awaitPage(TILL_URL, true));

        till.pause().stop();
        // Stopping the activity ends both the till and settings programs.
        assertTrue(awaitPage(TILL_URL, false));
        assertTrue(awaitPage("http://127.0.0.1:8092/", false));
        till.restart().resume();
        // Restart and resume launch them again.
        assertTrue(awaitPage(TILL_URL, true));
        assertTrue(awaitPage("http://127.0.0.1:8092/", true));
    }
}
