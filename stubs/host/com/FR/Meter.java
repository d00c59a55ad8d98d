/*
 * STAND-IN for the grain meter, a BLE device, on Robolectric's Bluetooth shadows (no radio
 * here). In range, it advertises once a second to every running LE scan under its name; it
 * accepts a GATT connection with the serial characteristic that BluetoothLeService looks for,
 * sends text lines as notifications in 20-byte packets, can drop the link, and keeps every byte
 * the app writes to it.
 */
package com.FR;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.jinoux.android.jobluetooth.BluetoothLeService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class Meter {

    public static final String ADDRESS = "00:15:83:00:42:01";
    private static final int PACKET = 20;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    private final BluetoothGattService service =
            new BluetoothGattService(BluetoothLeService.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BluetoothLeService.SERIAL,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final Handler air = new Handler(Looper.getMainLooper());
    private final byte[] record;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** Whether it accepts a connection; a meter that does not answer leaves the app waiting. */
    public boolean answers = true;

    public Meter(String name) {
        shadowOf(device).setName(name);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        record = new byte[5 + n.length];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;
        record[3] = (byte) (n.length + 1); record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        serial.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            if (answers) {
                air.post(() -> accept(g));
            }
        });
        air.post(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, record);
            }
            air.postDelayed(this, 1000);
        }
    };

    private void accept(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.writeBytes(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(serial);
        shadowOf(g).notifyConnection(ADDRESS);
    }

    /** Sends text as the meter does, in notifications of up to 20 bytes. */
    public void send(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < bytes.length; i += PACKET) {
            byte[] packet = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + PACKET));
            air.post(() -> {
                serial.setValue(packet);
                app.onCharacteristicChanged(gatt, serial, packet);
            });
        }
    }

    /** The link drops, as when the meter goes out of range. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** Every byte the app has written to the meter. */
    public byte[] received() {
        return written.toByteArray();
    }

    public String receivedText() {
        return new String(received(), StandardCharsets.ISO_8859_1);
    }
}
