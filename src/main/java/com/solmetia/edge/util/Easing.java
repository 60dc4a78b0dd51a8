package com.solmetia.edge.util;

public class Easing {

    // Exponential ease-out curve from c towards d.
    public static float elasticEaseOut(float t, float b, float c, float d) {
        float range = d - c;
        float ratio = t / b;
        // Returns exactly d whenever t equals t / b, for example when b is 1.
        return t == ratio ? range + c : range * (-(float) Math.pow(2.0, -10.0f * t / ratio) + 1.0f) + c;
    }
}
