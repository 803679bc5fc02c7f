/*
 * Checks that BaseSettingsManagerPrefs.getInstance hands out one shared store. A value saved as an
 * empty string never replaces what is stored, and a key only ever saved empty reads back null. A
 * missing TTL reads 0. A second call with another name still returns the first instance.
 */
package com.zalteza.zapr.basesdk.adsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSettingsManagerPrefsTest {

    @Test
    public void savedDataAndTtlReadBackEmptyValuesAreSkippedAndTheFirstInstanceStays() {
        Context context = RuntimeEnvironment.getApplication();
        BaseSettingsManagerPrefs prefs = BaseSettingsManagerPrefs.getInstance(context, "settings");

        prefs.saveData("url", "http://127.0.0.1/upload");
        // The empty save is skipped, so the upload URL saved just before it is what comes back.
        prefs.saveData("url", "");
        prefs.saveData("empty", "");
        prefs.saveTTL("ttl", 42L);

        assertEquals("http://127.0.0.1/upload", prefs.getData("url"));
        assertNull(prefs.getData("empty"));
        assertEquals(42L, prefs.getTTL("ttl"));
        assertEquals(0L, prefs.getTTL("missing"));
        assertSame(prefs, BaseSettingsManagerPrefs.getInstance(context, "other"));
    }
}
