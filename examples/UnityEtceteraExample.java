/*
 * Plays a Unity game through the utility plugin under Robolectric: playTheGame sets
 * UnityPlayer.currentActivity, gets EtceteraPlugin.instance(), then runs one method per feature in
 * a fixed order, each opening with step(). Each feature method calls the plugin as the game would,
 * then acts as the user or the system: it taps dialog buttons, builds the activities that intents
 * started, fires alarms, returns camera results and answers the speech engine. The steps share one
 * activity and build on one another; for example, imageFiles reads the avatar.png name that
 * captureAndAlbum gave the album pick. The helpers at the end drain the main looper, pop started
 * intents and search view trees.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import com.ixsafen.EtceteraPlugin;
import com.ixsafen.EtceteraProxyActivity;
import com.ixsafen.P31VideoPlayerActivity;
import com.ixsafen.WebViewActivity;
import com.unity3d.player.UnityPlayer;

import contacts.ContactsProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays a Unity game that uses the utility plugin: it calls EtceteraPlugin as Unity's Java bridge
 * does, and where Android must answer (a tap, a camera app, an alarm, the contacts) it does what
 * the user or the system would. Every message that reaches Unity is printed as "Unity <- ...".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityEtceteraExample {

    /**
     * The activity shared by every step; dialogs aside, most views are searched for under its
     * decor view.
     */
    private Activity unity;
    /**
     * Kept so notifications() can pause, stop and bring the activity back.
     */
    private ActivityController<Activity> controller;

    @Test
    public void playTheGame() throws Exception {
        controller = Robolectric.buildActivity(Activity.class).setup();
        unity = controller.get();
        // Set before instance(), so the plugin has an activity for everything it does.
        UnityPlayer.currentActivity = unity;
        System.out.println("Unity's activity is up; the game calls EtceteraPlugin.instance()");
        EtceteraPlugin plugin = EtceteraPlugin.instance();
        // Runs whatever instance() posted to the main looper.
        idle();

        dialogs(plugin);
        webViews(plugin);
        notifications(plugin);
        permissions(plugin);
        composeAndShare(plugin);
        systemUi(plugin);
        captureAndAlbum(plugin);
        imageFiles(plugin);
        textToSpeech(plugin);
        askForReview(plugin);
        contacts(plugin);
        cameraCapture(plugin);
        movie(plugin);
    }

    private void dialogs(EtceteraPlugin plugin) {
        step("dialogs");
        plugin.showToast("Saved!", true);
        // ShadowToast records the text of the latest toast.
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());

        plugin.showAlert("Quit?", "Leave the level?", "Yes", "No");
        System.out.println("user taps Yes");
        // button1 is the dialog's positive button, labelled Yes here.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();

        plugin.showAlertPrompt("Name", "Your name?", "name", "Player", "OK", "Cancel");
        System.out.println("user types Ann and taps OK");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's field is found as the first EditText in its decor view.
        findFirst(prompt.getWindow().getDecorView(), EditText.class).setText("Ann");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        plugin.showAlertPromptWithTwoFields("Login", "", "user", "", "password", "", "OK", "Cancel");
        System.out.println("user fills both fields and taps OK");
        AlertDialog twoFields = (AlertDialog) ShadowDialog.getLatestDialog();
        // all() collects EditTexts in tree order, so index 0 is the user field and index 1 the
        // password field, provided the dialog adds them in that order.
        java.util.List<EditText> fields = all(twoFields.getWindow().getDecorView(), EditText.class, new java.util.ArrayList<EditText>());
        fields.get(0).setText("ann");
        fields.get(1).setText("secret");
        twoFields.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        plugin.showProgressDialog("Loading", "please wait");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Checks both the type and the showing state; the check after hide reads the same
        // instance.
        System.out.println("progress dialog showing: " + (progress instanceof ProgressDialog && progress.isShowing()));
        plugin.hideProgressDialog();
        System.out.println("progress dialog showing after hide: " + progress.isShowing());
    }

    private void webViews(EtceteraPlugin plugin) throws Exception {
        step("web views");
        plugin.showCustomWebView("https://example.org/help", true, false);
        // next() drains the looper and pops the started intent, and building WebViewActivity with
        // it runs onCreate as Android would.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next()).setup().get();
        WebView pageView = findFirst(page.getWindow().getDecorView(), WebView.class);
        System.out.println("web view activity loaded: " + shadowOf(pageView).getLastLoadedUrl()
                + ", JavaScript on: " + pageView.getSettings().getJavaScriptEnabled());
        page.onBackPressed();
        // With no history to go back to, the back press finishes the activity, which is printed
        // here.
        System.out.println("back with no history closes it: " + page.isFinishing());

        // After the URL come the x, y, width and height; the printed layout size shows how the
        // plugin applied them.
        plugin.inlineWebViewShow("https://example.org/news", 10, 20, 300, 200);
        WebView inline = findFirst(unity.getWindow().getDecorView(), WebView.class);
        System.out.println("inline web view at " + inline.getLayoutParams().width + "x" + inline.getLayoutParams().height
                + ", URL " + plugin.inlineWebViewGetUrl());
        System.out.println("the page finishes loading");
        // Robolectric loads no pages, so the client's onPageFinished is called by hand.
        shadowOf(inline).getWebViewClient().onPageFinished(inline, "https://example.org/news");
        System.out.println("the page's script calls UnityBridge.sendMessage(\"coins=5\")");
        // Plays the page's script by taking the object registered as UnityBridge and calling its
        // sendMessage through reflection; setAccessible allows the call even when the object's
        // class is not public.
        Object bridge = shadowOf(inline).getJavascriptInterface("UnityBridge");
        Method send = bridge.getClass().getMethod("sendMessage", String.class);
        send.setAccessible(true);
        send.invoke(bridge, "coins=5");
        plugin.inlineWebViewSetUrl("https://example.org/more");
        System.out.println("URL after set: " + plugin.inlineWebViewGetUrl());
        plugin.inlineWebViewClose();
        // findFirst returns null once no WebView remains under the decor view.
        System.out.println("inline web view gone: " + (findFirst(unity.getWindow().getDecorView(), WebView.class) == null));
    }

    private void notifications(EtceteraPlugin plugin) throws Exception {
        step("local notifications and lifecycle hooks (foreground or not)");
        AlarmManager alarms = (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
        // The JSON uses single quotes and unquoted keys, and requestCode 5 is the id under which
        // the posted notification is read below.
        String json = "{secondsFromNow:60, requestCode:5, title:'Energy full', subtitle:'Come back and play',"
                + " tickerText:'Energy full', extraData:'energy', isGroupSummary:false, groupKey:'',"
                + " smallIcon:'', largeIcon:'', color:0, cancelsNotificationId:0, useExactTiming:false,"
                + " soundUri:'', vibrate:true, sound:false}";
        // Prints the return value and how many alarms the AlarmManager now holds.
        System.out.println("scheduleNotification returned " + plugin.scheduleNotification(json)
                + ", alarms set: " + shadowOf(alarms).getScheduledAlarms().size());

        System.out.println("the alarm fires while the game is in the foreground");
        // The foreground firing comes first, for comparison with the background firing below.
        fireNextAlarm(alarms);

        plugin.scheduleNotification(json);
        System.out.println("the player leaves the game, then the alarm fires");
        // Pausing and stopping puts the game in the background before the second alarm fires.
        controller.pause().stop();
        fireNextAlarm(alarms);
        NotificationManager notifications = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification id 5; if none was posted, posted is null and the next line throws.
        Notification posted = shadowOf(notifications).getNotification(5);
        System.out.println("posted notification 5: " + posted.extras.getString(Notification.EXTRA_TITLE)
                + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));

        System.out.println("the player taps it: the game comes back with the notification's intent");
        // The PendingIntent's saved intent is what a tap would deliver; it goes to onNewIntent as
        // Unity's activity would pass it, and only then is the activity started and resumed.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        EtceteraPlugin.onNewIntent(tap);
        controller.start().resume();
        idle();
        // Called after resume, when the game would ask whether it was opened from a notification.
        plugin.checkForNotifications();

        // Request code 6 keeps this alarm apart from 5, so the printed count shows whether
        // cancelNotification(6) removed its alarm.
        plugin.scheduleNotification(json.replace("requestCode:5", "requestCode:6"));
        plugin.cancelNotification(6);
        System.out.println("after scheduling 6 and cancelling it, alarms left: " + shadowOf(alarms).getScheduledAlarms().size());
    }

    private void fireNextAlarm(AlarmManager alarms) throws Exception {
        // Fires the earliest scheduled alarm; peekNextScheduledAlarm gives null when none is set.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
    }

    private void permissions(EtceteraPlugin plugin) {
        step("runtime permissions");
        System.out.println("camera allowed: " + plugin.checkSelfPermission(Manifest.permission.CAMERA)
                + ", show rationale: " + plugin.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
        plugin.requestPermissions(new String[] {Manifest.permission.CAMERA}, 3);
        // getLastRequestedPermission records what requestPermissions asked the system for.
        System.out.println("system asks for " + shadowOf(unity).getLastRequestedPermission().requestedPermissions[0]
                + "; the player allows it and Unity's activity passes the result on");
        // Granting in the shadow application changes what checkSelfPermission reports;
        // onRequestPermissionsResult then hands over the result for request code 3 as Unity's
        // activity would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EtceteraPlugin.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        System.out.println("camera allowed now: " + plugin.checkSelfPermission(Manifest.permission.CAMERA));
    }

    private void composeAndShare(EtceteraPlugin plugin) throws Exception {
        step("compose and share");
        plugin.showEmailComposer("friend@example.org", "Join me", "<b>Play!</b>", true, null);
        // The mail intent arrives wrapped in a chooser, and EXTRA_INTENT holds the inner one.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("mail composer: " + mail.getType() + " to " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                + ", subject " + mail.getStringExtra(Intent.EXTRA_SUBJECT));

        System.out.println("the phone's SMS app answers only its ACTION_VIEW form, so the plugin falls back to it");
        // Gives the device telephony and one SMS app whose filter accepts ACTION_VIEW with the
        // mms-sms type. checkActivities(true) makes starting an unresolvable intent throw, so only
        // a form that app accepts gets through; checkActivities(false) restores lenient starts
        // afterwards.
        shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ComponentName smsApp = new ComponentName("org.example.sms", "org.example.sms.Compose");
        IntentFilter smsFilter = new IntentFilter(Intent.ACTION_VIEW);
        smsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        smsFilter.addDataType("vnd.android-dir/mms-sms");
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(smsApp);
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(smsApp, smsFilter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        plugin.showSMSComposer("smsto:5551234567", "Beat my score");
        Intent sms = next();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // The address and sms_body extras show where the plugin put the smsto number and the text.
        System.out.println("SMS composer: " + sms.getAction() + " " + sms.getType() + " to " + sms.getStringExtra("address")
                + " text " + sms.getStringExtra("sms_body"));

        plugin.shareWithNativeShareIntent("I scored 100", "Score", "Share with", null);
        // The share intent also arrives wrapped in a chooser.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share sheet: " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void systemUi(EtceteraPlugin plugin) {
        step("immersive mode and low profile");
        View decor = unity.getWindow().getDecorView();
        plugin.enableImmersiveMode(1);
        // Only the sticky bit is tested, so other flags that mode 1 sets do not affect the result.
        System.out.println("immersive sticky: " + ((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0));
        plugin.setSystemUiVisibilityToLowProfile(true);
        // Tested by equality, so it is true only when no other flag remains set.
        System.out.println("low profile: " + (decor.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LOW_PROFILE));
        // Mode 0 leaves immersive mode for the later steps.
        plugin.enableImmersiveMode(0);
    }

    private void captureAndAlbum(EtceteraPlugin plugin) throws Exception {
        step("photo, video and album through the proxy activity");
        plugin.promptToTakePhoto("photo.jpg", false, true);
        // Building the proxy activity runs its onCreate, which starts the camera app for a result.
        ActivityController<EtceteraProxyActivity> proxy = Robolectric.buildActivity(EtceteraProxyActivity.class, next()).setup();
        Intent camera = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        // EXTRA_OUTPUT names the file the camera app must write, and the test writes the photo
        // there itself.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        System.out.println("the camera app takes a 40x20 photo held sideways (Exif rotate 90) into " + photo.getName());
        writeJpeg(photo, 40, 20);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // Orientation 90 marks the stored 40x20 image as sideways; the size printed after the
        // result shows what the plugin did with it, 20x40 if it rotated the pixels.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Returns RESULT_OK with no data, as a camera app does after writing to EXTRA_OUTPUT.
        shadowOf(proxy.get()).receiveResult(camera, Activity.RESULT_OK, null);
        System.out.println("photo size after the Exif fix: " + plugin.getImageSizeAtPath(photo.getAbsolutePath())
                + ", proxy finished: " + proxy.get().isFinishing());

        plugin.promptToTakeVideo("clip.mp4");
        proxy = Robolectric.buildActivity(EtceteraProxyActivity.class, next()).setup();
        Intent video = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        System.out.println("the video camera records, then the player cancels a second recording");
        // The first recording succeeds with no data, and the second is cancelled with
        // RESULT_CANCELED.
        shadowOf(proxy.get()).receiveResult(video, Activity.RESULT_OK, null);
        plugin.promptToTakeVideo("clip2");
        proxy = Robolectric.buildActivity(EtceteraProxyActivity.class, next()).setup();
        shadowOf(proxy.get()).receiveResult(shadowOf(proxy.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        plugin.promptForPictureFromAlbum("avatar.png");
        proxy = Robolectric.buildActivity(EtceteraProxyActivity.class, next()).setup();
        Intent pick = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        File chosen = new File(unity.getFilesDir(), "gallery.jpg");
        writeJpeg(chosen, 30, 30);
        System.out.println("the gallery app returns " + Uri.fromFile(chosen));
        // The gallery's result carries the file URI of the chosen image as its data.
        shadowOf(proxy.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    }

    private void imageFiles(EtceteraPlugin plugin) throws Exception {
        step("image files");
        // avatar.png in the cache directory is the name the album step passed to the plugin.
        File image = new File(unity.getCacheDir(), "avatar.png");
        System.out.println("size of the picked image: " + plugin.getImageSizeAtPath(image.getAbsolutePath()));
        // Resizes to 64x48 and then scales by 0.5, so 32x24 is the size the scale step should
        // report.
        plugin.resizeImageAtPath(image.getAbsolutePath(), 64, 48);
        System.out.println("after resize to 64x48: " + plugin.getImageSizeAtPath(image.getAbsolutePath()));
        plugin.scaleImageAtPath(image.getAbsolutePath(), 0.5f);
        System.out.println("after scale 0.5: " + plugin.getImageSizeAtPath(image.getAbsolutePath()));
        // Registered before the save, so bytes written to the gallery entry land in this buffer
        // and gallery.size() counts them.
        ByteArrayOutputStream gallery = galleryFile();
        System.out.println("saved to gallery: " + plugin.saveImageToGallery(image.getAbsolutePath(), "avatar")
                + ", " + gallery.size() + " bytes stored");
    }

    private void textToSpeech(EtceteraPlugin plugin) {
        step("text to speech");
        plugin.initTTS();
        // The shadow keeps the last TextToSpeech created, which is the one initTTS made.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("the speech engine is ready");
        // The engine's init callback is called by hand with SUCCESS, as a real engine would call
        // it once ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        plugin.setPitch(1.2f);
        plugin.setSpeechRate(0.9f);
        plugin.speak("Level complete", TextToSpeech.QUEUE_FLUSH);
        // getLastSpokenText shows the text speak passed to the engine.
        System.out.println("engine speaks: " + shadowOf(tts).getLastSpokenText());
        idle();
        plugin.playSilence(200, TextToSpeech.QUEUE_ADD);
        plugin.stop();
        plugin.teardownTTS();
        System.out.println("engine shut down: " + shadowOf(tts).isShutdown());
    }

    private void askForReview(EtceteraPlugin plugin) {
        step("ask for review");
        // Clears the stored prompt state so the launch numbering below starts from 1.
        plugin.resetAskForReview();
        // The same arguments are passed on each launch; the labels read 2 as the launch count and
        // 24 as hours, and whether each call showed the dialog is printed.
        System.out.println("launch 1 of 2, shown: " + plugin.askForReview(2, 0, 24, "Enjoying it?", "Please rate us"));
        System.out.println("launch 2 of 2, shown: " + plugin.askForReview(2, 0, 24, "Enjoying it?", "Please rate us"));
        System.out.println("player taps Remind me later");
        // clickButton matches buttons by label; if no button has that text, nothing is clicked.
        clickButton(ShadowDialog.getLatestDialog(), "Remind me later");
        idle();
        // This third call comes right after Remind me later, inside the 24 hour span given as the
        // third argument.
        System.out.println("launch 3 within 24 hours, shown: " + plugin.askForReview(2, 0, 24, "Enjoying it?", "Please rate us"));
        plugin.askForReviewNow("Enjoying it?", "Please rate us");
        System.out.println("player taps Yes, rate it!");
        clickButton(ShadowDialog.getLatestDialog(), "Yes, rate it!");
        // Rating opens the store page through a started intent, whose data is printed.
        System.out.println("store page opened: " + next().getData());
        // All-zero thresholds after rating show whether a player who rated is asked again.
        System.out.println("later launch after rating, shown: " + plugin.askForReview(0, 0, 0, "Enjoying it?", "Please rate us"));
    }

    private void contacts(EtceteraPlugin plugin) {
        step("contacts");
        // A provider registered under the contacts authority supplies three contacts; addContact
        // takes a name followed by any mix of emails and phone numbers.
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        provider.addContact("Zoe", "zoe@example.org", "555-0101");
        provider.addContact("Adam", "555-0102");
        provider.addContact("Mia", "mia@example.org", "mia@work.example.org");
        plugin.loadContacts(0, 2);
        // The contacts come back asynchronously, so waitFor polls for the contactsLoaded message.
        waitFor("contactsLoaded");
    }

    private void cameraCapture(EtceteraPlugin plugin) {
        step("camera capture into a TextureView");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 faces front; with true as the first argument to
        // startCameraCapture, the printout labels the opened id as the front camera.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        plugin.startCameraCapture(true, 0, 0, 320, 240);
        TextureView view = findFirst(unity.getWindow().getDecorView(), TextureView.class);
        System.out.println("the view's surface becomes available");
        // The listener is called by hand with a new SurfaceTexture, as the view would call it once
        // its surface is ready, and the plugin opens the camera from there.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        System.out.println("camera opened: " + ShadowCamera.getLastOpenedCameraId() + " (front)");
        plugin.cameraCaptureSetFrame(10, 10, 160, 120);
        plugin.stopCameraCapture();
    }

    private void movie(EtceteraPlugin plugin) {
        step("movie player");
        plugin.playMovie("/sdcard/intro.mp4", Color.BLACK, true, 1, false);
        // playMovie starts P31VideoPlayerActivity, and its intent is replayed through next().
        P31VideoPlayerActivity player = Robolectric.buildActivity(P31VideoPlayerActivity.class, next()).setup().get();
        VideoView video = findFirst(player.getWindow().getDecorView(), VideoView.class);
        System.out.println("playing " + shadowOf(video).getVideoPath() + "; playback completes");
        // Completion is played by calling the VideoView's listener with a null player, after which
        // the activity's finishing state is printed.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        System.out.println("player closed: " + player.isFinishing());
    }

    // ---- what the host and the user do ----

    private static void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        // Drains first so any posted start has happened, then pops the oldest started intent not
        // yet read, or null if there is none.
        idle();
        return shadowOf(unity).getNextStartedActivity();
    }

    private static void waitFor(String method) {
        // Polls UnityPlayer.messages for the method name every 20 ms for up to 5 s, draining the
        // looper each round; on a timeout it prints a note instead of failing, and an interrupt
        // returns early.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (UnityPlayer.messages) {
                for (String[] message : UnityPlayer.messages) {
                    if (message[1].equals(method)) {
                        return;
                    }
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        System.out.println("(no " + method + " within 5 s)");
    }

    // the gallery's next image: the system keeps what is written to it in memory
    private ByteArrayOutputStream galleryFile() {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The shadow resolver hands out this stream when that exact URI, images entry 1 under
        // external content, is opened for writing, so writes to any other URI do not reach it.
        shadowOf(unity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored);
        return stored;
    }

    private static void clickButton(Dialog dialog, String text) {
        // Searches the decor view depth-first and clicks only the first button whose text equals
        // the label; contentEquals compares it with the button's CharSequence.
        ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
        for (Button button : all(root, Button.class, new java.util.ArrayList<Button>())) {
            if (text.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        // A solid red bitmap of the given size, compressed to JPEG at quality 90, so the plugin
        // reads a real image file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static <T extends View> T findFirst(View root, Class<T> type) {
        // Returns the first match in depth-first pre-order, or null when there is none.
        java.util.List<T> found = all(root, type, new java.util.ArrayList<T>());
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Pre-order recursion: a view is added before its children, so a matching parent precedes its
     * descendants; found is filled in place and returned.
     */
    private static <T extends View> java.util.List<T> all(View view, Class<T> type, java.util.List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all(group.getChildAt(i), type, found);
            }
        }
        return found;
    }
}
