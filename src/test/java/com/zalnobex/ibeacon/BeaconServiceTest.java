/*
 * Checks BeaconService through the example's host and script player. play runs its script lines
 * and then returns every message logged so far under a tag, so messages from earlier calls stay in
 * later results.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
  /**
   * An iBeacon structure: length 0x1a, 0xFF, 4C 00 02 15, UUID, major 0001, minor fffe, power c5,
   * which reads as -59.
   */
  static final String IBEACON = "1aff4c000215e2c56db5dffb48d2b060d0f5a71096e00001fffec5";
  final BluetoothAdapter radio = BeaconServiceExample.host();
  final BeaconService service = new BeaconService();

  List<String> play(String tag, String... script) {
    BeaconServiceExample.play(service, List.of(script));
    return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
  }

  // Each iBeacon's latest reading, flags or not; none of another company, short or heard late.
  @Test
  public void reportsEachScanCycleToTheGame() {
    String uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    play("Unity", "init", "00:00:00:00:00:02 -70 " + IBEACON, "00:00:00:00:00:01 -50 " + IBEACON.replace("0001fffe", "00020003"),
        "00:00:00:00:00:02 -60 020106" + IBEACON, "00:00:00:00:00:03 -40 020106" + IBEACON.replace("4c00", "4d00"),
        "00:00:00:00:00:04 -40 " + IBEACON.substring(0, 52));
    // Taken before the cycle ends so it can be registered again afterwards; a reading sent through
    // it must not reach the game.
    var late = shadowOf(radio).getLeScanCallbacks().iterator().next();
    // Device 2's later -60 replaces its -70, and device 1 is kept. The 4D00 company and the
    // 26-byte cut-off record are dropped.
    assertEquals(List.of("BeaconService.RangeBeacons: " + uuid + ",1,65534,-59,-60;" + uuid + ",2,3,-59,-50;"), play("Unity", "wait 1000"));
    radio.startLeScan(late);
    assertTrue(play("UNITY_BEACON", "00:00:00:00:00:05 -40 " + IBEACON, "wait 2000").contains("No beacons found"));
    assertEquals(1, play("Unity").size());
  }

  @Test
  public void stopEndsTheLoopAndScanStartsIt() {
    play("Unity", "init", "stop", "wait 2500");
    assertTrue(shadowOf(radio).getLeScanCallbacks().isEmpty());
    // Calling scan twice still leaves exactly one registered callback.
    play("Unity", "scan", "wait 500", "scan", "wait 700");
    assertEquals(1, shadowOf(radio).getLeScanCallbacks().size());
  }

  @Test
  public void bluetoothOffStartsNoScanAndNoLoop() {
    shadowOf(radio).setEnabled(false);
    assertEquals(List.of("BluetoothAdapter is disabled", "Initialized BeaconService"), play("UNITY_BEACON", "init", "wait 3000"));
  }
}
