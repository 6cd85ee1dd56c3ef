/*
 * Fills the game's results box with the winner message and the running board totals from
 * engine.gameConfig, putting the leading player first. setWinner must be called before run so the
 * message has a name and a type; run swallows any exception, such as a missing view, and hide does
 * the same.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

class GameFinishDisplay implements Runnable {
	GameEngine engine;
	String winner;
	int type;
	
	public GameFinishDisplay(GameEngine engine) {
		this.engine = engine;
	}
	public void setWinner(String w, int type) { winner = w; this.type = type; }
	
	public void hide() {
		try {
			engine.gameFragment.hideResultsBox();
		} catch(Exception e) {}
	}
	@Override
	public void run() {
		try {
			engine.gameFragment.showResultsBox();
			Activity activity = engine.gameFragment.getActivity();
			String msg = winner + " won the game.";
			// Only type 0 gets the congratulation suffix.
			if(type == 0) msg += " Congratulations!!!";
			TextView message = (TextView) activity.findViewById(R.id.textMessage);
			message.setText(msg);

			TextView results = (TextView) activity.findViewById(R.id.textResults);
			TextView playera = (TextView) activity.findViewById(R.id.playera);
			TextView playerb = (TextView) activity.findViewById(R.id.playerb);
			TextView scorea = (TextView) activity.findViewById(R.id.scorea);
			TextView scoreb = (TextView) activity.findViewById(R.id.scoreb);

			GameConfig config = engine.gameConfig;
			if(config != null) {
				// Board totals come from score1 and score2, which belong to seats 0 and 1; a total
				// of 1 uses the singular wording.
				int totGames = config.score1 + config.score2;
				if(totGames == 1) {
					results.setText("Results of the board: (1 game)");
				} else {
					results.setText("Results of the board: (" + totGames + " games)");
				}

				// The leader goes in the top row in bold and the other player in italics. Example:
				// score1 = 1 and score2 = 3 puts seat 1's name with "(leads)" and the score 3 on
				// top.
				if(config.score1 > config.score2) {
					playera.setText(config.getPlayerName(0) + " (leads)");
					playerb.setText("" + config.getPlayerName(1));
					scorea.setText("" + config.score1);
					scoreb.setText("" + config.score2);
					playera.setTypeface(null, Typeface.BOLD);
					scorea.setTypeface(null, Typeface.BOLD);
					playerb.setTypeface(null, Typeface.ITALIC);
					scoreb.setTypeface(null, Typeface.ITALIC);
				} else if(config.score2 > config.score1) {
					playera.setText(config.getPlayerName(1) + " (leads)");
					playerb.setText("" + config.getPlayerName(0));
					scorea.setText("" + config.score2);
					scoreb.setText("" + config.score1);
					playera.setTypeface(null, Typeface.BOLD);
					scorea.setTypeface(null, Typeface.BOLD);
					playerb.setTypeface(null, Typeface.ITALIC);
					scoreb.setTypeface(null, Typeface.ITALIC);
				} else {
					playera.setText(config.getPlayerName(0) + " (ties)");
					playerb.setText(config.getPlayerName(1) + " (ties)");
					scorea.setText("" + config.score1);
					scoreb.setText("" + config.score2);
					playera.setTypeface(null, Typeface.NORMAL);
					scorea.setTypeface(null, Typeface.NORMAL);
					playerb.setTypeface(null, Typeface.NORMAL);
					scoreb.setTypeface(null, Typeface.NORMAL);
				}	
			}
			
		} catch(Exception e) {
			
		}
	}
	
}
