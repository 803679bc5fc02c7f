package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays Unity for the plugin's tests: a fresh game activity and plugin for each test. */
public abstract class UnityHost {

    ActivityController<Activity> controller;
    Activity unity;
    EtceteraPlugin plugin;

    @Before
    public void startUnity() throws Exception {
        launch(new Intent());
    }

    /** Starts the game (a new process: no plugin yet) with the launch intent. */
    void launch(Intent intent) throws Exception {
        newProcess();
        start(intent);
    }

    /** A new process: no plugin and no Unity activity yet, and Unity has got nothing. */
    static void newProcess() throws Exception {
        UnityPlayer.currentActivity = null;
        Field instance = EtceteraPluginBase.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.messages.clear();
    }

    /** Starts the game with the launch intent in this process, which may already have a plugin. */
    void start(Intent intent) {
        controller = Robolectric.buildActivity(Activity.class, intent).setup();
        unity = controller.get();
        UnityPlayer.currentActivity = unity;
        plugin = EtceteraPlugin.instance();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent next() {
        idle();
        return shadowOf(unity).getNextStartedActivity();
    }

    /** The messages Unity got for method so far, in order. */
    static List<String> now(String method) {
        List<String> found = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals(method)) {
                    found.add(message[2]);
                }
            }
        }
        return found;
    }

    /** As now, waiting up to 5 s (idling the main looper) until there are count messages. */
    static List<String> sent(String method, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; now(method).size() < count && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
        return now(method);
    }

    static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = all(root, type, new ArrayList<T>());
        return found.isEmpty() ? null : found.get(0);
    }

    static File jpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
