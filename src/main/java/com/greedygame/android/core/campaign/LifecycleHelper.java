/*
 * Registers one instance as the app's activity lifecycle callbacks and reacts to each activity
 * coming and going. On resume it records the activity name, schedules a delayed refresh of display
 * metrics and float units, starts session beacons and, when the lifecycle flag is on, sends a
 * start event. On pause it pauses session beacons and, when the flag is on, sends a stop event.
 * register must be given a context that is an Application, since it is cast to one.
 */
package com.greedygame.android.core.campaign;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.greedygame.android.core.campaign.beacons.BeaconManager;
import com.greedygame.android.core.campaign.units.floatunit.FloatUnitManager;
import com.greedygame.android.core.helper.DisplayHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.RequestConstants;
import com.greedygame.android.core.network.requests.EventRequest;

/**
 * Helps in registering activity lifecycle callbacks on  {@link android.os.Build.VERSION_CODES#ICE_CREAM_SANDWICH}
 * and above
 */
public final class LifecycleHelper implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "LfcHlpr";
    /**
     * Static, so it is shared by every instance; it stays null until the first resume or a
     * setActivityName call.
     */
    private static String mActivityName;
    private static final int ORIENTATION_RECOGNITION_WAIT = 500;
    private boolean registered = false;
    private boolean lifecycleFlag = true;

    private LifecycleHelper() {

    }

    /**
     * Registers the lifecycle callbacks
     *
     * @param context       the application context
     * @param lifecycleFlag the flag for recording lifecycle events
     */

    synchronized void register(final Context context, boolean lifecycleFlag) {
        // The registered guard turns later calls into no-ops, so the lifecycleFlag from the first
        // successful call is the one kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !registered) {

            Logger.d(TAG, "Lifecycle callbacks registered");

            ((Application) context).registerActivityLifecycleCallbacks(this);
            registered = true;
            this.lifecycleFlag = lifecycleFlag;
        }
    }

    public static LifecycleHelper getInstance() {
        return SingleTonHelper.INSTANCE;
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        // Metrics are saved at creation and saved again after each resume, once the delay has
        // passed.
        DisplayHelper.saveMetrics(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Name of the last resumed activity
        mActivityName = activity.getClass().getSimpleName();
        // The post runs on the content view's handler after 500 ms, and the runnable holds the
        // activity until then.
        activity.findViewById(android.R.id.content).postDelayed(new Runnable() {
            @Override
            public void run() {
                DisplayHelper.saveMetrics(activity);
                FloatUnitManager.getInstance().refresh();
            }
        }, ORIENTATION_RECOGNITION_WAIT);

        // Uses the flag saved at registration; it is true until register sets it.
        if (lifecycleFlag) {
            recordEvent(RequestConstants.EventType.GGSTART, activity.getClass().getSimpleName());
        }

        BeaconManager.getInstance().startSessionBeacons();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (lifecycleFlag) {
            recordEvent(RequestConstants.EventType.GGSTOP, activity.getClass().getSimpleName());
        }

        BeaconManager.getInstance().pauseSessionBeacons();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void recordEvent(RequestConstants.EventType eventType, String activity) {
        Logger.d(TAG, "Recording event: " + eventType + " for activity: " + activity);
        EventRequest eventRequest = new EventRequest(eventType);
        eventRequest.addParams("activity", activity);
        eventRequest.submit();
    }

    public void setActivityName(String activityName) {
        mActivityName = activityName;
    }

    public String getActivityName() {
        return mActivityName;
    }

    private static final class SingleTonHelper {
        private static final LifecycleHelper INSTANCE = new LifecycleHelper();
    }
}
