/*
 * Shows the BLE devices found by a timed scan and opens a connect screen for the one the user
 * taps. The scan button toggles scanning: it clears the rows, passes deviceHandler and a 4000 ms
 * period to BluetoothLeScanService, and starts the scan. The service sends message 0 for each
 * device it reports and message 1 when the scan ends. Each device becomes an inflated row view
 * held in mainlistItems, which the adapter hands back as is. Row sizes come from the screen width
 * and height that onCreate stores in static fields, so rows and layoutMain depend on onCreate
 * having run.
 */
package com.FR;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.FR.entity.ScanDeviceInfo;
import com.FR.util.Log;

import java.util.ArrayList;

public class MainActivity extends Activity {

	/** The scan period. */
	private static final int SCAN_PERIOD = 4000;

	/** The layout inflater. */
	private LayoutInflater inflater;

	/** The main device list view. */
	private ListView main_list;

	/** The btn scan. */
	private Button btnScan;

	/** The main list items. */
	private ArrayList<View> mainlistItems = new ArrayList<View>();

	/** The bluetooth le scan service. */
	private BluetoothLeScanService mbluetoothlescanservice;

	/** The ScanninglockOnclick. */
	private ScanninglockOnclick mScanninglockOnclick;

	/** The ConnectDeviceOnclick. */
	private ConnectDeviceOnclick mConnectDeviceOnclick;

	/** The screen width */
	public static int width;

	/** The screen height */
	public static int height;

	/** The scanning status */
	private boolean scanningzt = false;

	/** The main linearlayout bottom1 */
	private LinearLayout linearbottom1;

	/** The main progressBar */
	private ProgressBar load;

	/** The main selected */
	public static String adrss;
	/**
	 * Set together with adrss by a row click, then copied into ConnectActivity's static fields.
	 */
	public static String nameDevice;

