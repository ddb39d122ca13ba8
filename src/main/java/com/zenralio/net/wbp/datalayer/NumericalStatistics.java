/*
 * Keeps the last N integer samples in a ring buffer and reports order statistics and the mean over
 * them. addNumber writes into the ring under the lock on numberArray. Every getter first calls
 * statistics(), which publishes a fresh sorted snapshot through the volatile statisticsArray.
 */
package com.zenralio.net.wbp.datalayer;

import java.util.Arrays;

public class NumericalStatistics {
	private int[] numberArray; // 源数组
	private int numberSize = 0; // 源数组数据个数
	/**
	 * Slot for the next write; it wraps to 0, so once the buffer is full the oldest sample is
	 * overwritten.
	 */
	private int nextIndex = 0;
	private volatile int[] statisticsArray; // 排序后的数组

	public NumericalStatistics(int size) {
		this.numberArray = new int[size];
		this.statisticsArray = Arrays.copyOf(numberArray, 0);
	}

	public void addNumber(int number) {
		synchronized (this.numberArray) {
			this.numberArray[nextIndex] = number;
			nextIndex++;
			if (nextIndex >= this.numberArray.length) {
				this.nextIndex = 0;
			}
			if (this.numberSize < this.numberArray.length) {
				this.numberSize++;
			}
		}
	}

	/**
	 * Copies only the filled part, so before the buffer fills the snapshot is shorter than the
	 * capacity. The copy is sorted before it is published, so no reader sees it unsorted.
	 */
	public void statistics() {
		int[] snapshot;
		synchronized (this.numberArray) {
			snapshot = Arrays.copyOf(this.numberArray,
					this.numberSize);
		}
		Arrays.sort(snapshot);
		this.statisticsArray = snapshot;
	}

	/**
	 * Reads the sorted snapshot by position, 0 being the smallest; an index at or past the filled
	 * length returns 0.
	 */
	public int getStatiticsValue(int index) {
		this.statistics();
		synchronized (this.statisticsArray) {
			if (index >= this.statisticsArray.length) {
				return 0;
			}
			return this.statisticsArray[index];
		}
	}

	/**
	 * The index comes from the capacity, not the sample count: with capacity 10 it is 9, so with
	 * only 5 samples this returns 0.
	 */
	public int getv90() {
		int index = (int) Math.floor(this.numberArray.length * 0.9);
		return this.getStatiticsValue(index);
	}

	public int getv80() {
		int index = (int) Math.floor(this.numberArray.length * 0.8);
		return this.getStatiticsValue(index);
	}
	
	public int getv70() {
		int index = (int) Math.floor(this.numberArray.length * 0.7);
		return this.getStatiticsValue(index);
	}

	public int getv60() {
		int index = (int) Math.floor(this.numberArray.length * 0.6);
		return this.getStatiticsValue(index);
	}

	public int getv50() {
		int index = (int) Math.floor(this.numberArray.length * 0.5);
		return this.getStatiticsValue(index);
	}

	public int getStatiticsAvg() {
		this.statistics();
		synchronized (this.statisticsArray) {
			if (this.statisticsArray == null
					|| this.statisticsArray.length == 0) {
				return 0;
			}
			double sum = 0;
			for (int v : this.statisticsArray) {
				sum += v;
			}
			// The cast binds to sum, so the total is truncated to int and then integer-divided by
			// the count.
			return (int) sum / this.statisticsArray.length;
		}
	}
}
