/*
 * Mutes the device and later restores its sound, keeping the saved ringer mode and music and alarm
 * volumes in static fields shared by both calls. silence records the current values, then switches
 * to vibrate and zeroes both streams; restoreSound writes each recorded value back and clears it.
 */
package com.solmetia.edge.audio;

import android.content.Context;
import android.media.AudioManager;

import com.solmetia.edge.overlay.VolumeHint;

public class SilentModeManager {
	private static final String TAG = SilentModeManager.class.getSimpleName();

	/**
	 * -1 means nothing is saved; restoreSound skips any value still at -1, so calling it without
	 * an earlier silence changes nothing.
	 */
	private static int savedRingerMode = -1;
	private static int savedMusicVolume = -1;
	private static int savedAlarmVolume = -1;
	private static VolumeHint silentModeNotice = null;

	public static void silence(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		savedRingerMode = audioManager.getRingerMode();
		savedMusicVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		savedAlarmVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_ALARM);

		audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Flags 0 sets the volume without showing the system volume panel.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);

		if (silentModeNotice == null)
			silentModeNotice = new VolumeHint(context);
		silentModeNotice.showVolume(true);
	}

	public static void restoreSound(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (savedRingerMode != -1) {
			audioManager.setRingerMode(savedRingerMode);
			// Cleared after use so a second restoreSound leaves the ringer alone and shows no
			// notice.
			savedRingerMode = -1;

			if (silentModeNotice == null)
				silentModeNotice = new VolumeHint(context);
			silentModeNotice.showVolume(false);
		}

		if (savedMusicVolume != -1) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedMusicVolume, 0);
			savedMusicVolume = -1;
		}

		if (savedAlarmVolume != -1) {
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
					savedAlarmVolume, 0);
			savedAlarmVolume = -1;
		}
	}
}
