/*
 * Tests the ArcProgress widget under Robolectric: attributes declared in the main layout must
 * reach the view, out-of-range progress and max are adjusted, and saved hierarchy state must
 * rebuild the same values on a new instance. Layout-based tests inflate activity_main and find the
 * widget by its id.
 */
package com.solmetia.edge.widget;

import android.graphics.Color;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.solmetia.edge.Phone;
import com.solmetia.edge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ArcProgressTest {

    private static View mainScreen() {
        return LayoutInflater.from(Phone.app()).inflate(R.layout.activity_main, null);
    }

    /**
     * Converts a dp or sp value to pixels with the test display's metrics, so expected sizes
     * follow the screen density rather than a fixed pixel count.
     */
    private static float px(int unit, float value) {
        DisplayMetrics metrics = Phone.app().getResources().getDisplayMetrics();
        return TypedValue.applyDimension(unit, value, metrics);
    }

    @Test
    public void attributesSetInALayoutReachTheView() {
        ArcProgress arc = (ArcProgress) mainScreen().findViewById(R.id.arcMemory);
        assertEquals(270, arc.getArcAngle(), 0.01f);
        assertEquals(px(TypedValue.COMPLEX_UNIT_DIP, 6), arc.getStrokeWidth(), 0.01f);
        assertEquals(px(TypedValue.COMPLEX_UNIT_SP, 30), arc.getTextSize(), 0.01f);
        assertEquals(0xFF42A5F5, arc.getFinishedStrokeColor());
        assertEquals(Color.WHITE, arc.getTextColor());
        assertEquals(Color.rgb(128, 128, 128), arc.getUnfinishedStrokeColor());
        assertEquals(100, arc.getMax());
        assertEquals("%", arc.getSuffix());
    }

    @Test
    public void progressAboveMaxWrapsAndMaxMustBePositive() {
        ArcProgress arc = new ArcProgress(Phone.app());
        // With a max of 100, 130 comes back as 130 - 100 = 30, while 100 is kept as is, so only
        // values past max are reduced.
        arc.setProgress(130);
        assertEquals(30, arc.getProgress());
        arc.setProgress(100);
        assertEquals(100, arc.getProgress());
        // A max of zero is refused and the previous max of 100 stays.
        arc.setMax(0);
        assertEquals(100, arc.getMax());
    }

    @Test
    public void stateSurvivesSaveAndRestore() {
        View screen = mainScreen();
        ArcProgress arc = (ArcProgress) screen.findViewById(R.id.arcMemory);
        arc.setMax(200);
        arc.setProgress(150);
        arc.setBottomText("1.07 GB / 4.29 GB");
        SparseArray<Parcelable> state = new SparseArray<Parcelable>();
        // Hierarchy state is stored per view id, so the view restored below must carry the same id
        // to receive it.
        screen.saveHierarchyState(state);

        FrameLayout parent = new FrameLayout(Phone.app());
        ArcProgress restored = new ArcProgress(Phone.app());
        restored.setId(R.id.arcMemory);
        parent.addView(restored);
        parent.restoreHierarchyState(state);
        assertEquals(200, restored.getMax());
        assertEquals(150, restored.getProgress());
        assertEquals("1.07 GB / 4.29 GB", restored.getBottomText());
        // The restored widget is built in code rather than from the layout, so its sizes and
        // colors are compared with the original view instead of with fixed numbers.
        assertEquals(arc.getArcAngle(), restored.getArcAngle(), 0.01f);
        assertEquals(arc.getStrokeWidth(), restored.getStrokeWidth(), 0.01f);
        assertEquals(arc.getTextSize(), restored.getTextSize(), 0.01f);
        assertEquals(arc.getBottomTextSize(), restored.getBottomTextSize(), 0.01f);
        assertEquals(arc.getFinishedStrokeColor(), restored.getFinishedStrokeColor());
        assertEquals(arc.getTextColor(), restored.getTextColor());
    }
}
