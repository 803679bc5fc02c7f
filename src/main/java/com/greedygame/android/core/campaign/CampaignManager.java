package com.greedygame.android.core.campaign;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.greedygame.android.core.helper.SDKHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.VolleyMan;
import com.greedygame.android.core.network.requests.DownloadRequest;
import com.greedygame.android.core.utilities.DefaultConcurrentHashMap;
import com.greedygame.android.core.utilities.FileUtils;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Singleton that takes a Campaign, saves each asset's unit file to storage, tracks progress and
 * moves through CampaignState while notifying state, progress, beacon and path listeners. Once
 * NOT_AVAILABLE has been dispatched, AVAILABLE is never dispatched afterwards.
 */
public class CampaignManager implements DownloadRequest.DownloadListenerInterface {

    /**
     * Logging TAG for this class
     */
    private static final String TAG = "CmpMngr";
    private static final String UNITS_PATH_PREFIX = "greedygame";
    private static final String UNITS_PATH_SUFFIX = "units";
    private List<CampaignStateListener> mStateListenerList =
            Collections.synchronizedList(new ArrayList<CampaignStateListener>());
    private final Object mStateLock = new Object();
    private Object mBeaconListenerLock = new Object();
    private CampaignPathListener mCampaignPathListener = null;
    private Campaign mCampaign = null;
    private BeaconListener mBeaconListener = null;
    /**
     * Set on the first not-available dispatch and never reset. It blocks any later available
     * dispatch, including one from downloads that finish afterwards.
     */
    private boolean isUnavailableSent = false;
    /**
     * Maps unit id to its file path on disk. An entry is written before the file exists, so
     * getPath can serve it once the campaign is available.
     */
    private DefaultConcurrentHashMap<String, String> mUnitDiskMap =
            new DefaultConcurrentHashMap<String, String>();
    private CampaignState mState = CampaignState.INITIALIZED;
    private List<CampaignProgressListener> mProgressListenerList =
            Collections.synchronizedList(new ArrayList<CampaignProgressListener>());
    private final Object mPathLock = new Object();
    private final Object mProgressLock = new Object();
    /**
     * Number of units finished, whether downloaded now or already on disk. setCampaign resets it
     * to 0.
     */
    private int mUnitDownloadCount;
    private int mUnitTotalCount;
    private Context mContext;

    private CampaignManager() {
        // Empty private constructor
    }

    /**
     * Gets the singleton instance of this class
     *
     * @return the singleton instance
     */
    public static synchronized CampaignManager getInstance() {
        // The holder class is initialized on first access, so the instance is created lazily.
        return SingletonHelper.INSTANCE;
    }

    /**
     * Called once per finished unit, including synchronously from setCampaign for files already on
     * disk, so the count can reach the total before setCampaign returns. Activation happens only
     * when the count exactly equals mUnitTotalCount.
     */
    @Override
    public synchronized void onDone(String unitId, byte[] dataArray) {
        {
            mUnitDownloadCount++;
            Logger.d(TAG, "Asset download count: " + mUnitDownloadCount);
            publishProgress();

            // All units are downloaded
            if (mUnitDownloadCount == mUnitTotalCount) {
                activateCampaign();
                activateBeacons();
            }
        }
    }

    /**
     * A single failed unit makes the whole campaign unavailable. A null error is handled the same
     * way.
     */
    @Override
    public synchronized void onError(VolleyError ve) {
        if (ve != null) {
            Logger.d(TAG, "[ERROR] VolleyError while downloading the campaign " + ve.getMessage());
        } else {
            Logger.d(TAG, "[ERROR] VolleyError while downloading the campaign with null error");
        }

        dispatchCampaignNotAvailable();
    }

    @Override
    public void onFileError() {
        Logger.d(TAG, "[ERROR] FileError while volley response was successful, file download failed.");
        dispatchCampaignNotAvailable();
    }