	/**
	 * This method is used to take ble devices information.
	 */
	@SuppressLint("HandlerLeak")
	public Handler deviceHandler = new Handler() {
		// what 0 carries a ScanDeviceInfo in obj and adds one row; what 1 only resets the button
		// and spinner. arg1, the service's whichOneNow, is not read.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i("what " + msg.what);
			switch (msg.what) {
			case 0:
				ScanDeviceInfo sdi = (ScanDeviceInfo) msg.obj;
				LinearLayout lin = (LinearLayout) inflater.inflate(
						R.layout.activity_singledeivce, null);
				LinearLayout linsing = (LinearLayout) lin
						.findViewById(R.id.singledeivcelinear1);
				TextView txname = (TextView) lin
						.findViewById(R.id.singledeivcename);
				TextView txzt = (TextView) lin.findViewById(R.id.singledeivcezt);

				ViewGroup.LayoutParams linsingip = linsing.getLayoutParams();
				linsingip.width = width;
				// Each row is one fifteenth of the screen height; for a 1280 px height, 1280 / 15
				// = 85 px.
				linsingip.height = height / 15;
				linsing.setLayoutParams(linsingip);

				ViewGroup.LayoutParams txnameip = txname.getLayoutParams();
				// Integer division comes first, so for a width of 1080 the name gets 1080 / 4 * 3
				// = 270 * 3 = 810 px and the hidden status column gets 270 px.
				txnameip.width = width / 4 * 3;
				txnameip.height = height / 15;
				txname.setLayoutParams(txnameip);
				txname.setTextColor(Color.BLACK);
				txname.setText(sdi.getDevice().getName());
				
				// Address and name are joined with "-/-" so ConnectDeviceOnclick can split them
				// apart again; a null name becomes the text "null".
				linsing.setContentDescription(sdi.getDevice().getAddress()
						+ "-/-" + sdi.getDevice().getName());
				linsing.setOnClickListener(mConnectDeviceOnclick);

				ViewGroup.LayoutParams txztip = txzt.getLayoutParams();
				txztip.width = width / 4;
				txztip.height = height / 15;
				txzt.setLayoutParams(txztip);
				txzt.setVisibility(View.GONE);
				
				
				mainlistItems.add(lin);

				main_list.setSelection(0);
				// Setting the adapter again makes the ListView reread mainlistItems and show the
				// new row count.
				main_list.setAdapter(mBaseAdapters);

				break;
			case 1:
				stopScanning();
				break;
			}
		};
	};

	/** The adapter for the ListView. */
	BaseAdapter mBaseAdapters = new BaseAdapter() {

		@Override
		public int getCount() {
			return mainlistItems.size();
		}

		@Override
		public Object getItem(int i) {
			return mainlistItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			// The stored row view is returned and convertView is ignored, so every device keeps
			// its own view.
			return mainlistItems.get(i);
		}
	};

	 /** The PowerManager. */
    protected PowerManager.WakeLock mWakeLock;
	/**
	 * The onCreate method.
	 * 
	 * @param savedInstanceState
	 *            the savedInstanceState
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** Remove title bar */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_main);

		inflater = LayoutInflater.from(this);
		
		/** Keep the screen on */
		 PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        // A dim screen wake lock keeps the screen on while this activity lives; onDestroy
	        // releases it.
	        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
	        mWakeLock.acquire();

		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		Log.i("Largura" + width + "  Altura" + height);
		scanningzt = false;
		mScanninglockOnclick = new ScanninglockOnclick();
		mConnectDeviceOnclick = new ConnectDeviceOnclick();
		mbluetoothlescanservice = new BluetoothLeScanService(this);
		linearbottom1 = (LinearLayout) findViewById(R.id.addlocklinearbottom1);
		load = (ProgressBar) findViewById(R.id.load);
		btnScan = (Button) findViewById(R.id.btnScan);
		main_list = (ListView) findViewById(R.id.addlockmain_list);
		mainlistItems = new ArrayList<View>();
		layoutMain();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWakeLock.release();
	}

	/**
	 * Layout control.
	 */
	public void layoutMain() {

		ViewGroup.LayoutParams linearbottom1ip = linearbottom1
				.getLayoutParams();
		linearbottom1ip.width = width;
		// Integer division runs before the multiply: a 1280 px height gives 1280 / 100 * 30 = 12 *
		// 30 = 360 px, not 384.
		linearbottom1ip.height = height / 100 * 30;
		linearbottom1.setLayoutParams(linearbottom1ip);

		ViewGroup.LayoutParams top_right_ProgressBarip = load
				.getLayoutParams();
		top_right_ProgressBarip.width = width / 15;
		top_right_ProgressBarip.height = height / 25;
		load.setLayoutParams(top_right_ProgressBarip);

		ViewGroup.LayoutParams scanninglockbtip = btnScan
				.getLayoutParams();
		scanninglockbtip.width = width / 2;
		scanninglockbtip.height = height / 100 * 10;
		btnScan.setLayoutParams(scanninglockbtip);
		btnScan.setOnClickListener(mScanninglockOnclick);

		main_list.setAdapter(mBaseAdapters);
	}

	public void ProgressBarzt(boolean bo) {
		// Checking for null means a call made before onCreate has found the progress bar does
		// nothing.
		if (load != null) {
			if (bo) {
				load.setVisibility(View.VISIBLE);
			} else {
				load.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets only the screen state; the scanner is stopped by the service before it sends message
	 * 1, or by stopscan on a button click.
	 */
	public void stopScanning() {
		scanningzt = false;
		ProgressBarzt(false);
		btnScan.setText(getString(R.string.start_scan));
	}

	/**
	 * The click listener for a device row; opens the connect screen.
	 */
	private class ConnectDeviceOnclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The limit of -1 keeps a trailing empty part, so paramDevice[1] exists even when the
			// text after "-/-" is empty.
			String[] paramDevice = v.getContentDescription().toString()
					.split("-/-", -1);
			adrss = paramDevice[0];
			nameDevice = paramDevice[1];
			
			Log.i("mac " + adrss);
			
			// ConnectActivity gets the address and name through its static fields.
			ConnectActivity.bleaddr = adrss;
			ConnectActivity.bleName = nameDevice;
			
			Intent intent = new Intent();
			intent.setClass(getApplication(), ConnectActivity.class);
			intent.putExtras(intent);
			startActivity(intent);
		}
	}

	/**
	 * The click listener for the scan button.
	 */
	private class ScanninglockOnclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (scanningzt == false) {
				// init must come before startScanLeDevice because the scan uses the handler and
				// period given here; 1 is passed back as arg1 in every message.
				mbluetoothlescanservice.init(deviceHandler, SCAN_PERIOD,
						1);
				Log.i("......");
				// A new list gives each scan an empty set of rows; the adapter reads the field
				// again on each call.
				mainlistItems = new ArrayList<View>();
				main_list.setAdapter(mBaseAdapters);
				scanningzt = true;
				ProgressBarzt(true);
				btnScan.setText(getString(R.string.scanning));
				mbluetoothlescanservice.startScanLeDevice(true);
			} else {
				Log.i("no scan");
				// stopscan posts the service's stop step with a 1 ms delay, and that step also
				// sends message 1, so stopScanning runs a second time and resets the same state
				// again.
				mbluetoothlescanservice.stopscan();
				stopScanning();
			}
		}
	}

}
