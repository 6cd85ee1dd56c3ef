/*
 * Drives the board of GameActivity through saved configs and touch events under Robolectric.
 * Touches are aimed at board points that onScreen maps to screen pixels through the renderer's
 * camera, so the points depend on the view that GameRenderer.initView sets up. Results are checked
 * with await on renderer and engine fields, because they change after the events and not during
 * them.
 */
package com.welnovia.carrom3D;

import static com.welnovia.carrom3D.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The board and a human turn by touch.
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	@After
	public void close() {
		closeAll();
	}

	GameActivity.PlaceholderFragment board(GameActivity activity) {
		GameActivity.PlaceholderFragment fragment = activity.childFragment;
		// The fragment is usable only once its engine and controller exist.
		await("the board", () -> fragment.engine != null && fragment.engine.controller != null);
		return fragment;
	}

	@Test
	public void boardShowsLabelsAndIsSavedOnPauseAndRestoredOnResume() {
		GameConfig config = played("Annabelle");
		config.player[0] = 0;
		config.player[1] = -1;
		config.saveConfigs();
		ActivityController<GameActivity> controller = start(GameActivity.class);
		GameActivity.PlaceholderFragment fragment = board(controller.get());
		// The long name is shown cut to its first seven characters.
		assertEquals("Annabel", fragment.player1Label.getText().toString());
		assertEquals("Human", fragment.player2Label.getText().toString());
		assertEquals("0", ((TextView) controller.get().findViewById(R.id.player1Whites)).getText().toString());

		fragment.engine.renderer.xposPieces[5] = 0.3f;
		// Piece 7 is a white, so removing it should later show one pocketed white.
		fragment.engine.renderer.presents[7] = 0;
		controller.pause();
		String saved = new CarromDbAdapter(app()).open().getValue("carromPieces");
		// Pausing saves the board under carromPieces as one comma-separated string of 139 fields.
		assertEquals(139, saved.split(",").length);

		controller.resume();
		idle();
		GameActivity.PlaceholderFragment resumed = board(controller.get());
		// Resuming restores both the moved x position and the removed piece.
		assertEquals(0.3f, resumed.engine.renderer.xposPieces[5], 0f);
		assertEquals(0, resumed.engine.renderer.presents[7]);
		await("the score panel", () -> "1".equals(resumed.whiteScoreView.getText().toString()));
	}

	/**
	 * Two down and up pairs at one point with no pause between, which the board takes as a double
	 * tap.
	 */
	void doubleTap(View frame, float[] at) {
		for (int i = 0; i < 2; i++) {
			touch(frame, MotionEvent.ACTION_DOWN, at[0], at[1]);
			touch(frame, MotionEvent.ACTION_UP, at[0], at[1]);
		}
	}

	@Test
	public void humanPlacesAimsAndShootsTheStrikerByTouch() {
		played();
		GameActivity activity = start(GameActivity.class).get();
		GameActivity.PlaceholderFragment fragment = board(activity);
		GameRenderer renderer = fragment.gameRenderer;
		GameEngine engine = fragment.engine;
		View frame = activity.findViewById(R.id.frameLayout);

		// tap the base line: the striker is placed there
		float[] at = onScreen(renderer, 0.3f, -0.62f);
		touch(frame, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(frame, MotionEvent.ACTION_UP, at[0], at[1]);
		await("the striker placed", () -> Math.abs(renderer.xposPieces[0] - 0.3f) < 0.02f);

		// double tap the striker: the shooting mode
		float[] striker = onScreen(renderer, renderer.xposPieces[0], renderer.yposPieces[0]);
		doubleTap(frame, striker);
		await("the shooting mode", () -> renderer.shootingMode);

		// pull back to aim, then retract: the shot is cancelled
		float[] back = onScreen(renderer, renderer.xposPieces[0] + 0.1f, renderer.yposPieces[0] - 0.25f);
		touch(frame, MotionEvent.ACTION_DOWN, striker[0], striker[1]);
		touch(frame, MotionEvent.ACTION_MOVE, back[0], back[1]);
		await("the aim", () -> renderer.readyToShoot && renderer.shootingY < -0.1f);
		// Moving back to within a few hundredths of the striker shows the cancel cross; releasing
		// there leaves shooting mode without a shot.
		float[] near = onScreen(renderer, renderer.xposPieces[0] + 0.015f, renderer.yposPieces[0] - 0.03f);
		touch(frame, MotionEvent.ACTION_MOVE, near[0], near[1]);
		await("the cancel cross", () -> renderer.aboutToCancel);
		touch(frame, MotionEvent.ACTION_UP, near[0], near[1]);
		await("the shot cancelled", () -> !renderer.shootingMode && !renderer.readyToShoot);

		// again in the shooting mode, pull back and release: the shot
		doubleTap(frame, striker);
		await("the shooting mode", () -> renderer.shootingMode);
		touch(frame, MotionEvent.ACTION_DOWN, striker[0], striker[1]);
		touch(frame, MotionEvent.ACTION_MOVE, back[0], back[1]);
		await("the aim", () -> renderer.readyToShoot && renderer.shootingY < -0.1f);
		// Releasing at full pull fires; the first await sees the shot start and the second sees
		// the break played and the shot over.
		touch(frame, MotionEvent.ACTION_UP, back[0], back[1]);
		await("the shot", () -> engine.shootingProgress);
		await("the break played", () -> !engine.notPlayed && !engine.shootingProgress);
	}

	/**
	 * Presses at a board point, moves by (dx, dy) screen pixels, lets the move be handled and
	 * holds 600 ms before releasing.
	 */
	void drag(View frame, GameRenderer renderer, float x, float y, float dx, float dy) {
		float[] from = onScreen(renderer, x, y);
		touch(frame, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(frame, MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy);
		idle();
		pause(600);
		touch(frame, MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy);
	}

	@Test
	public void draggingTheBoardChangesTheViewAndTurnsThePiecesBeforeTheBreak() {
		played();
		GameActivity activity = start(GameActivity.class).get();
		GameActivity.PlaceholderFragment fragment = board(activity);
		GameRenderer renderer = fragment.gameRenderer;
		View frame = activity.findViewById(R.id.frameLayout);
		// The starting tilt is the -30 degrees that initView sets.
		await("the view", () -> renderer.xangle == -30f);

		// A vertical drag from a corner tilts the view, and a horizontal one turns it about y.
		drag(frame, renderer, 0.6f, 0.6f, 0, -60);
		await("the board tilted", () -> renderer.xangle < -30f);
		drag(frame, renderer, 0.6f, 0.6f, 60, 0);
		await("the board rotated", () -> renderer.yangle != 0f);
		// The same horizontal drag from the centre moves the eye sideways instead.
		drag(frame, renderer, 0f, 0f, 60, 0);
		await("the board moved", () -> renderer.eyedisp != 0f);

		float piece19 = renderer.xposPieces[19];
		// Before the break, a drag near the pieces turns them, which shows in piece 19's x.
		drag(frame, renderer, 0.3f, 0f, 0, -60);
		await("the pieces turned", () -> renderer.xposPieces[19] != piece19);

		doubleTap(frame, onScreen(renderer, 0.6f, 0.6f));
		// A double tap away from the striker zooms from scale 1 to exactly 1.4.
		await("the zoom", () -> renderer.scale == 1.4f);
	}
}
