/*
 * Thread owning one socket to the host chosen by Network. run connects with a 10-second timeout,
 * reports success or failure, then reads chunks sized by readLen, which Network.needBytes sets,
 * and passes each to Network.onData on this thread. With useTimer on, writing a request starts a
 * timer that closes the connection after 20 seconds unless data arrives first, while reads and
 * other writes start an idle timer that sends a ping every 20 seconds. release nulls socket before
 * closing it, so a failure after release is not reported as a second close.
 */
package com.lanrano.multibubbles.trial.engine.network;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Timer;

/**
 * Class that represents a network connection.
 *
 */
class NetworkConnection extends Thread {

	private static final int TIMER_PERIOD = 20000;
	/**
	 * A timer of the same type is recreated at most once per 5 seconds, so frequent reads do not
	 * reschedule it each time.
	 */
	private static final int TIMER_PERIOD_CREATED = 5000;
	private static final int TIMER_TYPE_REQUEST = 1;
	private static final int TIMER_TYPE_WAIT = 2;
	
	private Socket socket;
	private OutputStream out;
	private Network network;
	private Timer timer;
	private String address;
	private int port;
	private int timerType;
	private boolean useTimer;
	private int readLen = 0;
	private long lastWaitTimer;
	
	
	public NetworkConnection(Network n, String addr, int p, boolean useTimer) {
		
		this.network = n;
		this.address = addr;
		this.port = p;
		this.useTimer = useTimer;
	}
	
	
	public void setReadLen(int len) {
		readLen = len;
	}
	
	
	public synchronized void release() {
		
		if (socket != null) {
			
			// Cleared first so no later read or write restarts a timer on the closed socket.
			useTimer = false;
			releaseTimer();
			
			try {
				
				Socket s = socket;
				socket = null;
				s.shutdownInput();
				s.shutdownOutput();
				s.close();
			}
			catch(Exception e) { }
		}
	}
	
	
	public void onTimerFinished() {
		
		switch(timerType) {
		
			case TIMER_TYPE_REQUEST:
				
				// No data arrived within the period after a request.
				release();
				network.onClosed();
				break;
				
			case TIMER_TYPE_WAIT:
				
				byte b[] = {Network.NET_OP_PING};
				writeBytes(b, true);
				break;
		}
	}
	

	@Override
	public void run() {
		
		socket = new Socket();
		InetSocketAddress inetAddr = new InetSocketAddress(address, port);
		InputStream in;
		
		try {
			
			socket.connect(inetAddr, 10000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (Exception e) {
			
			release();
			network.onConnectError();
			return;
		}
		
		network.onConnected();
		
		try {
		
			while (true) {
				
				// read data
				if (readLen <= 0) readLen = 1;
				
				byte buffer[] = new byte[readLen];
				int readBytes = in.read(buffer, 0, readLen);
				if (readBytes < 0) break;

				// set timer
				initTimer(TIMER_TYPE_WAIT);
				
				// Cleared before onData so a size set during parsing is not overwritten.
				readLen = 0;
				network.onData(buffer, readBytes);
			}
		}
		catch(Exception e) { }
		
		// connection ended or failed
		if (socket != null) {
			
			release();
			network.onClosed();
		}
	}
	
	
	public synchronized void writeBytes(byte buf[], boolean isRequest) {
		
		try {
			
			if (isRequest) initTimer(TIMER_TYPE_REQUEST);
			else initTimer(TIMER_TYPE_WAIT);
			
			out.write(buf);
		}
		catch(Exception e) {
			
			if (socket != null) {
				
				release();
				network.onClosed();
			}
		}
	}
	
	
	/*
	 * Socket timeout.
	 */
	
	private synchronized void initTimer(int timerType) {
		
		if (useTimer) {
			
			Date d = new Date();
			
			// Example: an idle timer made 3 seconds ago is kept on the next read, one made 6
			// seconds ago is replaced, and a switch between request and idle always replaces it.
			if (this.timerType != timerType || lastWaitTimer < d.getTime() - TIMER_PERIOD_CREATED) {
			
				lastWaitTimer = d.getTime();
				releaseTimer();  
				
				this.timerType = timerType;
				timer = new Timer();
				timer.scheduleAtFixedRate(new NetworkTimerTask(this), TIMER_PERIOD, TIMER_PERIOD);
			}
		}
	}
	
	
	private void releaseTimer() {
		
		if (timer != null) {
			
			timer.cancel();
			timer = null;
		}
	}
}
