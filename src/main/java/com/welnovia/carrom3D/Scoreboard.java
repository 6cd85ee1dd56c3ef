/*
 * Shows a dialog that lists, for each pair of teams, their win counts, loaded through GameConfig
 * from the database adapter passed in. The constructor loads the configuration and builds the
 * dialog once. show() then displays it and fills the list from gameConfig.getScores() each time,
 * switching to an empty-message view when there are no entries. The positive button opens
 * GameRecordsActivity, and the negative button just closes the dialog.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class Scoreboard {
	AlertDialog dialog;
	Activity activity;
	View customView;
	GameConfig gameConfig;

	public Scoreboard(final Activity activity, CarromDbAdapter gmDb) {
		gameConfig = new GameConfig(gmDb);
		// Loads the configuration before show() reads scores from this same GameConfig.
		gameConfig.loadConfigs();

		this.activity = activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		customView = inflater.inflate(R.layout.dialog_scoreboard, null);
		builder.setView(customView);

		builder.setPositiveButton(R.string.game_records, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(activity, GameRecordsActivity.class);
				activity.startActivity(i);
			}
		});

		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			// Nothing to do here, because an AlertDialog button dismisses the dialog by default.
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		dialog = builder.create();
	}

	public void show(){
		dialog.show();

		// getButton returns buttons only after show(), which is why styling happens here; the null
		// check guards against a missing button.
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (b != null){
			b.setBackgroundResource(R.drawable.dialog_button);
		}

		b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (b != null){
			b.setBackgroundResource(R.drawable.dialog_button);
		}

		ListView listView = (ListView)customView.findViewById(R.id.list);
		TextView emptyView = (TextView)customView.findViewById(R.id.empty);

		List<ScoreboardEntry> scoreList = gameConfig.getScores();

		// The list and the empty-message view swap between visible and invisible, so exactly one
		// of them shows.
		if(scoreList.size() > 0){
			ScoreboardAdapter scoreadpt = new ScoreboardAdapter(activity, R.layout.row_scoreboard, scoreList);
			listView.setAdapter(scoreadpt);

			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);			
		}
		else{
			listView.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Binds each ScoreboardEntry to a row_scoreboard row, reusing convertView when the list
	 * supplies one instead of inflating a new row.
	 */
	private class ScoreboardAdapter extends ArrayAdapter<ScoreboardEntry> {

		private List<ScoreboardEntry> items;
		Context context;
		public ScoreboardAdapter(Context context,int textViewResourceId, List<ScoreboardEntry> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_scoreboard, null);
			}

			ScoreboardEntry scoreEntry = items.get(position);

			if (scoreEntry != null) {

				TextView team1View, team2View, win1View, win2View;

				team1View = (TextView) v.findViewById(R.id.team1);
				team2View = (TextView) v.findViewById(R.id.team2);
				win1View = (TextView) v.findViewById(R.id.win1);
				win2View = (TextView) v.findViewById(R.id.win2);

				team1View.setText(scoreEntry.team1Str);
				team2View.setText(scoreEntry.team2Str);

				// Shows wins followed by rwins in parentheses; for example, wins1 = 5 and rwins1 =
				// 2 display as 5 (2).
				win1View.setText(scoreEntry.wins1 + " (" + scoreEntry.rwins1 + ")");
				win2View.setText(scoreEntry.wins2 + " (" + scoreEntry.rwins2 + ")");
			}

			return v;

		}

	}


}
