/*
 * Stand-in for the native-ad SDK (shrunk names): the ad view's theme builder. It only keeps the
 * values it is given.
 */
package com.a.a;

public class x {
    boolean flag;
    final int[] colors = new int[6];

    public x a(boolean flag) {
        this.flag = flag;
        return this;
    }

    public x a(int color) {
        colors[0] = color;
        return this;
    }

    public x b(int color) {
        colors[1] = color;
        return this;
    }

    public x c(int color) {
        colors[2] = color;
        return this;
    }

    public x d(int color) {
        colors[3] = color;
        return this;
    }

    public x e(int color) {
        colors[4] = color;
        return this;
    }

    public x f(int color) {
        colors[5] = color;
        return this;
    }
}
