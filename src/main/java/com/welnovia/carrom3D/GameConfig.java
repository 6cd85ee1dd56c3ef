/*
 * Holds the game's settings, the custom player list and a table of head-to-head win counts, and
 * saves all of them as one comma-separated string under a single database key. saveConfigs writes
 * the fields in a fixed order and loadConfigs reads them back in that same order, so the two must
 * change together; the later trailing groups are read only if they are present. Players share one
 * combined index: custom players come first, then the six built-in entries of basicPlayers. scores
 * is a triangular table on that index, and addPlayer and deletePlayer re-key it so it stays in
 * line with the index.
 */
package com.welnovia.carrom3D;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class GameConfig {
	int gameId;
	int score1, score2;
	int hideScoreboard;
	boolean hideArrow;
	
	
	boolean gameInProgress;
	boolean cameraFixability;
	String remoteIp;
	boolean isPlayingNetwok, isNetwokHost;
	boolean veryFirstTime;
	
	CarromDbAdapter dbAdapter;
	final String DB_CONFIG_KEY = "configs";

	String[] basicPlayers = {"Human", "Machine: Beginner", "Machine: Intermediate", "Machine: Expert", "Network", "Internet"};
	List<String> playerNames = new ArrayList<String>();
	List<Integer> playerTypes = new ArrayList<Integer>();
	/**
	 * Seat indices for the two players: a value of zero or more picks a custom player, and a
	 * negative value v picks basicPlayers[-(v+1)].
	 */
	int[] player = new int[4];
	int gamePlayerCount;
	/**
	 * Row i, key j (with i < j) holds the record between combined indices i and j; saving and
	 * scoreboard reads assume that every such pair exists.
	 */
	SparseArray<SparseArray<ScoreboardEntry>> scores;
	boolean lockOrientation;
	int orientationValue;
	boolean muted;
	int startingPort;
	
	boolean tableTop;
	int frontPlayer;
	
	boolean useBluetooth;
	String networkToken;
	int guidingWidth;
	
	GameConfig(CarromDbAdapter db) {
		dbAdapter = db;
		gameInProgress = false;
		cameraFixability = true;
		veryFirstTime = true;
		gameId = -1;
		score1 = 0;
		score2 = 0;
		hideScoreboard = 0;
		hideArrow = false;
		lockOrientation = false;
		muted = false;
		orientationValue = 1;
		startingPort = 4446;
		
		scores = new SparseArray<SparseArray<ScoreboardEntry>>();
		
		tableTop = false;
		frontPlayer = 0;
		
		useBluetooth = false;
		networkToken = "null";
		guidingWidth = 20;
	}
	
	
	
	/**
	 * Builds the string that loadConfigs parses: the custom player count, name/type pairs, the
	 * game player count, two seat indices, four counts per pair in row order, then the
	 * single-value settings. A pair with no entry makes this throw.
	 */
	void saveConfigs() {
		String toSave = "";
		toSave += playerNames.size();
		
		for(int i = 0; i < playerNames.size(); i++) {
			toSave += "," + playerNames.get(i);
			toSave += "," + playerTypes.get(i);
		}
		
		//game player count
		toSave += "," + 2;
		
		//players
		toSave += "," + player[0];
		toSave += "," + player[1];
		
		//scoreboard
		List<String> playersList = new ArrayList<String>();
		for(int i = 0; i < playerNames.size(); i++) {
			playersList.add(playerNames.get(i));
		}
		for(int i = 0; i < basicPlayers.length; i++) {
			playersList.add(basicPlayers[i]);
		}
		// With n custom players the table has N = n + 6 indices, so there are N(N-1)/2 pairs with
		// four tokens each; with no custom players that is 15 pairs and 60 tokens.
		for(int i = 0; i < playersList.size(); i++) {
			for(int j = i+1; j < playersList.size(); j++) {
				ScoreboardEntry entry = scores.get(i).get(j);
				toSave += "," + entry.wins1;
				toSave += "," + entry.rwins1;
				toSave += "," + entry.wins2;
				toSave += "," + entry.rwins2;
			}
		}
		
		//game in progress
		toSave += "," + (gameInProgress ? "1" : "0");		
		
		//camera fixability
		toSave += "," + (cameraFixability  ? "1" : "0");
		
		//remote IP
		if("".equals(remoteIp)) remoteIp = "0.0.0.0";
		// An empty address is replaced before writing, and the replacement also stays in remoteIp.
		toSave += "," + remoteIp;
		
		//network game
		toSave += "," + (isPlayingNetwok ? "1" : "0");
		toSave += "," + (isNetwokHost ? "1" : "0");
		
		//first time
		toSave += "," + (veryFirstTime ? "1" : "0");
		
		//hide scoreboard
		toSave += "," + hideScoreboard;

		//hide arrow
		toSave += "," + (hideArrow ? "1" : "0");

		//lock orientation
		toSave += "," + (lockOrientation ? "1" : "0");
		
		//orientation value
		toSave += "," + orientationValue;
		
		//mute
		toSave += "," + (muted ? "1" : "0");
		
		//starting port
		toSave += "," + startingPort;
		
		//Game ID and score1 and score2
		toSave += "," + gameId;
		toSave += "," + score1;
		toSave += "," + score2;
		
		//table top
		toSave += "," + (tableTop ? "1" : "0");
		
		//front player
		toSave += "," + frontPlayer;
		
		//use bluetooth
		toSave += "," + (useBluetooth ? "1" : "0");
		
		//network-token
		toSave += "," + networkToken;
		
		//guiding width
		toSave += "," + guidingWidth;
		
		
		
		//saving....
		dbAdapter.addValue(DB_CONFIG_KEY, toSave);
	}
	
	/**
	 * Parses the saved string with a running token cursor i. A missing or empty value, or a failed
	 * read, falls back to startupDefaultConfigs. Names are appended to playerNames and playerTypes
	 * rather than replacing them.
	 */
	void loadConfigs() {
		String value = "";
		try {
			value = dbAdapter.getValue(DB_CONFIG_KEY);
		} catch(Exception e) {
			//do nothing
		}
		
		if(value == null || "".equals(value)) {
			startupDefaultConfigs();
			
			return;
		}
		
		String[] tokens = value.split(",");
		int i = 0;
		int nPlayers = Integer.parseInt(tokens[i++]);
		
		for(int j = 0; j < nPlayers; j++) {
			playerNames.add(tokens[i++]);
			playerTypes.add(Integer.parseInt(tokens[i++]));
		}
		
		// Read back from the file even though saveConfigs always writes 2 here.
		gamePlayerCount = Integer.parseInt(tokens[i++]);
		player[0] = Integer.parseInt(tokens[i++]);
		player[1] = Integer.parseInt(tokens[i++]);
		
		
		//scores
		List<String> playersList = new ArrayList<String>();
		for(int j = 0; j < playerNames.size(); j++) {
			playersList.add(playerNames.get(j));
		}
		for(int j = 0; j < basicPlayers.length; j++) {
			playersList.add(basicPlayers[j]);
		}
		// Rebuilds the triangular table in the same row order saveConfigs used; every row is
		// created, even one with no keys, such as the last index.
		for(int j = 0; j < playersList.size(); j++) {
			SparseArray<ScoreboardEntry> mainEntry = new SparseArray<ScoreboardEntry>();
			scores.append(j, mainEntry);
			for(int k = j+1; k < playersList.size(); k++) {
				int wins1 = Integer.parseInt(tokens[i++]);
				int rwins1 = Integer.parseInt(tokens[i++]);
				int wins2 = Integer.parseInt(tokens[i++]);
				int rwins2 = Integer.parseInt(tokens[i++]);
				
				ScoreboardEntry entry = new ScoreboardEntry(j, k, wins1, rwins1, wins2, rwins2);
				mainEntry.append(k, entry);
			}
			
		}
		
		gameInProgress = "1".equals(tokens[i++]);
		cameraFixability = "1".equals(tokens[i++]);
		remoteIp = tokens[i++];
		
		isPlayingNetwok = "1".equals(tokens[i++]);
		isNetwokHost = "1".equals(tokens[i++]);
		veryFirstTime = "1".equals(tokens[i++]);
		
		hideScoreboard = Integer.parseInt(tokens[i++]);

		hideArrow = "1".equals(tokens[i++]);

		lockOrientation = "1".equals(tokens[i++]);
		
		orientationValue = Integer.parseInt(tokens[i++]);
		
		// The three guarded groups cover fields that can be missing from a shorter string; once
		// the tokens run out or a parse fails, the fields not yet reached keep the values they
		// already had.
		try {
			if(i < tokens.length) {
				muted = "1".equals(tokens[i++]);
				startingPort = Integer.parseInt(tokens[i++]);
				gameId = Integer.parseInt(tokens[i++]);
				score1 = Integer.parseInt(tokens[i++]);
				score2 = Integer.parseInt(tokens[i++]);
			}
		} catch(Exception ex) {
			//do nothing
		}
		
		try {
			if(i < tokens.length) {
				tableTop = "1".equals(tokens[i++]);
				frontPlayer = Integer.parseInt(tokens[i++]);
			}
		} catch(Exception ex) {
			//do nothing
		}
		
		try {
			if(i < tokens.length) {
				useBluetooth = "1".equals(tokens[i++]);
				networkToken = tokens[i++];
				guidingWidth = Integer.parseInt(tokens[i++]);
			}
		} catch(Exception ex) {
			//do nothing
		}
	}
	
	/**
	 * Resets to an empty custom list, the default seats and a zeroed table for the six built-in
	 * players (15 pairs), plus the same single-value defaults the constructor sets.
	 */
	void startupDefaultConfigs() {
		playerNames.clear();
		playerTypes.clear();
		loadDefaultConfigs();
		
		//scores
		for(int j = 0; j < basicPlayers.length; j++) {
			SparseArray<ScoreboardEntry> mainEntry = new SparseArray<ScoreboardEntry>();
			scores.append(j, mainEntry);
			for(int k = j+1; k < basicPlayers.length; k++) {
				ScoreboardEntry entry = new ScoreboardEntry(j, k, 0, 0, 0, 0);
				mainEntry.append(k, entry);
			}
		}
		
		remoteIp = "";
		isPlayingNetwok = false;
		isNetwokHost = false;
		veryFirstTime = true;
		cameraFixability = true;
		hideScoreboard = 0;
		hideArrow = false;

		lockOrientation = false;
		muted = false;
		orientationValue = 1;
		startingPort = 4446;
		gameId = -1;
		score1 = 0;
		score2 = 0;
		
		tableTop = false;
		frontPlayer = 0;
		useBluetooth = false;
		networkToken = "null";
		guidingWidth = 20;
	}
	
	void loadDefaultConfigs() {
		//default: human vs machine (beginner)
		player[0] = -1;	//negative values index basicPlayers
		player[1] = -2;
	}
	
	/**
	 * Example: player[i] = -2 gives basicPlayers[1], "Machine: Beginner"; player[i] = 0 gives the
	 * first custom name.
	 */
	String getPlayerName(int i) {
		if(player[i] >= 0)
			return playerNames.get(player[i]);
		else
			return basicPlayers[-(player[i]+1)];
	}
	
	/**
	 * For a built-in player the type is its basicPlayers index, so -2 yields 1; a custom player
	 * returns its stored type.
	 */
	int getPlayerType(int i) {
		if(player[i] >= 0)
			return playerTypes.get(player[i]);
		else
			return -(player[i]+1);
	}

	/**
	 * Commas become dashes so a name cannot split the saved string. Only custom names are checked
	 * for duplicates; on a match it returns false and changes nothing.
	 */
	boolean addPlayer(String name, int type) {
		name = name.replaceAll(",", "-");
		// check for duplicates
		for(int i = 0; i < playerNames.size(); i++)
			if(name.equals(playerNames.get(i)))
				return false;

		List<String> playersList = new ArrayList<String>();
		for(int i = 0; i < playerNames.size(); i++) {
			playersList.add(playerNames.get(i));
		}
		for(int i = 0; i < basicPlayers.length; i++) {
			playersList.add(basicPlayers[i]);
		}
		

		// The new player takes combined index n = playerNames.size(), which pushes every built-in
		// index up by one; the table is re-keyed before the name is added.
		int playerId = playerNames.size();
		for(int i = 0; i < playerId; i++) {
			SparseArray<ScoreboardEntry> mainEntry = scores.get(i);
			// Walking j from high to low moves each entry at key j to j+1 before key j+1 gets
			// overwritten.
			for(int j = playersList.size() -1; j > i; j--) {
				if(j >= playerId) {
					ScoreboardEntry replacingEntry = mainEntry.get(j);
					replacingEntry.team2 = j+1;
					mainEntry.put(j+1, replacingEntry);
				}
			}
			//new entry
			ScoreboardEntry entry = new ScoreboardEntry(i, playerId, 0, 0, 0, 0);
			mainEntry.append(playerId, entry);
		}
		// Rows n..N-1 move up one index, last row first, so no row is overwritten before it is
		// copied, and team1 and team2 are renumbered to match. Example: with no custom players,
		// rows 5 down to 0 become rows 6 down to 1.
		for(int i = playersList.size() -1; i >= playerId; i--) {
			SparseArray<ScoreboardEntry> mainEntry = scores.get(i);
			for(int j = playersList.size() -1; j > i; j--) {
				ScoreboardEntry replacingEntry = mainEntry.get(j);
				replacingEntry.team1 = i+1;
				replacingEntry.team2 = j+1;
				mainEntry.put(j+1, replacingEntry);
			}
			
			scores.put(i+1, mainEntry);
		}
		// A fresh row for index n holds zeroed entries against every later index up to N and
		// replaces the row that was just copied to n+1.
		SparseArray<ScoreboardEntry> newEntry = new SparseArray<ScoreboardEntry>();
		for(int i = playerId+1; i < playersList.size()+1; i++) {
			//new entry
			ScoreboardEntry entry = new ScoreboardEntry(playerId, i, 0, 0, 0, 0);
			newEntry.append(i, entry);
		}
		scores.put(playerId, newEntry);

		
		playerNames.add(name);
		playerTypes.add(type);
		
		return true;
	}

	/**
	 * Only the name and type change; the combined index stays the same, so the table needs no
	 * re-keying.
	 */
	boolean updatePlayer(int id, String name, int type) {
		name = name.replaceAll(",", "-");
		// check for duplicates
		for(int i = 0; i < playerNames.size(); i++) {
			if(id == i) continue;
			if(name.equals(playerNames.get(i))) {
				return false;
			}
		}
		playerNames.set(id, name);
		playerTypes.set(id, type);
		
		return true;
	}
	
	/**
	 * Undoes what addPlayer does: entries and rows above id shift down one index, the leftover
	 * last key and last row are removed, and only then are the name and type dropped, because the
	 * table sizes here depend on the old count.
	 */
	void deletePlayer(int id) {
		List<String> playersList = new ArrayList<String>();
		for(int i = 0; i < playerNames.size(); i++) {
			playersList.add(playerNames.get(i));
		}
		for(int i = 0; i < basicPlayers.length; i++) {
			playersList.add(basicPlayers[i]);
		}

		// In rows before id, each key from id upward takes the entry from one key higher; going
		// upward reads each source before it is overwritten.
		for(int i = 0; i < id; i++) {
			SparseArray<ScoreboardEntry> mainEntry = scores.get(i);
			for(int j = i+1; j < playersList.size()-1; j++) {
				if(j >= id) {
					ScoreboardEntry replacingEntry = mainEntry.get(j+1);
					replacingEntry.team2 = j;
					mainEntry.put(j, replacingEntry);
				}
			}
			mainEntry.remove(playersList.size()-1);
		}

		// Rows after id slide down one index in ascending order, with team1 and team2 renumbered;
		// row id itself is overwritten by row id+1.
		for(int i = id; i < playersList.size()-1; i++) {
			SparseArray<ScoreboardEntry> mainEntry = scores.get(i+1);
			for(int j = i+1; j < playersList.size()-1; j++) {
				ScoreboardEntry replacingEntry = mainEntry.get(j+1);
				replacingEntry.team1 = i;
				replacingEntry.team2 = j;
				mainEntry.put(j, replacingEntry);
			}
			
			scores.put(i, mainEntry);
		}
		scores.remove(playersList.size()-1);
		
		//delete
		playerNames.remove(id);
		playerTypes.remove(id);
	}
	

	/**
	 * Negative team values name built-in players and map to n - (t+1), so -1 becomes n. The pair
	 * is swapped to keep team1 < team2, and team1won and the red values 0 and 1 are flipped so
	 * they still point to the same side. Example: n = 2, team1 = -1, team2 = 0 gives team1 = 0,
	 * team2 = 2, with the winner flipped.
	 */
	void addGame(int team1, int team2, boolean team1won, int red) {
		if(team1 < 0) team1 = playerNames.size() - (team1+1);
		if(team2 < 0) team2 = playerNames.size() - (team2+1);
		if(team1 > team2) {
			int temp = team2;
			team2 = team1;
			team1 = temp;
			if(team1won == false) team1won = true;
			else team1won = false;
			
			if(red == 0) red = 1;
			else if(red == 1) red = 0;
		}
		
		ScoreboardEntry entry = scores.get(team1).get(team2);
		
		// A red win counts only when red names the winning side: 0 for team1, 1 for team2.
		if(team1won) {
			entry.wins1++;
			if(red == 0) entry.rwins1++;
		} else {
			entry.wins2++;
			if(red == 1) entry.rwins2++;
		}
	}

	/**
	 * Returns the stored entries themselves for pairs that have at least one win, and sets their
	 * display names in place.
	 */
	List<ScoreboardEntry> getScores() {
		List<ScoreboardEntry> toReturn = new ArrayList<ScoreboardEntry>();
		List<String> playersList = new ArrayList<String>();
		for(int i = 0; i < playerNames.size(); i++) {
			playersList.add(playerNames.get(i));
		}
		for(int i = 0; i < basicPlayers.length; i++) {
			playersList.add(basicPlayers[i]);
		}
		for(int i = 0; i < playersList.size(); i++) {
			for(int j = i+1; j < playersList.size(); j++) {
				ScoreboardEntry entry = scores.get(i).get(j);
				if(entry.wins1 != 0 || entry.wins2 != 0) {
					entry.team1Str = playersList.get(i);
					entry.team2Str = playersList.get(j);
					
					toReturn.add(entry);
				}
			}
		}
		
		return toReturn;
	}
}
