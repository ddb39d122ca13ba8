package com.zenralio.net.wbp.scheduler;

/**
 * A task waiting in one slot of the TimerContext wheel; it runs once the wheel has passed its slot
 * as many more times as it has rounds left.
 */
public class TaskHolder {
	private Runnable task;
	private int rounds;
	private int slot;

	public TaskHolder(Runnable task, int rounds, int slot) {
		this.task = task;
		this.rounds = rounds;
		this.slot = slot;
	}

	public Runnable getTask() {
		return task;
	}

	/**
	 * A holder with zero or fewer rounds left is due, so a count below zero still runs.
	 */
	public boolean isTimeout() {
		return rounds <= 0;
	}

	/**
	 * Counts down one turn of the wheel.
	 */
	public void cutDown() {
		// rounds may go below zero; isTimeout still holds then.
		rounds--;
	}

	public int getSlot() {
		return slot;
	}
}
