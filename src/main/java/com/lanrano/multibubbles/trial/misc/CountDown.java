/*
 * Waits the given time and then calls OnlineMain.onCountDownFinished; the ticks in between do
 * nothing.
 */
package com.lanrano.multibubbles.trial.misc;

import android.os.CountDownTimer;

import com.lanrano.multibubbles.trial.activities.OnlineMain;

/**
 * Tells the lobby when the given time has passed.
 */
public class CountDown extends CountDownTimer {
	private OnlineMain activity;
	
	public CountDown(OnlineMain activity, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}
	
	public void onTick(long millisUntilFinished) {
	}
	
	public void onFinish() {
		activity.onCountDownFinished();
	}
}
