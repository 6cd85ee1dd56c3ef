/*
 * Robolectric tests for the tutorial screens: the three-tip tutorial and its Prev, Next, Restart,
 * More Text and Skip buttons, the graphics error shown when OpenGL ES 2 is not reported, and the
 * quick tutorial opened at the very first game. Quick-tutorial text and the finish alert appear
 * after background work by the tutor and camera threads, so the tests wait for them with await
 * instead of asserting at once. A shared fragment reference lets the tests check those threads
 * after each button press.
 */
package com.welnovia.carrom3D;

import static com.welnovia.carrom3D.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// The tutorial's three tips and the quick tutorial.
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@After
	public void close() {
		// Runs after every test, as JUnit does for @After.
		closeAll();
	}

	String text(TuteActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tutorialPlaysItsTipsWithNextPrevReplayAndMoreText() throws Exception {
		// The quick-tutorial test below skips played() and gets the very-first-game path instead.
		played();
		TuteActivity activity = start(TuteActivity.class).get();
		assertEquals("Tip (1/3) - Preparation", text(activity, R.id.title_text));
		assertEquals(activity.getString(R.string.tip1), text(activity, R.id.content_text));
		// Blocks until the tutor thread writes the first quick hint.
		await("the tutor", () -> "Drag to move the striker".equals(text(activity, R.id.quick_text)));

		activity.findViewById(R.id.button_prev).performClick();
		// Prev on the first tip only shows a toast.
		assertEquals("There are no previous tutorial.", ShadowToast.getTextOfLatestToast());

		Button more = (Button) activity.findViewById(R.id.button_more_text);
		// More Text toggles both the content's visibility and the button's label.
		more.performClick();
		assertTrue(activity.findViewById(R.id.content_text).isShown());
		assertEquals("Less Text", more.getText().toString());
		more.performClick();
		assertFalse(activity.findViewById(R.id.content_text).isShown());

		// The fragment is fetched once, so its cameraThread and tuteEngine can be checked after
		// each step.
		TuteActivity.PlaceholderFragment fragment = (TuteActivity.PlaceholderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
		activity.findViewById(R.id.button_next).performClick();
		assertEquals("Tip (2/3) - Shooting", text(activity, R.id.title_text));
		assertTrue("the camera moves off the UI thread", fragment.cameraThread.isAlive());
		await("the shooting tip", () -> text(activity, R.id.quick_text).startsWith("Double tap"));
		activity.findViewById(R.id.button_next).performClick();
		assertEquals("Tip (3/3) - Change View", text(activity, R.id.title_text));
		await("the view tip", () -> text(activity, R.id.quick_text).startsWith("Drag from the middle"));

		activity.findViewById(R.id.button_prev).performClick();
		assertEquals("Tip (2/3) - Shooting", text(activity, R.id.title_text));
		assertTrue("the camera moves off the UI thread", fragment.cameraThread.isAlive());
		// Waits for the camera thread to end before Restart, so the check after it concerns only
		// the new tutor.
		fragment.cameraThread.join();
		Tutor tutor = fragment.tuteEngine.tutor;
		activity.findViewById(R.id.button_restart).performClick();
		// Restart builds a new Tutor rather than reusing the old one.
		assertNotSame("replayed", tutor, fragment.tuteEngine.tutor);
		assertTrue(fragment.tuteEngine.tutor.isAlive());

		// From tip 2, two Next presses pass tip 3 and leave the tutorial.
		activity.findViewById(R.id.button_next).performClick();
		activity.findViewById(R.id.button_next).performClick();
		assertEquals("There are no more tutorials. Continuing to the game", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// A fresh instance checks that Skip finishes at once.
		TuteActivity skipped = start(TuteActivity.class).get();
		skipped.findViewById(R.id.button_skip).performClick();
		assertTrue(skipped.isFinishing());
	}

	@Test
	public void withoutOpenGlEs2TheTutorialShowsTheGraphicsErrorAndPauses() {
		// the device as Robolectric reports it, OpenGL ES 0
		ActivityController<TuteActivity> tute = Robolectric.buildActivity(TuteActivity.class).setup();
		assertEquals("Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!",
				shadowOf(dialog()).getMessage());
		// Pauses the activity while the error dialog is showing.
		tute.pause();
	}

	@Test
	public void quickTutorialOpensAtTheVeryFirstGameAndEndsWithTheFinishAlert() {
		ActivityController<GameActivity> game = start(GameActivity.class);
		// The first GameActivity start asks for QuickTuteActivity.
		assertEquals(QuickTuteActivity.class.getName(), next(game.get()).getComponent().getClassName());
		game.pause();
		assertFalse("only the very first time", config().veryFirstTime);

		QuickTuteActivity activity = start(QuickTuteActivity.class).get();
		await("the quick tutor", () -> "Drag to move the striker".equals(text(activity, R.id.quick_text)));
		// Polls until the finish alert exists and is showing.
		await("the finish alert", () -> dialog() != null && dialog().isShowing());
		assertEquals("Great!. Now Take me to the Game...", shadowOf(dialog()).getMessage());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
