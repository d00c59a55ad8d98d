/*
 * STAND-IN for the vendor's BLE serial library (com.jinoux.android.jobluetooth), which no
 * registry serves. A small replacement written from ConnectActivity's calls alone: a bound
 * Service that does the GATT work through android.bluetooth and reports it by broadcasting the
 * com.android.jinoux.ble.ACTION_GATT_* actions, with received bytes in extra "receivedData".
 * The serial link is one characteristic (SERIAL, in service SERVICE) that notifies what the
 * device sends and takes what the app writes.
 */
package com.jinoux.android.jobluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

public class BluetoothLeService extends Service {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /** The descriptor that turns notifications on. */
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String ACTION = "com.android.jinoux.ble.";
    private static final int MAX_SEND_LENGTH = 2048;

    /** Milliseconds from the last packet of a write to ACTION_GATT_SENDDATAEND. */
    public int S_SEND_PACKET_INTERVAL = 50;
    /** Milliseconds before each packet. */
    public int DEFAULT_SEND_PACKET_INTERVAL = 20;
    /** Packets that may go out without the link confirming one before the write fails. */
    public int nNoResponseAllowMaxPacketCount = 100;
    /** Set by the app beside the one above; this replacement keeps a single such limit. */
    public int nNoResponseAllowMaxPacketCounte = 100;
    /** Bytes a packet. */
    public int nMaxPacketSize = 20;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic serial;
    private byte[] sending;
    private int sent;
    private int unconfirmed;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /**
     * Connects to the device; ACTION_GATT_READCHARACTERISTICERROR follows when its serial
     * characteristic is not ready within timeout tenths of a second.
     */
    public boolean connect(String address, int timeout) {
        if (adapter == null) {
            return false;
        }
        handler.postDelayed(notReady, timeout * 100L);
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
        return gatt != null;
    }

    /** Drops the link; reason is the caller's code for it. */
    public void disconnect(int reason) {
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        serial = null;
    }

    /** Sends the bytes in packets of nMaxPacketSize, then ACTION_GATT_SENDDATAEND. */
    public void wirte(byte[] data) {
        if (data.length > MAX_SEND_LENGTH) {
            broadcast("ACTION_GATT_SENDDATALENGTHEXCEED", null);
            return;
        }
        sending = data;
        sent = 0;
        unconfirmed = 0;
        handler.postDelayed(sendPacket, DEFAULT_SEND_PACKET_INTERVAL);
    }

    private final Runnable sendPacket = new Runnable() {
        @Override
        public void run() {
            int n = Math.min(nMaxPacketSize, sending.length - sent);
            if (serial == null || unconfirmed >= nNoResponseAllowMaxPacketCount) {
                broadcast("ACTION_GATT_SENDDATAERROR", null);
                return;
            }
            serial.setValue(Arrays.copyOfRange(sending, sent, sent + n));
            unconfirmed++;
            if (!gatt.writeCharacteristic(serial)) {
                broadcast("ACTION_GATT_SENDDATAERROR", null);
                return;
            }
            sent += n;
            if (sent < sending.length) {
                handler.postDelayed(this, DEFAULT_SEND_PACKET_INTERVAL);
            } else {
                handler.postDelayed(sendEnd, S_SEND_PACKET_INTERVAL);
            }
        }
    };

    private final Runnable sendEnd = new Runnable() {
        @Override
        public void run() {
            broadcast("ACTION_GATT_SENDDATAEND", null);
        }
    };

    private final Runnable notReady = new Runnable() {
        @Override
        public void run() {
            broadcast("ACTION_GATT_READCHARACTERISTICERROR", null);
        }
    };

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.removeCallbacksAndMessages(null);
                serial = null;
                broadcast("ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(SERIAL);
            if (c == null || !g.setCharacteristicNotification(c, true)) {
                handler.removeCallbacks(notReady);
                notReady.run();
                return;
            }
            BluetoothGattDescriptor ccc = c.getDescriptor(CCC);
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(ccc);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                serial = d.getCharacteristic();
                handler.removeCallbacks(notReady);
                broadcast("ACTION_GATT_READCHARACTERISTICSUCCESS", null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            broadcast("ACTION_GATT_DATARECEIVED", c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            unconfirmed = 0;
        }
    };

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(ACTION + action);
        if (data != null) {
            intent.putExtra("receivedData", data);
        }
        sendBroadcast(intent);
    }
}
