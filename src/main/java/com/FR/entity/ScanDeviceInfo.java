package com.FR.entity;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen in an LE scan.
 */
public class ScanDeviceInfo {

	/** The device. */
	private BluetoothDevice device;

	public ScanDeviceInfo(BluetoothDevice device, byte[] scanRecord, int rssi) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
}
