/*
 * Counts app launches in shared preferences and shows a rating dialog once both thresholds are
 * met: at least seven launches, and three days since the first recorded launch. app_launched runs
 * on each launch. It raises the count, stamps the first-launch time once, commits, then checks
 * both thresholds. Rate and No thanks set the dontshowagain flag, after which app_launched returns
 * at once. Later restarts both the count and the clock.
 */
package com.welnovia.carrom3D;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

// Asks the user to rate the game, once it has been launched often enough over a few days.
class AppRater {
	static final String PREFS_NAME = "apprater";
	static final int DAYS_UNTIL_PROMPT = 3;
	static final int LAUNCHES_UNTIL_PROMPT = 7;

	static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		// The new count is stored before the threshold check, so the launch that brings up the
		// prompt is counted too.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);

		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first-launch time yet; it is written once and kept until Later
		// overwrites it.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		editor.commit();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, prefs);
		}
	}

	static void showRateDialog(final Context context, final SharedPreferences prefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("If you enjoy playing Carrom 3D, please take a moment to rate it. Thanks for your support!");
		builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The flag is committed before leaving for the store, so the prompt never comes
				// back after Rate.
				prefs.edit().putBoolean("dontshowagain", true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
			}
		});
		builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// counts again from now
				prefs.edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).commit();
			}
		});
		builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
			}
		});
		builder.create().show();
	}
}
