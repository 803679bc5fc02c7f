/*
 * Stand-in for a cocos2d-x game's native side, Java half: loads the native library built from
 * game_native.c (the JNI functions of the cocos2d-x bridge) and keeps, in order, every call that
 * reached it. Native methods bind to the class loader that loads the library, so load() must run
 * in the same class loader as the bridge (inside Robolectric's sandbox).
 */
package cocos2dxgame;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeSide {

    /** Every call that reached the native side, oldest first, e.g. "onProgress(50)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static boolean sLoaded;

    /** Loads the library from the system property cocos2dx.native.lib, or target/native. */
    public static synchronized void load() {
        if (!sLoaded) {
            String path = System.getProperty("cocos2dx.native.lib", "target/native/libcocos2dxgame.so");
            System.load(new File(path).getAbsolutePath());
            sLoaded = true;
        }
    }

    static void received(String call) {
        calls.add(call);
        System.out.println("cocos2d-x game <- " + call);
    }
}
