/*
 * Checks ActivityDialogWhiteList, which lists installed apps for the boost white list, and how its
 * saved choice reaches MainActivity and the boost. setUp installs five packages through the shadow
 * PackageManager and starts a real process for one of them. The tests open the dialog, wait for
 * its list to load, then read and tap rows through the list's adapter. After the dialog closes,
 * the MainActivity summary shows the saved app, and a boost from ControlService kills the other
 * running app instead.
 */
package com.solmetia.edge.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetia.edge.Phone;
import com.solmetia.edge.R;
import com.solmetia.edge.audio.BoostUtil;
import com.solmetia.edge.audio.SystemToolsTest;
import com.solmetia.edge.b.WhitelistItem;
import com.solmetia.edge.overlay.FloatingPanel;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.EdgePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhiteListDialogTest {

    /**
     * Process started for com.example.zed so that the dialog marks it as running; tearDown
     * destroys it.
     */
    private Process zed;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(300);
        // Every test starts and ends with an empty saved list.
        BoostUtil.saveWhiteList(Phone.app(), new ArrayList<WhitelistItem>());
        install("com.example.alpha", "alpha", 10061, true);
        install("com.example.beta", "Beta", 10062, true);
        install("com.example.zed", "Zed", 10063, true);
        // The app with uid 1000 and the disabled app below are both left out of the rows the tests
        // expect.
        install("com.example.system", "System", 1000, true);
        install("com.example.off", "Off", 10064, false);
        zed = SystemToolsTest.startProcess("com.example.zed", 10063, 900);
    }

    @After
    public void tearDown() {
        zed.destroy();
        BoostUtil.saveWhiteList(Phone.app(), new ArrayList<WhitelistItem>());
    }

    private static void install(String pkg, String label, int uid, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.enabled = enabled;
        shadowOf(Phone.app().getPackageManager()).installPackage(info);
    }

    /**
     * The apps load after setup and layoutApp becomes visible only then, so reading rows before
     * waitFor would see an unfinished list.
     */
    private static ActivityController<ActivityDialogWhiteList> open() throws Exception {
        ActivityController<ActivityDialogWhiteList> dialog = Robolectric.buildActivity(ActivityDialogWhiteList.class).setup();
        View apps = dialog.get().findViewById(R.id.layoutApp);
        Phone.waitFor(() -> apps.getVisibility() == View.VISIBLE);
        return dialog;
    }

    private static ListView list(ActivityController<ActivityDialogWhiteList> dialog) {
        return (ListView) dialog.get().findViewById(R.id.listApp);
    }

    /** Row i as the list's adapter draws it (only the first rows fit on screen). */
    private static CheckedTextView row(ActivityController<ActivityDialogWhiteList> dialog, int i) {
        ListView list = list(dialog);
        return (CheckedTextView) list.getAdapter().getView(i, null, list).findViewById(R.id.appName);
    }

    private static List<String> rows(ActivityController<ActivityDialogWhiteList> dialog) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list(dialog).getCount(); i++) {
            // Each row's text, with " [x]" added when it is checked, in adapter order.
            rows.add(row(dialog, i).getText() + (row(dialog, i).isChecked() ? " [x]" : ""));
        }
        return rows;
    }

    private static void tap(ActivityController<ActivityDialogWhiteList> dialog, int i) {
        ListView list = list(dialog);
        // performItemClick fires the list's item listener with a freshly drawn view for the
        // position; the idle lets the dialog's response run.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        Phone.idle();
    }

    @Test
    public void listsEnabledUserAppsRunningFirstThenByLabelAndATapTogglesTheCheck() throws Exception {
        ActivityController<ActivityDialogWhiteList> dialog = open();
        // Running apps come first, then labels in order with case ignored, so "alpha" sorts before
        // "Beta". "Edge Panel" is this app itself.
        assertEquals(Arrays.asList("Zed (running)", "alpha", "Beta", "Edge Panel"), rows(dialog));

        // The on-screen child is used here rather than a fresh adapter view, so the assertions see
        // the check that the tap sets on the visible row.
        CheckedTextView alpha = (CheckedTextView) list(dialog).getChildAt(1).findViewById(R.id.appName);
        tap(dialog, 1);
        assertTrue(alpha.isChecked());
        tap(dialog, 1);
        assertFalse(alpha.isChecked());
    }

    @Test
    public void closingSavesTheWhiteListWhichComesFirstAndTheNextBoostSpares() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<ActivityDialogWhiteList> dialog = open();
        // Row 2 is Beta in the first ordering.
        tap(dialog, 2);
        // Even after Cancel the checked set is saved, as the summary in the open MainActivity
        // shows once the dialog is destroyed.
        dialog.get().findViewById(R.id.btnCancel).performClick();
        dialog.pause().stop().destroy();
        Phone.idle();
        TextView summary = (TextView) main.findViewById(R.id.textWhiteList);
        assertEquals(main.getString(R.string.main_ignore_detail) + "Beta", summary.getText().toString());

        // On reopening, checked apps are listed first, ahead of the running Zed.
        assertEquals(Arrays.asList("Beta [x]", "Zed (running)", "alpha", "Edge Panel"), rows(open()));

        // Beta now runs too, so the boost has two running candidates.
        Process beta = SystemToolsTest.startProcess("com.example.beta", 10062, 900);
        // With first use off, startEdge puts up no tips over the panel.
        EdgePrefs.setFirstUse(Phone.app(), false);
        ServiceController<ControlService> edge = Phone.startEdge();
        try {
            Phone.overlay(FloatingPanel.class).findViewById(R.id.imageBoost).performClick();
            // The boost reports through a toast; waiting for it means the kills have been made.
            SystemToolsTest.untilToast();
            ActivityManager am = (ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE);
            // The last package the boost passed to killBackgroundProcesses is Zed, so the
            // whitelisted Beta was skipped.
            assertEquals("com.example.zed", shadowOf(am).getBackgroundPackage());
        } finally {
            // The Beta process and the service are torn down even when an assertion above fails.
            beta.destroy();
            edge.destroy();
        }
    }
}
