package com.zenralio.net.wbp.scheduler;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 时间轮：每个槽位一个任务队列，TimerScheduler 每 tickDuration 毫秒扫描当前槽位后前进一格。
 * Each queue is locked by its own monitor, the one TimerScheduler.run holds while it scans, so
 * tasks can be added and removed from any thread while the wheel turns.
 */
public class TimerContext {
	private Queue<TaskHolder>[] slots;
	private int tickDuration;
	private int current = 0;
	// Slot last handed to the scanner; while it equals current the scan of this tick has begun.
	private int scanned = -1;

	@SuppressWarnings("unchecked")
	public TimerContext(int slotNum, int tickDuration) {
		this.slots = new Queue[slotNum];
		for (int i = 0; i < slotNum; i++) {
			this.slots[i] = new LinkedList<TaskHolder>();
		}
		this.tickDuration = tickDuration;
	}

	public int getTickDuration() {
		return tickDuration;
	}

	public synchronized Queue<TaskHolder> getCurrentTasks() {
		// Records the handed-out slot so addTask can tell that this tick's scan has begun.
		scanned = current;
		return slots[current];
	}

	public synchronized void tick() {
		// Wraps back to slot 0 after the last slot.
		current = (current + 1) % slots.length;
	}

	/**
	 * Places the task so that it runs after delayMs rounded up to whole ticks, at least one; a delay
	 * past one turn waits its turns in the rounds of the holder.
	 */
	public synchronized TaskHolder addTask(Runnable task, int delayMs) {
		// Example with tickDuration 10: delayMs 25 gives (25 + 9) / 10 = 3 ticks, delayMs 0 gives
		// 1. delayMs must stay tickDuration - 1 below Integer.MAX_VALUE.
		int ticks = Math.max(1, (delayMs + tickDuration - 1) / tickDuration);
		// Once the current slot is being scanned, the first pass over it is already spent.
		int rounds = (scanned == current ? ticks - 1 : ticks) / slots.length;
		TaskHolder holder = new TaskHolder(task, rounds, (current + ticks) % slots.length);
		Queue<TaskHolder> queue = slots[holder.getSlot()];
		// The scanner holds the queue's monitor, not this one, so this monitor alone would not
		// guard the queue.
		synchronized (queue) {
			queue.add(holder);
		}
		return holder;
	}

	/**
	 * Needs no lock on this, since the slot is kept in the holder; removing a holder no longer
	 * queued changes nothing.
	 */
	public void removeTask(TaskHolder holder) {
		Queue<TaskHolder> queue = slots[holder.getSlot()];
		synchronized (queue) {
			queue.remove(holder);
		}
	}
}
