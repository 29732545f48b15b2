/*
 * Base for Unity plugins: UI-thread work runs on Unity's current activity, with exceptions logged
 * rather than thrown, and messages go to the game object named after the subclass's simple name.
 */
package com.zalnobex.ibeacon;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PluginBase {

  protected Activity getActivity() {
    return UnityPlayer.currentActivity;
  }

  protected void runSafelyOnUiThread(final Runnable runnable) {
    getActivity().runOnUiThread(new Runnable() {
      public void run() {
        try {
          runnable.run();
        } catch (Exception e) {
          Log.e("UNITY_BEACON", "Exception on UI thread", e);
        }
      }
    });
  }

  protected void UnitySendMessage(String methodName, String message) {
    UnityPlayer.UnitySendMessage(getClass().getSimpleName(), methodName, message);
  }
}
