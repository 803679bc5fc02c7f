/*
 * Keeps float unit views on screen for campaign units: show() wraps a unit's FloatUnitLayout in a
 * master FrameLayout added to the activity content, while create() builds a layout for the caller
 * to place itself. Size and position come from getFloatParams(), which turns the asset's unit data
 * into frame params whose margins keep the unit on screen. Once initialize() registers the single
 * instance with CampaignManager, onAvailable() reapplies params and reloads each shown unit from
 * its campaign path, and onUnavailable() removes every shown unit. The shown map and the master
 * view map share unitId keys and are written and cleared together; the create map is kept apart,
 * and only remove(unitId) clears it.
 */
package com.greedygame.android.core.campaign.units.floatunit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.greedygame.android.core.campaign.Asset;
import com.greedygame.android.core.campaign.CampaignManager;
import com.greedygame.android.core.campaign.CampaignStateListener;
import com.greedygame.android.core.campaign.units.UnitData;
import com.greedygame.android.core.helper.DisplayHelper;
import com.greedygame.android.core.helper.ViewHelper;
import com.greedygame.android.core.logger.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Float Unit Manager - Float unit display service
 */
public class FloatUnitManager implements CampaignStateListener {

  //--------------------------------------CONSTANTS---------------------------------------------//

  private static final String TAG = "FltUMgr";

  //-------------------------------------VARIABLES----------------------------------------------//

  /** Hash map of all the FloatUnit Layouts to be displayed */
  private ConcurrentHashMap<String, FloatUnitLayout> mFloatUnitMap;

  /** Hashmap of all Float units which has been created manually */
  private ConcurrentHashMap<String,FloatUnitLayout> mFloatUnitCreateMap;

  /** Hashmap of all the Master views which can be activated and added to the activity */
  private ConcurrentHashMap<String,FrameLayout> mMasterViewMap;

  //------------------------------------CONSTRUCTOR----------------------------------------------//
  /** Initialize the variables */
  private FloatUnitManager() {
    // Concurrent maps matter because removeAll() deletes entries through remove() while iterating;
    // their weakly consistent iterators throw no ConcurrentModificationException.
    mFloatUnitMap = new ConcurrentHashMap<>();
    mFloatUnitCreateMap = new ConcurrentHashMap<>();
    mMasterViewMap = new ConcurrentHashMap<>();
  }

  //------------------------------------INITIALIZATION-------------------------------------------//

  /** Initialize the Float Unit Manager */
  public void initialize() {
    // Without this registration onAvailable() and onUnavailable() never run, so shown units are
    // neither reloaded nor cleared when the campaign changes.
    CampaignManager.getInstance().addStateChangeListener(this);
  }

  //--------------------------------CAMPAIGN STATE CALLBACKS-------------------------------------//

  @Override
  public void onFound() {

  }

  @Override
  public void onUnavailable() {
    // The shown units are taken off screen with their master views, so onAvailable() and
    // refresh() stop touching them and nothing stays attached.
    removeAll();
  }

  @Override
  public void onAvailable() {
    // Each shown unit gets params from its current asset set on its master view, then is
    // reconfigured with the campaign path for its unitId and shown again; a missing master view or
    // asset leaves the old params in place.
    CampaignManager campaignManager = CampaignManager.getInstance();
    Asset asset;
    FloatUnitLayout flU;
    FrameLayout masterView;
    FrameLayout.LayoutParams finalParams;

    for(Map.Entry<String,FloatUnitLayout> entry : mFloatUnitMap.entrySet()) {
      String unitId = entry.getKey();
      masterView = mMasterViewMap.get(unitId);

      if(masterView != null) {
        finalParams = getFloatParams(masterView.getContext(),
                campaignManager.getAsset(unitId));

        if(finalParams != null) {
          masterView.setLayoutParams(finalParams);
        }
      }

      flU = entry.getValue();
      flU.configure(campaignManager.getPath(unitId));
      flU.show();

    }
  }

  @Override
  public void onError(String e) {

  }

  //---------------------------------------HELPER METHODS----------------------------------------//

  /** Reapply the float params to the master views managed here */
  public void refresh() {
    // The master view is looked up by the layout's own getUnitId() rather than the map key, and
    // unlike onAvailable() the unit is not reconfigured.
    FloatUnitLayout flU;
    FrameLayout masterV;
    FrameLayout.LayoutParams finalParams;

    for(Map.Entry<String,FloatUnitLayout> entry : mFloatUnitMap.entrySet()) {
      flU = entry.getValue();
      CampaignManager campaignManager = CampaignManager.getInstance();
      String currUnitId = flU.getUnitId();

      masterV = mMasterViewMap.get(currUnitId);

      if(masterV != null) {
        Logger.d(TAG,"UnitId: "+ currUnitId + " is managed by us");
        finalParams = getFloatParams(masterV.getContext(), campaignManager.getAsset(currUnitId));


        if(finalParams != null) {
          masterV.setLayoutParams(finalParams);
        }

      }
    }
  }

