/*
 * Draws a circular gauge: a track over arcAngle degrees, a second arc over the share of max that
 * progress covers, a centred value text followed by a smaller suffix, and an optional caption
 * below. The constructor turns sp and dp defaults into pixels, reads XML attributes through
 * readAttributes and then builds the four paints. Every setter except setShowMainText stores its
 * field and calls invalidate, which this class overrides to rebuild the paints before the redraw.
 * onMeasure fixes the rectangle that onDraw strokes, and the save and restore methods carry most
 * fields across recreation in a Bundle.
 */
package com.solmetia.edge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.solmetia.edge.R;
import com.solmetia.edge.util.AppUtils;

public class ArcProgress extends View {
    /**
     * The progress bar arc color.
     */
    private int finishedStrokeColor;

    /**
     * The progress bar background.
     */
    private int unfinishedStrokeColor;

    /**
     * The bottom text font color.
     */
    private int textColor;

    /**
     * the main text font size.
     */
    private float textSize;

    /**
     * The max progress. The default is 100.
     */
    private int max;

    /**
     * The arc angle , the default angle is 360.
     */
    private float arcAngle;

    /**
     * The progress bar width.Default is 4dp.
     */
    private float strokeWidth;

    /**
     * The suffix text font size.Default is 15sp.
     */
    private float suffixTextSize;

    /**
     * The suffix text padding.Default is 4dp.
     */
    private float suffixTextPadding;

    /**
     * Shared by both arcs; onDraw sets its colour before each drawArc, so the colour given in
     * initPaints is always overwritten.
     */
    private Paint strokePaint;

    /**
     * Main and suffix text paints get their sizes reapplied in onDraw from textSize and
     * suffixTextSize.
     */
    protected Paint mainTextPaint;

    protected Paint suffixPaint;

    /**
     * The only paint that uses textColor; main and suffix text use a fixed colour set in
     * initPaints.
     */
    protected Paint bottomTextPaint;

    private final float defaultSuffixTextSize;

    private final float defaultSuffixPadding;
    private final String defaultSuffix = "%";

    private final int defaultFinishedColor = Color.rgb(54, 151, 220);
    private final int defaultUnfinishedColor = Color.rgb(128, 128, 128);
    private final int defaultTextColor = Color.rgb(66, 145, 241);
    private final float defaultArcAngle = 360;

    /**
     * The drawn area size.
     */
    private RectF arcBounds = new RectF();

    /**
     * the max of the progress.
     */
    private final int defaultMax = 100;

    /**
     * The progress size.
     */
    private int progress = 0;

    /**
     * If true the custom text is shown instead of the progress, default is false.
     */
    private boolean showMainText = false;

    /**
     * The custom text won't show if showMainText is false.
     */
    private String customText = null;

    /**
     * The main text suffix, default is "%"
     */
    private String suffix = defaultSuffix;

    /**
     * The default main text size, 40sp.
     */
    private float defaultTextSize;

    /**
     * The min size of the view.
     */
    private final int minSize;

    private final float defaultBottomTextSize;

    /**
     * Converted from 15 sp, not dp, so it scales with the user's font size.
     */
    private final float defaultBottomPadding;

    /**
     * The spacing between the main text and bottom text.
     */
    private float bottomTextPadding;

    private float bottomTextSize;
    /**
     * Null when the attribute is absent; onDraw then skips the caption and centres the main text
     * alone.
     */
    private String bottomText;

    private final float defaultStrokeWidth;

    /**
     * the inner bottom of the arc.
     */
    private float arcInset;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The 18sp value is replaced two lines later, so 40sp is the effective default main text
        // size.
        defaultTextSize = AppUtils.spToPx(getResources(), 18);
        minSize = AppUtils.dpToPx(getResources(), 100);
        defaultTextSize = AppUtils.spToPx(getResources(), 40);
        // All defaults must be set before readAttributes, which uses them as fallbacks for missing
        // attributes.
        defaultSuffixTextSize = AppUtils.spToPx(getResources(), 15);
        defaultSuffixPadding = AppUtils.dpToPx(getResources(), 4);

        defaultBottomTextSize = AppUtils.spToPx(getResources(), 10);
        defaultBottomPadding = AppUtils.spToPx(getResources(), 15);


