/*
 * Checks RankListing on its own, without Robolectric: it waits during an info request and while
 * rows are still owed.
 */
package com.lanrano.multibubbles.trial.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankListingTest {
	@Test
	public void waitsForItsPageAndCountsPlaces() {
		RankListing listing = new RankListing();
		assertFalse(listing.isWaiting());
		assertEquals(0, listing.getNextPage());
		listing.setInInfoRequest(true);
		assertTrue(listing.isWaiting());

		// After two owed rows, addRow returns the row's place: 1, then 2. Waiting ends with the
		// second row, and the next page becomes 1.
		listing.setWaitingCount(2);
		listing.setInInfoRequest(false);
		assertEquals(1, listing.addRow(new RankRow(5, "a", 9)));
		assertTrue(listing.isWaiting());
		assertEquals(2, listing.addRow(new RankRow(6, "b", 8)));
		assertFalse(listing.isWaiting());
		assertEquals("b", listing.getRow(1).nickname);
		assertEquals(1, listing.getNextPage());
	}
}