  /** Remove all the float units currently displayed */
  public void removeAll() {
    for(Map.Entry<String,FloatUnitLayout> entry : mFloatUnitMap.entrySet()) {
      remove(entry.getKey());
    }
  }

  /** Show a Float Unit View */
  public FloatUnitLayout show(Activity activity, String unitId) {

    FrameLayout            parentFrame;
    FrameLayout.LayoutParams frLp;
    FrameLayout            masterV;
    FloatUnitLayout        flU = null;

    // Match for Sdk version in order to avoid FloatUnitLayout creation on unsupport versions
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      Logger.e(TAG,"FloatUnitLayout cannot be initialized in an unsupported SDK version");
      // Null is returned here and for bad arguments, so callers must check the result.
      return flU;
    }

    if(activity == null || TextUtils.isEmpty(unitId)) {
      Logger.e(TAG,"Float unit create called with null Activity or invalid unitId");
      return flU;
    }

    CampaignManager campaignManager = CampaignManager.getInstance();

    // A unit already shown keeps its layout: its master frame (the layout's parent) is detached
    // and added back to this activity with freshly computed params.
    if(mFloatUnitMap.containsKey(unitId)) {
      flU = mFloatUnitMap.get(unitId);
      ViewParent vParent = flU.getParent();

      if(vParent != null && vParent instanceof FrameLayout) {
        parentFrame = (FrameLayout)flU.getParent();
        ViewHelper.removeFromParent(parentFrame);
      } else {
        parentFrame = new FrameLayout(activity);
      }

      // A null asset gives null params, and the frame then fills the content area on both axes.
      ViewGroup.LayoutParams layoutParams = getFloatParams(activity.getApplicationContext(),
          campaignManager.getAsset(unitId));

      if(layoutParams == null) {
        layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
      }
      activity.addContentView(parentFrame, layoutParams);

      mMasterViewMap.put(unitId, parentFrame);
      mFloatUnitMap.put(unitId, flU);

    } else {
      // Create a master view and a float unit view
      masterV = new FrameLayout(activity);
      frLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);

      flU = new FloatUnitLayout(activity, unitId);
      flU.configure(campaignManager.getPath(unitId));
      flU.show();

      ViewHelper.generateViewId(flU);
      masterV.addView(flU, frLp);

      ViewGroup.LayoutParams layoutParams = getFloatParams(activity.getApplicationContext(),
          campaignManager.getAsset(unitId));

      if(layoutParams == null) {
        layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
      }

      activity.addContentView(masterV, layoutParams);

