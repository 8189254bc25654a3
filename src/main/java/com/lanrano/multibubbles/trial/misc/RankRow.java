package com.lanrano.multibubbles.trial.misc;

/**
 * One row of a ranking: the ranked game, its player and its score.
 */
public class RankRow {
	public long gameId;
	public String nickname;
	public int score;
	
	public RankRow(long gameId, String nickname, int score) {
		this.gameId = gameId;
		this.nickname = nickname;
		this.score = score;
	}
}
