/*
 * Exercises the plugin's media features under Robolectric. It covers photo, video and album
 * prompts that run through EtceteraProxyActivity, resizing and scaling images on disk, saving to
 * the gallery, paged contact loading, and live camera capture into a TextureView. Each prompt test
 * follows the same steps. It calls a plugin method, builds the proxy from the intent the plugin
 * issued, and answers the proxy's pending request through its shadow. It then reads what the
 * plugin sent to Unity with now or sent. The inherited plugin and unity fields carry the state the
 * tests share.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.TextureView;

import contacts.ContactsProvider;

import adserver.AdServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class EtceteraMediaTest extends UnityHost {

    /** Starts the proxy activity that the plugin asked for. */
    private EtceteraProxyActivity proxy() {
        // The intent comes from next(), so this only makes sense right after a plugin prompt call.
        // setup() takes the activity through create, start and resume. The camera or picker
        // request that answer consumes is already pending once setup returns.
        return Robolectric.buildActivity(EtceteraProxyActivity.class, next()).setup().get();
    }

    private static void answer(EtceteraProxyActivity proxy, int result, Intent data) {
        // getNextStartedActivityForResult removes the pending request, unlike the peek used before
        // it. Its intent is handed back to receiveResult so the result reaches the proxy. The
        // proxy must finish after any result, whether OK or cancelled.
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, result, data);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void photoIsTakenIntoTheCacheTurnedByExifAndAddedToTheGallery() throws Exception {
        // Registers a stream for the first row inserted into the external images table, so the
        // gallery insert checked at the end of the test has somewhere to write.
        shadowOf(unity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new ByteArrayOutputStream());
        // The asked name ends in .png, but the expected file is shot.jpg in the cache directory,
        // so the plugin replaces the extension.
        plugin.promptToTakePhoto("shot.png", true, true);
        EtceteraProxyActivity proxy = proxy();
        Intent camera = shadowOf(proxy).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Plays the camera app's part by writing a 40 by 20 JPEG to the EXTRA_OUTPUT path the
        // plugin put in the capture intent.
        File photo = jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 20);
        assertEquals(new File(unity.getCacheDir(), "shot.jpg"), photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        // No result data is passed; the plugin reports the output file it asked for.
        answer(proxy, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(photo.getPath()), now("photoChooserSucceeded"));
        // With ROTATE_270 set, the 40 by 20 image is reported as 20,40, so the pixels were turned.
        // The orientation tag then reads back as ORIENTATION_UNDEFINED, so a viewer will not
        // rotate the image a second time.
        assertEquals("20,40", plugin.getImageSizeAtPath(photo.getPath()));
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED,
                new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The gallery title is the asked name without its extension, "shot".
        assertEquals("shot", shadowOf(unity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.TITLE));

        // A cancelled capture sends photoChooserCancelled instead of a success.
        plugin.promptToTakePhoto("again.jpg", false, false);
        answer(proxy(), Activity.RESULT_CANCELED, null);
        assertEquals(1, now("photoChooserCancelled").size());
    }

    @Test
    public void videoIsRecordedToA3gpNameInTheCache() {
        // Ends in a slash so that plain string concatenation gives the expected file paths.
        String cache = unity.getCacheDir().getAbsolutePath() + "/";
        // An extension that is wrong, missing or already right all end up as clip.3gp, so three
        // successes with the same path are expected below.
        for (String name : new String[] {"clip.mp4", "clip", "clip.3gp"}) {
            plugin.promptToTakeVideo(name);
            EtceteraProxyActivity proxy = proxy();
            Intent video = shadowOf(proxy).peekNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
            assertEquals(Uri.fromFile(new File(cache + "clip.3gp")), video.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            answer(proxy, Activity.RESULT_OK, null);
        }
        // The cancelled x.mp4 prompt adds no success, only the single cancellation.
        plugin.promptToTakeVideo("x.mp4");
        answer(proxy(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(cache + "clip.3gp", cache + "clip.3gp", cache + "clip.3gp"), now("videoRecordingSucceeded"));
        assertEquals(1, now("videoRecordingCancelled").size());
    }

    @Test
    public void albumPickOfAFileAContentImageOrAWebImageIsCopiedUnderTheAskedName() throws Exception {
        // An 8 by 6 JPEG in the files directory is picked; the copy must land in the cache under
        // the asked name.
        File picked = jpeg(new File(unity.getFilesDir(), "p.jpg"), 8, 6);
        File wanted = new File(unity.getCacheDir(), "avatar.jpg");
        plugin.promptForPictureFromAlbum("avatar.jpg");
        answer(proxy(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Arrays.asList(wanted.getPath()), now("albumChooserSucceeded"));
        assertEquals(picked.length(), wanted.length());

        Uri content = Uri.parse("content://media/external/images/media/9");
        shadowOf(unity.getContentResolver()).registerInputStream(content, new FileInputStream(jpeg(picked, 5, 7)));
        plugin.promptForPictureFromAlbum("avatar.jpg");
        answer(proxy(), Activity.RESULT_OK, new Intent().setData(content));
        // The second success is checked by its count with sent rather than with now.
        sent("albumChooserSucceeded", 2);
        assertTrue(now("albumChooserCancelled").isEmpty());

        // The server is built on the files directory, so /p.jpg under its base URL returns the
        // same 5 by 7 image as an http pick.
        AdServer web = new AdServer(unity.getFilesDir()).start();
        try {
            plugin.promptForPictureFromAlbum("avatar.jpg");
            answer(proxy(), Activity.RESULT_OK, new Intent().setData(Uri.parse(web.getBaseUrl() + "/p.jpg")));
            sent("albumChooserSucceeded", 3);
        } finally {
            // Stopped in finally so that the server does not outlive a failing assertion.
            web.stop();
        }
        assertEquals(3, now("albumChooserSucceeded").size());
        // The web copy overwrote avatar.jpg with the 5 by 7 rewrite, so the lengths match again.
        assertEquals(picked.length(), wanted.length());

        plugin.promptForPictureFromAlbum("avatar.jpg");
        answer(proxy(), Activity.RESULT_CANCELED, null);
        assertEquals(1, now("albumChooserCancelled").size());
    }

    @Test
    public void imagesAreResizedToTheAskedSizeScaledMeasuredAndSavedToTheGallery() throws Exception {
        // The image starts at 100 by 50.
        String path = jpeg(new File(unity.getCacheDir(), "i.jpg"), 100, 50).getPath();
        assertEquals("100,50", plugin.getImageSizeAtPath(path));
        // The image becomes exactly 30 by 30, so the aspect ratio is not kept.
        assertTrue(plugin.resizeImageAtPath(path, 30, 30));
        assertEquals("30,30", plugin.getImageSizeAtPath(path));
        // A scale of 2 multiplies both sides: 30 times 2 gives 60,60.
        plugin.scaleImageAtPath(path, 2f);
        assertEquals("60,60", plugin.getImageSizeAtPath(path));
        // A path with no file returns false instead of throwing.
        assertFalse(plugin.resizeImageAtPath(path + ".missing", 30, 30));

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(unity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored);
        // The inserted row's title is checked against "cache", the name of the directory that
        // holds the image, and not against the "t" argument.
        assertTrue(plugin.saveImageToGallery(path, "t"));
        assertTrue(stored.size() > 0);
        assertEquals("cache", shadowOf(unity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.TITLE));
    }

    @Test
    public void contactsArePagedInNameOrderToUnity() throws Exception {
        // Registering under ContactsContract.AUTHORITY makes the plugin's contact queries reach
        // this provider.
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        provider.addContact("Zed", "z@example.org");
        provider.addContact("Amy", "555-1", "amy@example.org", "555-2");
        provider.addContact("Bob");
        // In name order the contacts are Amy, Bob and Zed. Starting at 1 and asking for up to 5
        // skips Amy, so the page holds two entries, Bob then Zed.
        plugin.loadContacts(1, 5);
        JSONArray page = new JSONArray(sent("contactsLoaded", 1).get(0));
        assertEquals(2, page.length());
        assertEquals("Bob", page.getJSONObject(0).getString("name"));
        assertEquals("[\"z@example.org\"]", page.getJSONObject(1).getJSONArray("emails").toString());
        // A contact with only an email still gets an empty phoneNumbers array rather than no key.
        assertEquals("[]", page.getJSONObject(1).getJSONArray("phoneNumbers").toString());
        // Starting at 0 with a count of 1 returns only Amy, whose two numbers are kept in the
        // order they were added.
        JSONArray first = ContactFetcher.readContacts(unity, 0, 1);
        assertEquals("[\"555-1\",\"555-2\"]", first.getJSONObject(0).getJSONArray("phoneNumbers").toString());
    }

    @Test
    public void cameraCaptureRecordsFromTheChosenCameraIntoTheViewAndReportsTheFile() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The front camera is id 0 and the back camera is id 1. With false as the first argument,
        // the opened id is 1.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);

        plugin.startCameraCapture(false, 5, 6, 320, 240);
        TextureView view = find(unity.getWindow().getDecorView(), TextureView.class);
        assertNotNull(view);
        // The camera is opened only once the view's surface texture is available, so this call
        // must come before any camera assertion.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The recording frame is 640 by 480 even though the view was asked for 320 by 240.
        assertEquals(640, CameraHelper.videoFrameWidth);
        assertEquals(480, CameraHelper.videoFrameHeight);
        plugin.cameraCaptureSetFrame(0, 0, 200, 400);
        assertEquals(200, view.getLayoutParams().width);
        float[] scale = new float[9];
        view.getTransform(null).getValues(scale);
        // The transform stretches the frame over the new view size: 640 / 200 = 3.2 horizontally
        // and 480 / 400 = 1.2 vertically.
        assertEquals(3.2f, scale[Matrix.MSCALE_X], 0.001f);
        assertEquals(1.2f, scale[Matrix.MSCALE_Y], 0.001f);
        plugin.stopCameraCapture();
        // Stopping reports the recorded file, which sits under the cache directory.
        String path = now("videoRecordingSucceeded").get(0);
        assertTrue(path.startsWith(unity.getCacheDir().getPath()));

        // A capture stopped before any surface becomes available ends in videoRecordingCancelled.
        plugin.startCameraCapture(true, 0, 0, 10, 10);
        plugin.stopCameraCapture();
        assertEquals(1, now("videoRecordingCancelled").size());
    }
}
