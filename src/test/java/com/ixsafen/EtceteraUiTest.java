/*
 * Tests the plugin's UI features. It covers toasts, alerts and prompts, the progress dialog,
 * full-screen and inline web views, email and SMS composers, share sheets, system UI flags, text
 * to speech, the review prompt and the video player activity. Dialogs are answered by finding
 * buttons by their text in the dialog's view tree and clicking them. Activities the plugin starts
 * are built from the intent returned by next(). Everything sent to Unity is read back with now.
 */
package com.ixsafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EtceteraUiTest extends UnityHost {

    /**
     * Clicks every button under the dialog's decor view whose text matches; if none matches,
     * nothing is clicked. The idle call afterwards runs work the click handlers queued.
     */
    private static void tap(Dialog dialog, String text) {
        for (Button button : all(dialog.getWindow().getDecorView(), Button.class, new ArrayList<Button>())) {
            if (text.contentEquals(button.getText())) {
                button.performClick();
            }
        }
        idle();
    }

    @Test
    public void dialogsSendTheirAnswersAndTheTwoFieldPromptJoinsWithSeparator() {
        plugin.showToast("hi", false);
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        plugin.showAlert("t", "m", "Yes", "No");
        tap(ShadowDialog.getLatestDialog(), "No");
        plugin.showAlert("t", "m", "Yes", "No");
        // Cancelling the dialog sends alertCancelled rather than a button title.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(Arrays.asList("No"), now("alertButtonClicked"));
        assertEquals(1, now("alertCancelled").size());

        // An empty second button title leaves the negative button hidden. OK returns the default
        // text "Ann" unchanged.
        plugin.showAlertPrompt("t", "m", "hint", "Ann", "OK", "");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        tap(prompt, "OK");
        plugin.showAlertPromptWithTwoFields("t", "m", "h1", "", "h2", "", "OK", "Cancel");
        Dialog twoFields = ShadowDialog.getLatestDialog();
        // The two fields are found in layout order, so index 0 is the first field and index 1 the
        // second.
        List<EditText> fields = all(twoFields.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("ann");
        fields.get(1).setText("pw");
        tap(twoFields, "OK");
        plugin.showAlertPromptWithTwoFields("t", "m", "h1", "", "h2", "", "OK", "Cancel");
        tap(ShadowDialog.getLatestDialog(), "Cancel");
        // On OK the two field values are joined with "|||", giving "ann|||pw".
        assertEquals(Arrays.asList("Ann", "ann|||pw"), now("promptFinishedWithText"));
        assertEquals(1, now("twoFieldPromptCancelled").size());

        plugin.showProgressDialog("t", "m");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Hiding dismisses the same dialog instance that was shown.
        plugin.hideProgressDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void webViewActivityAndInlineWebViewLoadReportAndBridgeJavaScript() throws Exception {
        plugin.showCustomWebView("https://example.org/a", true, true);
        WebViewActivity locked = Robolectric.buildActivity(WebViewActivity.class, next()).setup().get();
        WebView page = find(locked.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.org/a", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled() && page.getSettings().getDomStorageEnabled());
        assertTrue(locked.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // With the locking options set, a back press does not close the activity.
        locked.onBackPressed();
        assertFalse(locked.isFinishing());

        plugin.showWebView("https://example.org/b");
        WebViewActivity plain = Robolectric.buildActivity(WebViewActivity.class, next()).setup().get();
        WebView history = find(plain.getWindow().getDecorView(), WebView.class);
        // Back first moves through the page history, and finishes the activity only once there is
        // nothing to go back to.
        shadowOf(history).setCanGoBack(true);
        plain.onBackPressed();
        assertEquals(1, shadowOf(history).getGoBackInvocations());
        shadowOf(history).setCanGoBack(false);
        plain.onBackPressed();
        assertTrue(plain.isFinishing());

        plugin.inlineWebViewShow("https://example.org/c", 1, 2, 30, 40);
        WebView inline = find(unity.getWindow().getDecorView(), WebView.class);
        assertEquals(45, inline.getLayoutParams().width);
        // Ending a page load sends webViewDidLoadURL with that page's URL.
        shadowOf(inline).getWebViewClient().onPageFinished(inline, "https://example.org/c");
        Object bridge = shadowOf(inline).getJavascriptInterface("UnityBridge");
        // The bridge method is called by reflection; the argument passed in comes back to Unity as
        // inlineWebViewJSCallback.
        Method call = bridge.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        call.invoke(bridge, "js");
        plugin.inlineWebViewSetFrame(0, 0, 50, 60);
        plugin.inlineWebViewSetUrl("https://example.org/d");
        // The frame height of 60 becomes 90 pixels at hdpi.
        assertEquals(90, inline.getLayoutParams().height);
        assertEquals("https://example.org/d", plugin.inlineWebViewGetUrl());
        assertEquals(Arrays.asList("https://example.org/c"), now("webViewDidLoadURL"));
        assertEquals(Arrays.asList("js"), now("inlineWebViewJSCallback"));
        plugin.inlineWebViewClose();
        assertNull(find(unity.getWindow().getDecorView(), WebView.class));
        // After closing, the WebView is gone from the window and the URL getter returns null.
        assertNull(plugin.inlineWebViewGetUrl());
    }

    @Test
    public void composersAndShareSheetsGetTheirContentAndSmsFallsBack() throws Exception {
        File attachment = new File(unity.getCacheDir(), "a.png");
        attachment.createNewFile();
        plugin.showEmailComposer("friend@example.org", "subj", "body", false, attachment.getPath());
        // The email intent arrives wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"friend@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(attachment), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        plugin.showSMSComposer("smsto:5551234567", "hi");
        // Without the telephony feature, no SMS activity is started at all.
        assertNull(next());
        PackageManager pm = unity.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ComponentName smsApp = new ComponentName("org.example.sms", "org.example.sms.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("vnd.android-dir/mms-sms");
        shadowOf(pm).addActivityIfNotPresent(smsApp);
        shadowOf(pm).addIntentFilterForActivity(smsApp, filter);
        // checkActivities(true) makes starting an unresolvable intent fail. This shows which
        // intent the plugin picks when only the ACTION_VIEW mms-sms handler exists. That intent
        // carries the bare number in "address" and the text in "sms_body".
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        plugin.showSMSComposer("smsto:5551234567", "hi");
        Intent sms = next();
        // Switched off again so that later starts in this test are not rejected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals("5551234567", sms.getStringExtra("address"));
        assertEquals("hi", sms.getStringExtra("sms_body"));
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("smsto");
        // Once the app also handles SENDTO for smsto, the plugin uses SENDTO, with the URI as data
        // and the text in EXTRA_TEXT.
        shadowOf(pm).addIntentFilterForActivity(smsApp, sendTo);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        plugin.showSMSComposer("smsto:5551234567", "hi");
        sms = next();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals(Uri.parse("smsto:5551234567"), sms.getData());
        assertEquals("hi", sms.getStringExtra(Intent.EXTRA_TEXT));

        plugin.shareImageWithNativeShareIntent(attachment.getPath(), "Share");
        assertEquals("image/*", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The image path does not exist, so the share goes out as text/plain.
        plugin.shareWithNativeShareIntent("text", "subj", "Share", "/missing.png");
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("text", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void immersiveModeAndLowProfileSetTheSystemUiFlags() {
        View decor = unity.getWindow().getDecorView();
        plugin.enableImmersiveMode(1);
        // Mode 1 must set all three flags and mode 0 must clear them. Masking the value leaves
        // other flags out of the check.
        int sticky = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(sticky, decor.getSystemUiVisibility() & sticky);
        plugin.enableImmersiveMode(0);
        assertEquals(0, decor.getSystemUiVisibility() & sticky);
        plugin.setSystemUiVisibilityToLowProfile(true);
        // This compares the whole value, so low profile replaces the flags set before rather than
        // adding to them.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
    }

    @Test
    public void textToSpeechInitialisesSpeaksWithNumberedUtterancesAndTearsDown() {
        plugin.initTTS();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init listener is triggered by hand with SUCCESS; ttsInitialized carries "1" for it.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        plugin.setPitch(1.5f);
        plugin.setSpeechRate(0.5f);
        plugin.speak("one", TextToSpeech.QUEUE_FLUSH);
        plugin.speak("two", TextToSpeech.QUEUE_ADD);
        // The idle call runs the queued speech and completion callbacks. Utterances are numbered
        // from 0 in call order, giving "0" then "1".
        idle();
        assertEquals(Arrays.asList("one", "two"), shadowOf(tts).getSpokenTextList());
        assertEquals(Arrays.asList("1"), now("ttsInitialized"));
        assertEquals(Arrays.asList("0", "1"), now("ttsUtteranceCompleted"));
        plugin.stop();
        assertTrue(shadowOf(tts).isStopped());
        plugin.teardownTTS();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void askForReviewCountsLaunchesThrottlesAndOpensTheStore() {
        // With 2 as the first argument, the first call returns false and the second shows the
        // dialog.
        assertFalse(plugin.askForReview(2, 0, 1, "t", "m"));
        assertTrue(plugin.askForReview(2, 0, 1, "t", "m"));
        tap(ShadowDialog.getLatestDialog(), "Remind me later");
        // After "Remind me later" the next call returns false, and Unity gets
        // askForReviewRemindMeLater.
        assertFalse(plugin.askForReview(2, 0, 1, "t", "m"));
        assertEquals(1, now("askForReviewRemindMeLater").size());

        // The custom titles replace the defaults, so the tap below must use "Rate".
        plugin.askForReviewSetButtonTitles("Later", "Never", "Rate");
        plugin.askForReviewNow("t", "m");
        tap(ShadowDialog.getLatestDialog(), "Rate");
        // Rating opens the market: details URI for this package.
        assertEquals(Uri.parse("market://details?id=" + unity.getPackageName()), next().getData());
        assertEquals(1, now("askForReviewWillOpenMarket").size());
        // After rating, even zero thresholds no longer show the prompt.
        assertFalse(plugin.askForReview(0, 0, 0, "t", "m"));
        // With checkActivities on, the market: URI has no registered handler.
        // askForReviewWillOpenMarket is still sent a second time.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        plugin.openReviewPageInPlayStore();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals(2, now("askForReviewWillOpenMarket").size());
    }

    @Test
    public void askForReviewWaitsForTheFirstHoursAndNeverAsksAgainUntilReset() {
        // A second argument of 1 keeps the first launch from showing the prompt. resetAskForReview
        // then lets zero hours show it on the next call.
        assertFalse(plugin.askForReview(1, 1, 0, "t", "m"));
        plugin.resetAskForReview();
        assertTrue(plugin.askForReview(1, 0, 0, "t", "m"));
        Dialog first = ShadowDialog.getLatestDialog();
        tap(first, "Don't ask again");
        assertEquals(1, now("askForReviewDontAskAgain").size());
        assertFalse(plugin.askForReview(0, 0, 0, "t", "m"));
        plugin.askForReviewNow("t", "m");
        idle();
        // After "Don't ask again", askForReviewNow opens no new dialog, so the latest dialog is
        // still the first one.
        assertTrue(first == ShadowDialog.getLatestDialog());
        plugin.resetAskForReview();
        // Resetting clears the "don't ask again" choice, so the prompt shows again.
        assertTrue(plugin.askForReview(1, 0, 0, "t", "m"));
    }

    @Test
    public void moviePlaysOnItsBackgroundAndClosesOnTouchOrCompletion() {
        plugin.playMovie("/sdcard/a.mp4", Color.RED, true, 3, true);
        P31VideoPlayerActivity player = Robolectric.buildActivity(P31VideoPlayerActivity.class, next()).setup().get();
        VideoView video = find(player.getWindow().getDecorView(), VideoView.class);
        assertEquals("/sdcard/a.mp4", shadowOf(video).getVideoPath());
        // The background color is set on the FrameLayout that holds the VideoView.
        assertEquals(Color.RED, ((ColorDrawable) ((FrameLayout) video.getParent()).getBackground()).getColor());
        // With the third argument true, one touch closes the player.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(player.isFinishing());

        plugin.playMovie("/sdcard/b.mp4", Color.BLACK, false, 0, false);
        player = Robolectric.buildActivity(P31VideoPlayerActivity.class, next()).setup().get();
        video = find(player.getWindow().getDecorView(), VideoView.class);
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // With the third argument false, a touch leaves the player open and only playback
        // completion finishes it.
        assertFalse(player.isFinishing());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }
}
