package com.greedygame.android.core.campaign.uii;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment whose whole view comes from getChildFragmentViews().
 */
public abstract class BaseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // container and savedInstanceState are ignored; the subclass builds the view on every
        // call.
        return getChildFragmentViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * This method will be the mandatory method for all the fragments,
     * inheriting the BaseFragment. The return call for the onCreateView
     * will be this Function.
     * Make sure you do not return NULL from this function call.
     */
    public abstract View getChildFragmentViews();
}
