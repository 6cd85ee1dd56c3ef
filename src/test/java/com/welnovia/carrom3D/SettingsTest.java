/*
 * Robolectric tests that drive the settings, scoreboard and game-records screens through their
 * buttons and dialogs, then read the stored GameConfig back to check what was kept. Each test
 * seeds state with the static helpers from Screens, starts an activity, clicks views, and asserts
 * on toasts, list rows or a reloaded config. Assertions on stored values come after the controller
 * is paused. The last test works on GameConfig directly to show that scoreboard pairs survive
 * player changes and a save-and-load round trip.
 */
package com.welnovia.carrom3D;

import static com.welnovia.carrom3D.Screens.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Settings: players, port and connection, sound, view; the scoreboard and the game records.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void close() {
		// Runs after every test, as JUnit does for @After, including tests that failed.
		closeAll();
	}

	/**
	 * Fills the add-player form and presses Add; type is the spinner position, so in these tests 3
	 * shows as "Machine: Expert" and 4 as "Network".
	 */
	void add(AlertDialog players, String name, int type) {
		((EditText) players.findViewById(R.id.player_name)).setText(name);
		((Spinner) players.findViewById(R.id.player_type)).setSelection(type);
		players.findViewById(R.id.button_add).performClick();
	}

	@Test
	public void playersAreAddedChangedAndDeletedAndSaved() {
		GameConfig config = played("Ann", "Cy");
		// Seats the player at index 1 (Cy) in seat 0, so the check after deleting Ann shows that
		// the seat follows the player and not the list index.
		config.player[0] = 1;
		config.saveConfigs();
		ActivityController<SettingsActivity> controller = start(SettingsActivity.class);
		controller.get().findViewById(R.id.button_manage_players).performClick();
		AlertDialog players = dialog();
		ListView list = (ListView) players.findViewById(R.id.player_list);

		// A name of one space is refused as empty.
		add(players, " ", 0);
		assertEquals("Name should be non-empty.", ShadowToast.getTextOfLatestToast());
		add(players, "Ann", 0);
		assertEquals("Ann is already a player.", ShadowToast.getTextOfLatestToast());
		add(players, "Bob", 3);
		assertEquals("Bob is added as a player.", ShadowToast.getTextOfLatestToast());
		// Bob lands at position 2, after Ann and Cy.
		assertEquals("Bob (Machine: Expert)", list.getItemAtPosition(2));

		// Clicking a row loads it into the form, and renaming Bob to the existing Cy is then
		// refused.
		list.performItemClick(null, 2, 2);
		assertEquals("Bob", ((EditText) players.findViewById(R.id.player_name)).getText().toString());
		((EditText) players.findViewById(R.id.player_name)).setText("Cy");
		players.findViewById(R.id.button_edit).performClick();
		assertEquals("Cy is already a player.", ShadowToast.getTextOfLatestToast());
		// The row is selected again before the second edit.
		list.performItemClick(null, 2, 2);
		((EditText) players.findViewById(R.id.player_name)).setText("Ro,b");
		((Spinner) players.findViewById(R.id.player_type)).setSelection(4);
		players.findViewById(R.id.button_edit).performClick();
		assertEquals("no comma in a saved name", "Ro-b (Network)", list.getItemAtPosition(2));

		// Deleting row 0 removes Ann, leaving Cy and Ro-b.
		list.performItemClick(null, 0, 0);
		players.findViewById(R.id.button_delete).performClick();
		assertEquals(2, list.getCount());
		// Values are read back only after the pause.
		controller.pause();

		config = config();
		assertEquals(Arrays.asList("Cy", "Ro-b"), config.playerNames);
		assertEquals(Arrays.asList(0, 4), config.playerTypes);
		assertEquals("Cy stays seated", "Cy", config.getPlayerName(0));

		// Second round: deleting Cy, who holds seat 0, sends that seat back to "Human".
		controller.resume();
		controller.get().findViewById(R.id.button_manage_players).performClick();
		players = dialog();
		((ListView) players.findViewById(R.id.player_list)).performItemClick(null, 0, 0);
		players.findViewById(R.id.button_delete).performClick();
		controller.pause();
		assertEquals("a deleted player leaves the seat", "Human", config().getPlayerName(0));
	}

	@Test
	public void portAndConnectionAreCheckedSavedAndReset() {
		played();
		ActivityController<SettingsActivity> controller = start(SettingsActivity.class);
		controller.get().findViewById(R.id.button_port).performClick();
		AlertDialog port = dialog();
		// The dialog opens on the default port.
		assertEquals("4446", ((EditText) port.findViewById(R.id.editPort)).getText().toString());
		((EditText) port.findViewById(R.id.editPort)).setText("80");
		click(port, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Port number should be between 1025 and 65532.", ShadowToast.getTextOfLatestToast());

		controller.get().findViewById(R.id.button_port).performClick();
		port = dialog();
		((EditText) port.findViewById(R.id.editPort)).setText("5000");
		((RadioButton) port.findViewById(R.id.radioButton2)).setChecked(true);
		click(port, AlertDialog.BUTTON_POSITIVE);
		controller.pause();
		assertEquals(5000, config().startingPort);
		assertTrue(config().useBluetooth);

		controller.resume();
		controller.get().findViewById(R.id.button_port).performClick();
		port = dialog();
		// Reset brings back port 4446 and turns Bluetooth off, and the positive button stores
		// that.
		port.findViewById(R.id.button_reset).performClick();
		click(port, AlertDialog.BUTTON_POSITIVE);
		controller.pause();
		assertEquals(4446, config().startingPort);
		assertFalse(config().useBluetooth);
	}

	@Test
	public void soundAndViewSettingsAreSavedAndBackLeaves() {
		played();
		ActivityController<SettingsActivity> controller = start(SettingsActivity.class);
		controller.get().findViewById(R.id.button_sound).performClick();
		// Per the assertions below, this box mutes the sound and the toggle hides the arrow.
		dialog().findViewById(R.id.checkBox1).performClick();
		controller.get().findViewById(R.id.button_view).performClick();
		dialog().findViewById(R.id.toggleButton2).performClick();
		controller.get().findViewById(R.id.button_back).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause();
		assertTrue(config().muted);
		assertTrue(config().hideArrow);
	}

	@Test
	public void scoreboardListsThePairsWinsAndOpensTheGameRecords() {
		// the records open first on a fresh install: they make the database
		ScoreBoardDbAdapter records = new ScoreBoardDbAdapter(app()).open();
		played("Ann");
		GameSelectorActivity activity = start(GameSelectorActivity.class).get();
		activity.findViewById(R.id.button_scorecard).performClick();
		// With no games played, the scoreboard shows its empty view.
		assertTrue(dialog().findViewById(R.id.empty).isShown());
		closeAll();

		GameConfig config = config();
		// Records one win for player 0 (Ann) over opponent -1, which is listed as "Human".
		config.addGame(0, -1, true, 0);
		config.saveConfigs();
		// The row below shows the second Date, 365 days after the epoch, with the scores 3 and 1
		// beside the names.
		records.createEntry(new Date(0), new Date(86400000L * 365), "Ann", "Human", 3, 1);
		activity = start(GameSelectorActivity.class).get();
		activity.findViewById(R.id.button_scorecard).performClick();
		AlertDialog scores = dialog();
		ListView list = (ListView) scores.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.team1)).getText().toString());
		assertEquals("1 (1)", ((TextView) row.findViewById(R.id.win1)).getText().toString());
		assertEquals("Human", ((TextView) row.findViewById(R.id.team2)).getText().toString());
		assertEquals("0 (0)", ((TextView) row.findViewById(R.id.win2)).getText().toString());

		click(scores, AlertDialog.BUTTON_POSITIVE);
		// The records screen is started with the intent that next(activity) returns after the
		// positive button.
		ActivityController<GameRecordsActivity> records2 = start(GameRecordsActivity.class, next(activity));
		ListView games = (ListView) records2.get().findViewById(android.R.id.list);
		View game = games.getAdapter().getView(0, null, games);
		assertEquals("01/01/71", ((TextView) game.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Ann (3)", ((TextView) game.findViewById(R.id.textView2)).getText().toString());
		assertEquals("Human (1)", ((TextView) game.findViewById(R.id.textView3)).getText().toString());
		records2.get().findViewById(R.id.button_back).performClick();
		assertTrue(records2.get().isFinishing());
	}

	/**
	 * Joins each scoreboard pair as "team1 wins1-wins2 team2; " in the order getScores returns,
	 * e.g. "Ann 1-0 Human; ".
	 */
	static String scores(GameConfig config) {
		StringBuilder all = new StringBuilder();
		for (ScoreboardEntry entry : config.getScores()) {
			all.append(entry.team1Str + " " + entry.wins1 + "-" + entry.wins2 + " " + entry.team2Str + "; ");
		}
		return all.toString();
	}

	@Test
	public void everyPairKeepsItsWinsWhenPlayersAreAddedDeletedSavedAndLoaded() {
		GameConfig config = config();
		// Negative indexes are non-player opponents: -1 shows as Human, -2 as Machine: Beginner,
		// -4 as Machine: Expert. The boolean picks the winner, so true credits the first side and
		// false the second, as the 0-1 for Ann against the Beginner shows.
		config.addGame(-1, -4, true, 2);
		config.addPlayer("Ann", 0);
		assertEquals("Human 1-0 Machine: Expert; ", scores(config));

		config.addGame(0, -1, true, 2);
		config.addGame(0, -2, false, 2);
		config.addPlayer("Bob", 0);
		config.addGame(1, -1, true, 2);
		config.saveConfigs();
		config = config();
		assertEquals("Ann 1-0 Human; Ann 0-1 Machine: Beginner; Bob 1-0 Human; Human 1-0 Machine: Expert; ", scores(config));

		// Deleting Ann removes her pairs, while Bob, now at index 0, keeps his win.
		config.deletePlayer(0);
		config.saveConfigs();
		assertEquals("Bob 1-0 Human; Human 1-0 Machine: Expert; ", scores(config()));
	}
}
