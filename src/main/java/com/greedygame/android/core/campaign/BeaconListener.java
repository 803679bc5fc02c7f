package com.greedygame.android.core.campaign;

/**
 * Told whether the campaign that {@link CampaignManager} set up carries beacons.
 */
public interface BeaconListener {

    void onBeaconAvailable();

    void onBeaconNotAvailable();
}
