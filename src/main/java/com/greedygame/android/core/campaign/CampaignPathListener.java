package com.greedygame.android.core.campaign;

/**
 * Told each time {@link CampaignManager} hands out the path of a unit on disk.
 */
public interface CampaignPathListener {

    /**
     * @param unitId the id of the unit whose path was supplied
     */
    void pathSupplied(String unitId);
}
