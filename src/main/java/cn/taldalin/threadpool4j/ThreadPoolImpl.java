/*
 * Implements ThreadPool by looking each pool up by name in one static table that every instance
 * shares, so pools registered through any instance serve all of them. Calls without a name go to
 * THREAD_POOL_NAME_1. A null or unknown name fails with IllegalArgumentException before any task
 * is handed over.
 */
package cn.taldalin.threadpool4j;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 线程池的实现：所有实例共用一个“线程池名称 -> 线程池”的表。
 */
public class ThreadPoolImpl implements ThreadPool {

	/**
	 * ConcurrentHashMap allows lookups while pools are being registered on another thread. It also
	 * rejects null keys, which is why getExecutor checks for null first.
	 */
	private static final Map<String, ExecutorService> _multiThreadPool = new ConcurrentHashMap<String, ExecutorService>();

	/** 共用的线程池表，ThreadPoolConfig.createThreadPool在此登记。 */
	public Map<String, ExecutorService> getThreadPools() {
		// Returns the live table itself, so entries put here are exactly what submit and invokeAll
		// find.
		return _multiThreadPool;
	}

	@Override
	public Future<?> submit(Runnable task) {
		return submit(task, ThreadPoolConfig.THREAD_POOL_NAME_1);
	}

	@Override
	public Future<?> submit(Runnable task, String threadPoolName) {
		return getExecutor(threadPoolName).submit(task);
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit timeoutUnit) {
		try {
			return getExecutor(ThreadPoolConfig.THREAD_POOL_NAME_1).invokeAll(tasks, timeout, timeoutUnit);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the wait cleared, then turns it into an unchecked
			// exception, so callers higher up can still see the interrupt.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while waiting for the tasks", e);
		}
	}

	/** 未创建的线程池没有执行者：抛出IllegalArgumentException。 */
	private ExecutorService getExecutor(String threadPoolName) {
		// The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
		// null key. A pool that is shut down is still returned, and its submit then rejects the
		// task.
		ExecutorService executor = null == threadPoolName ? null : _multiThreadPool.get(threadPoolName);
		if (null == executor) {
			throw new IllegalArgumentException("thread pool not created: " + threadPoolName);
		}
		return executor;
	}
}
