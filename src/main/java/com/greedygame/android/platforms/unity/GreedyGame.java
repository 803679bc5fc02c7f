/*
 * Connects a Unity game to GreedyGameAgent in both directions. init takes the activity from
 * UnityPlayer.currentActivity and records the name of the Unity GameObject that receives
 * callbacks. It then registers the listeners and starts the agent on the UI thread. The float
 * commands are likewise posted to the UI thread, and the path getters run synchronously. Campaign
 * events go back through UnitySendMessage to that GameObject under the method names GG_onFound,
 * GG_onAvailable, GG_onUnavailable, GG_onError and GG_onProgress. init must come before the other
 * commands, because they dereference the activity it stores.
 */
package com.greedygame.android.platforms.unity;

import android.app.Activity;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.core.campaign.CampaignProgressListener;
import com.greedygame.android.core.campaign.CampaignStateListener;
import com.greedygame.android.core.helper.SDKHelper;
import com.greedygame.android.core.logger.Logger;
import com.unity3d.player.UnityPlayer;

public class GreedyGame {

  private static final String TAG = "GGUnity";

  private static Activity mActivity;
  private static String gameObjectName;

  /**
   * Returns null until init has run, so events arriving before then carry no target object.
   */
  static String getGameObjectName() {
    return gameObjectName;
  }

  public static void LogI(String message) {
    Logger.i(TAG, message);
  }

  /**
   * The object name is stored before the agent starts, so listener callbacks triggered by init
   * already have a target.
   */
  public static void init(String gameObject) {
    mActivity = UnityPlayer.currentActivity;
    SDKHelper.gameEngine = "unity";
    gameObjectName = gameObject;
    // The version string is logged at info level through LogI, unlike the debug messages
    // elsewhere.
    LogI("Agent version " + SDKHelper.getInstance().getSDKVersion());

    // Both listeners are registered before GreedyGameAgent.init within one runnable, so no early
    // event is missed.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        GreedyGameAgent.setCampaignStateListener(mCampaignStateListener);
        GreedyGameAgent.setCampaignProgressListener(mCampaignProgressListener);
        GreedyGameAgent.init(mActivity);
      }
    });

    Logger.d(TAG, "UnityWrapper initialize completed");
  }

  public static void showFloat(final String unitId) {
    Logger.d(TAG, "Showing float unitId: " + unitId);

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        GreedyGameAgent.Float.show(mActivity, unitId);
      }
    });
  }

  public static void removeFloat(final String unitId) {
    Logger.d(TAG, "Removing float unitId: " + unitId);

    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        GreedyGameAgent.Float.remove(unitId);
      }
    });
  }

  public static void removeAllFloat() {
    Logger.d(TAG, "Removing all the float units");

    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        GreedyGameAgent.Float.removeAll();
      }
    });
  }

  public static void showUII(final String unitId) {
    Logger.d(TAG, "GGUnityshowing UII for unitId: " + unitId);

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        GreedyGameAgent.Float.showUII(unitId);
      }
    });
  }

  /**
   * Runs on the caller's thread and returns the agent's path as is.
   */
  public static String getNativeUnitPath(String unitId) {
    String path = GreedyGameAgent.Native.getPath(unitId);
    Logger.d(TAG, "GGUnityPath supplied for native unitId: " + unitId + " - " + path);
    return path;
  }

  public static String getFloatUnitPath(String unitId) {
    String path = GreedyGameAgent.Float.getPath(unitId);
    Logger.d(TAG, "GGUnityPath supplied for float unitId: " + unitId + " - " + path);
    return path;
  }

  public static void forcedExit() {
    Logger.d(TAG, "GGUnityForce closing the game.");
    GreedyGameAgent.forcedExit();
  }

  private static CampaignStateListener mCampaignStateListener = new CampaignStateListener() {
    @Override
    public void onFound() {
      Logger.d(TAG, "Campaign found");
      // State events carry no payload, so an empty string is sent as the message argument.
      UnityPlayer.UnitySendMessage(getGameObjectName(), "GG_onFound", "");
    }
  
    @Override
    public void onAvailable() {
      Logger.d(TAG, "Campaign available");
      UnityPlayer.UnitySendMessage(getGameObjectName(), "GG_onAvailable", "");
    }

    @Override
    public void onError(String msg) {
      Logger.d(TAG, msg);
      // The error text is both logged and forwarded unchanged as the message payload.
      UnityPlayer.UnitySendMessage(getGameObjectName(), "GG_onError", msg);
    }

    @Override
    public void onUnavailable() {
      // This is the only state callback that logs at error level.
      Logger.e(TAG, "Campaign not available");
      UnityPlayer.UnitySendMessage(getGameObjectName(), "GG_onUnavailable", "");
    }
  };

  private static CampaignProgressListener mCampaignProgressListener = new CampaignProgressListener() {
    @Override
    public void onProgress(int progress) {
      Logger.d(TAG, "Campaign " + progress + "% prepared");
      // Unity messages take a string, so the progress is sent in decimal form; for example, 75
      // becomes "75".
      UnityPlayer.UnitySendMessage(getGameObjectName(), "GG_onProgress", Integer.toString(progress));
    }
  };
}
