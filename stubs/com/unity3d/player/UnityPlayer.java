/*
 * Stand-in for the Unity engine's player class, which the Unity host hands to its Android
 * plug-ins. It is no engine: it holds the current activity that the host sets, and keeps and
 * prints every message that a plug-in sends to a game object.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent so far, each as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }
}
