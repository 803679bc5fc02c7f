/*
 * Robolectric test that inflates the engagement layout and checks its frame is a RelativeLayout,
 * its container a FrameLayout and its close view an ImageView with a drawable set.
 */
package com.greedygame.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void engagementLayoutInflatesWithItsThreeViews() {
        Context context = RuntimeEnvironment.getApplication();
        // A null parent inflates without attaching, so root is the layout's own top view.
        View root = LayoutInflater.from(context).inflate(R.layout.gg_uii_layout, null);

        assertTrue(root.findViewById(R.id.gg_engagement_frame) instanceof RelativeLayout);
        assertTrue(root.findViewById(R.id.gg_container) instanceof FrameLayout);
        ImageView close = (ImageView) root.findViewById(R.id.close);
        assertNotNull(close.getDrawable());
        // indexOfChild finds only direct children, so close must sit right under root.
        assertTrue(((ViewGroup) root).indexOfChild(close) >= 0);
    }
}
