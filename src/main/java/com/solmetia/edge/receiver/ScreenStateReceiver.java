/*
 * Turns screen on and off broadcasts into one boolean and hands it to the listener given to the
 * constructor.
 */
package com.solmetia.edge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {
	private ScreenStateListener listener = null;
	private boolean screenOn;

	public ScreenStateReceiver(ScreenStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An action other than screen on or off leaves screenOn at its previous value, and the
		// listener is still called with it.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			screenOn = true;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			screenOn = false;
		}
		if (listener != null) {
			listener.onScreenStateChanged(screenOn);
		}
	}
}
