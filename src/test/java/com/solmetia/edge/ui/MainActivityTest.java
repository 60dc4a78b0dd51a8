/*
 * Checks MainActivity against saved preferences and services. The edge switch writes enableEdgeKey
 * and starts or stops ControlService, is refused without the overlay permission, and is restored
 * from preferences when the screen opens. Further tests check that the vibrate switch, the
 * white-list summary and the memory and storage arcs follow the saved preferences and the
 * broadcasts the activity listens for.
 */
package com.solmetia.edge.ui;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.solmetia.edge.Phone;
import com.solmetia.edge.R;
import com.solmetia.edge.b.WhitelistItem;
import com.solmetia.edge.audio.BoostUtil;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.EdgePrefs;
import com.solmetia.edge.widget.ArcProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import android.os.Environment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Phone.setUp(300);
    }

    @Test
    public void switchTurnsTheEdgeOnAndOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch edge = (Switch) main.findViewById(R.id.switchEdge);
        assertFalse(edge.isChecked());

        // One click both saves the preference and starts ControlService. The second click reverses
        // both, and the shadow records it as a stopped service.
        edge.performClick();
        assertTrue(EdgePrefs.getBoolean(main, EdgePrefs.enableEdgeKey));
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(ControlService.class.getName(), started.getComponent().getClassName());

        edge.performClick();
        assertFalse(EdgePrefs.getBoolean(main, EdgePrefs.enableEdgeKey));
        assertEquals(ControlService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionTheSettingsScreenIsAskedAndTheEdgeStaysOff() {
        // With overlay drawing denied, the click opens the system overlay-permission screen for
        // this package and rolls the switch back. Neither the preference nor the service changes.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch edge = (Switch) main.findViewById(R.id.switchEdge);

        edge.performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.getAction());
        assertEquals("package:com.solmetia.edge", request.getDataString());
        assertFalse(edge.isChecked());
        assertFalse(EdgePrefs.getBoolean(main, EdgePrefs.enableEdgeKey));
        assertEquals(null, shadowOf(main).getNextStartedService());
    }

    @Test
    public void anEdgeLeftOnIsStartedAgainOnOpening() {
        // A preference left true makes opening the screen check the switch and start the service
        // again.
        EdgePrefs.putBoolean(Phone.app(), EdgePrefs.enableEdgeKey, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((Switch) main.findViewById(R.id.switchEdge)).isChecked());
        assertEquals(ControlService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void vibrateSwitchesAreSaved() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Switch) main.findViewById(R.id.switchVibrateBtn)).performClick();
        // Only the button-vibration key flips on this click; the overheat key stays true.
        assertFalse(EdgePrefs.getBoolean(main, EdgePrefs.vibrateBtnKey));
        assertTrue(EdgePrefs.getBoolean(main, EdgePrefs.vibrateOverheatKey));
    }

    @Test
    public void whiteListRowFollowsTheDialogsBroadcast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView summary = (TextView) main.findViewById(R.id.textWhiteList);
        // The summary reads the saved list only when ACTION_WHITE_LIST_UPDATE arrives, so each
        // save is followed by that broadcast and an idle.
        BoostUtil.saveWhiteList(main, new ArrayList<WhitelistItem>());
        main.sendBroadcast(new Intent("com.solmetia.edge.ACTION_WHITE_LIST_UPDATE"));
        Phone.idle();
        // An empty list shows the main_ignore_message text.
        assertEquals(main.getString(R.string.main_ignore_message), summary.getText().toString());

        WhitelistItem item = new WhitelistItem();
        item.packageName = "com.solmetia.edge";
        item.whitelisted = true;
        ArrayList<WhitelistItem> list = new ArrayList<WhitelistItem>();
        list.add(item);
        BoostUtil.saveWhiteList(main, list);
        main.sendBroadcast(new Intent("com.solmetia.edge.ACTION_WHITE_LIST_UPDATE"));
        Phone.idle();
        // A whitelisted entry shows main_ignore_detail followed by the app's label; this package's
        // own label is "Edge Panel".
        assertEquals(main.getString(R.string.main_ignore_detail) + "Edge Panel", summary.getText().toString());

        // Tapping the row opens ActivityDialogWhiteList.
        main.findViewById(R.id.layoutWhiteList).performClick();
        assertEquals(ActivityDialogWhiteList.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Saving an empty list again leaves no entry behind in the shared preferences.
        BoostUtil.saveWhiteList(main, new ArrayList<WhitelistItem>());
    }

    @Test
    public void arcsShowMemoryAndStorageUse() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArcProgress memory = (ArcProgress) main.findViewById(R.id.arcMemory);
        ArcProgress storage = (ArcProgress) main.findViewById(R.id.arcStorage);
        // 75 and 62 are the use percentages for the starting memory and storage. The memory text
        // is 1 GiB over 4 GiB, printed in decimal as 1.07 GB and 4.29 GB.
        assertEquals(75, memory.getProgress());
        assertEquals(62, storage.getProgress());
        assertEquals("1.07 GB / 4.29 GB", memory.getBottomText());

        // 2 GiB of 4 GiB gives 50%, and 2,000,000 of 8,000,000 blocks in use gives 25%. The arcs
        // pick these up only on ACTION_SERVICE_UPDATE_SYSTEM_INFO.
        Phone.memory(4L << 30, 2L << 30);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8000000, 6000000, 6000000);
        main.sendBroadcast(new Intent("com.solmetia.edge.ACTION_SERVICE_UPDATE_SYSTEM_INFO"));
        Phone.idle();
        assertEquals(50, memory.getProgress());
        assertEquals(25, storage.getProgress());
    }
}
