/*
 * Holds two team ids, their display names and two win counts per team; the constructor leaves both
 * names null.
 */
package com.welnovia.carrom3D;

public class ScoreboardEntry {
	int team1, team2;
	String team1Str, team2Str;
	int wins1, wins2;
	int rwins1, rwins2;
	
	public ScoreboardEntry(int team1,int team2,int wins1,int rwins1,int wins2, int rwins2) {
		this.team1 = team1;
		this.team2 = team2;
		this.wins1 = wins1;
		this.rwins1 = rwins1;
		this.wins2 = wins2;
		this.rwins2 = rwins2;
	}

}
