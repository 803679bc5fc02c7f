/*
 * Turns one JSON beacon definition into a repeating countdown that, each time a period runs out
 * before the expiry time, sends a tracker request to every configured URL. The constructor parses
 * the values through the setters and marks the beacon CANCELLED when it has no URL. start, pause
 * and the timer callbacks then move a BeaconState machine through its states, sharing the
 * remaining time, the run count and the last tick time. Each instance takes a process-wide id from
 * a static counter.
 */
package com.greedygame.android.core.campaign.beacons;

import android.os.CountDownTimer;
import android.util.Log;

import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.requests.TrackerRequest;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Beacon {
    public static final String BEACONS = "beacons";
    private static final int TICK_TIME_MIN = 1000;
    private static final int CHECK_INTERVAL_MIN = 500;
    private static final String TICK_TIME = "tick";
    private static final String CHECK_INTERVAL = "check_tick";
    private static final String EXPIRY = "expiry";
    private static final String URL = "url";
    private static final String REPEAT_COUNT = "repeat_count";
    private static final int MIN_REPEAT_COUNT = 0;
    private static final String TAG = "BecnObj";
    /**
     * Wall-clock time of the most recent onTick; pause measures the time elapsed since then.
     */
    private long mLastTickSystemTime = 0;
    private long mMillisSinceLastTick = 0;
    private static int INDETERMINATE_EXPIRY_VALUE = -1;
    /**
     * Length of one period in ms; it stays at 1000 unless setTimer accepts a larger value.
     */
    private long mTickTime = 1000;
    private CountDownTimer mTimer;
    /**
     * Remaining ms of the current period; start resumes from it, so after a pause it holds the
     * shortened remainder.
     */
    private long mTimeLeft = mTickTime;
    private long mCheckInterval = CHECK_INTERVAL_MIN;
    private int mRunCount;
    /**
     * Number of extra periods after the first, so total periods equal this plus one.
     */
    private int mAllowedRepeatCount = MIN_REPEAT_COUNT;
    /**
     * Absolute wall-clock ms; Long.MAX_VALUE means it never expires and 0 means it is already
     * expired.
     */
    private long mExpiryTime;
    private ArrayList<String> mUrlList = new ArrayList<>();
    private static AtomicInteger mIdGenerator = new AtomicInteger(0);
    /**
     * Ids run 1, 2, 3 in construction order across all instances.
     */
    private int mId = mIdGenerator.addAndGet(1);

    public int getId() {
        return mId;
    }

    private enum BeaconState {
        INITIALISED, RUNNING, PAUSED, CANCELLED, EXPIRED, COMPLETE
    }

    private BeaconState mBeaconState;

    /**
     * A beacon with an empty URL list becomes CANCELLED, which isActive reports as inactive.
     */
    Beacon(JSONObject beaconData) {
        setValues(beaconData);
        Logger.d(TAG, "Initializing Beacon " + mId);
        mBeaconState = BeaconState.INITIALISED;
        if (mUrlList.size() == 0) {
            Logger.d(TAG, "[ERROR] Beacon cancelled because no url has been found.");
            mBeaconState = BeaconState.CANCELLED;
        }
    }

    /**
     * setTimer must run before setCheckInterval because the interval is checked against mTickTime;
     * a missing repeat_count defaults to 0.
     */
    private void setValues(JSONObject beaconData) {
        setTimer(beaconData.optInt(TICK_TIME, TICK_TIME_MIN));
        setCheckInterval(beaconData.optInt(CHECK_INTERVAL, CHECK_INTERVAL_MIN));
        setRepeatCount(beaconData.optInt(REPEAT_COUNT));
        setExpiry(beaconData.optInt(EXPIRY, INDETERMINATE_EXPIRY_VALUE));
        JSONArray urlArray = beaconData.optJSONArray(URL);
        if (urlArray != null) {
            for (int i = 0; i < urlArray.length(); i++) {
                mUrlList.add(urlArray.optString(i));
            }
        }
    }

    private void setCheckInterval(long interval) {
        // Accepts intervals in [500, mTickTime): tick 2000 with check_tick 800 keeps 800, while
        // tick 1000 with check_tick 1500 falls back to 500.
        if (interval >= CHECK_INTERVAL_MIN && interval < mTickTime) {
            mCheckInterval = interval;
        } else {
            mCheckInterval = CHECK_INTERVAL_MIN;
        }
    }

    private void setRepeatCount(int count) {
        if (count >= MIN_REPEAT_COUNT) {
            mAllowedRepeatCount = count;
        } else {
            mAllowedRepeatCount = MIN_REPEAT_COUNT;
        }
    }

    private void setTimer(long tickTime) {
        // Values below 1000 are ignored and the 1000 ms default stays.
        if (tickTime >= TICK_TIME_MIN) {
            mTickTime = tickTime;
            mTimeLeft = mTickTime;
        }
    }

    private void setExpiry(long expiryDuration) {
        // Expiry is a duration counted from construction: 5000 gives now + 5000; -1 never expires;
        // any other negative gives 0, so isExpired is true at once.
        if (expiryDuration == INDETERMINATE_EXPIRY_VALUE) {
            mExpiryTime = Long.MAX_VALUE;
        } else if (expiryDuration >= 0) {
            // Clamps instead of adding, so a huge duration cannot overflow into a negative time.
            if (expiryDuration > Long.MAX_VALUE - System.currentTimeMillis()) {
                mExpiryTime = Long.MAX_VALUE;
            } else {
                mExpiryTime = System.currentTimeMillis() + expiryDuration;
            }
        } else {
            mExpiryTime = 0;
        }
    }

    /**
     * Acts only from INITIALISED, which also resets the run count, or from PAUSED, which resumes
     * with the remaining mTimeLeft; any other state only logs.
     */
    protected synchronized void start() {
        switch (mBeaconState) {
            case INITIALISED:
                mRunCount = MIN_REPEAT_COUNT;
                if (!isExpired()) {
                    runTimer(mTimeLeft);
                } else {
                    mBeaconState = BeaconState.EXPIRED;
                    onExpiry();
                }
                break;
            case PAUSED:
                if (!isExpired()) {
                    runTimer(mTimeLeft);
                } else {
                    mBeaconState = BeaconState.EXPIRED;
                    onExpiry();
                }
                break;
            default:
                Logger.d(TAG, "Beacon " + mId + " start called with a not valid state");
                break;
        }
    }

    /**
     * Each period gets a new CountDownTimer that ticks every mCheckInterval; onFinish chains the
     * next full period by calling runTimer again.
     */
    private void runTimer(long durationMillis) {
        mTimer = new CountDownTimer(durationMillis, mCheckInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // These two values let pause work out how much of the period has been used since
                // the last tick.
                mTimeLeft = millisUntilFinished;
                mLastTickSystemTime = System.currentTimeMillis();
                // Checking on each tick stops an expiring beacon partway through a period instead
                // of waiting for the period to end.
                if (isExpired() && mBeaconState != BeaconState.EXPIRED) {
                    Logger.d(TAG, "Beacon " + mId + " onTick initialize " + millisUntilFinished
                            + " ms left" +
                            "CHECK interval system time" + mLastTickSystemTime);
                    mBeaconState = BeaconState.EXPIRED;
                    onExpiry();
                    mTimer.cancel();
                }
            }

            @Override
            public void onFinish() {
                Logger.d(TAG, "Beacon " + mId + " finished");
                // URLs fire only while the expiry time has not passed, but the run count still
                // advances either way.
                if (mExpiryTime >= System.currentTimeMillis()) {
                    onComplete();
                }
                mTimeLeft = 0;
                mRunCount += 1;
                // With repeat_count 2, mRunCount becomes 1 and then 2, and each time (less than 3)
                // another period starts; at 3 the state becomes COMPLETE.
                if (mRunCount < mAllowedRepeatCount + 1) {
                    runTimer(mTickTime);
                } else if (mRunCount == mAllowedRepeatCount + 1) {
                    mBeaconState = BeaconState.COMPLETE;
                }
            }
        };
        mTimer.start();
        mBeaconState = BeaconState.RUNNING;
    }

    synchronized void pause() {
        Logger.d(TAG, "Beacon " + mId + " paused");
        // Example: the last tick reported 3000 ms left and the pause comes 400 ms later, so 2600
        // ms remain for the resume.
        mMillisSinceLastTick = System.currentTimeMillis()
                - mLastTickSystemTime;
        if (mBeaconState == BeaconState.RUNNING) {
            mTimer.cancel();
            if (mMillisSinceLastTick > 0) {
                mTimeLeft -= mMillisSinceLastTick;
            }
            Log.d(TAG, "cancelling timer with time left" + mTimeLeft + "SECONDS UNTIL PAUSE"
                    + mMillisSinceLastTick);
            mBeaconState = BeaconState.PAUSED;
            Logger.d(TAG, "Beacon " + mId + " has run "
                    + String.valueOf(mRunCount)
                    + " times and shall last for " + String.valueOf(mTimeLeft));
        }
    }

    /**
     * INITIALISED, RUNNING and PAUSED count as active.
     */
    boolean isActive() {
        switch (mBeaconState) {
            case CANCELLED:
            case COMPLETE:
            case EXPIRED:
                return false;
        }
        return true;
    }

    /**
     * Strict comparison, so the beacon still counts as live at the exact expiry millisecond.
     */
    private boolean isExpired() {
        return mExpiryTime < System.currentTimeMillis();
    }

    private void onExpiry() {
        Logger.d(TAG, "Beacon " + mId + " expired at "
                + String.valueOf(System.currentTimeMillis()));
    }

    private void onComplete() {
        // Each URL gets its own TrackerRequest for every completed period.
        for (int i = 0; i < mUrlList.size(); i++) {
            TrackerRequest trackerRequest = new TrackerRequest(mUrlList.get(i));
            trackerRequest.submit();
            Logger.d(TAG, "Beacon " + mId + " time period complete: "
                    + "runCount " + String.valueOf(mRunCount));
        }
    }
}
