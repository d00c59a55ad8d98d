/*
 * Launches MainActivity the way the launcher does, through Host, and checks the LE scan screen.
 * scanState packs three things into one string: the button text, whether the load indicator is
 * visible, and the list's row count. The meter advertises once a second on the main looper, so the
 * time passed to idleFor decides how many advertisements a scan sees. Tapping a row starts
 * ConnectActivity and leaves its target in ConnectActivity's static bleaddr and bleName.
 */
package com.FR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Host host;
    private Activity main;
    private Button scan;
    private ListView list;

    @Before
    public void launch() throws Exception {
        host = new Host("01MT-0042");
        main = host.launch();
        scan = main.findViewById(R.id.btnScan);
        list = main.findViewById(R.id.addlockmain_list);
    }

    @After
    public void stop() {
        host.stop();
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String scanState() {
        return scan.getText() + " " + (main.findViewById(R.id.load).getVisibility() == View.VISIBLE) + " "
                + list.getAdapter().getCount();
    }

    @Test
    public void launcherShowsTheScanButton() {
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("Start scan false 0", scanState());
    }

    @Test
    public void scanListsAMeterSeenTwiceOnceAndEndsAfterFourSeconds() {
        scan.performClick();
        // Within 2500 ms the meter advertises at least twice, yet the list holds one row, so a
        // repeated device is not added again.
        idleFor(2500);
        assertEquals("Scanning… true 1", scanState());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("01MT-0042", ((TextView) row.findViewById(R.id.singledeivcename)).getText());
        // 2500 plus 1500 makes 4000 ms, when the scan has stopped by itself and the row stays.
        idleFor(1500);
        assertEquals("Start scan false 1", scanState());
    }

    @Test
    public void aSecondTapEndsTheScan() {
        // The second tap comes before the looper runs, so no advertisement reaches the scan and
        // the list stays empty.
        scan.performClick();
        scan.performClick();
        idleFor(2000);
        assertEquals("Start scan false 0", scanState());
    }

    /** Scans, taps the first meter found and gives the screen that this opens. */
    private String tapTheMeter() {
        scan.performClick();
        // One second is one advertising period, which is enough for the first row to appear.
        idleFor(1000);
        list.getAdapter().getView(0, null, list).findViewById(R.id.singledeivcelinear1).performClick();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tappingAMeterOpensItsConnectScreen() {
        assertEquals(ConnectActivity.class.getName(), tapTheMeter());
        assertEquals(Meter.ADDRESS + " 01MT-0042", ConnectActivity.bleaddr + " " + ConnectActivity.bleName);
    }

    @Test
    public void aMeterWithAnEmptyNameOpensItsConnectScreenToo() {
        // The advertised record still carries 01MT-0042, so the empty bleName expected below shows
        // that the name is taken from the device. An empty name still gives a row that opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Meter.ADDRESS)).setName("");
        assertEquals(ConnectActivity.class.getName(), tapTheMeter());
        assertEquals(Meter.ADDRESS + " ", ConnectActivity.bleaddr + " " + ConnectActivity.bleName);
    }

    @Test
    public void leavingTheAppLetsTheScreenSleep() {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
