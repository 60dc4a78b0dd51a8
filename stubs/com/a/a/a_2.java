/*
 * Stand-in for the native-ad SDK (shrunk names): the ad type its callbacks receive.
 * There is no ad service here.
 */
package com.a.a;

public class a_2 {
}
