/*
 * Owns the campaign's beacons as one process-wide instance. initialize registers it with
 * CampaignManager, and onBeaconAvailable then builds Beacon objects from the campaign's beacon
 * array, keeps the active ones and starts them. After that it stops listening. startSessionBeacons
 * and pauseSessionBeacons run start and pause over the same set, and the isRunning flag turns a
 * repeated start or pause into a no-op.
 */
package com.greedygame.android.core.campaign.beacons;

import com.greedygame.android.core.campaign.BeaconListener;
import com.greedygame.android.core.campaign.CampaignManager;
import com.greedygame.android.core.logger.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconManager implements BeaconListener {
    private static final String TAG = "BecMngr";

    /**
     * Holds only the beacons that were active when they were built; start and pause both iterate
     * it.
     */
    private Set<Beacon> mActiveBeacons;
    /**
     * True between a session start and the next pause.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private BeaconManager() {
        mActiveBeacons = new HashSet<>();
    }

    public static BeaconManager getInstance() {
        return SingleTonHelper.INSTANCE;
    }

    /**
     * Initializes the Beacon Manager
     */
    public void initialize() {
        // Beacons are never loaded unless this runs before the campaign reports them.
        CampaignManager.getInstance().setBeaconListener(this);
    }

    @Override
    public void onBeaconAvailable() {
        JSONArray beaconArray = CampaignManager.getInstance().getCampaign().getBeaconArray();
        // With a null or empty array nothing is built and the listener stays registered.
        if (beaconArray != null && beaconArray.length() != 0) {
            final int LENGTH = beaconArray.length();
            for (int i = 0; i < LENGTH; i++) {
                JSONObject beaconJson = beaconArray.optJSONObject(i);
                if (beaconJson != null) {
                    Logger.d(TAG, beaconJson.toString());
                    Beacon beacon = new Beacon(beaconJson);
                    // Beacons without URLs are CANCELLED and left out here.
                    if (beacon.isActive()) {
                        mActiveBeacons.add(beacon);
                    }
                }
            }
            Logger.d(TAG, "Active beacons: " + mActiveBeacons.size());
            // A session started before the beacons arrived ran none, so they start now.
            isRunning.set(false);
            // The reset lets the compareAndSet succeed; beacons already RUNNING would only log,
            // because Beacon.start ignores that state.
            startSessionBeacons();
            // Unregistering makes loading a one-time event per registration.
            CampaignManager.getInstance().removeBeaconListener();
        } else {
            Logger.d(TAG, "No Beacons available.");
        }
    }

    @Override
    public void onBeaconNotAvailable() {
        CampaignManager.getInstance().removeBeaconListener();
    }

    public synchronized void startSessionBeacons() {
        // A second start with no pause in between finds the flag already true and does nothing.
        if (isRunning.compareAndSet(false, true)) {
            for (Beacon beacon : mActiveBeacons) {
                beacon.start();
                Logger.d(TAG, "Beacon id  " + beacon.getId() + " started.");
            }
        }
    }

    public synchronized void pauseSessionBeacons() {
        // Pauses only if a session was running, and clears the flag for the next start.
        if (isRunning.getAndSet(false)) {
            for (Beacon beacon : mActiveBeacons) {
                beacon.pause();
                Logger.d(TAG, "Beacon id  " + beacon.getId() + " paused.");
            }
        }
    }

    /**
     * The instance is created when this holder class is first initialised, which happens on the
     * first getInstance call.
     */
    private static class SingleTonHelper {
        private static final BeaconManager INSTANCE = new BeaconManager();
    }
}
