package com.solmetia.edge;

/**
 * Attribute arrays for the app's custom views, in the index order their readers use; the ids
 * ascend in that order, as obtainStyledAttributes needs.
 */
public final class StyleableAttrs {

    public static final int[] ArcProgress = {
            R.attr.arc_progress,
            R.attr.arc_angle,
            R.attr.arc_stroke_width,
            R.attr.arc_max,
            R.attr.arc_unfinished_color,
            R.attr.arc_finished_color,
            R.attr.arc_text_size,
            R.attr.arc_text_color,
            R.attr.arc_suffix_text,
            R.attr.arc_suffix_text_size,
            R.attr.arc_suffix_text_padding,
            R.attr.arc_bottom_text,
            R.attr.arc_bottom_text_size,
            R.attr.arc_bottom_text_padding,
    };
}
