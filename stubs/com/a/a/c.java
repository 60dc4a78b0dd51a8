/*
 * Stand-in for the native-ad SDK (shrunk names): an ad request's error.
 */
package com.a.a;

public class c {
    private final String text;

    public c(String text) {
        this.text = text;
    }

    /** The error's text. */
    public String b() {
        return text;
    }
}
