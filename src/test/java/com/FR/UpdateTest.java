/*
 * Runs the firmware update between ConnectActivity, Host's meter and the update site. Each test
 * starts connected. update reports a version, sends UPDATESIM, taps the Update button and returns
 * the first dialog that is not a progress dialog. It then settles, so the app's writes reach the
 * meter. Transfer checks compare the exact bytes the meter received.
 */
package com.FR;

import static com.FR.Bench.connect;
import static com.FR.Bench.message;
import static com.FR.Bench.settle;
import static com.FR.Bench.shownAfter;
import static com.FR.Bench.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private Host host;
    private ConnectActivity screen;

    @Before
    public void connected() throws Exception {
        host = new Host("01MT-0042");
        screen = connect("01MT-0042").get();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The meter says its version and offers an update; the Update button is tapped. */
    private Dialog update(String version) throws InterruptedException {
        // The version reported here decides which dialog answers the tap; the tests below pair
        // each version with its outcome.
        host.meter.send("splitVERSAOsplit" + version + "split\r\n");
        host.meter.send("UPDATESIM\r\n");
        settle();
        View button = screen.findViewById(R.id.BtnBle);
        assertEquals(View.VISIBLE, button.getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        Dialog answer = shownAfter(before);
        settle();
        return answer;
    }

    /**
     * ISO-8859-1 maps each char to one byte, the same mapping Meter uses, so text and firmware
     * bytes line up.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void anOlderMeterReceivesTheNewestMatchingFirmwareThenGravaAndAtualizado() throws Exception {
        AlertDialog ask = (AlertDialog) update("1.0.3.2.7");
        // 1.0.3.2.10 is offered to a meter at 1.0.3.2.7: compared as numbers, 10 is above 7,
        // though as text .10 sorts before .7.
        assertTrue(shadowOf(ask).getMessage().toString().contains("1.0.3.2.10"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        byte[] firmware = Files.readAllBytes(Paths.get("stubs/site/01/1.0.3.2.10.hex"));
        // More than 1000 bytes received means the transfer is under way when back is pressed.
        waitFor(Duration.ofMillis(500), () -> host.meter.received().length > 1000);
        Dialog before = ShadowDialog.getLatestDialog();
        screen.onBackPressed();
        AlertDialog leave = (AlertDialog) shownAfter(before);
        assertEquals(screen.getString(R.string.CancelarAtualização), shadowOf(leave).getMessage());
        // Declining the CancelarAtualização question must let the transfer run on to the end.
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitFor(Duration.ofMillis(500), () -> host.meter.receivedText().endsWith("ATUALIZADOsplit\r\n"));
        // The whole stream must be the version request, the hex file byte for byte, five GRAVA
        // lines and ATUALIZADO, with nothing else.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes(bytes("splitVERSAOsplit\r\n"));
        expected.writeBytes(firmware);
        for (int i = 0; i < 5; i++) {
            expected.writeBytes(bytes("splitGRAVAsplit\r\n"));
        }
        expected.writeBytes(bytes("splitATUALIZADOsplit\r\n"));
        assertArrayEquals(expected.toByteArray(), host.meter.received());
        assertFalse(screen.isFinishing());

        settle();
        // SHA1 is answered with Arrays.toString of the firmware's SHA-1 digest, signed bytes in
        // brackets, which is why the wait looks for ].
        host.meter.send("SHA1\r\n");
        waitFor(Duration.ofMillis(500), () -> host.meter.receivedText().endsWith("]\r\n"));
        String sha1 = Arrays.toString(MessageDigest.getInstance("SHA-1").digest(firmware));
        assertTrue(host.meter.receivedText().endsWith("splitATUALIZADOsplit\r\nsplitSHA1split" + sha1 + "\r\n"));
    }

    @Test
    public void noSendsStopAndAFirmwareThatCannotBeDownloadedIsAnError() throws Exception {
        host.meter.send("splitVERSAOsplit1.0.3.2.7split\r\n");
        host.meter.send("UPDATESIM\r\n");
        settle();
        screen.findViewById(R.id.BtnBle).performClick();
        // The question comes while the request for the version is still going out: No waits for it
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No sends STOP right after the version request, and no firmware bytes.
        waitFor(Duration.ofMillis(10), () -> host.meter.receivedText().endsWith("splitSTOPsplit\r\n"));
        assertEquals("splitVERSAOsplit\r\nsplitSTOPsplit\r\n", host.meter.receivedText());

        AlertDialog ask = (AlertDialog) update("1.0.3.2.7");
        // The site is stopped after the question has come, so the download fails and erroSoftware
        // follows.
        host.stop();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog error = shownAfter(ask);
        assertEquals(screen.getString(R.string.erroSoftware), message(error));
    }

    @Test
    public void theMeterIsToldWhenThereIsNothingToSend() throws Exception {
        // With the site's chunked flag on, one connected screen meets three outcomes. 1.0.3.2.10
        // gets atualizado and 1.1.0.0.1 gets ErrorSN. Once the site is stopped, 1.0.3.2.7 gets
        // errolista.
        host.site.chunked = true;
        assertEquals(screen.getString(R.string.atualizado), message(update("1.0.3.2.10")));
        assertEquals(screen.getString(R.string.ErrorSN), message(update("1.1.0.0.1")));
        host.stop();
        assertEquals(screen.getString(R.string.errolista), message(update("1.0.3.2.7")));
    }
}
