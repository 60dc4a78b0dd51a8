/*
 * Stand-in for the native-ad SDK (shrunk names): an ad view's size.
 */
package com.a.a;

public enum w {
    HEIGHT_100
}
