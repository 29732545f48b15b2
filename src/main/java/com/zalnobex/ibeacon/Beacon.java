/*
 * Reads iBeacon advertisements: find walks the record's length-prefixed structures, IsBeaconData
 * tests for a match, and the constructor, which needs one, formats UUID, major, minor, power and
 * RSSI for toString.
 */
package com.zalnobex.ibeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

public class Beacon {

  private final String text;

  public Beacon(byte[] scanRecord, int rssi) {
    // find points at 4C, so +4 skips the 4C 00 02 15 prefix and lands on the 21 data bytes.
    ByteBuffer data = ByteBuffer.wrap(scanRecord, find(scanRecord) + 4, 21);
    text = new UUID(data.getLong(), data.getLong()) + "," + (data.getShort() & 0xffff) + ","
        + (data.getShort() & 0xffff) + "," + data.get() + "," + rssi;
  }

  public static boolean IsBeaconData(byte[] scanRecord) {
    return find(scanRecord) >= 0;
  }

  // Where the data of the record's iBeacon structure (length, 0xFF, 4C 00 02 15, 21 bytes) begins, or -1.
  private static int find(byte[] r) {
    for (int i = 0; i + 26 < r.length && r[i] != 0; i += (r[i] & 0xff) + 1) {
      if ((r[i] & 0xff) >= 26 && r[i + 1] == (byte) 0xff && r[i + 2] == 0x4c && r[i + 3] == 0
          && r[i + 4] == 2 && r[i + 5] == 0x15) {
        return i + 2;
      }
    }
    return -1;
  }

  @Override
  public String toString() {
    return text;
  }
}
