/*
 * Stand-in for a cocos2d-x game's native (C++) side: the five JNI functions that
 * com.greedygame.android.platforms.cocos2dx.GreedyGame declares as native. A real game reacts to
 * the campaign events in its engine; this one hands each call, as a line of text, to
 * cocos2dxgame.NativeSide.received(String), where an example or a test reads it.
 */
#include <jni.h>
#include <stdio.h>

static void hand_on(JNIEnv *env, const char *call) {
    jclass side = (*env)->FindClass(env, "cocos2dxgame/NativeSide");
    if (side == NULL) {
        return;
    }
    jmethodID received = (*env)->GetStaticMethodID(env, side, "received", "(Ljava/lang/String;)V");
    if (received != NULL) {
        (*env)->CallStaticVoidMethod(env, side, received, (*env)->NewStringUTF(env, call));
    }
    (*env)->DeleteLocalRef(env, side);
}

JNIEXPORT void JNICALL
Java_com_greedygame_android_platforms_cocos2dx_GreedyGame_onProgress(JNIEnv *env, jclass cls, jint progress) {
    char call[32];
    snprintf(call, sizeof call, "onProgress(%d)", (int) progress);
    hand_on(env, call);
}

JNIEXPORT void JNICALL
Java_com_greedygame_android_platforms_cocos2dx_GreedyGame_onFound(JNIEnv *env, jclass cls) {
    hand_on(env, "onFound()");
}

JNIEXPORT void JNICALL
Java_com_greedygame_android_platforms_cocos2dx_GreedyGame_onAvailable(JNIEnv *env, jclass cls) {
    hand_on(env, "onAvailable()");
}

JNIEXPORT void JNICALL
Java_com_greedygame_android_platforms_cocos2dx_GreedyGame_onUnavailable(JNIEnv *env, jclass cls) {
    hand_on(env, "onUnavailable()");
}

JNIEXPORT void JNICALL
Java_com_greedygame_android_platforms_cocos2dx_GreedyGame_onError(JNIEnv *env, jclass cls, jstring msg) {
    const char *text = msg == NULL ? "" : (*env)->GetStringUTFChars(env, msg, NULL);
    char call[512];
    snprintf(call, sizeof call, "onError(%s)", text);
    if (msg != NULL) {
        (*env)->ReleaseStringUTFChars(env, msg, text);
    }
    hand_on(env, call);
}
