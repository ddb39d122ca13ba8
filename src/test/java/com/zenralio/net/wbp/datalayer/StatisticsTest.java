/*
 * Tests NumericalStatistics over a full ten-value buffer, and tests that PidGenerator wraps from
 * its maximum back to 1.
 */
package com.zenralio.net.wbp.datalayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {

	@Test
	public void fullBufferGivesAverageAndPercentilesOfItsLastValues() {
		NumericalStatistics stats = new NumericalStatistics(10);
		// The first value is overwritten by the tenth after it.
		stats.addNumber(1000);
		for (int v = 100; v >= 10; v -= 10) {
			stats.addNumber(v);
		}
		// The buffer now holds 100 down to 10, whose sum of 550 gives an average of 55.
		assertEquals(55, stats.getStatiticsAvg());
		// These kept values give 60 as v50 and 100 as v90.
		assertEquals(60, stats.getv50());
		assertEquals(100, stats.getv90());
	}

	@Test
	public void idsWrapFromTheirMaximumBackToOne() {
		PidGenerator ids = new PidGenerator(3);
		assertEquals(1, ids.getId());
		assertEquals(2, ids.getId());
		assertEquals(3, ids.getId());
		assertEquals(1, ids.getId());
	}
}
