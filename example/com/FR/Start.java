/*
 * The start: Android's part, played by Robolectric. It launches the app's launcher activity as
 * Android would, with the host's part (Host: BluetoothLeService bound, the meter stand-in in
 * range, the update site stand-in serving), and writes the screen to target/start.png.
 */
package com.FR;

import android.app.Activity;
import android.graphics.Bitmap;

import com.jraska.falcon.Falcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host("01MT-0042");
        Activity activity = host.launch();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            Falcon.takeScreenshotBitmap(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in target/start.png");
        host.stop();
    }
}
