// Stand-in for Unity's player: it logs each message to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    // Real Unity invokes the GameObject's method instead.
    Log.i("Unity", gameObject + "." + methodName + ": " + message);
  }
}
