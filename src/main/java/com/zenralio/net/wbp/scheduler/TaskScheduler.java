package com.zenralio.net.wbp.scheduler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务调度器 在指定线程池中执行任务，也支持注册固定线程
 */
public class TaskScheduler {

    public ExecutorService schedulerService;

    public List<Thread> fixedThreads;

    /**
     * Core and maximum size are both threadNum, so the pool never grows; once all threads are busy
     * and queueSize tasks wait, execute throws RejectedExecutionException.
     */
    public TaskScheduler(int threadNum, int queueSize) {
        this.schedulerService =
                new ThreadPoolExecutor(threadNum, threadNum, 0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(queueSize));
        fixedThreads = new LinkedList<Thread>();
    }

    public void init() {

    }

    public synchronized void uninit() {
        // shutdown only stops new submissions; running pool tasks are not interrupted, while fixed
        // threads below are. Synchronized like registerFixedTask, so no thread is added meanwhile.
        this.schedulerService.shutdown();
        synchronized (this.fixedThreads) {
            Iterator<Thread> it = this.fixedThreads.iterator();
            while (it.hasNext()) {
                Thread t = it.next();
                t.interrupt();
            }
        }
    }

    /**
     * 通过线程池注册循环任务
     */
    public void registerLoopTask(Runnable r) {
        // A task that never returns holds one pool thread for good, leaving fewer threads for
        // execute.
        this.schedulerService.execute(r);
    }

    /**
     * 注册自定义线程 固定线程，不被标准线程池管理 任务可以一直运行，直到 uninit 时被中断
     */
    public synchronized void registerFixedTask(Runnable r, String threadName) {
        // This thread is outside the pool, so the pool size and queue limit do not apply to it.
        Thread thread = new Thread(r, threadName);

        thread.start();

        this.fixedThreads.add(thread);
    }

    /**
     * 通过线程池执行任务
     */
    public void execute(Runnable runnable) {
        this.schedulerService.execute(runnable);
    }
}
