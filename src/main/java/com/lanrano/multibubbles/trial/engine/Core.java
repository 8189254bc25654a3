package com.lanrano.multibubbles.trial.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.lanrano.multibubbles.trial.activities.TournamentGame;
import com.lanrano.multibubbles.trial.engine.logic.Logic;

import java.util.ArrayList;

/**
 * Plays one game through Logic and shows it. The board is a plain stand-in for the game's
 * renderer: each sphere is a solid circle in its kind's colour, marked spheres are drawn pale,
 * row 0 at the bottom, and nothing is animated.
 */
public class Core extends View {
	private static final int COLS = 10;
	private static final int ROWS = 14;
	private static final int MAX_TYPE = 4;
	private static final int GENERATOR_LENGTH = 100; // the spheres that refilling modes may add
	private static final int[] COLORS = {0xffd02020, 0xff20a020, 0xff2050e0, 0xffe0c000, 0xff9030c0};
	
	private TournamentGame game;
	private Logic logic = new Logic();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int[][] field;
	private int[] marked;
	private int score = 0;
	
	public Core(TournamentGame game) {
		super(game);
		this.game = game;
	}
	
	/**
	 * Builds the board from the state: {mode, seed} for a new game, or the saved steps.
	 */
	public void init(ArrayList<Long> state) throws Exception {
		logic.initLogic(false, this, state, null, COLS, ROWS, MAX_TYPE, GENERATOR_LENGTH, false);
	}
	
	public Logic getLogic() {
		return logic;
	}
	
	public int getScore() {
		return score;
	}
	
	private float getCellSize() {
		return Math.min(getWidth() / (float)COLS, getHeight() / (float)ROWS);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float size = getCellSize();
		
		for(int pos = 0; pos < field.length; pos++) {
			if(field[pos][0] != -1) {
				paint.setColor(COLORS[field[pos][0]]);
				
				if(marked != null && marked[pos] != -1) paint.setAlpha(110);
				
				canvas.drawCircle((pos % COLS + 0.5f) * size, (ROWS - pos / COLS - 0.5f) * size, size * 0.45f, paint);
			}
		}
	}
	
	/**
	 * A tap marks the group under it, a second tap removes it, and a tap beside the spheres drops
	 * the mark.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP) {
			float size = getCellSize();
			int col = (int)(event.getX() / size);
			int row = ROWS - 1 - (int)(event.getY() / size);
			
			try {
				logic.posClicked((col < COLS && row >= 0) ? row * COLS + col : -1, true);
			} catch (Exception e) {
				logic.removeSelection();
			}
		}
		
		return true;
	}
	
	/// Logic's callbacks
	
	public void onLogicFieldBuild(int[][] field, int cols, int rows, boolean rotation) {
		this.field = field;
		invalidate();
	}
	
	public void onLogicFieldMark(int[] selection, int[][] selectionList, int points) {
		marked = selection;
		invalidate();
	}
	
	public void onLogicClearSelection() {
		marked = null;
		invalidate();
	}
	
	public void onLogicFieldUpdate(int[][] selectionList, int len) {
		onLogicClearSelection();
	}
	
	public void onLogicFieldRotate(int[][] selectionList, int len, boolean rotation) {
		onLogicClearSelection();
	}
	
	public void onLogicUpdateScore(int points) {
		score += points;
		game.showScore(score);
	}
	
	public void onLogicSetMovesCount() {
		game.showMoves(logic.getMovesCount(), logic.canUndo());
	}
	
	public void onLogicTimeChanged(int time) {
		game.showTime(time);
	}
	
	public void onLogicHasBonus(int type, int points, int count) {
		game.showBonus(type, points, count);
	}
	
	public void onLogicSetFocusables(short[] focusables) {
	}
	
	public void onLogicAddSpecialSphere(int pos, int type, int special) {
		invalidate();
	}
	
	public void onLogicDeleteSpecialSphere(int pos, int type, int special) {
	}
	
	public boolean onLogicCheckGameOver() {
		return false;
	}
	
	public void onLogicGameOver() {
		game.onGameOver();
	}
	
	public void onLogicUndoComplete() {
	}
}
