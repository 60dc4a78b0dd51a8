package com.solmetia.edge.b;

import android.view.View;

/**
 * type defaults to "none" and view to null, so both are optional.
 */
public class CardItem {
    // Card title
    public String title;
    // Card subtitle of title
    public String subtitle;
    // Card description
    public String description;
    // Card type
    public String type = "none";
    // Optional view of the card
    public View view = null;
}
