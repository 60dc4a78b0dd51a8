/*
 * Fills a single circle in one fixed colour, with centre and radius fixed at construction rather
 * than taken from the laid-out size.
 */
package com.solmetia.edge.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.solmetia.edge.util.AppUtils;

public class CircleView extends View {

    private float centerX, centerY, radius;
    private Paint p;

    public CircleView(Context context, int color) {
        super(context);
        // dpToPx returns an int, so halving uses integer division: at density 2.625, 48dp is 126
        // px giving centre 63, and 36dp is 94 px giving radius 47.
        centerX = AppUtils.dpToPx(context.getResources(), 48) / 2;
        centerY = AppUtils.dpToPx(context.getResources(), 48) / 2;
        radius = AppUtils.dpToPx(context.getResources(), 36) / 2;
        p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
    }

    public CircleView(Context context, int color, int width, int height, float radius) {
        super(context);
        // Integer division, so an odd width of 25 gives a centre of 12.
        centerX = width / 2;
        centerY = height / 2;
        this.radius = radius;
        p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, p);
    }
}
