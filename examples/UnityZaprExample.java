/*
 * Robolectric test that sets up an activity as Unity's current one, calls the interstitial plugin
 * in a fixed order (settings, two loads, show, click, back, destroy, empty-id load) and then calls
 * the UI utility. After each step it runs the main looper so that work posted to the main thread
 * finishes before the next step is checked. At the end it prints the dialog, the toast and every
 * message recorded in UnityPlayer.messages.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.zalteza.zapr.unity.banner.ZaprInterstitialPlugin;
import com.zalteza.zapr.unity.banner.ZaprUiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity driving the Zapr interstitial plugin (settings, load, a second load, show, destroy)
 * and the UI utility's toast, then prints what reached Unity.
 * Run: mvn -q test -Dtest=UnityZaprExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityZaprExample {

    /**
     * Runs every task now queued on the main looper; without it, work posted to the main thread
     * would still be pending when the next line inspects dialogs or toasts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plugin call, since the loads and the UI utility are passed
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = activity;
        // Emptied so the final printout lists only messages from this run.
        UnityPlayer.messages.clear();

        System.out.println("== settings");
        ZaprInterstitialPlugin plugin = new ZaprInterstitialPlugin();
        plugin.setLogLevel("Debug");
        plugin.setBackgroundColor("#80FF0000");
        plugin.setUserInfo(25, "Female");
        plugin.setPermissionRequestEnabled(false);
        plugin.setTestModeEnabled(true);

        System.out.println("== load, then load again while the ad waits");
        plugin.loadInterstitialAd(UnityPlayer.currentActivity, "zapr-interstitial-1", "ZaprHandler");
        idle();
        plugin.loadInterstitialAd(UnityPlayer.currentActivity, "zapr-interstitial-1", "ZaprHandler");
        idle();

        System.out.println("== show, tap the ad, press back");
        plugin.showInterstitialAd();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        // The cast assumes the first child's background is a ColorDrawable; for a colour of
        // 0x80FF0000 the line below prints "80ff0000".
        int color = ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
        System.out.println("ad on screen: " + dialog.isShowing() + ", colour #" + Integer.toHexString(color));
        content.getChildAt(0).performClick();
        idle();
        dialog.onBackPressed();
        idle();

        System.out.println("== destroy, then a load with an empty ad unit id");
        plugin.destroyInterstitialAd();
        plugin.loadInterstitialAd(UnityPlayer.currentActivity, "", "ZaprHandler");
        idle();

        System.out.println("== ZaprUiUtils.updateUi");
        new ZaprUiUtils().updateUi(UnityPlayer.currentActivity);
        idle();
        Toast toast = ShadowToast.getLatestToast();
        // showedToast("") asks whether a toast with empty text was shown; gravity is printed in
        // hex, so Gravity.CENTER would show as 0x11.
        System.out.println("toast shown: " + (toast != null && ShadowToast.showedToast(""))
                + (toast == null ? "" : ", gravity 0x" + Integer.toHexString(toast.getGravity())));

        System.out.println("== what reached Unity");
        // Each message holds three strings, printed as first.second("third").
        for (String[] message : UnityPlayer.messages) {
            System.out.println(message[0] + "." + message[1] + "(\"" + message[2] + "\")");
        }
    }
}
