/*
 * Runs the app inside Robolectric for a set time. It sets the device model, points the native
 * library directory at the stubs folder, starts DeviceServiceStandIn, sets up the chosen activity,
 * then builds and starts the service that the activity asked for. The main looper is then run
 * every 50 ms until the time runs out, and the activity and service are torn down at the end.
 */
package se.welrivia.casioreceiptprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import jp.co.dradania.vx.framework.device.DeviceServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start: does the host's part for the app and keeps it running, so that 8080 and 8081 (and
 * with TillActivity the till's 8090 and 8092) can be used from outside. Settings (-D): app.activity (MainActivity), app.model (V-R200; any other
 * model takes the CAIOS path), app.seconds (600), app.devices (the device service stand-in's folder).
 * Left out of the test run; README has the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        ShadowBuild.setModel(System.getProperty("app.model", "V-R200"));
        // Android sets the native library directory (TillActivity's services); here the stand-ins
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new java.io.File("stubs").getAbsolutePath();
        DeviceServiceStandIn.start();
        // The activity is looked up by simple name in this package; asSubclass throws if the class
        // is not an Activity.
        Class<? extends Activity> activity = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("app.activity", "MainActivity")).asSubclass(Activity.class);
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(activity).setup();

        // Robolectric only records startService calls, so the intent the activity sent is taken
        // here and the service is created and started by hand with start id 1.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ReceiptPrintService> service =
                Robolectric.buildService(ReceiptPrintService.class, asked).create().startCommand(0, 1);
        System.out.println("running: " + activity.getSimpleName() + " on " + android.os.Build.MODEL
                + ", HTTP 8080, WebSocket 8081, devices in " + DeviceServiceStandIn.DIR);

        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 600);
        while (System.currentTimeMillis() < end) {
            // Runs the queued main-thread tasks; without this, work posted by the app would never
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The activity goes through pause, stop and destroy in order before the service is
        // destroyed.
        shown.pause().stop().destroy();
        service.destroy();
    }
}
