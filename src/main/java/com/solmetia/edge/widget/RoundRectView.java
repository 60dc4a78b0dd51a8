package com.solmetia.edge.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RoundRectView extends View {

    private RectF rect;
    private float rx;
    private Paint p;

    /**
     * Draws a filled rounded rectangle of the given size from the top left; the view's measured
     * size is not used.
     */
    public RoundRectView(Context context, int color, int width, int height, int rx) {
        super(context);
        rect = new RectF(0, 0, width, height);
        this.rx = rx;
        p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(rect, rx, rx, p);
    }
}
