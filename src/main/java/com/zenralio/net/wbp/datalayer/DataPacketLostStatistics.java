/*
 * Keeps two counters, total packets and lost packets, with every method synchronized on the
 * instance; the increase and reset methods return this, so calls chain, e.g.
 * stats.increaseTotal(1).increaseLost(1).
 */
package com.zenralio.net.wbp.datalayer;

public class DataPacketLostStatistics {
	private long totalCount; // 包总数
	private long lostCount; // 丢包数

	public synchronized DataPacketLostStatistics increaseTotal(int count) {
		this.totalCount += count;
		return this;
	}

	public synchronized DataPacketLostStatistics increaseLost(int count) {
		this.lostCount += count;
		return this;
	}

	public synchronized long getTotalCount() {
		return this.totalCount;
	}

	public synchronized long getLostCount() {
		return this.lostCount;
	}

	public synchronized DataPacketLostStatistics reset() {
		this.lostCount = 0;
		this.totalCount = 0;
		return this;
	}
}
