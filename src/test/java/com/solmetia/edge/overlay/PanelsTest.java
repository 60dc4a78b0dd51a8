/*
 * Exercises the overlay panels through a live ControlService. Swipes cycle FloatingPanel, AppPanel
 * and VipPanel and hide them to a CollapsePanel strip. The strip fades, drags and keeps its
 * height, and a touch outside hides a panel. Quick apps and VIP contacts are added through the
 * app's dialog activities and must persist. Each test starts from a stubbed phone, a fake contacts
 * provider and a service with its first-use tips closed. restart recreates the service, which must
 * rebuild its panels from saved preferences.
 */
package com.solmetia.edge.overlay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmetia.edge.Phone;
import com.solmetia.edge.R;
import com.solmetia.edge.b.AppEntry;
import com.solmetia.edge.b.CardItem;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.ui.ActivityDialogAppList;
import com.solmetia.edge.ui.ActivityDialogPhoto;
import com.solmetia.edge.ui.ActivityDialogRemove;
import com.solmetia.edge.ui.ContactPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    /** The phone's contacts: every query answers one row (number, name, photo). */
    public static class Contacts extends ContentProvider {
        /**
         * Set by pickContact just before the picker's result is delivered; query ignores its
         * arguments and returns this one row.
         */
        static Object[] row;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Columns are number, name and photo URI, in the order the row array must follow.
            MatrixCursor cursor = new MatrixCursor(new String[] {"data1", "display_name", "photo_uri"});
            cursor.addRow(row);
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ServiceController<ControlService> edge;

    @Before
    public void setUp() {
        Phone.setUp(300);
        // Registered under the contacts authority, so the picker's queries on contact data land
        // here.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        edge = Phone.startEdge();
        // The tips are closed so FloatingPanel is the window each test starts from.
        Phone.closeTips();
    }

    @After
    public void tearDown() {
        edge.destroy();
    }

    /**
     * Destroying and recreating the service drops every panel, so anything seen afterwards was
     * read back from saved state.
     */
    private void restart() {
        edge.destroy();
        edge = Phone.startEdge();
    }

    /** The window of that type now on screen (the window list can keep a view added twice). */
    private static <T extends View> T find(Class<T> type) {
        // Only a view still attached counts, so a removed panel is not mistaken for the one now
        // shown.
        for (View view : Phone.overlays()) {
            if (type.isInstance(view) && view.isAttachedToWindow()) {
                return type.cast(view);
            }
        }
        return null;
    }

    /**
     * Swipes across the panel and checks the timing. The panel goes at once. After a right swipe
     * the next window must be absent at 199 ms and present at 200 ms, and after a left swipe it
     * must be there within 1 ms.
     */
    private static <T extends View> T swipe(View panel, int dx, Class<T> next) {
        Phone.swipe(panel, dx, 0);
        Phone.later(dx > 0 ? 199 : 0);
        assertFalse(panel.isAttachedToWindow());
        assertTrue(dx < 0 || find(next) == null);
        Phone.later(1);
        assertNotNull(find(next));
        return find(next);
    }

    private static AppPanel appPanel() {
        return swipe(find(FloatingPanel.class), -60, AppPanel.class);
    }

    private static VipPanel vipPanel() {
        return swipe(appPanel(), -60, VipPanel.class);
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void swipesCycleThePanelsAndTheStripOpensTheLastOne() {
        CollapsePanel strip = swipe(find(FloatingPanel.class), 60, CollapsePanel.class);
        int width = ((WindowManager) Phone.app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // The strip sits against the right edge: its x is the screen width less its own width.
        assertEquals(width - params(strip).width, params(strip).x);
        // A 15-pixel swipe is too short to leave the strip, while the 60-pixel swipes here are
        // long enough.
        Phone.swipe(strip, -15, 0);
        assertTrue(strip.isAttachedToWindow());
        // Left swipes cycle the system, app and VIP panels and back round. A right swipe on any
        // panel shows the strip, and a left swipe on the strip reopens the same panel instance
        // that was hidden.
        FloatingPanel system = swipe(strip, -60, FloatingPanel.class);
        AppPanel apps = swipe(system, -60, AppPanel.class);
        VipPanel vips = swipe(apps, -60, VipPanel.class);
        assertEquals(vips, swipe(swipe(vips, 60, CollapsePanel.class), -60, VipPanel.class));
        assertEquals(system, swipe(vips, -60, FloatingPanel.class));
    }

    /** A finger on the strip moved by dy, with screen (raw) coordinates as a phone reports them. */
    private static void drag(View strip, int dy) {
        // The window's y is counted below the status bar, so that bar's height is added to get its
        // top in screen coordinates.
        int top = params(strip).y + Phone.app().getResources().getDimensionPixelSize(
                Phone.app().getResources().getIdentifier("status_bar_height", "dimen", "android"));
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // With dy 50, raw y moves by 0, 25, 50 and 75 over the four events, while
            // offsetLocation keeps the local point at (5, 20), as when a window follows the
            // finger. The test expects the window moved by 50, the last MOVE's offset.
            MotionEvent event = MotionEvent.obtain(t, t, actions[i], params(strip).x + 5, top + 20 + dy * i / 2, 0);
            event.offsetLocation(-params(strip).x, -(top + dy * i / 2));
            strip.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void theStripFadesIsDraggedAndKeepsItsPlace() {
        CollapsePanel strip = swipe(find(FloatingPanel.class), 60, CollapsePanel.class);
        View background = strip.findViewById(R.id.layoutBK);
        // The fade must start exactly 2 seconds after the strip appears: nothing at 1999 ms, an
        // AlphaAnimation at 2000.
        Phone.later(1999);
        assertNull(background.getAnimation());
        Phone.later(1);
        assertTrue(background.getAnimation() instanceof AlphaAnimation);
        int y = params(strip).y;
        // Dragging moves the window and clears the fade, and the new y must survive a restart.
        drag(strip, 50);
        assertEquals(y + 50, params(strip).y);
        assertNull(background.getAnimation());
        restart();
        strip = swipe(find(FloatingPanel.class), 60, CollapsePanel.class);
        assertEquals(y + 50, params(strip).y);
    }

    @Test
    public void aTouchOutsideHidesAPanelOnlyWhileNoDialogIsOpen() {
        View panel = find(FloatingPanel.class);
        for (Class<? extends View> next : Arrays.asList(AppPanel.class, VipPanel.class, FloatingPanel.class)) {
            // While ActivityDialogRemove is alive, an outside touch must leave the panel up. Once
            // it is destroyed, the same touch hides the panel within 200 ms and the strip brings
            // that same panel back. The loop repeats this for each panel type.
            ActivityController<ActivityDialogRemove> dialog =
                    Robolectric.buildActivity(ActivityDialogRemove.class, new Intent()).setup();
            Phone.touch(panel, MotionEvent.ACTION_OUTSIDE, SystemClock.uptimeMillis(), 0, 0);
            Phone.later(200);
            assertTrue(panel.isAttachedToWindow());
            dialog.destroy();
            Phone.touch(panel, MotionEvent.ACTION_OUTSIDE, SystemClock.uptimeMillis(), 0, 0);
            Phone.later(200);
            assertFalse(panel.isAttachedToWindow());
            assertEquals(panel, swipe(find(CollapsePanel.class), -60, panel.getClass()));
            panel = swipe(panel, -60, next);
        }
    }

    /**
     * Registers a launcher activity with a fixed label, so the app list can offer it.
     */
    private static ComponentName install(String pkg, String label) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(Phone.app().getPackageManager());
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        return main;
    }

    /**
     * Asserts that the next activity the app started is of that class, then builds it from that
     * intent as the system would.
     */
    private static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static Intent launched(View icon) {
        icon.performClick();
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    /** A long press on the item, and OK in the remove dialog. */
    private static void remove(View item) {
        item.performLongClick();
        ActivityController<ActivityDialogRemove> dialog = started(ActivityDialogRemove.class);
        dialog.get().findViewById(R.id.btnOK).performClick();
        dialog.destroy();
    }

    private static ViewGroup icons(View panel) {
        return (ViewGroup) panel.findViewById(panel instanceof AppPanel ? R.id.layoutAppList : R.id.layoutVipList);
    }

    /** The app panel's add button, then taps on the app list's rows with those labels. */
    private static List<String> addApps(AppPanel panel, String... labels) throws Exception {
        panel.findViewById(R.id.imageAdd).performClick();
        ActivityController<ActivityDialogAppList> dialog = started(ActivityDialogAppList.class);
        final ListView list = (ListView) dialog.get().findViewById(R.id.listApp);
        // The app list is filled in the background, so the test waits for its adapter before
        // reading rows.
        Phone.waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, dialog.get().findViewById(R.id.layoutApp).getVisibility());
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((AppEntry) list.getAdapter().getItem(i)).label);
        }
        for (String label : labels) {
            // Positions are looked up by label among the loaded rows, so a label given twice is
            // clicked twice.
            list.performItemClick(null, rows.indexOf(label), 0);
        }
        dialog.destroy();
        return rows;
    }

    @Test
    public void quickAppsAreAddedOnceLaunchedKeptAndRemoved() throws Exception {
        ComponentName zoom = install("com.example.zoom", "Zoom");
        ComponentName apple = install("com.example.apple", "apple");
        // The rows are sorted regardless of case and include this app's own launcher entry. Zoom
        // picked twice still gives only two icons after restart, in the order they were added.
        assertEquals(Arrays.asList("apple", "Edge Panel", "Zoom"), addApps(appPanel(), "Zoom", "apple", "Zoom"));
        restart();
        ViewGroup icons = icons(appPanel());
        assertEquals(2, icons.getChildCount());
        assertEquals(zoom, launched(icons.getChildAt(0)).getComponent());
        // A long press, then OK in the remove dialog, must remove the icon at once and from saved
        // state.
        remove(icons.getChildAt(0));
        assertEquals(1, icons.getChildCount());
        restart();
        icons = icons(appPanel());
        assertEquals(1, icons.getChildCount());
        assertEquals(apple, launched(icons.getChildAt(0)).getComponent());
    }

    @Test
    public void aVanishedQuickAppGivesAToast() throws Exception {
        ComponentName zoom = install("com.example.zoom", "Zoom");
        AppPanel panel = appPanel();
        addApps(panel, "Zoom");
        shadowOf(Phone.app().getPackageManager()).removeActivity(zoom);
        // With activity checking on, starting the vanished app fails, and the panel must show
        // app_launch_fail instead.
        shadowOf(Phone.app()).checkActivities(true);
        icons(panel).getChildAt(0).performClick();
        assertEquals(Phone.app().getString(R.string.app_launch_fail), ShadowToast.getTextOfLatestToast());
    }

    /** The VIP panel's add button, and the person picking that contact in the system picker. */
    private static void pickContact(VipPanel panel, String name, String number, String photo) {
        panel.findViewById(R.id.imageAdd).performClick();
        ActivityController<ContactPickerActivity> picker = started(ContactPickerActivity.class);
        // The picker must ask with ACTION_PICK on the phone content URI and request code 1, then
        // finish once the result comes back.
        ShadowActivity.IntentForResult pick = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        assertEquals(1, pick.requestCode);
        Contacts.row = new Object[] {number, name, photo};
        // The result points at a data row, and the fake provider answers with whatever row holds.
        Intent data = new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1"));
        shadowOf(picker.get()).receiveResult(pick.intent, Activity.RESULT_OK, data);
        assertTrue(picker.get().isFinishing());
        picker.destroy();
    }

    private static void pickColour(int tile) {
        ActivityController<ActivityDialogPhoto> dialog = started(ActivityDialogPhoto.class);
        dialog.get().findViewById(tile).performClick();
        dialog.destroy();
    }

    private static int colour(ViewGroup vips, int i) {
        return ((ColorDrawable) vips.getChildAt(i).findViewById(R.id.imageVip).getBackground()).getColor();
    }

    @Test
    public void vipContactsArePickedCalledKeptAndRemoved() {
        VipPanel panel = vipPanel();
        String photo = "content://com.android.contacts/display_photo/1";
        pickContact(panel, "Ann", "555-1", photo);
        pickContact(panel, "Bob", "555-2", null);
        // The colour dialog is expected only for a contact without a photo. Bob gets pink and Cat
        // blue, while Ann has a photo and no colour is picked for her.
        pickColour(R.id.imgPhotoPink);
        pickContact(panel, "Cat", "555-3", null);
        pickColour(R.id.imgPhotoBlue);
        // Picking Ann again must show error_vip_exist and add nothing, leaving three.
        pickContact(panel, "Ann", "555-1", photo);
        assertEquals(Phone.app().getString(R.string.error_vip_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(3, icons(panel).getChildCount());
        restart();
        ViewGroup vips = icons(vipPanel());
        assertEquals(3, vips.getChildCount());
        // Colours are kept with alpha 192: pink is (255, 153, 204) and blue is (54, 151, 220).
        assertEquals(Color.argb(192, 255, 153, 204), colour(vips, 1));
        assertEquals(Color.argb(192, 54, 151, 220), colour(vips, 2));
        // A tap on a VIP photo must start ACTION_CALL on "tel:" plus the number.
        Intent call = launched(vips.getChildAt(0).findViewById(R.id.imageVip));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-1", call.getDataString());
        remove(vips.getChildAt(0).findViewById(R.id.imageVip));
        assertEquals(2, vips.getChildCount());
        restart();
        assertEquals(2, icons(vipPanel()).getChildCount());
    }

    @Test
    public void aVipWithoutAPhotoGetsTheDefaultIconAndACallWithoutTheRightGivesAToast() {
        // A panel built on a context whose startActivity throws SecurityException, so tapping Dan
        // must show error_dial_fail instead of calling.
        VipPanel panel = new VipPanel(new ContextWrapper(Phone.app()) {
            @Override
            public void startActivity(Intent intent) {
                throw new SecurityException("CALL_PHONE was revoked");
            }
        }, null);
        CardItem dan = new CardItem();
        dan.title = "Dan";
        dan.subtitle = "555-4";
        panel.addVip(dan);
        ImageView photo = (ImageView) icons(panel).getChildAt(0).findViewById(R.id.imageVip);
        // Dan has no photo, so the default photo drawable must be shown.
        assertEquals(R.drawable.ic_default_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
        photo.performClick();
        assertEquals(Phone.app().getString(R.string.error_dial_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedEntriesThatDoNotSplitIntoTheirPartsAreSkipped() {
        ComponentName zoom = install("com.example.zoom", "Zoom");
        // Saved entries are joined by "<:>". A quick app needs exactly two parts (package and
        // activity), and a VIP exactly four (name, number, photo and colour). Only quick_apps_1
        // and vip_contact_1 have the right count, so one icon of each must load and the rest be
        // skipped.
        Phone.app().getSharedPreferences("EDGE_PLUS_PREF", Context.MODE_PRIVATE).edit()
                .putInt("quick_apps_size", 3).putString("quick_apps_0", "com.example.zoom")
                .putString("quick_apps_1", "com.example.zoom<:>com.example.zoom.Main")
                .putString("quick_apps_2", "com.example.zoom<:>com.example.zoom.Main<:>x")
                .putInt("vip_contact_size", 3).putString("vip_contact_0", "Ann<:>555-1<:>null")
                .putString("vip_contact_1", "Bob<:>555-2<:>null<:>blue")
                .putString("vip_contact_2", "Cat<:>555-3<:>null<:>pink<:>x").commit();
        restart();
        ViewGroup apps = icons(appPanel());
        assertEquals(1, apps.getChildCount());
        assertEquals(zoom, launched(apps.getChildAt(0)).getComponent());
        ViewGroup vips = icons(swipe(find(AppPanel.class), -60, VipPanel.class));
        assertEquals(1, vips.getChildCount());
        assertEquals(Color.argb(192, 54, 151, 220), colour(vips, 0));
        // The surviving VIP is Bob, shown in blue and calling 555-2.
        assertEquals("tel:555-2", launched(vips.getChildAt(0).findViewById(R.id.imageVip)).getDataString());
    }
}
