/*
 * Checks the panel's system buttons against a stubbed phone: the flash light through the camera,
 * silent mode through the audio manager, cache cleaning through real files, and boosting through
 * real Linux processes of other uids that the app finds in /proc. The service is started lazily by
 * button. Results are read from the ToastOverlay window that untilToast waits for, and tearDown
 * destroys the service only if a test started it. The last test holds background tasks and frame
 * callbacks back, to show that results arriving after the service is destroyed put nothing on
 * screen.
 */
package com.solmetia.edge.audio;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.text.format.Formatter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetia.edge.Phone;
import com.solmetia.edge.R;
import com.solmetia.edge.b.WhitelistItem;
import com.solmetia.edge.overlay.BoostAnimationView;
import com.solmetia.edge.overlay.CleanAnimationView;
import com.solmetia.edge.overlay.FloatingPanel;
import com.solmetia.edge.overlay.ToastOverlay;
import com.solmetia.edge.overlay.VolumeHint;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.EdgePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemToolsTest {

    private ServiceController<ControlService> edge;

    @Before
    public void setUp() {
        // A battery at 30.0 °C, plus the stubbed memory, storage and overlay permission.
        Phone.setUp(300);
    }

    @After
    public void tearDown() {
        if (edge != null) {
            edge.destroy();
        }
    }

    /** A panel button; the edge is started (its first-use tip already seen) on the first call. */
    private ImageView button(int id) {
        // Clearing the first-use flag before the service starts keeps the tip windows away, so the
        // FloatingPanel can be found and clicked at once.
        if (edge == null) {
            EdgePrefs.setFirstUse(Phone.app(), false);
            edge = Phone.startEdge();
        }
        return (ImageView) Phone.overlay(FloatingPanel.class).findViewById(id);
    }

    /** Lets background work and the 350 ms animation steps run until the result toast is up. */
    public static String untilToast() throws Exception {
        Phone.waitFor(() -> {
            Phone.later(350);
            return Phone.overlay(ToastOverlay.class) != null;
        });
        return ((TextView) Phone.overlay(ToastOverlay.class).findViewById(R.id.textMessage)).getText().toString();
    }

    /** A real process of another uid, named after a package, with the given oom_score_adj. */
    public static java.lang.Process startProcess(String name, int uid, int oomScore) throws Exception {
        // setpriv runs bash under the given uid and gid with no extra groups. bash writes the
        // score into its own oom_score_adj, then exec -a replaces it with sleep 60 under the
        // package name. /proc then shows a process named like an app that lives a minute unless
        // destroyed, provided setpriv is allowed to switch uid on the host.
        java.lang.Process p = new ProcessBuilder("setpriv", "--reuid=" + uid, "--regid=" + uid, "--clear-groups", "bash",
                "-c", "echo " + oomScore + " > /proc/self/oom_score_adj; exec -a " + name + " sleep 60").start();
        // Until exec has run, cmdline still names bash, so the test waits for the package name
        // before the service can scan /proc.
        Phone.waitFor(() -> new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/cmdline"))).startsWith(name));
        return p;
    }

    private static String killed() {
        // The package Robolectric last saw passed to killBackgroundProcesses, or null when there
        // was none.
        return shadowOf((ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    private static void file(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void withoutFlashTheFlashButtonSaysSo() {
        // Without the flash feature, a click must give the no-flash toast and leave the button
        // untinted.
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        ImageView flash = button(R.id.imageFlashLight);
        flash.performClick();
        assertEquals(Phone.app().getString(R.string.error_no_flash), ShadowToast.getTextOfLatestToast());
        assertNull(flash.getColorFilter());
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() {
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ImageView flash = button(R.id.imageFlashLight);
        flash.performClick();
        // The torch state is read from FlashLight's private static camera field. A second click
        // must set the flash mode off and release the camera, with no toast.
        Camera camera = ReflectionHelpers.getStaticField(FlashLight.class, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(flash.getColorFilter());

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(flash.getColorFilter());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void silentButtonMutesAndRestoresWithAHint() {
        AudioManager audio = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);
        // Known volumes are set first so the second click can be checked to restore exactly 9 and
        // 4, with the ringer back to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
        ImageView mute = button(R.id.imageVolumeOff);

        mute.performClick();
        Phone.idle();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(R.drawable.ic_volume_off_white_96dp, hintIcon());
        assertNotNull(mute.getColorFilter());

        mute.performClick();
        Phone.idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(R.drawable.ic_volume_up_white_96dp, hintIcon());
        assertNull(mute.getColorFilter());
        // The volume hint window must be gone 1.8 seconds after the last change.
        Phone.later(1800);
        assertNull(Phone.overlay(VolumeHint.class));
    }

    private static int hintIcon() {
        ImageView icon = (ImageView) Phone.overlay(VolumeHint.class).findViewById(R.id.imageVolume);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cleanButtonDeletesOtherAppsCachesAndTellsTheBytesFreed() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        shadowOf(Phone.app().getPackageManager()).installPackage(game);
        // Another package's external cache is found by putting its name in place of this app's
        // name in its own cache path. The clean must therefore reach past its own directory,
        // nested img folder included.
        File cache = new File(Phone.app().getExternalCacheDir().getPath().replace("com.solmetia.edge", "com.example.game"));
        file(cache, "a.tmp", 3000);
        file(new File(cache, "img"), "b.tmp", 1000);
        File volume = Files.createTempDirectory("volume").toFile();
        // An added storage volume holds 500 more bytes under .data/CacheManager. With 3000 and
        // 1000 in the cache, the toast must report 4500 bytes.
        File ads = new File(volume, ".data/CacheManager");
        file(ads, "ad.bin", 500);
        StorageManager storage = (StorageManager) Phone.app().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("internal", volume, "Internal",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        ShadowStatFs.registerStats(volume, 8000000, 3000000, 3000000);
        ImageView clean = button(R.id.imageClean);
        // Free blocks change only after the service has started, so the panel's label must be read
        // again after cleaning: 3000100 blocks of Robolectric's 4096-byte StatFs block.
        ShadowStatFs.registerStats(volume, 8000000, 3000100, 3000100);

        clean.performClick();
        assertNotNull(Phone.overlay(CleanAnimationView.class));
        String toast = untilToast();
        assertNull(Phone.overlay(CleanAnimationView.class));
        assertFalse(new File(cache, "a.tmp").exists());
        assertFalse(new File(cache, "img/b.tmp").exists());
        assertFalse(new File(ads, "ad.bin").exists());
        assertEquals(Phone.app().getString(R.string.free_cache_size, Formatter.formatFileSize(Phone.app(), 4500)), toast);
        TextView free = (TextView) Phone.overlay(FloatingPanel.class).findViewById(R.id.textClean);
        assertEquals(" " + Formatter.formatFileSize(Phone.app(), 3000100L * 4096), free.getText().toString());

        Phone.later(2500);
        assertNull(Phone.overlay(ToastOverlay.class));
        // After the toast is gone at 2.5 seconds, a second clean must start its animation again.
        clean.performClick();
        assertNotNull(Phone.overlay(CleanAnimationView.class));
    }

    @Test
    public void boostButtonKillsBackgroundAppsButSparesTheWhiteList() throws Exception {
        WhitelistItem keep = new WhitelistItem();
        keep.packageName = "com.example.keep";
        keep.whitelisted = true;
        ArrayList<WhitelistItem> list = new ArrayList<WhitelistItem>();
        list.add(keep);
        BoostUtil.saveWhiteList(Phone.app(), list);
        // Both processes score 900, far into the background range that
        // ProcessImportance.getImportance reads, and both have app uids. Only the one off the
        // white list may be killed.
        java.lang.Process game = startProcess("com.example.game", 10001, 900);
        java.lang.Process spared = startProcess("com.example.keep", 10002, 900);
        try {
            button(R.id.imageBoost).performClick();
            assertNotNull(Phone.overlay(BoostAnimationView.class));
            String toast = untilToast();
            assertNull(Phone.overlay(BoostAnimationView.class));
            assertEquals("com.example.game", killed());
            // Available memory stays what Phone.setUp stubbed, so the amount freed is zero.
            assertEquals(Phone.app().getString(R.string.free_memory_size, "0KB"), toast);
        } finally {
            game.destroy();
            spared.destroy();
            // Runs even when an assertion fails, so no sleep process outlives the test and the
            // saved list is emptied.
            BoostUtil.saveWhiteList(Phone.app(), new ArrayList<WhitelistItem>());
        }
    }

    @Test
    public void boostSparesForegroundAndSystemProcesses() throws Exception {
        // A score of 0 reads back as importance 0 (foreground), and uid 1000 is a system uid.
        // Neither may be killed, so killed() must stay null.
        java.lang.Process foreground = startProcess("com.example.front", 10003, 0);
        java.lang.Process system = startProcess("com.example.system", 1000, 900);
        try {
            button(R.id.imageBoost).performClick();
            untilToast();
            assertNull(killed());
        } finally {
            foreground.destroy();
            system.destroy();
        }
    }

    @Test
    public void sizesThatArriveAfterTheEdgeStopsAreDropped() {
        List<Runnable> background = new ArrayList<Runnable>();
        // AsyncTask work is queued instead of run and frame callbacks are paused, so both clicks
        // leave their work pending until the service is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowChoreographer.setPaused(true);
        button(R.id.imageClean).performClick();
        button(R.id.imageBoost).performClick();
        Phone.later(350);
        edge.destroy();
        edge = null;
        // The held work runs only after destroy, and a further 350 ms must still bring no toast.
        background.forEach(Runnable::run);
        Phone.later(350);
        assertNull(Phone.overlay(ToastOverlay.class));
    }
}