      // The master frame is stored under unitId so onAvailable() and refresh() can resize it;
      // remove() reaches it through the layout's parent instead.
      mMasterViewMap.put(unitId, masterV);
      mFloatUnitMap.put(unitId, flU);

    }

    return flU;
  }

  /** Create an instance of the Float Unit Layout and put it into the create map */
  public FloatUnitLayout create(Context context, String unitId) {
    // The layout built here is not added to any view; the caller places it, and remove(unitId) or
    // a later create() for the same id tears it down.
    FloatUnitLayout flU = null;

    // Match for Sdk version in order to avoid FloatUnitLayout creation on unsupport versions
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      Logger.e(TAG,"FloatUnitLayout cannot be initialized in an unsupported SDK version");
      return flU;
    }

    if(context != null && !TextUtils.isEmpty(unitId)) {
      CampaignManager campaignManager = CampaignManager.getInstance();

        // An earlier layout for this id is torn down and detached before a new one replaces it in
        // the map.
        if(mFloatUnitCreateMap.containsKey(unitId)) {
          flU = mFloatUnitCreateMap.get(unitId);
          flU.remove();
          ViewHelper.removeFromParent(flU);
        }

        flU = new FloatUnitLayout(context, unitId);
        flU.configure(campaignManager.getPath(unitId));
        flU.show();

      ViewHelper.generateViewId(flU);
      mFloatUnitCreateMap.put(unitId, flU);

    } else {
      Logger.e(TAG,"Supply valid context and unitId");
    }

    return flU;
  }

  /** Get the float params */
  private FrameLayout.LayoutParams getFloatParams(Context context, Asset asset) {
    // Width and height are unit data dp converted to px. x and y are read as percentages of the
    // screen and taken as the unit's centre, which is clamped so the unit stays on screen and then
    // turned into left and top margins. For example, with screen width 1080, width 200 and x 95:
    // centre 1026 is cut to 980 (1080 - 100), giving leftMargin 880 so the right edge meets the
    // screen edge; x 0 gives centre 0, raised to 100, so margin 0.
    FrameLayout.LayoutParams floatParams = null;

    // Obtain the float params and return them
    if(context != null && asset != null) {
      floatParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);

      UnitData unitData = asset.getUnitData();

      floatParams.width =  Math.round(DisplayHelper.pxFromDp(context,unitData.getWidth()));
      floatParams.height = Math.round(DisplayHelper.pxFromDp(context, unitData.getHeight()));

      int unitWidth = floatParams.width;
      int unitHeight = floatParams.height;

      int rUnitX = unitData.getX();
      int rUnitY = unitData.getY();
      Logger.d(TAG,"Float params received from the server " +
          " height: "+unitHeight+" | width: "+unitWidth+" | x: "+rUnitX+" | y: "+rUnitY);

      int preUnitX = (int) (rUnitX * DisplayHelper.screenWidth * 0.01);
      int preUnitY = (int) (rUnitY * DisplayHelper.screenHeight * 0.01);

      int xUnitMax  = DisplayHelper.screenWidth - (unitWidth/2);
      int yUnitMax  = DisplayHelper.screenHeight -  (unitHeight/2);

      preUnitX = preUnitX <= xUnitMax ? preUnitX : xUnitMax;
      // A unit wider than the screen makes xUnitMax fall below unitWidth/2, so this clamp wins:
      // screen 1080 and width 1200 give max 480, raised to 600, margin 0, overflowing only to the
      // right.
      preUnitX = preUnitX >=  (unitWidth/2)? preUnitX : unitWidth/2;

      preUnitY = preUnitY <=  yUnitMax ? preUnitY : yUnitMax;
      preUnitY = preUnitY >= (unitHeight/2) ? preUnitY : unitHeight/2;

      int mUnitX = preUnitX - (unitWidth/2);
      int mUnitY = preUnitY - (unitHeight/2);

      Logger.d(TAG,"Float content mUnitX: "+mUnitX+", mUnitY: "+mUnitY);

      // Position the unit by margins from the top-left corner
      floatParams.gravity        = (Gravity.START | Gravity.TOP);
      floatParams.leftMargin     = mUnitX;
      floatParams.topMargin      = mUnitY;

      Logger.d(TAG, "Float Params rendered for unitId: "+asset.getUnitData().getId()+" with Height: "+
        floatParams.height+" | Width: "+floatParams.width+" | LeftMargin: "+floatParams.leftMargin
        +" | TopMargin: "+floatParams.topMargin);
    }else {
      Logger.d(TAG, "[ERROR] Get float params called with null asset or null context");
    }

    // Null tells onAvailable() and refresh() to keep the current params and show() to fall back to
    // match parent.
    return floatParams;
  }

  //---------------------------------------REMOVE METHOD-----------------------------------------//

  /** Remove the float unit from the activity */
  public void remove(String unitId) {

    // Remove the requested Float unit from the Activity
    if(!TextUtils.isEmpty(unitId)) {
      FloatUnitLayout floatUnitLayout;
      ViewParent viewParent;

      // A shown unit goes with its master frame, which is detached first to take it off the
      // activity; a unit only in the create map is torn down alone. An empty id or one in neither
      // map is ignored.
      if(mFloatUnitMap.containsKey(unitId)) {
        floatUnitLayout = mFloatUnitMap.get(unitId);
        viewParent      = floatUnitLayout.getParent();

        if(viewParent != null) {
          View view = (View)viewParent;
          ViewHelper.removeFromParent(view);
        }

        floatUnitLayout.remove();
        ViewHelper.removeFromParent(floatUnitLayout);
        // Both entries go together, matching how show() wrote them.
        mFloatUnitMap.remove(unitId);
        mMasterViewMap.remove(unitId);
      } else if(mFloatUnitCreateMap.containsKey(unitId)) {
        floatUnitLayout = mFloatUnitCreateMap.get(unitId);
        floatUnitLayout.remove();
        ViewHelper.removeFromParent(floatUnitLayout);
        mFloatUnitCreateMap.remove(unitId);
      }

    }
  }

  //--------------------------------------SINGLETON HELPER---------------------------------------//

  /**
   * Holder class for the lazily created singleton instance
   */
  private static class SingleTonHelper {
    /**
     * The holder class is initialised only on the first getInstance() call, and JVM class
     * initialisation runs this once even when several threads call it together.
     */
    private static final FloatUnitManager INSTANCE = new FloatUnitManager();
  }

  //----------------------------------------- GETTER -----------------------------------------//

  public static FloatUnitManager getInstance() {
    return SingleTonHelper.INSTANCE;
  }
}
