/*
 * Builds a start screen entirely in code, with a status text and a button, and starts
 * ReceiptPrintService when the activity is created and again on each button press, which also
 * replaces the status text.
 */
package se.welrivia.casioreceiptprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Minimal start screen: starts the {@link ReceiptPrintService} on launch
 * and again from a button.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView status = new TextView(this);
        status.setText("Casio kvittoutskrift\n\n"
                + "Tjänsten tar emot ecrlogiks\n"
                + "ReceiptLayout-JSON på port 8080\n"
                + "och skriver ut den som text\n"
                + "via Casios inbyggda skrivare.");
        status.setTextSize(16);

        Button start = new Button(this);
        start.setText("Starta tjänsten");
        start.setOnClickListener(v -> {
            startPrintService();
            // The status text changes right after the start request, without checking that the
            // service actually began listening.
            status.setText("Tjänsten startad - lyssnar på port 8080");
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.TOP);
        // Padding values are raw pixels in left, top, right, bottom order, so they do not scale
        // with screen density.
        root.setPadding(48, 96, 48, 48);
        root.addView(status);
        root.addView(start);
        setContentView(root);

        startPrintService();
    }

    private void startPrintService() {
        Intent i = new Intent(this, ReceiptPrintService.class);
        // From Android O, startForegroundService is used, and the service must then call
        // startForeground soon after starting or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }
    }
}
