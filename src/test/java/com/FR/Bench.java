package com.FR;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app's threads and clock, a connection, a reading. */
class Bench {

    /** Runs the main looper, step by step of its clock, while the app's other threads work. */
    static void waitFor(Duration step, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(Duration.ZERO, done);
    }

    /** ConnectActivity opened for the meter, as MainActivity opens it. */
    static ActivityController<ConnectActivity> open(String name) {
        ConnectActivity.sendDataState = false;
        ConnectActivity.bleaddr = Meter.ADDRESS;
        ConnectActivity.bleName = name;
        return Robolectric.buildActivity(ConnectActivity.class).setup();
    }

    /** ConnectActivity opened for the meter, once its link is up. */
    static ActivityController<ConnectActivity> connect(String name) throws InterruptedException {
        ActivityController<ConnectActivity> screen = open(name);
        waitFor(() -> ConnectActivity.connectstate);
        return screen;
    }

    /** A second of the main looper's clock: what the app answers reaches the meter. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A reading as the meter sends it, with its checksum worked out here. */
    static String reading(String fields) {
        int sum = 0;
        for (byte b : fields.getBytes(StandardCharsets.US_ASCII)) {
            sum = (sum + b) % 256;
        }
        return "R;split" + fields + "split;" + (sum == 0 ? 0 : 256 - sum) + ";\r\n";
    }

    /** The next dialog that answers, passing over the app's progress dialogs. */
    static Dialog shownAfter(Dialog before) throws InterruptedException {
        waitFor(Duration.ofMillis(10), () -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    static CharSequence message(Dialog alert) {
        return ((TextView) alert.findViewById(R.id.message)).getText();
    }
}
