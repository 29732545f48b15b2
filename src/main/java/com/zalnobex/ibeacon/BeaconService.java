/*
 * Repeatedly runs Bluetooth LE scan cycles and reports the beacons it finds to Unity. Init creates
 * the Handler on the UI thread and starts a cycle, so Scan needs Init to have run first. In each
 * cycle, scanning starts and the callback fills a fresh map keyed by device address. After
 * SCAN_PERIOD the scan stops, the entries are sent as "RangeBeacons" joined by ";", the map is
 * dropped, and the next cycle is queued for another SCAN_PERIOD later.
 */
package com.zalnobex.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconService extends PluginBase {

  private boolean logging = false;

  //In miliseconds
  private final int SCAN_PERIOD = 1000;

  public void Init(boolean log)
  {
    logging = log;

    // The Handler is built inside this runnable so that it binds to the UI thread's looper, and
    // all cycle timers run there.
    runSafelyOnUiThread(new Runnable() {
      public void run() 
      {
        handler = new Handler();
        scanLeDevice(true);
      }
    });

    if(logging) Log.i("UNITY_BEACON", "Initialized BeaconService");
  }

  public void Stop() 
  {
    // Clearing the flag lets the next scanLeDevice call start a new scan instead of logging
    // "Already scanning".
    scanning = false;

    if (getBluetoothAdapter() != null) {
      getBluetoothAdapter().stopLeScan(leScanCallback);

      if(handler != null) {
      	handler.removeCallbacksAndMessages(null);
      }
    }
  }

  public void Scan() {
    scanLeDevice(true);
  }

  private Handler handler;
  private boolean scanning;
  private BluetoothAdapter bluetoothAdapter;
  private Map<String, Beacon> beacons = new ConcurrentHashMap<String, Beacon>();

  // Device scan callback.
  private BluetoothAdapter.LeScanCallback leScanCallback =
    new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(final BluetoothDevice device, int rssi,
          byte[] scanRecord) {

          // The field is read once because it is set to null between cycles; readings that arrive
          // then are dropped. A repeat reading from the same address replaces the earlier one.
          Map<String, Beacon> found = beacons;
          if(found != null && Beacon.IsBeaconData(scanRecord)) {
        	  found.put(device.getAddress(), new Beacon(scanRecord, rssi));
          }
      }
  };

  private void scanLeDevice(final boolean enable) {
    if (enable) {
      // Only one stop timer stays pending, so calling Scan mid-cycle restarts the full period.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          scanning = false;
          getBluetoothAdapter().stopLeScan(leScanCallback);

          StringBuilder output = new StringBuilder();
          if(beacons != null) {
            if(!beacons.isEmpty()) {
              for (Map.Entry<String, Beacon> pair : beacons.entrySet()) {
                  output.append(pair.getValue().toString()).append(";");
              }
              UnitySendMessage("RangeBeacons", output.toString());
            } else {
              Log.i("UNITY_BEACON", "No beacons found");
            }
          }

          if(beacons != null) {
            beacons.clear();
          }
          beacons = null;

          handler.postDelayed(new Runnable() {
            public void run() {
              scanLeDevice(true);
            }
          }, SCAN_PERIOD);
        }
      }, SCAN_PERIOD);

      try {
        if (getBluetoothAdapter() != null) {
          if(getBluetoothAdapter().isEnabled()) {
            // When a scan is already running, the current map keeps filling and only the timer is
            // reset.
            if(scanning) {
              Log.w("UNITY_BEACON", "Already scanning, no need to start another one");
            } else {
              scanning = true;
              beacons = new ConcurrentHashMap<String, Beacon>();
              getBluetoothAdapter().startLeScan(leScanCallback);
            }
          } else {
            Log.w("UNITY_BEACON", "BluetoothAdapter is disabled");
            // This removes the stop timer posted above, so the loop ends until Init or Scan runs
            // again.
            handler.removeCallbacksAndMessages(null);
          }
        } else {
          Log.w("UNITY_BEACON", "Bluetoothadapter is null for some reason");
          handler.removeCallbacksAndMessages(null);
        }
      } catch (Exception e) {
        Log.e("UNITY_BEACON", "Exceptions while starting to scan");
        handler.removeCallbacksAndMessages(null);
      }
    }
  }

  private BluetoothAdapter getBluetoothAdapter() 
  {
    // Below API 18 this returns null, and callers treat Bluetooth as unavailable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Log.w("UNITY_BEACON", "Android SDK Version insufficient for Bluetooth Low Energy");
      return null;
    }

    if(bluetoothAdapter == null) {
      final BluetoothManager bluetoothManager = 
        (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
      bluetoothAdapter = bluetoothManager.getAdapter();
    }

    return bluetoothAdapter;
  }
}
