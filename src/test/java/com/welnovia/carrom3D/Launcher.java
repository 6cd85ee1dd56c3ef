/*
 * Starts the app in Robolectric as a home screen would, by asking the package manager for the
 * launcher intent. It then walks the window it shows, and any dialog still showing, twice: print()
 * lists the visible text, and drawing puts them into one bitmap that is saved as a PNG. The OpenGL
 * ES report is set before the activity is built, because setup() creates it. Dialogs are drawn
 * after the screen, so they land on top of it.
 */
package com.welnovia.carrom3D;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test (it asserts nothing): Robolectric is the host and the device.
 * Launches the manifest's launcher activity on a device reporting OpenGL ES 2.0,
 * prints the text of the widgets on the screen it shows and saves a PNG of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);

		// Null when the manifest declares no launcher activity, which makes the next line throw.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Runs the work the activity posted to the main looper during setup, so the printed and
		// drawn screen includes it.
		ShadowLooper.idleMainLooper();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + main.getSimpleName());
		print(screen);
		// Sized from the laid-out decor view; a width or height of zero would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View dialogView = dialog.getWindow().getDecorView();
				System.out.println("== dialog");
				print(dialogView);
				canvas.save();
				// Centres each dialog on the screen: a 1080-pixel screen and an 800-pixel dialog
				// give an x offset of 140. The save and restore keep that shift from adding up
				// across dialogs.
				canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
				dialogView.draw(canvas);
				canvas.restore();
			}
		}
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screen saved as " + png.getAbsolutePath());
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Spinner is tested before the ViewGroup branch because a Spinner is itself a ViewGroup,
		// so its selected item is printed instead of its children. A view that is not visible ends
		// the walk for its whole subtree.
		if (view instanceof Spinner) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((Spinner) view).getSelectedItem());
		} else if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
