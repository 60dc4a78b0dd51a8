/*
 * Declares methods implemented in the native library edge-jni, which the static block loads on
 * first use.
 */
package com.solmetia.edge.util;

public class JNIUtil {

    public static native int getType();

    public static native String getString();

    public static native int getFlagAction();

    public static native int getFlagDisplay();

    public static native int getFlagPanel();

    static {
        System.loadLibrary("edge-jni");
    }
}
