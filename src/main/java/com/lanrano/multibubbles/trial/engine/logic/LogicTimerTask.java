/*
 * Timer task whose every run posts an empty message, with what 0, to the handler of the Logic it
 * was given.
 */
package com.lanrano.multibubbles.trial.engine.logic;

import java.util.TimerTask;

public class LogicTimerTask extends TimerTask {
	
	private Logic logic;
	
	public LogicTimerTask(Logic logic) {
		this.logic = logic;
	}

	public void run() {
		logic.handler.sendEmptyMessage(0);
	}
}
