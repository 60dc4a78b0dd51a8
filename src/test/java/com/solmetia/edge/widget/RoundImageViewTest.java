/*
 * Draws RoundImageView instances filled with a solid red drawable into bitmaps of two sizes, then
 * samples pixels to check that each is clipped to a circle that matches its own bounds.
 */
package com.solmetia.edge.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.solmetia.edge.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RoundImageViewTest {

    /** A red round view of that size, drawn. */
    private static Bitmap drawn(int size) {
        RoundImageView view = new RoundImageView(Phone.app());
        view.setImageDrawable(new ColorDrawable(Color.RED));
        int exactly = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void eachViewIsCutToItsOwnCircle() {
        Bitmap big = drawn(100);
        Bitmap small = drawn(50);
        // At 100 px the circle has radius 50 around (50,50): (40,5) is about 46 px from the centre
        // and is red, while (3,3) is about 66 px away and is transparent. At 50 px, (47,47) is
        // about 31 px from (25,25), past radius 25.
        assertEquals(Color.RED, big.getPixel(40, 5));
        assertEquals(Color.TRANSPARENT, big.getPixel(3, 3));
        assertEquals(Color.RED, small.getPixel(25, 25));
        assertEquals(Color.TRANSPARENT, small.getPixel(47, 47));
    }
}
