/*
 * Renders the ImageView's normal output into an offscreen bitmap on every draw, then composites a
 * cached alpha mask onto it with a CLEAR transfer mode before copying the result to the real
 * canvas. The mask is opaque everywhere except a transparent circle centred in the view, so the
 * content is removed outside that circle. The mask is built once, on the first draw, from the size
 * and padding at that moment.
 */
package com.solmetia.edge.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
    /**
     * Built from this view's size and padding the first time it is drawn.
     */
    private Bitmap maskBitmap = null;

    private Paint maskPaint;
    private Paint bitmapPaint;

    public RoundImageView(Context context){
        super(context);
        initPaints(context, null, 0);
    }
    public RoundImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        initPaints(context, attrs, 0);
    }
    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs, defStyleAttr);
    }
    private Bitmap createMaskBitmap(int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffffff);

            canvas.drawRect(0, 0, width, height, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            final float left = 0 + getPaddingLeft();
            final float top = 0 + getPaddingTop();
            final float right = width - getPaddingRight();
            final float bottom = height - getPaddingBottom();

            // The circle is centred on the whole view and only its radius uses padding, from the
            // padded width: a 100 px wide view with 10 px left and right padding gets radius 40 at
            // centre 50.
            canvas.drawCircle(width/2, height/2, (right-left)/2, paint);
        } catch (Exception e) {
            Log.e("Test", e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }
    private void initPaints(Context context, AttributeSet attrs, int defStyleAttr){
        try {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setWillNotDraw(false);
        } catch (Exception e) {
            Log.e("Test", e.getMessage());
            e.printStackTrace();
        }
    }
    @Override
    public void draw(Canvas canvas) {
        try {
            // A zero width or height makes createBitmap throw; the catch below logs it and nothing
            // is drawn for that frame.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            super.draw(c);

            // Never rebuilt once set, so a later size or padding change keeps the first mask.
            if(maskBitmap == null) {
                maskBitmap = createMaskBitmap(getWidth(), getHeight());
                if(maskBitmap == null) {
                    Log.e("Test", "createMaskBitmap fail!");
                }
            }

            c.drawBitmap(maskBitmap, 0, 0, maskPaint);

            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

            // The offscreen bitmap is recycled after each frame, so every draw allocates a new
            // full-size ARGB_8888 bitmap.
            bitmap.recycle();
        } catch (Exception e) {
            Log.e("Test", e.getMessage());
            e.printStackTrace();
        }
    }
}
