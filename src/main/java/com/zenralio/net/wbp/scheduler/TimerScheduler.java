/*
 * Each time the Timer runs this task, it scans a TimerContext's pending tasks, hands each holder
 * whose isTimeout is true to its own pool and calls cutDown on the others, then calls tick. Adding
 * and removing tasks go straight to the context, and cancel also shuts the pool down.
 */
package com.zenralio.net.wbp.scheduler;

import java.util.Iterator;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 定时任务扫描线程
 */
public class TimerScheduler extends TimerTask {

	private TimerContext timerContext = null;

	private ExecutorService executors;

	public TimerScheduler() {
		super();
	}

	public TimerScheduler(TimerContext timerContext) {
		super();
		this.timerContext = timerContext;
		int threadNum = 10;
		int queueSize = 10000;
		// The pool has ten threads and a queue bounded at 10000; once both are full, execute
		// rejects further tasks.
		this.executors = new ThreadPoolExecutor(threadNum, threadNum, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(queueSize));
	}

	@Override
	public void run() {
		if (timerContext == null) {
			return;
		}

		Queue<TaskHolder> currentPool = timerContext.getCurrentTasks();
		// The scan holds the queue's own lock, so code locking it never sees a half-finished
		// removal.
		synchronized (currentPool) {
			for (Iterator<TaskHolder> it = currentPool.iterator(); it.hasNext();) {
				TaskHolder holder = it.next();
				if (holder.isTimeout()) {
					// 移除超时的task
					it.remove();
					// 运行超时的任务
					executors.execute(holder.getTask());
				} else {
					holder.cutDown();
				}
			}
		}
		timerContext.tick();
	}

	/**
	 * Also shuts the executor down, so its threads end once the tasks already handed to them are
	 * done.
	 */
	@Override
	public boolean cancel() {
		if (executors != null) {
			executors.shutdown();
		}
		return super.cancel();
	}

	public TaskHolder addTask(Runnable task,int delays){
		return this.timerContext.addTask(task, delays);
	}
	
	public void removeTask(TaskHolder task){
		this.timerContext.removeTask(task);
	}

	/**
	 * @return the timerContext
	 */
	public TimerContext getTimerContext() {
		return timerContext;
	}

	/**
	 * @param timerContext
	 *            the timerContext to set
	 */
	public void setTimerContext(TimerContext timerContext) {
		this.timerContext = timerContext;
	}

}
