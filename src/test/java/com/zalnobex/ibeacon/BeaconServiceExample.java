/*
 * Drives a BeaconService under Robolectric from a text script. host makes a new activity Unity's
 * current activity and enables the default Bluetooth adapter, so it must run before play. play
 * then runs each line in order against the service.
 */
package com.zalnobex.ibeacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Plays the host: Unity's activity and calls, and the radio, from a script (README).
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceExample {

  static BluetoothAdapter host() {
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    return BluetoothAdapter.getDefaultAdapter();
  }

  static void play(BeaconService service, List<String> script) {
    for (String line : script) {
      String[] words = line.split(" ");
      switch (words[0]) {
        case "init": service.Init(true); break;
        case "scan": service.Scan(); break;
        case "stop": service.Stop(); break;
        // Advances the main looper's clock by that many milliseconds, running the tasks that fall
        // due within it.
        case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1]))); break;
        // Any other line is an advertisement given as address, RSSI and hex record, and it reaches
        // every LE scan callback registered at that moment.
        default:
          BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
          for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(words[0]), Integer.parseInt(words[1]), HexFormat.of().parseHex(words[2]));
          }
      }
    }
  }

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    host();
    // The script path comes from the script system property and defaults to stubs/scan.txt.
    play(new BeaconService(), Files.readAllLines(Path.of(System.getProperty("script", "stubs/scan.txt"))));
  }
}
