/*
 * Wraps a fixed-size ThreadPoolExecutor with an unbounded queue. Tasks beyond the thread count
 * wait in the queue, and clear empties it without touching tasks that are already running.
 */
package com.lanviza.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks in order on at most "bound" daemon threads, which end when idle.
 */
public class BoundedExecutor {
	private final ThreadPoolExecutor executor;

	public BoundedExecutor(int bound) {
		executor = new ThreadPoolExecutor(bound, bound, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "lanviza-executor");
				thread.setDaemon(true);
				return thread;
			}
		});
		// Lets even the core threads stop after 30 s idle; as daemon threads, they also never keep
		// the process alive.
		executor.allowCoreThreadTimeOut(true);
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Drops the tasks that have not started yet.
	 */
	public void clear() {
		executor.getQueue().clear();
	}
}
