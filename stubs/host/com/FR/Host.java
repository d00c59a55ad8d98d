/*
 * The host's part, for the start and the tests: what Android and the world around the phone
 * give the app, and no more. It binds BluetoothLeService for ConnectActivity's bindService, puts
 * the meter stand-in in range, gives the media store a provider, serves the update site
 * stand-in and points each ConnectActivity's Prog_url at it, and launches the app as the
 * launcher does.
 */
package com.FR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jinoux.android.jobluetooth.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

public class Host {

    public final Meter meter;
    public final UpdateSite site;
    public final MediaStoreStandIn media;

    public Host(String meterName) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        site = new UpdateSite(new File("stubs/site"));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof ConnectActivity) {
                    ((ConnectActivity) activity).Prog_url = site.url;
                }
            }

            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        meter = new Meter(meterName);
    }

    /** The app's launcher activity, started as the launcher starts it. */
    public Activity launch() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.FR");
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    public void stop() {
        site.stop();
    }
}