    /**
     * Publishes the progress of the unit download to the progress listeners
     */
    private synchronized void publishProgress() {
        // Integer percent, rounded down: 3 of 4 units gives 75 and 1 of 3 gives 33.
        // mUnitTotalCount must be non-zero. setCampaign only reaches onDone for a non-empty asset
        // list.
        int progress = (mUnitDownloadCount * 100) / (mUnitTotalCount);
        synchronized (mProgressLock) {
            if (mProgressListenerList != null) {
                // Iterates over a copy so listeners can add or remove themselves during the
                // callback.
                for (CampaignProgressListener listener : new ArrayList<>(mProgressListenerList)) {
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            }
        }
        Logger.d(TAG, mUnitDownloadCount + "/" + mUnitTotalCount + " units downloaded. Progress: " + progress + "%");
    }

    /**
     * Dispatches the event that this {@link com.greedygame.android.core.campaign.Campaign} has been found
     */
    private synchronized void dispatchCampaignFound() {
        mState = CampaignState.FOUND;
        synchronized (mStateLock) {
            if (mStateListenerList != null) {
                Logger.i(TAG, "Campaign " + mCampaign.getId() + " found.");
                if (Logger.DEBUG) {
                    Toast.makeText(mContext, "Campaign " + mCampaign.getId() + " found",
                            Toast.LENGTH_SHORT).show();
                }
                for (CampaignStateListener listener : new ArrayList<>(mStateListenerList)) {
                    if (listener != null) {
                        listener.onFound();
                    }
                }
            }
        }
    }

    /**
     * Dispatches the event that this {@link com.greedygame.android.core.campaign.Campaign} is still unavailable
     */
    private synchronized void dispatchCampaignNotAvailable() {
        // The body runs at most once per manager. Later calls leave state and listeners untouched.
        if (!isUnavailableSent) {
            mState = CampaignState.NOT_AVAILABLE;
            synchronized (mStateLock) {
                if (Logger.DEBUG) {
                    Toast.makeText(mContext, "No Campaign available or not able to make a campaign.",
                            Toast.LENGTH_SHORT).show();
                }

                if (mStateListenerList != null) {
                    Logger.i(TAG, "No Campaign available at the moment.");

                    for (CampaignStateListener listener : new ArrayList<>(mStateListenerList)) {
                        listener.onUnavailable();
                    }
                }
            }
            // Removing the state listeners to avoid mem leaks
            removeStateListeners();
            // Both lists become null, so later add calls are silently ignored for the rest of the
            // process.
            removeProgressListeners();
        }
        isUnavailableSent = true;
    }

    /**
     * Dispatches the event that this {@link com.greedygame.android.core.campaign.Campaign} is now available
     */
    private synchronized void dispatchCampaignAvailable() {
        // Suppressed once not-available was sent, for example when one download failed but the
        // others still complete.
        if (!isUnavailableSent) {
            mState = CampaignState.AVAILABLE;
            synchronized (mStateLock) {
                Logger.i(TAG, "Campaign " + getActiveCampaignId() + " active.");
                if (Logger.DEBUG) {
                    Toast.makeText(mContext,
                            mCampaign.getId() + " active. " + mCampaign.getFloatCount() + "F" + mCampaign.getNativeCount() + "N",
                            Toast.LENGTH_SHORT).show();
                }

                if (mStateListenerList != null) {
                    for (CampaignStateListener listener : new ArrayList<>(mStateListenerList)) {
                        if (listener != null) {
                            listener.onAvailable();
                        }
                    }
                }
            }

            // Removing the state listeners to avoid mem leaks
            removeStateListeners();
            removeProgressListeners();
        }
    }

    /**
     * Removes the state listeners to avoid mem leaks
     */
    private void removeStateListeners() {
        synchronized (mStateLock) {
            if (mStateListenerList != null) {
                mStateListenerList.clear();
                mStateListenerList = null;
            }
        }
    }

    /**
     * Removes the progress listeners to avoid mem leaks
     */
    private void removeProgressListeners() {
        synchronized (mProgressLock) {
            if (mProgressListenerList != null) {
                mProgressListenerList.clear();
                mProgressListenerList = null;
            }
        }
    }

    /**
     * Gets the path for units of this campaign
     *
     * @return the path of the units folder, relative to the storage base path
     */
    private String getCampaignBasePath() {
        // Relative path of the form "greedygame/<id>/units". With id "c1" on Android this gives
        // "greedygame/c1/units", resolved against the SDK storage base path.
        return UNITS_PATH_PREFIX + File.separator + mCampaign.getId() + File.separator + UNITS_PATH_SUFFIX;
    }

    /**
     * Sets the {@link android.content.Context} for this campaign
     *
     * @param context the {@link android.content.Context}
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Entry point for a parsed campaign. An empty id leads to not-available plus beacon handling.
     * Otherwise the campaign is dispatched as found and stale folders are cleared. Each asset is
     * then counted as done if its file exists, queued for download, or ends the setup on an empty
     * path.
     */
    public void setCampaign(Campaign campaign) {
        this.mCampaign = campaign;
        // No campaign ID present
        if (TextUtils.isEmpty(this.mCampaign.getId())) {
            Logger.d(TAG, "[ERROR] Campaign received with no campaign id.");
            // Dispatching this as this campaign is not available.
            dispatchCampaignNotAvailable();

            activateBeacons();

        } else {
            // Dispatching campaign found
            dispatchCampaignFound();

            // Runs after FOUND is dispatched and before any download starts. Deletion happens on
            // its own thread and leaves the current campaign's folder alone.
            clearIfCampaignUpdate();

            ArrayList<Asset> assetsList = campaign.getAssetsList();
            // Total and counter are set before the loop because onDone may run synchronously
            // inside it.
            mUnitTotalCount = assetsList.size();
            mUnitDownloadCount = 0;

            // Overrides the FOUND state set by dispatchCampaignFound.
            mState = CampaignState.DOWNLOADING;

            if (assetsList.size() > 0) {
                for (Asset ad : assetsList) {
                    String unitId = ad.getUnitData().getId();
                    String fileName = ad.getUnitData().getFileName();
                    String destinationPath =
                            FileUtils.getPath(new File(SDKHelper.getInstance().getStorageBasePath(),
                                    getCampaignBasePath()), fileName);
                    if (!TextUtils.isEmpty(destinationPath)) {
                        mUnitDiskMap.put(unitId, destinationPath);
                    }
                    // An empty path stops the loop: remaining assets are neither counted nor
                    // downloaded, and downloads already queued can no longer make the campaign
                    // available.
                    if (TextUtils.isEmpty(destinationPath)) {
                        onError(new VolleyError("The downloaded path of the unit becomes null"));
                        break;
                    } else if (FileUtils.checkFileExists(destinationPath)) {
                        Logger.d(TAG, "Unit " + unitId + " already downloaded");
                        // Counts a unit already on disk without a network request. onDone does not
                        // read its arguments.
                        onDone("", null);
                    } else {
                        String creativeUrl = ad.getUnitData().getCreativeUrl().toString();

                        Logger.d(TAG, "Downloading the unitId: " + unitId);
                        // This manager receives onDone, onError or onFileError for the request.
                        DownloadRequest downloadRequest = new DownloadRequest(creativeUrl, this);
                        downloadRequest.setDownloadPath(destinationPath);
                        downloadRequest.submit();
                    }
                }
            } else {
                Logger.d(TAG, "Campaign has no assets, sending Campaign available. Registering lifecycle callbacks.");

                // Reports 100 directly. publishProgress would divide by a zero unit total here and
                // throw ArithmeticException.
                synchronized (mProgressLock) {
                    if (mProgressListenerList != null) {
                        for (CampaignProgressListener listener : new ArrayList<>(mProgressListenerList)) {
                            if (listener != null) {
                                listener.onProgress(100);
                            }
                        }
                    }
                }

                activateCampaign();
                activateBeacons();
            }
        }
    }

    /**
     * Activates the beacons of this campaign and notifies the beacon activation listeners
     */
    private void activateBeacons() {
        // The listener gets exactly one of not-available or available. With no listener set,
        // lifecycle registration here is skipped too. activateCampaign also registers, and
        // LifecycleHelper ignores repeat calls.
        if (getCampaign().getBeaconArray() == null || getCampaign().getBeaconArray().length() == 0) {
            Logger.d(TAG, "No beacons found in campaign. Not activating beacons. Removing ");
            if (mBeaconListener != null) {
                mBeaconListener.onBeaconNotAvailable();
            }
        } else if (mBeaconListener != null) {
            mBeaconListener.onBeaconAvailable();

            LifecycleHelper.getInstance().register(mContext, mCampaign.getLifecycleFlag());
        }
    }

    /**
     * Gets the {@link com.greedygame.android.core.campaign.Asset} specified by the unit id<br>
     * Returns <code>null</code> if no campaign is set
     *
     * @param unitId the id of the unit
     * @return the {@link com.greedygame.android.core.campaign.Asset} or <code>null</code>
     */
    public Asset getAsset(String unitId) {
        return (null != mCampaign) ? mCampaign.getAssetById(unitId) : null;
    }

    /**
     * If the received Campaign is an updation of the existing campaign, then
     * contents of the pre-existing campaign are removed
     */
    private synchronized void clearIfCampaignUpdate() {
        // Lists entries directly under "<storage base>/greedygame".
        File basePath = new File(SDKHelper.getInstance().getStorageBasePath(), UNITS_PATH_PREFIX);
        final File[] updatedFiles = basePath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Keeps names that start with getBaseId() but differ, ignoring case, from the
                // current id, so the active campaign's folder is never deleted.
                return filename.startsWith(mCampaign.getBaseId()) && !filename.equalsIgnoreCase(mCampaign.getId());
            }
        });

        // listFiles returns null when the folder is missing or unreadable. Nothing is deleted
        // then.
        if (null != updatedFiles && updatedFiles.length > 0) {
            Logger.d(TAG, "Found updated campaign, deleting");
            // Deletion runs off the calling thread. setCampaign does not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (File file : updatedFiles) {
                        FileUtils.delete(file);
                    }
                }
            }).start();
        }
    }

    /**
     * Method to get the name of the last resumed activity
     *
     * @return Activity Name
     */
    public String getActivityName() {
        return LifecycleHelper.getInstance().getActivityName();
    }

    /**
     * Gets the unique identifier of the campaign that is currently active
     *
     * @return The ID of the campaign if found or <code>null</code> if no campaigns are available
     */
    public String getActiveCampaignId() {
        return hasCampaign() ? mCampaign.getId() : null;
    }

    /**
     * Gets the {@link com.greedygame.android.core.campaign.Campaign} set on this manager
     *
     * @return The {@link com.greedygame.android.core.campaign.Campaign} or <code>null</code> if no campaign is set
     */
    public Campaign getCampaign() {
        return mCampaign;
    }

    /**
     * Gets the path of the saved unit specified by the <code>id</code>
     *
     * @param id the id of the unit
     * @return the path of the unit or <code>null</code> if the unit is not available in the disk
     */
    public String getPath(String id) {
        String path = null;
        // Paths are handed out only once the campaign is AVAILABLE. The result is null for an
        // empty id or for a file no longer on disk.
        if (mState == CampaignState.AVAILABLE
                && !TextUtils.isEmpty(id)) {
            path = mUnitDiskMap.get(id);
            if (!FileUtils.checkFileExists(path)) {
                path = null;
            } else {
                // Each successful lookup notifies the path listener, which drives impression
                // tracking.
                synchronized (mPathLock) {
                    if (mCampaignPathListener != null) {
                        mCampaignPathListener.pathSupplied(id);
                    }
                }
            }
            Logger.d(TAG, "Returning Path for the unitId: " + id + " - " + path);
        }
        return path;
    }

    /**
     * Gets the campaign session id
     *
     * @return The session id of the campaign. Returns an empty string if no campaign is initialized
     */
    public String getSessionId() {
        return hasCampaign() ? mCampaign.getSessionId() : "";
    }

    /**
     * Activates this {@link com.greedygame.android.core.campaign.Campaign}
     */
    private synchronized void activateCampaign() {
        // Guards against repeated activation re-registering and re-dispatching.
        if (mState == CampaignState.AVAILABLE) {
            Logger.d(TAG, "Campaign already active.");
        } else {
            // Lifecycle callbacks are registered before listeners learn the campaign is available.
            LifecycleHelper.getInstance().register(mContext, mCampaign.getLifecycleFlag());
            dispatchCampaignAvailable();
        }
    }

    /**
     * Adds a {@link com.greedygame.android.core.campaign.CampaignStateListener} for listening to {@link com.greedygame.android.core.campaign.Campaign state} changes
     *
     * @param listener the {@link com.greedygame.android.core.campaign.CampaignStateListener} to be added
     */
    public void addStateChangeListener(CampaignStateListener listener) {
        synchronized (mStateLock) {
            if (listener != null && mStateListenerList != null) {
                mStateListenerList.add(listener);
                // Passing through a LinkedHashSet drops a listener added twice while keeping
                // first-insertion order.
                mStateListenerList = new ArrayList<>(new LinkedHashSet<>(mStateListenerList));
            }
        }
    }

    /**
     * Removes a {@link com.greedygame.android.core.campaign.CampaignStateListener} from listening to {@link com.greedygame.android.core.campaign.Campaign state} changes
     *
     * @param listener the {@link com.greedygame.android.core.campaign.CampaignStateListener} to be removed
     */
    public void removeStateChangeListener(CampaignStateListener listener) {
        synchronized (mStateLock) {
            if (listener != null && mStateListenerList != null) {
                mStateListenerList.remove(listener);
            }
        }
    }

    public void addProgressListener(CampaignProgressListener listener) {
        synchronized (mProgressLock) {
            if (listener != null && mProgressListenerList != null) {
                mProgressListenerList.add(listener);
                // Passing through a LinkedHashSet drops a listener added twice while keeping
                // first-insertion order.
                mProgressListenerList = new ArrayList<>(new LinkedHashSet<>(mProgressListenerList));
            }
        }
    }

    /**
     * Removes a {@link com.greedygame.android.core.campaign.CampaignProgressListener} from listening to {@link com.greedygame.android.core.campaign.Campaign parse} progress changes
     *
     * @param listener the {@link com.greedygame.android.core.campaign.CampaignProgressListener} to be removed
     */
    public void removeProgressListener(CampaignProgressListener listener) {
        synchronized (mProgressLock) {
            if (listener != null && mProgressListenerList != null) {
                mProgressListenerList.remove(listener);
            }
        }
    }

    /**
     * Sets the {@link com.greedygame.android.core.campaign.CampaignPathListener} specified
     *
     * @param listener the {@link com.greedygame.android.core.campaign.CampaignPathListener}
     */
    void setPathListener(CampaignPathListener listener) {
        synchronized (mPathLock) {
            // The check is on the parameter. A null argument leaves the current listener in
            // place.
            if (listener != null) {
                this.mCampaignPathListener = listener;
            }
        }
    }

    /**
     * Removes the {@link com.greedygame.android.core.campaign.CampaignPathListener}
     */
    void removePathListener() {
        synchronized (mPathLock) {
            this.mCampaignPathListener = null;
        }
    }

    /**
     * Adds the a {@link com.greedygame.android.core.campaign.BeaconListener} for listening
     * to beacon activation changes
     *
     * @param listener the {@link com.greedygame.android.core.campaign.BeaconListener}
     */
    public void setBeaconListener(BeaconListener listener) {
        synchronized (mBeaconListenerLock) {
            // Null is ignored. Use removeBeaconListener to clear the listener.
            if (listener != null) {
                mBeaconListener = listener;
            }
        }
    }

    /**
     * Removes the {@link com.greedygame.android.core.campaign.BeaconListener} for listening
     * to beacon activation changes
     */
    public void removeBeaconListener() {
        synchronized (mBeaconListenerLock) {
            mBeaconListener = null;
        }
    }

    /**
     * Tells if the manager has an active campaign and is ready to be consumed
     *
     * @return <code>true</code> if a campaign is available and <code>false</code> otherwise
     */
    public boolean hasCampaign() {
        // True only in AVAILABLE. FOUND and DOWNLOADING count as having no campaign.
        return mState == CampaignState.AVAILABLE;
    }

    /**
     * The states of the campaign downloading process
     */
    private enum CampaignState {
        /**
         * Initialized state
         */
        INITIALIZED,
        /**
         * Campaign found
         */
        FOUND,
        /**
         * Downloading campaign contents
         */
        DOWNLOADING,
        /**
         * Campaign units are available
         */
        AVAILABLE,
        /**
         * No campaign available
         */
        NOT_AVAILABLE
    }

    /**
     * Singleton helper
     */
    private static class SingletonHelper {
        /**
         * Singleton instance of Outer class
         */
        private static final CampaignManager INSTANCE = new CampaignManager();
    }
}
