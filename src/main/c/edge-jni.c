/*
 * edge-jni: window settings for the app's overlay windows, loaded by util.JNIUtil.
 * Built by the Maven build with gcc for the host machine.
 */
#include <jni.h>

/* WindowManager.LayoutParams values */
#define TYPE_PHONE 2002
#define FLAG_NOT_FOCUSABLE 0x00000008
#define FLAG_NOT_TOUCHABLE 0x00000010
#define FLAG_NOT_TOUCH_MODAL 0x00000020
#define FLAG_WATCH_OUTSIDE_TOUCH 0x00040000

/* Settings.ACTION_MANAGE_OVERLAY_PERMISSION */
#define ACTION_MANAGE_OVERLAY_PERMISSION "android.settings.action.MANAGE_OVERLAY_PERMISSION"

/* Every overlay window: the manifest targets SDK 25, where this overlay type is allowed
 * (TYPE_APPLICATION_OVERLAY is needed from target 26 on). */
JNIEXPORT jint JNICALL Java_com_solmetia_edge_util_JNIUtil_getType(JNIEnv *env, jclass cls)
{
    return TYPE_PHONE;
}

/* The settings screen that grants the overlay permission. */
JNIEXPORT jstring JNICALL Java_com_solmetia_edge_util_JNIUtil_getString(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, ACTION_MANAGE_OVERLAY_PERMISSION);
}

/* Windows a person touches: edge strip, result toast, tips, overheat warning. */
JNIEXPORT jint JNICALL Java_com_solmetia_edge_util_JNIUtil_getFlagAction(JNIEnv *env, jclass cls)
{
    return FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL;
}

/* Windows that only show: boost and clean animations, volume hint. */
JNIEXPORT jint JNICALL Java_com_solmetia_edge_util_JNIUtil_getFlagDisplay(JNIEnv *env, jclass cls)
{
    return FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE;
}

/* The side panels, which hide on a touch outside them. */
JNIEXPORT jint JNICALL Java_com_solmetia_edge_util_JNIUtil_getFlagPanel(JNIEnv *env, jclass cls)
{
    return FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH;
}
