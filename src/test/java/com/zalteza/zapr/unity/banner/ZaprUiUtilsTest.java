/*
 * Checks that ZaprUiUtils.updateUi shows a toast only when given an Activity, and that this toast
 * is empty and placed at the top start corner.
 */
package com.zalteza.zapr.unity.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZaprUiUtilsTest {

    @Test
    public void updateUiShowsAnEmptyToastAtTheTopStartOnlyForAnActivity() {
        // An Application context is not an Activity, so after idling the looper no toast may
        // exist.
        new ZaprUiUtils().updateUi(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        new ZaprUiUtils().updateUi(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", ShadowToast.getTextOfLatestToast());
        // TOP and START are compared as one combined gravity value.
        assertEquals(Gravity.TOP | Gravity.START, ShadowToast.getLatestToast().getGravity());
    }
}