        defaultStrokeWidth = AppUtils.dpToPx(getResources(), 4);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ArcProgress, defStyleAttr, 0);
        this.readAttributes(attributes);
        // TypedArray instances are pooled and must be recycled after reading.
        attributes.recycle();

        // readAttributes already rebuilds the paints through setMax and setProgress calling
        // invalidate, but before strokeWidth and the text sizes are read, so this call is what
        // gives the paints their final values.
        initPaints();
    }

    protected void initPaints() {

        mainTextPaint = new TextPaint();
        mainTextPaint.setColor(Color.parseColor("#EEEEEE"));
        mainTextPaint.setTextSize(textSize);
        mainTextPaint.setAntiAlias(true);

        suffixPaint = new TextPaint();
        suffixPaint.setColor(Color.parseColor("#EEEEEE"));
        suffixPaint.setAntiAlias(true);

        bottomTextPaint = new TextPaint();
        bottomTextPaint.setColor(textColor);
        bottomTextPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(defaultUnfinishedColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Round caps extend each end of both arcs by half the stroke width beyond the swept angle.
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

    }

    protected void readAttributes(TypedArray attributes) {
        finishedStrokeColor = attributes.getColor(R.styleable.ArcProgress_arc_finished_color,
                defaultFinishedColor);
        unfinishedStrokeColor = attributes.getColor(R.styleable.ArcProgress_arc_unfinished_color,
                defaultUnfinishedColor);
        textColor = attributes.getColor(R.styleable.ArcProgress_arc_text_color, defaultTextColor);
        textSize = attributes.getDimension(R.styleable.ArcProgress_arc_text_size, defaultTextSize);

        arcAngle = attributes.getFloat(R.styleable.ArcProgress_arc_angle, defaultArcAngle);
        // setMax runs before setProgress so the wrap in setProgress uses the XML max; a max of 0
        // or less is ignored.
        setMax(attributes.getInt(R.styleable.ArcProgress_arc_max, defaultMax));
        setProgress(attributes.getInt(R.styleable.ArcProgress_arc_progress, 0));
        strokeWidth = attributes.getDimension(R.styleable.ArcProgress_arc_stroke_width,
                defaultStrokeWidth);
        suffixTextSize = attributes.getDimension(R.styleable.ArcProgress_arc_suffix_text_size,
                defaultSuffixTextSize);
        // A missing or empty suffix attribute falls back to %.
        suffix = TextUtils.isEmpty(attributes.getString(R.styleable.ArcProgress_arc_suffix_text))
                ? defaultSuffix : attributes.getString(R.styleable.ArcProgress_arc_suffix_text);
        suffixTextPadding = attributes.getDimension(R.styleable.ArcProgress_arc_suffix_text_padding,
                defaultSuffixPadding);

        bottomTextSize = attributes.getDimension(R.styleable.ArcProgress_arc_bottom_text_size,
                defaultBottomTextSize);
        bottomText = attributes.getString(R.styleable.ArcProgress_arc_bottom_text);
        bottomTextPadding = attributes.getDimension(R.styleable.ArcProgress_arc_bottom_text_padding,
                defaultBottomPadding);
    }

    /**
     * Set bottom text
     *
     * @param bottomText The bottom text
     */
    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    /**
     * @return The bottom text
     */
    public String getBottomText() {
        return bottomText;
    }

    /**
     * the custom text in the arc's center.
     *
     * @param text
     */
    public void setCustomText(String text) {
        this.customText = text;
        invalidate();
    }

    public String getDisplayText() {
        // Returns the progress as a decimal string unless showMainText is set, in which case
        // customText is returned even if null; onDraw then draws no main text or suffix.
        return !showMainText ? String.valueOf(getProgress()) : customText;
    }

    /**
     * Set the suffix of main text
     *
     * @param suffixText
     */
    public void setSuffix(String suffixText) {
        this.suffix = suffixText;
        invalidate();
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * get the arc's angle
     *
     * @return
     */
    public float getArcAngle() {
        return arcAngle;
    }

    /**
     * The the padding between the main text and bottom text
     *
     * @return The the padding
     */
    public float getBottomTextPadding() {
        return bottomTextPadding;
    }

    /**
     * Get the bottom text size
     *
     * @return
     */
    public float getBottomTextSize() {
        return bottomTextSize;
    }

    /**
     * get the finished arc color
     *
     * @return
     */
    public int getFinishedStrokeColor() {
        return finishedStrokeColor;
    }

    /**
     * The the max value
     *
     * @return The max
     */
    public int getMax() {
        return max;
    }

    /**
     * get the progress
     *
     * @return
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Get the progress bar width
     *
     * @return
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Get the suffix text padding
     *
     * @return
     */
    public float getSuffixTextPadding() {
        return suffixTextPadding;
    }

    /**
     * The text size of the suffix
     *
     * @return text size of the suffix
     */
    public float getSuffixTextSize() {
        return suffixTextSize;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return minSize;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return minSize;
    }

    /**
     * the color of the bottom text
     *
     * @return color of the bottom text
     */
    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * The color of the unfinished arc
     *
     * @return color of the unfinished arc
     */
    public int getUnfinishedStrokeColor() {
        return unfinishedStrokeColor;
    }

    @Override
    public void invalidate() {
        // Rebuilding here keeps the paints in step with the fields every setter changes; it
        // allocates four new paints on each call.
        initPaints();
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Canvas angles run clockwise from 3 o'clock, so starting at 90 minus half the angle
        // centres the arc on 6 o'clock: 360 starts at -90, the top, and 270 runs from -45 to 225,
        // leaving the gap at the top.
        float start = 90 - arcAngle / 2;
        // Fraction of max times arcAngle, for example progress 30 of 100 on a 270 degree arc
        // sweeps 81 degrees from start.
        float sweep = progress / (float) getMax() * arcAngle;

        float textHeight;
        // Used as the caption baseline when there is no main text.
        float bottomTextBaseline = getHeight() / 2.0f;

        // Draw unfinished arc
        strokePaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcBounds, start, arcAngle, false, strokePaint);

        // Draw finished arc
        strokePaint.setColor(finishedStrokeColor);
        canvas.drawArc(arcBounds, start, sweep, false, strokePaint);

        // Draw the text
        String text = getDisplayText();

        if (!TextUtils.isEmpty(text)) {

            mainTextPaint.setTextSize(textSize);
            suffixPaint.setTextSize(suffixTextSize);
            bottomTextPaint.setTextSize(bottomTextSize);

            // ascent is negative, so this sum is minus the height above the baseline plus the
            // descent; with ascent -30 and descent 8 it is -22, and on a 200 px view the baseline
            // becomes (200 + 22) / 2 = 111.
            textHeight = mainTextPaint.descent() + mainTextPaint.ascent();
            float textBaseLine = (getHeight() - textHeight) / 2.0f;

            float bottomTextHeight = bottomTextPaint.descent() + bottomTextPaint.ascent();

            if (!TextUtils.isEmpty(getBottomText())) {
                // With a caption, the baseline shifts up by half of bottomTextPadding and down by
                // half the size of the caption's descent-plus-ascent sum; for padding 40 and a sum
                // of -7 the net move is 16.5 px up.
                textBaseLine = (getHeight() - textHeight - bottomTextPadding - bottomTextHeight) / 2.0f;
            }
            // Main text and suffix are centred as one run: the left edge is half the width left
            // over after both widths, and the suffix starts where the main text ends.
            canvas.drawText(text, (getWidth() - mainTextPaint.measureText(text)
                    - suffixPaint.measureText(suffix)) / 2.0f, textBaseLine, mainTextPaint);

            canvas.drawText(suffix, (getWidth() - mainTextPaint.measureText(text)
                            - suffixPaint.measureText(suffix)) / 2.0f
                            + mainTextPaint.measureText(text), textBaseLine, suffixPaint);

            // The caption baseline sits bottomTextPadding below the main baseline, not below the
            // bottom of the main glyphs.
            bottomTextBaseline = textBaseLine + bottomTextPadding;
        }

        if (!TextUtils.isEmpty(getBottomText())) {
            bottomTextPaint.setTextSize(bottomTextSize);
            canvas.drawText(getBottomText(), (getWidth() - bottomTextPaint.measureText(getBottomText())) / 2.0f,
                    bottomTextBaseline, bottomTextPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The rectangle is inset by half the stroke on every side so the stroke stays inside the
        // measured size; a 200 px wide view with a 12 px stroke gives left 6 and right 194.
        arcBounds.set(strokeWidth / 2f,
                strokeWidth / 2f,
                MeasureSpec.getSize(widthMeasureSpec) - strokeWidth / 2f,
                MeasureSpec.getSize(heightMeasureSpec) - strokeWidth / 2f);

        // Depth of the circular segment cut off by the gap's chord, radius times (1 - cos(gap /
        // 2)): 0 for 360 degrees, and for 270 degrees on a 200 px width 100 × (1 - cos 45°), about
        // 29.3.
        arcInset = getWidth() / 2.0f * (float) (1 - Math.cos(((360 - arcAngle) / 2f) / 180 * Math.PI));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // Keys must match those written in onSaveInstanceState; showMainText, customText and
            // bottomTextPadding are not stored, so they keep the values this instance already has.
            strokeWidth = bundle.getFloat("stroke_width");
            suffixTextSize = bundle.getFloat("suffix_text_size");
            suffixTextPadding = bundle.getFloat("suffix_text_padding");
            bottomTextSize = bundle.getFloat("bottom_text_size");
            bottomText = bundle.getString("bottom_text");
            textSize = bundle.getFloat("text_size");
            textColor = bundle.getInt("text_color");
            // As in readAttributes, max is restored before progress so the wrap uses the saved
            // max.
            setMax(bundle.getInt("max"));
            setProgress(bundle.getInt("progress"));
            finishedStrokeColor = bundle.getInt("finished_stroke_color");
            unfinishedStrokeColor = bundle.getInt("unfinished_stroke_color");
            arcAngle = bundle.getFloat("arc_angle");
            suffix = bundle.getString("suffix");

            // Needed because the fields restored after setProgress bypass the setters, so no
            // invalidate has picked them up.
            initPaints();

            // The parent's state travels nested under saved_instance; any state that is not a
            // Bundle goes to the parent unchanged.
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        // Wraps the parent's state so onRestoreInstanceState can hand it back.
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        bundle.putFloat("stroke_width", getStrokeWidth());
        bundle.putFloat("suffix_text_size", getSuffixTextSize());
        bundle.putFloat("suffix_text_padding", getSuffixTextPadding());
        bundle.putFloat("bottom_text_size", getBottomTextSize());
        bundle.putString("bottom_text", getBottomText());
        bundle.putFloat("text_size", getTextSize());
        bundle.putInt("text_color", getTextColor());
        bundle.putInt("progress", getProgress());
        bundle.putInt("max", getMax());
        bundle.putInt("finished_stroke_color", getFinishedStrokeColor());
        bundle.putInt("unfinished_stroke_color", getUnfinishedStrokeColor());
        bundle.putFloat("arc_angle", getArcAngle());
        bundle.putString("suffix", getSuffix());

        return bundle;
    }

    /**
     * Set the progress arc angle.
     *
     * @param arcAngle
     */
    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    /**
     * Set the padding space between main text and bottom text.
     *
     * @param bottomTextPadding
     */
    public void setBottomTextPadding(float bottomTextPadding) {
        this.bottomTextPadding = bottomTextPadding;
        invalidate();
    }

    public void setBottomTextSize(float bottomTextSize) {
        this.bottomTextSize = bottomTextSize;
        invalidate();
    }

    public void setFinishedStrokeColor(int finishedStrokeColor) {
        this.finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }


    public void setMax(int max) {
        // A max of 0 or less is ignored silently and the previous max kept.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Progress above max wraps by remainder: 150 of 100 becomes 50 and 200 becomes 0, while
        // exactly 100 stays as a full arc.
        if (this.progress > getMax()) {
            this.progress %= getMax();
        }
        invalidate();
    }

    public void setShowMainText(boolean showMainText) {
        // Unlike the other setters this does not call invalidate, so the change shows only on the
        // next redraw.
        this.showMainText = showMainText;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setSuffixTextPadding(float suffixTextPadding) {
        this.suffixTextPadding = suffixTextPadding;
        invalidate();
    }

    public void setSuffixTextSize(float suffixTextSize) {
        this.suffixTextSize = suffixTextSize;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
        this.unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }
}
