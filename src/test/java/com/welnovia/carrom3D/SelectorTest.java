/*
 * Starts GameSelectorActivity over settings seeded through Screens.played() or GameConfig, then
 * drives its spinners, buttons and dialogs. Each outcome is read back from the views, from the
 * fragment's gameConfig, or from the stored database and shared preferences. Spinner selections
 * and clicks post to the main looper, so idle() runs before each check. The @After closeAll()
 * pauses every activity a test started. The rating test starts several activities in one test, and
 * each start counts as a separate launch.
 */
package com.welnovia.carrom3D;

import static com.welnovia.carrom3D.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The selector: the start, the first start, choosing players, Play, Swap and the resume prompt.
@RunWith(RobolectricTestRunner.class)
public class SelectorTest {

	@After
	public void close() {
		closeAll();
	}

	/**
	 * Reads every adapter item as a String, in adapter order.
	 */
	static List<String> items(Spinner spinner) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			items.add((String) spinner.getItemAtPosition(i));
		}
		return items;
	}

	/**
	 * Seat 0 is the first player's spinner; any other number gives the second.
	 */
	static Spinner seat(GameSelectorActivity activity, int seat) {
		return (Spinner) activity.findViewById(seat == 0 ? R.id.player1_spinner : R.id.player2_spinner);
	}

	static GameSelectorActivity.PlaceholderFragment fragment(GameSelectorActivity activity) {
		// The selector's fragment, which holds gameConfig and the network server.
		return (GameSelectorActivity.PlaceholderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	@Test
	public void startShowsBothPlayerSpinnersAndTheButtonsAndCountsTheLaunch() {
		played("Ann");
		GameSelectorActivity activity = start(GameSelectorActivity.class).get();
		// Named players come first, then the fixed kinds; with one name, Network sits at index 5.
		List<String> players = Arrays.asList("Ann", "Human", "Machine: Beginner", "Machine: Intermediate",
				"Machine: Expert", "Network");
		assertEquals(players, items(seat(activity, 0)));
		assertEquals(players, items(seat(activity, 1)));
		assertEquals("Human", seat(activity, 0).getSelectedItem());
		assertEquals("Machine: Beginner", seat(activity, 1).getSelectedItem());
		for (int id : new int[] {R.id.button_play, R.id.button_manage_players, R.id.button_scorecard, R.id.button_swap_players}) {
			assertTrue(((Button) activity.findViewById(id)).isShown());
		}
		// One start counts one launch.
		assertEquals(1, app().getSharedPreferences(AppRater.PREFS_NAME, 0).getLong("launch_count", 0));
		assertNull(dialog());
	}

	@Test
	public void ratingIsAskedOnceLaunchesAndDaysPassTheThresholdsUntilTheUserAnswers() {
		played("Ann");
		SharedPreferences prefs = app().getSharedPreferences(AppRater.PREFS_NAME, 0);
		// Five stored launches and a first launch four days old: this start makes the sixth
		// launch, and no prompt appears.
		prefs.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		start(GameSelectorActivity.class);
		assertNull("six launches are not enough", dialog());

		// The seventh launch, with the first launch moved to now, still asks nothing.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis()).commit();
		start(GameSelectorActivity.class);
		assertNull("launched today", dialog());

		// The eighth launch, with four days passed, shows the prompt; accepting it opens the store
		// listing.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		GameSelectorActivity activity = start(GameSelectorActivity.class).get();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent store = next(activity);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.welnovia.carrom3D", store.getDataString());

		// Clears the latest dialog, so the null check below sees only what the next start shows.
		ShadowAlertDialog.reset();
		start(GameSelectorActivity.class);
		assertNull("rated: no more asking", dialog());
	}

	@Test
	public void firstStartAsksForAPlayerAndRefusesAnEmptyName() {
		ActivityController<GameSelectorActivity> controller = start(GameSelectorActivity.class);
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.username)).setText("  ");
		click(add, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Name should be non-empty.", ShadowToast.getTextOfLatestToast());
		assertTrue(config().playerNames.isEmpty());

		// Resuming shows the add dialog again while no player exists.
		controller.pause().resume();
		idle();
		add = dialog();
		((EditText) add.findViewById(R.id.username)).setText("Zoe");
		click(add, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Zoe is added as a player.", ShadowToast.getTextOfLatestToast());
		assertEquals("Zoe", seat(controller.get(), 0).getSelectedItem());
		GameConfig config = config();
		assertEquals(Arrays.asList("Zoe"), config.playerNames);
		// The first seat holds the new player at index 0, with type 0.
		assertEquals(0, config.player[0]);
		assertEquals(0, config.getPlayerType(0));
	}

	@Test
	public void chosenPlayersAreKeptAndPlayOpensAFreshBoard() {
		played("Ann");
		GameSelectorActivity activity = start(GameSelectorActivity.class).get();
		// Pieces stored beforehand, which Play must reset.
		new CarromDbAdapter(app()).open().addValue("carromPieces", "1,2,3");
		// With one name, index 4 is Machine: Expert, stored as -4, just as Machine: Beginner at
		// index 2 is stored as -2 in the swap test.
		seat(activity, 1).setSelection(4);
		idle();
		assertEquals(-4, config().player[1]);

		activity.findViewById(R.id.button_play).performClick();
		assertEquals(GameActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals("0", new CarromDbAdapter(app()).open().getValue("carromPieces"));
		// A fresh board has gameId -1.
		assertEquals(-1, fragment(activity).gameConfig.gameId);
	}

	@Test
	public void aNetworkSeatWithNoConnectionIsRefusedAndCantBeSwapped() {
		played("Ann");
		GameSelectorActivity activity = start(GameSelectorActivity.class).get();
		// Network has no connection yet; its seat type is 4.
		seat(activity, 1).setSelection(5);
		idle();
		assertEquals(4, fragment(activity).gameConfig.getPlayerType(1));

		activity.findViewById(R.id.button_swap_players).performClick();
		assertEquals("Swapping players are not allowed with network players.", ShadowToast.getTextOfLatestToast());

		// Play starts nothing, explains why, and puts the seat back to Machine: Beginner.
		activity.findViewById(R.id.button_play).performClick();
		assertNull(next(activity));
		assertEquals("The network player is not connected. Reselect the network player to setup the connection.",
				shadowOf(dialog()).getMessage());
		assertEquals("Machine: Beginner", seat(activity, 1).getSelectedItem());
	}

	@Test
	public void swapExchangesThePlayers() {
		played("Ann");
		GameSelectorActivity activity = start(GameSelectorActivity.class).get();
		activity.findViewById(R.id.button_swap_players).performClick();
		idle();
		assertEquals("Machine: Beginner", seat(activity, 0).getSelectedItem());
		assertEquals("Human", seat(activity, 1).getSelectedItem());
		// Machine: Beginner moves to seat 0 and is stored as -2.
		assertEquals(-2, fragment(activity).gameConfig.player[0]);
	}

	@Test
	public void aGameInProgressIsResumedWithYesAndDiscardedWithNo() {
		GameConfig config = played("Ann");
		// With a game in progress, the start asks whether to resume it.
		config.gameInProgress = true;
		config.saveConfigs();
		GameSelectorActivity activity = start(GameSelectorActivity.class).get();
		assertEquals("Game is in progress. Do you want to resume it?", shadowOf(dialog()).getMessage());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(GameActivity.class.getName(), next(activity).getComponent().getClassName());

		// The flag is set again before a second start tests the other answer.
		config = config();
		config.gameInProgress = true;
		config.saveConfigs();
		activity = start(GameSelectorActivity.class).get();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(next(activity));
		// No clears the flag and resets the stored pieces to 0.
		assertFalse(fragment(activity).gameConfig.gameInProgress);
		assertEquals("0", new CarromDbAdapter(app()).open().getValue("carromPieces"));
	}

	@Test
	public void theLastBoardIsOfferedWithItsResults() {
		GameConfig config = played("Ann");
		// Three games played with scores 1 and 2: the second seat's Machine: Beginner leads, so it
		// is shown first with its score of 2.
		config.gameId = 3;
		config.score1 = 1;
		config.score2 = 2;
		config.saveConfigs();
		start(GameSelectorActivity.class);
		AlertDialog resume = dialog();
		assertEquals("Do you want to resume the last game board?", ((TextView) resume.findViewById(R.id.textMessage)).getText().toString());
		assertEquals("Results of the board: (3 games)", ((TextView) resume.findViewById(R.id.textResults)).getText().toString());
		assertEquals("Machine: Beginner (leads)", ((TextView) resume.findViewById(R.id.playera)).getText().toString());
		assertEquals("2", ((TextView) resume.findViewById(R.id.scorea)).getText().toString());
	}
}
