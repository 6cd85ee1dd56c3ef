/*
 * Builds an alert dialog around the player-manager layout: a name field, a type spinner, and the
 * list of saved players in gameConfig. Clicking a row stores its index in selected and loads its
 * name and type into the fields. Add, Edit and Delete change gameConfig and then call loadPlayers,
 * which rebuilds the list, resets selected to -1 and clears the name. Edit and Delete do nothing
 * unless a row is selected. show() reloads the list each time the dialog opens.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Settings' player manager: lists the named players, adds, changes and deletes them.
public class PlayerManagerDialog {
	AlertDialog dialog;
	Activity activity;
	View customView;
	GameConfig gameConfig;
	ListView playerList;
	EditText nameText;
	Spinner typeSpinner;
	/**
	 * Index of the clicked row in gameConfig.playerNames and playerTypes, or -1 when no row is
	 * selected; every list reload resets it.
	 */
	int selected = -1;

	public PlayerManagerDialog(Activity activity, GameConfig gameConfig) {
		this.activity = activity;
		this.gameConfig = gameConfig;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		customView = activity.getLayoutInflater().inflate(R.layout.dialog_player_manager, null);
		builder.setView(customView);
		// The Close listener is empty, so the button only dismisses the dialog.
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();

		playerList = (ListView) customView.findViewById(R.id.player_list);
		nameText = (EditText) customView.findViewById(R.id.player_name);
		typeSpinner = (Spinner) customView.findViewById(R.id.player_type);

		// the player types: Human, the three machines, Network
		List<String> types = Arrays.asList(gameConfig.basicPlayers).subList(0, gameConfig.basicPlayers.length - 1);
		// The sublist drops the last basicPlayers entry and keeps the order, so a spinner position
		// equals a basicPlayers index. That position is what addPlayer and updatePlayer receive,
		// and what loadPlayers looks up.
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, types);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);

		playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selected = position;
				nameText.setText(gameConfig.playerNames.get(position));
				// A stored type doubles as the spinner position, so it must be below the spinner's
				// item count.
				typeSpinner.setSelection(gameConfig.playerTypes.get(position));
			}
		});

		customView.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = getName();
				if (name != null) {
					// A false result is reported to the user as a name that is already taken.
					if (gameConfig.addPlayer(name, typeSpinner.getSelectedItemPosition())) {
						Toast.makeText(activity, name + " is added as a player.", Toast.LENGTH_SHORT).show();
						loadPlayers();
					} else {
						showTaken(name);
					}
				}
			}
		});

		customView.findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = getName();
				if (name != null && selected >= 0) {
					// A successful edit reloads the list, which also clears the selection; a false
					// result is shown as a taken name.
					if (gameConfig.updatePlayer(selected, name, typeSpinner.getSelectedItemPosition())) {
						loadPlayers();
					} else {
						showTaken(name);
					}
				}
			}
		});

		customView.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selected >= 0) {
					gameConfig.deletePlayer(selected);
					// the seats keep their players, the deleted one's seat falls back to its default
					int[] defaults = {-1, -2};
					// gameConfig.player holds player-list indices for the two seats. After
					// deleting index 2, a seat on 2 falls back to -1 (seat 0) or -2 (seat 1), a
					// seat on 4 moves to 3, and a seat on 1 stays put.
					for (int i = 0; i < 2; i++) {
						if (gameConfig.player[i] == selected) {
							gameConfig.player[i] = defaults[i];
						} else if (gameConfig.player[i] > selected) {
							gameConfig.player[i]--;
						}
					}
					loadPlayers();
				}
			}
		});
	}

	String getName() {
		String name = nameText.getText().toString().trim();
		// Names that are empty or only whitespace are rejected, and the null return tells the
		// callers to do nothing.
		if ("".equals(name)) {
			Toast.makeText(activity, "Name should be non-empty.", Toast.LENGTH_SHORT).show();
			return null;
		}
		return name;
	}

	void showTaken(String name) {
		Toast.makeText(activity, name + " is already a player.", Toast.LENGTH_SHORT).show();
	}

	void loadPlayers() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < gameConfig.playerNames.size(); i++) {
			// Each row reads "Name (Type)", with the type text taken from basicPlayers at the
			// stored type index.
			rows.add(gameConfig.playerNames.get(i) + " (" + gameConfig.basicPlayers[gameConfig.playerTypes.get(i)] + ")");
		}
		playerList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		selected = -1;
		nameText.setText("");
	}

	public void show() {
		dialog.show();
		// The button is fetched after show(), because AlertDialog creates its buttons only when it
		// is first shown; the null check covers a missing button.
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (b != null) {
			b.setBackgroundResource(R.drawable.dialog_button);
		}
		loadPlayers();
	}

	public void hide() {
		dialog.dismiss();
	}
}
