/*
 * Builds a settings dialog whose controls edit display options held in gameConfig and pass each
 * change on to the running game. The constructor inflates the layout and creates the dialog once.
 * show() must run before any handler: it displays the dialog, fills the controls from gameConfig
 * and then attaches the listeners. Each listener forwards to an onClick method that updates
 * gameConfig, refreshes the game fragment, engine or renderer when they are non-null, and shows a
 * toast.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

public class ViewSettings {
	Activity activity;
	GameConfig gameConfig;
	/**
	 * May be null; every use of it is guarded.
	 */
	GameEngine gameEngine;
	/**
	 * May be null; every use checks it first, so the dialog also works without a game fragment.
	 */
	GameActivity.PlaceholderFragment gameActivity;
	View customView;
	AlertDialog dialog;

	public ViewSettings(Activity activity, GameConfig gameConfig,
			GameEngine gameEngine, GameActivity.PlaceholderFragment gameActivity) {
		this.activity = activity;
		this.gameConfig = gameConfig;
		this.gameEngine = gameEngine;
		this.gameActivity = gameActivity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);		
		customView = activity.getLayoutInflater().inflate(
				R.layout.dialog_view_settings, null);
		builder.setView(customView);
		// The positive button only closes the dialog; settings are applied as each control
		// changes, not on close.
		builder.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		dialog = builder.create();
	}

	public void show() {
		dialog.show();
		// The button is read after show(), since an AlertDialog creates its buttons when shown;
		// the null check covers a missing button.
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (b != null)
			b.setBackgroundResource(R.drawable.dialog_button);
		// On the first show the controls are set before the listeners below are attached, so this
		// setChecked pass triggers no handlers or toasts.
		initToggleButtons();
		initAdjustWidth();
		final Button scoreboard = (Button) customView
				.findViewById(R.id.toggleButton0);
		final ToggleButton arrows = (ToggleButton) customView.findViewById(R.id.toggleButton2);
		final ToggleButton orientation = (ToggleButton) customView
				.findViewById(R.id.toggleButton3);
		final ToggleButton rotation = (ToggleButton) customView
				.findViewById(R.id.toggleButton4);
		final Button buttonDefault = (Button) customView
				.findViewById(R.id.buttonDefault);
		final ToggleButton tableTopMode = (ToggleButton) customView
				.findViewById(R.id.toggleButton5);
		scoreboard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickScore(v, scoreboard);
			}
		});
		arrows.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				onClickArrows(view, isChecked);

			}
		});
		orientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				onClickLockUnlock(view, isChecked);
			}
		});
		rotation
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton view,
							boolean isChecked) {
						onClickCamera(view, isChecked);
					}
				});
		tableTopMode
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton view,
							boolean isChecked) {
						onClickTableTop(view, isChecked);
					}
				});	
		buttonDefault.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetToDefault();
			}
		});
	}

	/**
	 * Mirrors gameConfig into the controls, and two toggles are inverted: arrows checked means
	 * hideArrow is false, and orientation checked means lockOrientation is false. hideScoreboard
	 * maps 0 to Shown, 1 to Hidden and 2 to Mini, and any other value also shows Shown.
	 */
	void initToggleButtons() {
		final Button scoreboard = (Button) customView
				.findViewById(R.id.toggleButton0);
		final ToggleButton arrows = (ToggleButton) customView
				.findViewById(R.id.toggleButton2);
		final ToggleButton orientation = (ToggleButton) customView
				.findViewById(R.id.toggleButton3);
		final ToggleButton rotation = (ToggleButton) customView
				.findViewById(R.id.toggleButton4);
		final ToggleButton tableTopMode = (ToggleButton) customView
				.findViewById(R.id.toggleButton5);

		if (gameConfig.cameraFixability) {
			rotation.setChecked(true);
		} else {
			rotation.setChecked(false);
		}

		if (gameConfig.lockOrientation) {
			orientation.setChecked(false);
		} else {
			orientation.setChecked(true);
		}

		if (gameConfig.hideScoreboard == 2) {
			scoreboard.setText("Mini");
		} else if (gameConfig.hideScoreboard == 1) {
			scoreboard.setText("Hidden");
		} else {
			scoreboard.setText("Shown");
		}

		if (gameConfig.hideArrow) {
			arrows.setChecked(false);
		} else {
			arrows.setChecked(true);
		}

		if (gameConfig.tableTop) {
			tableTopMode.setChecked(true);
		} else {
			tableTopMode.setChecked(false);
		}
	}

	/**
	 * Restores each default and notifies the game, then refreshes the controls. The listeners are
	 * attached by then, so any toggle whose state changes in initToggleButtons re-runs its handler
	 * and shows its toast.
	 */
	void resetToDefault() {
		gameConfig.hideArrow = false;
		if (gameActivity != null)
			gameActivity.setArrowShowHide();

		gameConfig.hideScoreboard = 0;
		if (gameActivity != null)
			gameActivity.setScoreboardShowHide();

		gameConfig.lockOrientation = false;
		if (gameActivity != null) {
		}

		gameConfig.cameraFixability = true;
		if (gameEngine != null)
			gameEngine.fixCamera = gameConfig.cameraFixability;

		gameConfig.tableTop = false;
		
		final SeekBar widthSeekbar = (SeekBar) customView
				.findViewById(R.id.seekBar1);
		gameConfig.guidingWidth = 20;
		// Progress is width minus 15, so the default 20 sets progress 5.
		widthSeekbar.setProgress(gameConfig.guidingWidth - 15);
		adjustGudidingWidthRenderer();

		initToggleButtons();
	}

	public void onClickArrows(View view, boolean isChecked) {
		gameConfig.hideArrow = !isChecked;
		if (gameActivity != null)
			gameActivity.setArrowShowHide();
		if (gameConfig.hideArrow)
			Toast.makeText(activity,
					"Striker guiding arrows will be hidden in the game view.",
					Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(activity,
					"Striker guiding arrows will be shown in the game view.",
					Toast.LENGTH_SHORT).show();
	}

	public void onClickScore(View view, Button scoreboard) {
		// Cycles 0 to 1 to 2 and back (shown, hidden, mini); for example from 2, (2 + 1) % 3 gives
		// 0 and the button returns to Shown.
		gameConfig.hideScoreboard = (gameConfig.hideScoreboard + 1) % 3;
		if (gameActivity != null)
			gameActivity.setScoreboardShowHide();
		
		if (gameConfig.hideScoreboard == 1) {
			scoreboard.setText("Hidden");
			Toast.makeText(activity,
					"Scoreboard will be hidden in the game view.",
					Toast.LENGTH_SHORT).show();
		} else if (gameConfig.hideScoreboard == 2) {
			scoreboard.setText("Mini");
			Toast.makeText(activity,
					"Mini scoreboard will be shown in the game view.",
					Toast.LENGTH_SHORT).show();
		} else {
			scoreboard.setText("Shown");
			Toast.makeText(activity,
					"Scoreboard will be shown in the game view.",
					Toast.LENGTH_SHORT).show();
		}

	}

	public void onClickLockUnlock(View view, boolean isChecked) {
		// Checked means unlocked, so lockOrientation is the negation. Only the config and a toast
		// change here; the game fragment is not told.
		gameConfig.lockOrientation = !isChecked;

		if (gameConfig.lockOrientation) {
			Toast.makeText(activity, "The board movements will be locked while aiming.",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "The board movements will be unlocked while aiming.",
					Toast.LENGTH_SHORT).show();
		}
		if (gameActivity != null) {
		}
	}

	public void onClickCamera(View view, boolean isChecked) {
		// When both playerTypes entries are 0 (the case the toast calls two human players), the
		// change is refused: gameConfig and the engine keep their values and only the toast
		// appears.
		if (gameEngine != null && gameEngine.playerTypes[0] == 0
				&& gameEngine.playerTypes[1] == 0) {
			Toast.makeText(activity,
					"When both players are human players, camera will always be unfixed.",
					Toast.LENGTH_SHORT).show();
		} else {
			gameConfig.cameraFixability = isChecked;
			if (gameConfig.cameraFixability) {
				Toast.makeText(activity,
						"The camera will be fixed, when player's turn is changed.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity,
						"The camera will be rotated, when player's turn is changed (when not in table-top mode).",
						Toast.LENGTH_SHORT).show();
			}
			if (gameEngine != null)
				gameEngine.fixCamera = gameConfig.cameraFixability;
		}
	}

	public void onClickTableTop(View view, boolean isChecked) {
		gameConfig.tableTop = isChecked;

		if (gameConfig.tableTop)
			Toast.makeText(
					activity,
					"Table-top mode allows two players to play from two sides of the board. You can not tilt the board in this mode.",
					Toast.LENGTH_SHORT).show();
		// frontPlayer is reset to 0 on every change, whether the mode was turned on or off.
		gameConfig.frontPlayer = 0;
	}
	
	/**
	 * Scales guidingWidth down by 1000, so a width of 20 gives an arrowWidth of 0.02. Does nothing
	 * until the fragment has a renderer.
	 */
	void adjustGudidingWidthRenderer() {
		if (gameActivity != null && gameActivity.gameRenderer != null)
			gameActivity.gameRenderer.arrowWidth = ((float)gameConfig.guidingWidth) / 1000.0f;		
	}
	
	private void initAdjustWidth() {
		try {
			final SeekBar widthSeekbar = (SeekBar) customView
					.findViewById(R.id.seekBar1);
			// A maximum of 10 with an offset of 15 keeps widths set through the bar within 15..25.
			widthSeekbar.setMax(10);
			widthSeekbar.setProgress(gameConfig.guidingWidth - 15);
			widthSeekbar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Inverse of the mapping above: progress 0..10 becomes width 15..25,
							// which goes to the renderer at once.
							gameConfig.guidingWidth = progress + 15;
							adjustGudidingWidthRenderer();
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
