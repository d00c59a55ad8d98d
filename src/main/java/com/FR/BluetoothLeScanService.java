package com.FR;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.FR.entity.ScanDeviceInfo;
import com.FR.util.Log;
import com.FR.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is used to scan ble device.
 */
public class BluetoothLeScanService {

	/** The scanperiod. */
	private int scanperiod;

	/** The bluetooth adapter. */
	public BluetoothAdapter bluetoothAdapter;

	/** The device handler. */
	private Handler deviceHandler;

	/** The Boolean scanning. */
	public boolean scanning = false;// 是否正在扫描

	/** The bd list. */
	private List<BluetoothDevice> bdList = new ArrayList<BluetoothDevice>();

	/** The which one. */
	private int whichOne;

	/** The which one now. */
	private int whichOneNow;

	/**
	 * Instantiates a new bluetooth le scan service.
	 * 
	 * @param ct
	 *            the ct
	 */
	public BluetoothLeScanService(Context ct) {
		BluetoothManager mbluetoothManager = (BluetoothManager) ct
				.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = mbluetoothManager.getAdapter();
	}

	/**
	 * Inits the ble scan.
	 * 
	 * @param dh
	 *            the dh
	 * @param scanperiod2
	 *            the scanperiod2
	 * @param whichOnea
	 *            the which onea
	 */
	public void init(Handler dh, int scanperiod2, int whichOnea) {
		deviceHandler = dh;
		scanperiod = scanperiod2;
		whichOne = whichOnea;
	}

	/**
	 * Stopscan.
	 */
	public void stopscan() {
		// Posts the stop with a 1 ms delay so it runs on the handler's thread, like the automatic
		// stop after the scan period.
		deviceHandler.postDelayed(stop, 1);
	}

	/** The Runnable stop. */
	Runnable stop = new Runnable() {
		@Override
		public void run() {
			Log.i("stop scan");
			scanning = false;
			bluetoothAdapter.stopLeScan(mLeScanCallback);
			bdList = new ArrayList<BluetoothDevice>();
			deviceHandler
					.obtainMessage(1, whichOneNow,
							0, null).sendToTarget();
		}
	};

	/**
	 * Start scan le device.
	 * 
	 * @param enable
	 *            the enable
	 */
	public void startScanLeDevice(final boolean enable) {
		// Fixes the tag given to init for this scan. Every message sent until the next start
		// carries it as arg1.
		whichOneNow = whichOne;
		// Cancels any pending automatic stop from an earlier scan so it cannot end this one early.
		deviceHandler.removeCallbacks(stop, null);
		if (enable) {
			if (!scanning) {
				Log.i("no scan");
				scanning = true;
				// Ends the scan after scanperiod ms. MainActivity passes 4000.
				deviceHandler.postDelayed(stop, scanperiod);
				bdList = new ArrayList<BluetoothDevice>();
				// The list is reset before the scan starts, so each scan reports every address
				// once.
				boolean blu = bluetoothAdapter.startLeScan(mLeScanCallback);
				if (blu) {
					Log.i("adaptador ok");
				} else {
					Log.e("adaptador fail");
					if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
						Log.e("BT on");
						BluetoothAdapter.getDefaultAdapter().disable();
					}
					// After a failed start, the adapter is re-enabled after openTime seconds (5
					// gives 5000 ms). Scanning stays true until then, so further starts fall to
					// the stop branch.
					new Timer().schedule(new TimerTask() {
						
						@Override
						public void run() {
							Log.e(openTime+"timer");
							scanning = false;
							BluetoothAdapter.getDefaultAdapter().enable();		
						}
					}, openTime * 1000);
				}

			} else {
				// A start request during a scan acts as a toggle. It stops the scan and reports
				// message 1.
				Log.e("scannig");
				scanning = false;
				bluetoothAdapter.stopLeScan(mLeScanCallback);
				deviceHandler
						.obtainMessage(1,
								whichOneNow, 0, null).sendToTarget();

			}
		} else {
			Log.e("disable");
			scanning = false;
			bluetoothAdapter.stopLeScan(mLeScanCallback);
			deviceHandler.obtainMessage(1,
					whichOneNow, 0, null).sendToTarget();
		}
	}

	/**
	 * The Ble Scan Listener.
	 * 
	 * <p>
	 * The callback of Ble Scan.
	 * </p>
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// Callbacks repeat for the same device. Only the first sighting of an address per scan
			// is kept and forwarded.
			boolean flag = true;
			for (int i = 0; i < bdList.size(); i++) {
				if (bdList.get(i).getAddress().equals(device.getAddress())) {
					flag = false;
					break;
				}
			}
			if (flag == true) {
				bdList.add(device);
				doIt(device, rssi, scanRecord, device.getName());
			}

		}
	};

	/**
	 * Do it.
	 * 
	 * @param device
	 *            the device
	 * @param rssi
	 *            the rssi
	 * @param scanRecord
	 *            the scan record
	 */
	private void doIt(BluetoothDevice device, int rssi, byte[] scanRecord, String name) {
		
				Log.i("Name --> " + device.getName());
				Log.i("Address --> " + device.getAddress());
				// The rssi is cast to a byte for logging, so -60 prints as C4.
				Log.i("Rssi --> " + Tools.byteToHexString((byte) rssi));
				Log.i("ScanRecord --> " + Tools.bytesToHexString(scanRecord));
				ScanDeviceInfo scan = new ScanDeviceInfo(device, scanRecord,
						rssi);
				// what 0 means device found: arg1 carries the scan tag and obj carries the
				// ScanDeviceInfo.
				deviceHandler.obtainMessage(0,
						whichOneNow, 0, scan).sendToTarget();

	}
	private int openTime = 5;
}
