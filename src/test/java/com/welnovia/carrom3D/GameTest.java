/*
 * Checks the rules, scoring, the machine players, game end and the in-game menu by writing board
 * state straight into GameEngine and GameRenderer, then waiting for the running controller to end
 * the turn. roll sets one piece moving and marks a shot in progress, shoot arms the striker in the
 * state the engine fires from, and pocket rolls a piece from (0.7, 0.7) toward the corner so that
 * it drops. Outcomes are read from engine fields, the score panel's text views and the latest
 * toast.
 */
package com.welnovia.carrom3D;

import static com.welnovia.carrom3D.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Rules and scoring, the machine players, game over, the in-game menu and its view and sound settings.
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@After
	public void close() {
		closeAll();
	}

	// Ann (a human) against the Human on seat 0, unless the test seats others
	ActivityController<GameActivity> game(int player0, int player1) {
		GameConfig config = played("Ann");
		config.player[0] = player0;
		config.player[1] = player1;
		config.saveConfigs();
		ActivityController<GameActivity> controller = start(GameActivity.class);
		await("the board", () -> controller.get().childFragment.engine.controller != null);
		return controller;
	}

	GameEngine engine(ActivityController<GameActivity> controller) {
		return controller.get().childFragment.engine;
	}

	// what a shot leaves moving: the piece rolls from (x, y), and the turn ends when all stops
	void roll(GameEngine engine, int piece, float x, float y, float vx, float vy) {
		engine.renderer.xposPieces[piece] = x;
		engine.renderer.yposPieces[piece] = y;
		engine.speedx[piece] = vx;
		engine.speedy[piece] = vy;
		engine.piecesMoving = true;
		engine.shootingProgress = true;
		await("the turn's end", () -> !engine.shootingProgress && !engine.piecesMoving || engine.gameFinished != 0);
	}

	// a shot from the base line at (x, y), aimed as a pull back to (sx, sy)
	void shoot(GameEngine engine, float x, float y, float sx, float sy) {
		GameRenderer renderer = engine.renderer;
		renderer.xposPieces[0] = x;
		renderer.yposPieces[0] = y;
		renderer.shootingX = sx;
		renderer.shootingY = sy;
		engine.diskMoving = false;
		renderer.readyToShoot = true;
		renderer.shootingMode = true;
		// The first await proves that the shot fired before the end of the turn is awaited.
		await("the shot", () -> engine.shootingProgress);
		await("the turn's end", () -> !engine.shootingProgress && !engine.piecesMoving || engine.gameFinished != 0);
	}

	void pocket(GameEngine engine, int piece) {
		roll(engine, piece, 0.7f, 0.7f, 0.02f, 0.02f);
	}

	String score(ActivityController<GameActivity> controller, int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	@Test
	public void ownPieceKeepsTheTurnAndOppositePiecePassesIt() {
		ActivityController<GameActivity> controller = game(-1, 0);
		GameEngine engine = engine(controller);
		// Piece 2 is a white; pocketing it on seat 0's turn keeps the turn and plays the break.
		pocket(engine, 2);
		assertEquals(0, engine.currentPlayer);
		assertFalse("the break is played", engine.notPlayed);
		await("the score panel", () -> "1".equals(score(controller, R.id.player1Whites)));

		// Piece 11 is a black, so the turn passes to seat 1 and the black count rises.
		pocket(engine, 11);
		assertEquals("Pockected opposite piece.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, engine.currentPlayer);
		await("the score panel", () -> "1".equals(score(controller, R.id.player2Blacks)));
	}

	@Test
	public void pocketedStrikerReturnsAPocketedPieceOrLeavesItDue() {
		ActivityController<GameActivity> controller = game(-1, 0);
		GameEngine engine = engine(controller);
		pocket(engine, 2);
		// Aimed so that the striker drops; it comes back together with the white from before
		// (presents 4 for both), no white stays due, and the turn passes.
		shoot(engine, 0.543f, -0.619f, -0.1455f, 0.108f);
		assertEquals("Penalizing for pocketing the striker.", ShadowToast.getTextOfLatestToast());
		assertEquals(4, engine.renderer.presents[2]);
		assertEquals(4, engine.renderer.presents[0]);
		assertEquals(0, engine.dueWhites);
		assertEquals(1, engine.currentPlayer);

		// The same shot mirrored in y, from the other base line; with no black pocketed yet there
		// is nothing to return, so one black becomes due.
		shoot(engine, 0.543f, 0.619f, -0.1455f, -0.108f);
		assertEquals("nothing to return: one black is due", 1, engine.dueBlacks);
		await("the due piece struck through", () -> "1".equals(score(controller, R.id.player2Blacks)));
	}

	@Test
	public void queenIsCoveredByTheNextOwnPieceOrReturnsToTheCentre() {
		GameEngine engine = engine(game(-1, 0));
		// Clearing notPlayed skips the break rules so the queen can be pocketed at once.
		engine.notPlayed = false;
		pocket(engine, 1);
		assertEquals("Pocket a white piece to cover the Queen in this shot.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, engine.currentPlayer);
		pocket(engine, 2);
		assertEquals("Queen is covered.", ShadowToast.getTextOfLatestToast());
		// Covering the queen with the next own piece sets redPotState to 3.
		assertEquals(3, engine.redPotState);

		engine = engine(game(-1, 0));
		engine.notPlayed = false;
		pocket(engine, 1);
		// A slow roll from (0, 0.6) pockets nothing, so the queen goes back near the centre,
		// within 0.3 on each axis, and the turn passes.
		roll(engine, 5, 0f, 0.6f, 0.01f, 0f);
		assertEquals(0, engine.redPotState);
		assertEquals(4, engine.renderer.presents[1]);
		assertTrue(Math.abs(engine.renderer.xposPieces[1]) < 0.3f && Math.abs(engine.renderer.yposPieces[1]) < 0.3f);
		assertEquals(1, engine.currentPlayer);
	}

	@Test
	public void breakIsRetriedWhileTheStrikerHitsNothing() {
		GameEngine engine = engine(game(-1, 0));
		// A striker rolled alone along the base line hits nothing, so the break is retried on the
		// same turn.
		roll(engine, 0, -0.3f, -0.62f, -0.01f, 0f);
		assertEquals("Retry the break. 2 attempts left.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, engine.currentPlayer);
		roll(engine, 0, -0.3f, -0.62f, -0.01f, 0f);
		roll(engine, 0, -0.3f, -0.62f, -0.01f, 0f);
		// After the third failed attempt the break counts as played and the turn passes.
		assertFalse("three attempts: the break is over", engine.notPlayed);
		assertEquals(1, engine.currentPlayer);
	}

	@Test
	public void machinePlayersTakeTheirOwnTurns() {
		// Seat types -2 and -4 must both give AutoPlayers, which shoot on their own turns without
		// any touch.
		GameEngine engine = engine(game(-2, -4));
		assertTrue(engine.autoPlayers[0] instanceof AutoPlayer && engine.autoPlayers[1] instanceof AutoPlayer);
		await("the Beginner's shot", () -> engine.shootingProgress);
		await("the Expert's turn", () -> engine.currentPlayer == 1);
		await("the Expert's shot", () -> engine.shootingProgress);
	}

	// each piece of a chain is reached one unit faster than the piece after it; no striker's place is found
	static class ChainCounter extends AutoPlayer {
		float fastest = 0f;

		ChainCounter(GameEngine engine) {
			super(engine, 0, 3);
		}

		@Override
		boolean findSomeOtherPiece(float u2, float cosalpha, float sinalpha, float x1, float y1,
				float x5, float y5, int allowedPiece, int allowedPiece2) {
			newu2 = u2 + 1f;
			newcosalpha = cosalpha;
			newsinalpha = sinalpha;
			newx1 = x5;
			newy1 = y5;
			return true;
		}

		@Override
		boolean findPlaceForDisk(float u2, float cosalpha, float sinalpha, float x1, float y1,
				int allowedPiece, boolean redirections) {
			fastest = Math.max(fastest, u2);
			return false;
		}
	}

	@Test
	public void machinesChainSearchStartsEachPieceFromThePieceBeforeIt() {
		GameEngine engine = engine(game(-1, 0));
		GameController controller = engine.controller;
		// The game's threads are stopped but the controller is kept, so the search runs only on
		// the test thread.
		closeAll();
		engine.controller = controller;
		TestCase.hideAll(engine.renderer);
		// Only these four pieces stay on the board, two whites and two blacks.
		for (int piece : new int[] {2, 3, 11, 12}) {
			engine.renderer.presents[piece] = 4;
		}
		ChainCounter machine = new ChainCounter(engine);
		machine.findPieceForHoles();
		// Each link adds 1, so a result between 3 and 4 means the longest chain added three links
		// on top of a starting value below 1.
		assertTrue("three pieces at most before the target: " + machine.fastest, machine.fastest > 3f && machine.fastest < 4f);
	}

	@Test
	public void strikersPlaceIsOnlyLookedForOnTheBaseLinesOfTwoPlayers() throws Exception {
		GameEngine engine = engine(game(-1, 0));
		GameController controller = engine.controller;
		closeAll();
		engine.playerCount = 4;
		// Run on a daemon thread with a five-second join, so a search that never ends with four
		// players fails the test instead of hanging the run.
		Thread place = new Thread(controller::findPlaceToDisk);
		place.setDaemon(true);
		place.start();
		place.join(5000);
		assertFalse(place.isAlive());
	}

	@Test
	public void lastPieceWinsTheGameAndTheRecordIsSavedThenNextGameOrNewBoard() {
		ActivityController<GameActivity> controller = game(-1, 0);
		GameEngine engine = engine(controller);
		// TestCase.testCase1 prepares the board so that pocketing white 2 ends the game.
		TestCase.testCase1(engine);
		pocket(engine, 2);
		await("the results", () -> controller.get().findViewById(R.id.result_layout).isShown());
		assertEquals("Human won the game. Congratulations!!!", score(controller, R.id.textMessage));
		assertEquals("Results of the board: (1 game)", score(controller, R.id.textResults));
		assertEquals("Human (leads)", score(controller, R.id.playera));
		GameConfig config = controller.get().childFragment.gameConfig;
		assertEquals(1, config.scores.get(0).get(1).wins2);
		// Won with the queen, so the queen win is counted beside the plain win.
		assertEquals("won with the queen", 1, config.scores.get(0).get(1).rwins2);
		ScoreBoardDbAdapter records = new ScoreBoardDbAdapter(app()).open();
		assertEquals(config.gameId, records.getMaxId());

		controller.get().findViewById(R.id.buttonNextGame).performClick();
		GameEngine next = engine(controller);
		await("the next game", () -> next.controller != null && next.renderer.presents[2] == 4);
		assertFalse(controller.get().findViewById(R.id.result_layout).isShown());
		// The next game shows Ann in the first label, after Human was the winner there.
		assertEquals("Ann", controller.get().childFragment.player1Label.getText().toString());
		assertEquals(1, config.score2);

		controller.get().findViewById(R.id.buttonNewBoard).performClick();
		assertTrue(controller.get().isFinishing());
		assertEquals(-1, config.gameId);
		// A new board clears the game id and saves the pieces as "0".
		assertEquals("0", new CarromDbAdapter(app()).open().getValue("carromPieces"));
	}

	@Test
	public void lastPieceWithoutTheQueenOrTheOpponentsLastPieceLosesTheGame() {
		GameEngine engine = engine(game(-1, 0));
		TestCase.testCase1(engine);
		// Without the queen on the player's side, pocketing the last piece loses: gameFinished
		// becomes 2.
		engine.redPotState = 0;
		pocket(engine, 2);
		assertEquals(2, engine.gameFinished);

		engine = engine(game(-1, 0));
		TestCase.hideAll(engine.renderer);
		// Only black 11 is left; pocketing the opponent's last piece on seat 0's turn also loses.
		engine.renderer.presents[11] = 4;
		pocket(engine, 11);
		assertEquals(2, engine.gameFinished);
	}

	@Test
	public void menuShowsItsButtonsRestartsAndOpensTheSettingsAndTutorials() {
		ActivityController<GameActivity> controller = game(-1, 0);
		GameActivity activity = controller.get();
		Button show = (Button) activity.findViewById(R.id.button_hide_show);
		show.performClick();
		assertEquals("Hide", show.getText().toString());
		assertTrue(activity.findViewById(R.id.button_restart).isShown());

		engine(controller).renderer.presents[5] = 0;
		activity.findViewById(R.id.button_restart).performClick();
		await("the new board", () -> engine(controller).renderer.presents[5] == 4);
		assertFalse(activity.findViewById(R.id.button_restart).isShown());

		// A network game refuses a restart with a toast.
		activity.childFragment.gameConfig.isPlayingNetwok = true;
		activity.findViewById(R.id.button_restart).performClick();
		idle();
		assertEquals("You can not restart a network game.", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.button_view).performClick();
		assertNotNull(dialog().findViewById(R.id.toggleButton0));
		activity.findViewById(R.id.button_sound).performClick();
		assertNotNull(dialog().findViewById(R.id.checkBox1));
		activity.findViewById(R.id.button_tutorial).performClick();
		assertEquals(TuteActivity.class.getName(), next(activity).getComponent().getClassName());
		activity.findViewById(R.id.button_quick).performClick();
		assertEquals(QuickTuteActivity.class.getName(), next(activity).getComponent().getClassName());
		activity.findViewById(R.id.button_new).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void viewSettingsChangeTheBoardsViewAndDefaultResetsThem() {
		ActivityController<GameActivity> controller = game(-1, -2);
		GameActivity activity = controller.get();
		GameEngine engine = engine(controller);
		activity.findViewById(R.id.button_view).performClick();
		AlertDialog view = dialog();
		GameConfig config = activity.childFragment.gameConfig;

		Button scoreboard = (Button) view.findViewById(R.id.toggleButton0);
		scoreboard.performClick();
		assertEquals("Hidden", scoreboard.getText().toString());
		assertFalse(activity.findViewById(R.id.player1_score).isShown());
		scoreboard.performClick();
		assertEquals("Mini", scoreboard.getText().toString());
		assertFalse(activity.findViewById(R.id.player1Label).isShown());

		((ToggleButton) view.findViewById(R.id.toggleButton2)).performClick();
		assertTrue(config.hideArrow);
		assertFalse(engine.renderer.showArrows);
		((ToggleButton) view.findViewById(R.id.toggleButton3)).performClick();
		assertTrue(config.lockOrientation);
		((ToggleButton) view.findViewById(R.id.toggleButton4)).performClick();
		assertFalse(engine.fixCamera);
		((ToggleButton) view.findViewById(R.id.toggleButton5)).performClick();
		assertTrue(config.tableTop);
		await("the table-top view", () -> engine.renderer.xangle == 0f);
		((SeekBar) view.findViewById(R.id.seekBar1)).setProgress(10);
		assertEquals(25, config.guidingWidth);
		assertEquals(0.025f, engine.renderer.arrowWidth, 1e-6f);

		view.findViewById(R.id.buttonDefault).performClick();
		assertEquals("Shown", scoreboard.getText().toString());
		assertTrue(activity.findViewById(R.id.player1Label).isShown());
		assertTrue(engine.renderer.showArrows);
		assertFalse(config.lockOrientation || config.tableTop);
		assertTrue(engine.fixCamera);
		assertEquals(20, config.guidingWidth);
	}

	@Test
	public void collisionsSoundUnlessMutedInTheSoundSettings() throws Exception {
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// The music stream is raised to its maximum so that played sounds are recorded by the
		// shadow pool.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		ActivityController<GameActivity> controller = game(-1, 0);
		GameEngine engine = engine(controller);
		// The engine's SoundPool is read by reflection, so the shadow can report what was played.
		Field field = SoundThread.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		SoundPool sounds = (SoundPool) field.get(engine.soundThread);

		// Piece 5 rolled from (0.7, 0) at 0.05 to the right reaches the wall at once.
		roll(engine, 5, 0.7f, 0f, 0.05f, 0f);
		assertTrue("a piece hits the wall", shadowOf(sounds).wasResourcePlayed(R.raw.board3_4));

		controller.get().findViewById(R.id.button_sound).performClick();
		AlertDialog sound = dialog();
		((CheckBox) sound.findViewById(R.id.checkBox1)).performClick();
		assertTrue(engine.gameConfig.muted);
		((SeekBar) sound.findViewById(R.id.seekBar1)).setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Cleared first, so only sounds from the second roll count.
		shadowOf(sounds).clearPlayed();
		roll(engine, 5, 0.7f, 0f, 0.05f, 0f);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.board3_4));
	}
}
