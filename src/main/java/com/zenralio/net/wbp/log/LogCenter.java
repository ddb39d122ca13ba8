/*
 * Singleton that separates logging from output. addLog, callable from any thread, filters each
 * entry by level and queues it. A thread running run() drains the queue and passes each entry to
 * the listener method that matches its type. The queue is guarded by locking on itself, and level
 * and the listener are volatile so changes reach the draining thread.
 */
package com.zenralio.net.wbp.log;

import java.util.LinkedList;
import java.util.Queue;

public class LogCenter implements Runnable {
	public final static String TAG = "LogCenter";
	
	private static LogCenter instance = null;

	/**
	 * Highest ordinal that passes. The default, d (3), keeps e, w, i and d and drops v (4).
	 */
	private volatile int level = LogType.d.ordinal();
	private Queue<Log> logQueue;
	private boolean showLineNo = true;
	private boolean showMethodName = true;
	private boolean showDateTime = true;
	private volatile ILogListener logListener;

	/**
	 * Created lazily under the class lock, so concurrent first calls all get the same instance.
	 */
	public static synchronized LogCenter instance() {
		if (instance == null) {
			instance = new LogCenter();
		}
		return instance;
	}

	private LogCenter() {
		logQueue = new LinkedList<Log>();
	}

	protected Object clone() throws CloneNotSupportedException {
		return instance;
	}

	public void setLogLevel(int level) {
		this.level = level;
	}

	public int getLogLevel() {
		return level;
	}

	public void addLog(Log log) {
		synchronized (logQueue) {
			// 日志等级过滤
			if (this.level >= log.getType().ordinal()) {
				logQueue.add(log);
			}
		}
	}

	public boolean isShowLineNo() {
		return showLineNo;
	}

	public void setShowLineNo(boolean showLineNo) {
		this.showLineNo = showLineNo;
	}

	public boolean isShowMethodName() {
		return showMethodName;
	}

	public void setShowMethodName(boolean showMethodName) {
		this.showMethodName = showMethodName;
	}

	public boolean isShowDateTime() {
		return showDateTime;
	}

	public void setShowDateTime(boolean showDateTime) {
		this.showDateTime = showDateTime;
	}

	@Override
	public void run() {
		// Loops until the running thread is interrupted, while it sleeps or between logs.
		while (Thread.interrupted() == false) {
			try {
				Log item = null;
				synchronized (logQueue) {
					if (!logQueue.isEmpty()) {
						item = logQueue.poll();
					}
				}
				// With nothing queued or no listener set, the loop sleeps 1 ms instead of
				// spinning.
				if (item == null || logListener == null) {
					Thread.sleep(1);
					continue;
				}
				// 过滤日志等级
				if (this.level >= item.getType().ordinal()) {
					// Level is checked again here so that entries queued before setLogLevel
					// lowered the level are still dropped.
					switch (item.getType()) {
					case e:
						logListener.e(item);
						break;
					case w:
						logListener.w(item);
						break;
					case i:
						logListener.i(item);
						break;
					case d:
						logListener.d(item);
						break;
					case v:
						logListener.v(item);
						break;
						
					}
				}

			} catch (InterruptedException e) {
				// An interrupt during the sleep clears the interrupt flag, so the loop must break
				// here rather than rely on the while test.
				break;
			} catch (Exception e) {
				// A listener exception is printed and the loop moves on to the next entry.
				e.printStackTrace();
			}
		}
	}

	public ILogListener getLogListener() {
		return logListener;
	}

	public void setLogListener(ILogListener logListener) {
		this.logListener = logListener;
	}

}
