/*
 * Tests a timing wheel by ticking it manually: each scheduler.run() advances one 10 ms slot, and a
 * one-count latch records whether the task ran.
 */
package com.zenralio.net.wbp.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Drives a wheel of 4 slots and 10 ms ticks by hand, one TimerScheduler.run() per tick.
 */
public class TimerContextTest {
	private final TimerContext wheel = new TimerContext(4, 10);
	private final TimerScheduler scheduler = new TimerScheduler(wheel);
	private final CountDownLatch ran = new CountDownLatch(1);
	/**
	 * The latch lets await detect a run even if the task runs off the test thread.
	 */
	private final Runnable task = ran::countDown;

	private void ticks(int n) {
		for (int i = 0; i < n; i++) {
			scheduler.run();
		}
	}

	@Test
	public void taskRunsWhenItsDelayIsUpAndNotBefore() throws Exception {
		// 30 ms is three ticks, yet the task fires only on the fourth run.
		wheel.addTask(task, 30);
		ticks(3);
		assertFalse(ran.await(100, TimeUnit.MILLISECONDS));
		ticks(1);
		assertTrue(ran.await(2, TimeUnit.SECONDS));
	}

	@Test
	public void removedTaskNeverRuns() throws Exception {
		wheel.removeTask(wheel.addTask(task, 10));
		// Eight ticks make two full turns of the four slots.
		ticks(8);
		assertFalse(ran.await(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void delayLongerThanOneTurnWaitsItsTurns() throws Exception {
		// 100 ms is ten ticks, past one 40 ms turn, so the task fires on the eleventh run.
		wheel.addTask(task, 100);
		ticks(10);
		assertFalse(ran.await(100, TimeUnit.MILLISECONDS));
		ticks(1);
		assertTrue(ran.await(2, TimeUnit.SECONDS));
	}
}
