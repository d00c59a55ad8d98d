/*
 * Opens Results with a meter name in EXTRAS_DEVICE, recreates it, and checks the recreated screen.
 * It expects the plain inicial background, the result views gone, and a waiting dialog that shows
 * the name and the logo matched to it.
 */
package com.FR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    // Results.onDestroy ends the process when the screen closes, so it is only turned here.
    @Test
    public void opensWaitingWithTheNamedMeterAndItsLogoAndTurnsTheSame() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Results.class)
                .putExtra(Results.EXTRAS_DEVICE, "01NH-0007");
        // get returns the instance made by recreate, so every check below is on the turned screen.
        Activity results = Robolectric.buildActivity(Results.class, intent).setup().recreate().get();

        assertEquals(R.drawable.inicial,
                shadowOf(results.findViewById(R.id.fundo).getBackground()).getCreatedFromResId());
        for (int id : new int[] {R.id.btnShare, R.id.imgLogo, R.id.lw1, R.id.lw5, R.id.txtUm, R.id.txtCia}) {
            assertEquals(View.GONE, results.findViewById(id).getVisibility());
        }
        // The waiting dialog carries the new_holland logo for 01NH-0007, while the screen keeps
        // the plain background.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals("01NH-0007", ((TextView) waiting.findViewById(R.id.txtNameDevice)).getText());
        assertEquals(R.drawable.inicial_new_holland,
                shadowOf(waiting.findViewById(R.id.btnLogo).getBackground()).getCreatedFromResId());
    }
}
