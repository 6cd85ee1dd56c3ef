/*
 * Counts down a 60-second wait on a background thread, updating textView once a second through the
 * UI thread, until the time runs out or another thread sets done.
 */
package com.welnovia.carrom3D;

import android.app.AlertDialog;
import android.widget.TextView;

class WaitingThread extends Thread {
	GameSelectorActivity.PlaceholderFragment fragment;
	String name;
	String remoteIp;
	TextView textView;
	String model;
	volatile boolean done;
	/**
	 * Not set by the constructor; it must be non-null by the time run ends, where it is dismissed.
	 */
	AlertDialog dialog;
	
	WaitingThread(final GameSelectorActivity.PlaceholderFragment fragment,
			TextView textView, String name, String remoteIp, final String model) {
		this.fragment = fragment;
		this.textView = textView;
		this.name = name;
		this.remoteIp = remoteIp;
		this.model = model;
		done = false;
	}

	@Override
	public void run() {
		long currentTime = System.currentTimeMillis();
		long stopTime = currentTime + 60000;

		long remaining = stopTime - currentTime;
		while (remaining / 1000 > 0 && !done) {
			currentTime = System.currentTimeMillis();
			remaining = stopTime - currentTime;
			// Copied to a final local so the UI runnable shows the seconds left in this iteration.
			final long time = remaining / 1000;
			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					String location =
							fragment.getRemoteLocationString(remoteIp, model);
					textView.setText("Waiting " + time
							+ " more seconds for " + name + location);
				}
			});
			try {
				sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		fragment.networkWaitingState = false;
		try {
			// Only a timeout resets the network players and reloads the spinners;
			// networkWaitingState is cleared either way.
			if (!done) {
				fragment.resetNetworkPlayers();
				fragment.loadSpinners();
			}
		} catch (Exception ex) {
		}
		dialog.dismiss();
	}
}
