/*
 * Bridges a Timer to NetworkConnection: each tick calls onTimerFinished, which closes or pings
 * depending on timer type.
 */
package com.lanrano.multibubbles.trial.engine.network;

import java.util.TimerTask;

public class NetworkTimerTask extends TimerTask {

	private NetworkConnection nc;
	
	
	public NetworkTimerTask(NetworkConnection nc) {
		this.nc = nc;
	}
	
	
	@Override
	public void run() {
		nc.onTimerFinished();
	}
}
