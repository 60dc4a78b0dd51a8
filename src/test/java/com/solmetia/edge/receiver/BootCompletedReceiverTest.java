/*
 * Sends the boot-completed broadcast twice and reads the shadow application's record of started
 * services, checking that ControlService starts only once the enable-edge preference has been
 * saved as true.
 */
package com.solmetia.edge.receiver;

import android.app.Application;
import android.content.Intent;

import com.solmetia.edge.Phone;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.EdgePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootStartsTheEdgeOnlyWhenItIsOn() {
        Application app = Phone.app();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle();
        // With the preference never set, the boot broadcast leaves no started service on record.
        assertNull(shadowOf(app).getNextStartedService());

        EdgePrefs.putBoolean(app, EdgePrefs.enableEdgeKey, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle();
        // getNextStartedService takes records in order, so this reads the start caused by the
        // second broadcast.
        assertEquals(ControlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
