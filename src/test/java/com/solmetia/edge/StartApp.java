/*
 * Runs the app in Robolectric and renders its screens. After the phone is stubbed and
 * MainActivity's edge switch is tapped, each service the app asked to start is created and started
 * by hand, since Robolectric only records such requests. Once the main looper has run, the
 * activity's decor view and each window-manager view are sized if needed, drawn and saved as a PNG
 * named after the view's class.
 */
package com.solmetia.edge;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.solmetia.edge.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: runs the app as a phone would and saves a PNG of the
 * main screen and of each overlay window under target/screens/. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = Phone.app();
        // What a phone always has, and the overlay permission that the person grants.
        Phone.setUp(315);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click toggles the switch, so MainActivity's listener runs with overlays already
        // allowed by setUp.
        main.findViewById(R.id.switchEdge).performClick();

        Intent started;
        // A service started from another service's onStartCommand joins the same queue and is
        // handled in a later pass. Each one gets flags 0 and start id 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, started).create().startCommand(0, 1);
        }
        // Runs work the services posted, such as adding overlay windows, before the windows are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();

        File dir = new File("target/screens");
        dir.mkdirs();
        List<View> views = new ArrayList<View>();
        views.add(main.getWindow().getDecorView());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (!views.contains(view)) {
                views.add(view);
            }
        }
        int screenW = app.getResources().getDisplayMetrics().widthPixels;
        int screenH = app.getResources().getDisplayMetrics().heightPixels;
        for (View view : views) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                view.measure(spec(view, true, screenW), spec(view, false, screenH));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            // createBitmap rejects a zero width or height, so a view that is still empty gets a 1
            // by 1 bitmap.
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            if (view != main.getWindow().getDecorView()) {
                bmp.eraseColor(0xFF9E9E9E); // the phone's home screen behind an overlay
            }
            view.draw(new Canvas(bmp));
            File png = new File(dir, view.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        }
    }

    /**
     * A positive window width or height is used exactly, MATCH_PARENT fills the screen exactly,
     * and WRAP_CONTENT or zero may take up to the screen. On a 1080-wide screen, 200 gives EXACTLY
     * 200 and WRAP_CONTENT gives AT_MOST 1080. A view without window params gets the whole screen
     * exactly.
     */
    private static int spec(View view, boolean width, int screen) {
        int size = screen;
        if (view.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            size = width ? params.width : params.height;
        }
        if (size > 0) {
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(screen, size == WindowManager.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
    }
}
