/*
 * Drives ConnectActivity against Host's meter over Robolectric's Bluetooth shadows, and checks
 * what the screen shows and what the meter receives. Each test gets a fresh Host and stops its
 * update site afterwards. The meter's lines are posted to the main looper, so they reach the app
 * only when that looper runs. receivedText then holds every answer the app wrote.
 * ConnectActivity's static flags, such as connectstate, carry the link state the tests wait on.
 */
package com.FR;

import static com.FR.Bench.connect;
import static com.FR.Bench.message;
import static com.FR.Bench.open;
import static com.FR.Bench.reading;
import static com.FR.Bench.settle;
import static com.FR.Bench.shownAfter;
import static com.FR.Bench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    /**
     * The ten fields, in the order the result dialog's views are checked below; Bench.reading adds
     * the matching checksum.
     */
    private static final String FIELDS = "Soybean;Fine;13.5;22.1;75.2;16/12/26;10:30;MT-999;0042;FR";

    private Host host;

    @Before
    public void meterInRange() throws Exception {
        host = new Host("01MT-0042");
    }

    @After
    public void stop() {
        host.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int background(View root, int id) {
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Returns null when the line raised no new dialog, as happens for a rejected reading. settle
     * advances the main looper one second, which runs the posted packets and lets the app's answer
     * reach the meter.
     */
    private Dialog resultFor(String line) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        host.meter.send(line);
        settle();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest == before ? null : latest;
    }

    @Test
    public void connectsShowingTheMeterThenWaitsForResultsAndDisconnectsOnLeaving() throws Exception {
        ActivityController<ConnectActivity> screen = open("01MT-0042");
        View root = screen.get().getWindow().getDecorView();
        assertEquals("01MT-0042", text(root, R.id.txtNameDevice));
        assertEquals(R.drawable.inicial_motomco, background(root, R.id.btnLogo));
        assertEquals(screen.get().getString(R.string.wait_connection), text(root, R.id.textMsg));
        // The message switches from wait_connection to aguardeResultados only after the link is
        // up.
        waitFor(() -> ConnectActivity.connectstate);
        assertEquals(screen.get().getString(R.string.aguardeResultados), text(root, R.id.textMsg));

        BluetoothGatt link = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Meter.ADDRESS))
                .getBluetoothGatts().get(0);
        assertTrue(shadowOf(link).isConnected());
        // Destroying the screen must close the GATT link and leave the latest wake lock released.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(link).isClosed());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aGoodReadingShowsItsFieldsAndIsAnsweredOkUntilTheCupIsEmptied() throws Exception {
        connect("01JD-0042");
        Dialog result = resultFor(reading(FIELDS));
        View root = result.getWindow().getDecorView();
        assertEquals("Soybean Fine 13.5 22.1 75.2 16/12/26 10:30 MT-999 0042 FR", String.join(" ",
                text(root, R.id.txtNome1), text(root, R.id.txtToque), text(root, R.id.txtUm),
                text(root, R.id.txtTe), text(root, R.id.txtPH), text(root, R.id.txtDate),
                text(root, R.id.txtTime), text(root, R.id.txtModel), text(root, R.id.txtSerial),
                text(root, R.id.txtCompany)));
        // The logo follows the name handed to ConnectActivity, 01JD-0042, not the 01MT-0042 the
        // meter advertises.
        assertEquals(R.drawable.inicial_john_deere, background(root, R.id.imgLogo));
        assertEquals("Ok\r\n\r\n", host.meter.receivedText());

        // idle runs the posted packet without moving the clock; COPOVAZIO must close the result
        // dialog.
        host.meter.send("COPOVAZIO\r\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(result.isShowing());
    }

    @Test
    public void aBadChecksumIsAnsweredNok() throws Exception {
        connect("01MT-0042");
        // The checksum is worked out before 13.5 becomes 13.6. Since '6' is one above '5', the
        // fields' byte sum grows by one, and sum plus checksum is no longer a multiple of 256. So
        // no dialog appears and NOK goes back.
        assertNull(resultFor(reading(FIELDS).replace("13.5", "13.6")));
        assertEquals("NOK\r\n\r\n", host.meter.receivedText());
    }

    @Test
    public void meterCommandsAreAnswered() throws Exception {
        ConnectActivity screen = connect("01MT-0042").get();
        View update = screen.findViewById(R.id.BtnBle);
        host.meter.send("CONECTADO?\r\n");
        settle();
        // CONECTADO? is answered by echoing it between split markers, followed by true.
        assertEquals("splitCONECTADO?splittrue\r\n", host.meter.receivedText());
        host.meter.send("UPDATESIM\r\n");
        shadowOf(Looper.getMainLooper()).idle();
        // UPDATESIM shows the Update button; UPDATENAO hides it as INVISIBLE, keeping its space.
        assertEquals(View.VISIBLE, update.getVisibility());
        host.meter.send("UPDATENAO\r\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, update.getVisibility());
    }

    @Test
    public void aMeterThatNeverAnswersEndsInTheDisconnectAlert() throws Exception {
        // With answers false, the connection interceptor never posts accept, so the link never
        // comes up.
        host.meter.answers = false;
        ActivityController<ConnectActivity> screen = open("01MT-0042");
        // shownAfter passes over progress dialogs and waits for the next other dialog.
        waitFor(() -> ConnectActivity.ksconnectstate);
        Dialog alert = shownAfter(ShadowDialog.getLatestDialog());
        assertEquals(screen.get().getString(R.string.alertDisconnect), message(alert));
        alert.findViewById(R.id.positiveButton).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void aMeterThatDropsEndsInTheDisconnectAlert() throws Exception {
        ActivityController<ConnectActivity> screen = connect("01MT-0042");
        Dialog before = ShadowDialog.getLatestDialog();
        // drop reports a disconnection on the live link, and the app must show the same alert as
        // when no link was made.
        host.meter.drop();
        Dialog alert = shownAfter(before);
        assertEquals(screen.get().getString(R.string.alertDisconnect), message(alert));
        alert.findViewById(R.id.positiveButton).performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void shareStoresTheScreenAndOffersTheReading() throws Exception {
        ConnectActivity screen = connect("01MT-0042").get();
        Dialog result = resultFor(reading(FIELDS));
        // Share is expected to store a screenshot through the media store and start a chooser
        // around a send intent.
        result.findViewById(R.id.btnShare).performClick();

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Model MT-999 and company FR appear together as 999-FR, followed by the serial and the
        // date.
        assertEquals("Measuring 999-FR - 0042 - 16/12/26", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Soybean Fine\r\nMoisture: 13.5\r\nTemperature: 22.1\r\nTest Weight: 75.2"
                + "\r\nModel: MT-999\r\nCompany: FR\r\nSerial Number: 0042\r\nDate: 16/12/26  Time: 10:30",
                share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("999-FR", host.media.rows.get(0).getAsString("_display_name"));
        // host.media.file maps the returned URI's id to the file the provider opened, which must
        // decode as a bitmap.
        assertTrue(BitmapFactory.decodeFile(host.media.file(image).getPath()) != null);
    }
}
