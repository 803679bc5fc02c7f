/*
 * Connects a Cocos2d-x game to GreedyGameAgent in both directions. setup stores the activity and
 * GL surface view in static fields, and it must come first, because every method that posts work
 * calls runOnUiThread on the stored activity, which throws a NullPointerException while it is
 * null. init and the float commands are posted to the UI thread, while the path getters run on the
 * caller's thread. Campaign events reach the two listener fields and are queued onto the GL thread
 * through runOnGLThread before the native callbacks are invoked.
 */
package com.greedygame.android.platforms.cocos2dx;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.core.campaign.CampaignProgressListener;
import com.greedygame.android.core.campaign.CampaignStateListener;
import com.greedygame.android.core.helper.SDKHelper;
import com.greedygame.android.core.logger.Logger;

public class GreedyGame {

  private static final String TAG = "GGCocos";

  private static Activity mActivity;
  private static GLSurfaceView sGLSurfaceView = null;

  /**
   * Queues the work on the GL render thread through queueEvent; if setup was never called or was
   * given a null view, the work runs at once on the thread that raised the event.
   */
  private static void runOnGLThread(Runnable runnable) {
    if (sGLSurfaceView != null) {
      sGLSurfaceView.queueEvent(runnable);
    } else {
      Logger.d(TAG, "runOnGLThread sGLSurfaceView is null");
      runnable.run();
    }
  }

  /**
   * A later call replaces both stored references, so only the latest activity and view receive
   * work.
   */
  public static void setup(Activity activity, GLSurfaceView GLView) {
    Logger.d(TAG, "CocosWrapper GreedyGame has started");
    sGLSurfaceView = GLView;
    mActivity = activity;
  }

  public static void init() {
    // Set synchronously, so the engine name is in place before the posted agent init runs on the
    // UI thread.
    SDKHelper.gameEngine = "cocos";
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Both listeners are registered before init is called in the same runnable, so events
        // raised during init already have a receiver.
        GreedyGameAgent.setCampaignStateListener(mCampaignStateListener);
        GreedyGameAgent.setCampaignProgressListener(mCampaignProgressListener);
        GreedyGameAgent.init(mActivity);
      }
    });

    // Logged right after posting, so the agent init may not have run yet.
    Logger.d(TAG, "CocosWrapper init completed");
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
    Logger.d(TAG, "Removing all the float unit");
  
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        GreedyGameAgent.Float.removeAll();
      }
    });
  }

  public static void showUII(final String unitId) {
    Logger.d(TAG, "Showing UII for unitId: " + unitId);

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        GreedyGameAgent.Float.showUII(unitId);
      }
    });
  }

  /**
   * Calls the agent directly on the caller's thread and returns its result unchanged, without
   * posting to the UI thread.
   */
  public static String getNativeUnitPath(String unitId) {
    String path = GreedyGameAgent.Native.getPath(unitId);
    Logger.d(TAG, "Path supplied for native unitId: " + unitId + " - " + path);
    return path;
  }

  public static String getFloatUnitPath(String unitId) {
    String path = GreedyGameAgent.Float.getPath(unitId);
    Logger.d(TAG, "Path supplied for float unitId: " + unitId + " - " + path);
    return path;
  }

  public static void forcedExit() {
    Logger.d(TAG, "Force closing the game.");
    GreedyGameAgent.forcedExit();
  }

  /**
   * These native methods are invoked only from the listeners below, wrapped in runOnGLThread.
   */
  public static native void onProgress(int progress);

  public static native void onFound();

  public static native void onAvailable();

  public static native void onUnavailable();

  public static native void onError(String msg);

  // Listener callbacks forward to the native side on the GL thread
  private static CampaignStateListener mCampaignStateListener = new CampaignStateListener() {
    // Each state callback logs and then forwards to the native method of the same name on the GL
    // thread.
    @Override
    public void onFound() {
      Logger.d(TAG, "Campaign found");
      runOnGLThread(new Runnable() {
        @Override
        public void run() {
          GreedyGame.onFound();
        }
      });
    }
  
    @Override
    public void onUnavailable() {
      Logger.d(TAG, "Campaign not available");
      runOnGLThread(new Runnable() {
        @Override
        public void run() {
          GreedyGame.onUnavailable();
        }
      });
    }
  
    @Override
    public void onAvailable() {
      Logger.d(TAG, "Campaign available");
      runOnGLThread(new Runnable() {
        @Override
        public void run() {
          GreedyGame.onAvailable();
        }
      });
    }

    // Unlike the other callbacks it logs nothing; msg is declared final so the runnable can
    // capture it and pass it on unchanged.
    @Override
    public void onError(final String msg) {
      runOnGLThread(new Runnable() {
        @Override
        public void run() {
          GreedyGame.onError(msg);
        }
      });
    }
  };

  /**
   * progress is declared final for capture by the runnable; for example, 40 is logged as "Campaign
   * 40% prepared" and 40 is then passed to the native onProgress.
   */
  private static CampaignProgressListener mCampaignProgressListener = new CampaignProgressListener() {
    @Override
    public void onProgress(final int progress) {
      Logger.d(TAG, "Campaign " + progress + "% prepared");
      runOnGLThread(new Runnable() {
        @Override
        public void run() {
          GreedyGame.onProgress(progress);
        }
      });
    }
  };
}
