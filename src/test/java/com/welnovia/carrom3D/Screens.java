package com.welnovia.carrom3D;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// What the tests share: the device, the stored settings, waiting for the game's threads, touches.
class Screens {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// the device reports OpenGL ES 2.0, as a phone does
	static void glEs2() {
		ConfigurationInfo info = new ConfigurationInfo();
		// The major version sits in the upper 16 bits, so 0x20000 reads as 2.0.
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
	}

	// the settings as stored; a past first start unless the test says otherwise
	static GameConfig config() {
		// Opens the database on every call, so it returns what the app last saved.
		CarromDbAdapter db = new CarromDbAdapter(app()).open();
		GameConfig config = new GameConfig(db);
		config.loadConfigs();
		return config;
	}

	static GameConfig played(String... humans) {
		GameConfig config = config();
		for (String name : humans) {
			// Type 0 is a human player.
			config.addPlayer(name, 0);
		}
		config.veryFirstTime = false;
		config.saveConfigs();
		return config;
	}

	static List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	static <T extends Activity> ActivityController<T> start(Class<T> type) {
		return start(type, new Intent(app(), type));
	}

	static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		glEs2();
		// setup() runs create, start and resume; idle() then runs what those posted.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		idle();
		return controller;
	}

	// pauses what the test started: its game threads, servers and sockets stop
	static void closeAll() {
		for (ActivityController<?> controller : started) {
			try {
				// One pause that throws must not leave the later controllers running.
				controller.pause();
			} catch (RuntimeException e) {}
		}
		started.clear();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs the main looper until the condition holds: the game's own threads post to it
	static void await(String what, BooleanSupplier condition) {
		// The condition is checked before the clock, so one that already holds returns at once.
		// Otherwise it fails after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle();
			pause(20);
		}
		// A last idle runs whatever the thread posted along with the change.
		idle();
	}

	// a real pause: the game's threads run on the wall clock
	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	// where the renderer's camera shows the board's point (x, y) on the screen
	static float[] onScreen(GameRenderer renderer, float x, float y) {
		float[] pv = new float[16];
		float[] out = new float[4];
		Matrix.multiplyMM(pv, 0, renderer.mProjectionMatrix, 0, renderer.mViewMatrix, 0);
		// The board's y runs along the world's negative z.
		Matrix.multiplyMV(out, 0, pv, 0, new float[] {x, 0.11f, -y, 1f}, 0);
		// Device coordinates from -1 to 1 become pixels, with y flipped because screen rows grow
		// downward. An x of 0 lands at half the width.
		return new float[] {(out[0] / out[3] + 1f) / 2f * renderer.screenWidth,
				renderer.screenHeight - (out[1] / out[3] + 1f) / 2f * renderer.screenHeight};
	}

	// the game's messages, as the peer writes and reads them
	static void write(OutputStream stream, String message) throws Exception {
		// Each call writes a fresh stream header, so each message needs a fresh ObjectInputStream,
		// as read() makes.
		ObjectOutputStream out = new ObjectOutputStream(stream);
		out.writeObject(message);
		out.flush();
	}

	static String read(InputStream stream) throws Exception {
		return (String) new ObjectInputStream(stream).readObject();
	}
}
