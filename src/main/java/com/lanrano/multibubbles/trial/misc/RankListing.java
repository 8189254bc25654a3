package com.lanrano.multibubbles.trial.misc;

import java.util.ArrayList;

/**
 * The rows of one game mode's ranking loaded so far, and the state of the page being loaded.
 */
public class RankListing {
	private ArrayList<RankRow> rows = new ArrayList<RankRow>();
	private int waitingCount = 0;
	private boolean inInfoRequest = false;
	private boolean hasMore = false;
	private int nextPage = 0;
	
	public int getSize() {
		return rows.size();
	}
	
	public RankRow getRow(int index) {
		return rows.get(index);
	}
	
	/**
	 * Adds a row announced by the page info and returns its place, starting at 1.
	 */
	public int addRow(RankRow row) {
		rows.add(row);
		
		if(waitingCount > 0) waitingCount--;
		
		return rows.size();
	}
	
	public void setWaitingCount(int waitingCount) {
		this.waitingCount = waitingCount;
	}
	
	public void setInInfoRequest(boolean inInfoRequest) {
		this.inInfoRequest = inInfoRequest;
	}
	
	/**
	 * A page is being loaded while its info is awaited or while announced rows are missing.
	 */
	public boolean isWaiting() {
		return inInfoRequest || waitingCount > 0;
	}
	
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	public boolean hasMore() {
		return hasMore;
	}
	
	/**
	 * Returns the page to request next, counting from 0.
	 */
	public int getNextPage() {
		return nextPage++;
	}
}
