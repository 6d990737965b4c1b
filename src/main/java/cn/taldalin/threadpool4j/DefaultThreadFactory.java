/*
 * Builds the threads for a named pool, numbering them from one in creation order and making each a
 * daemon; each factory instance keeps its own count.
 */
package cn.taldalin.threadpool4j;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以线程池名称命名线程的工厂：poolName-thread-1, poolName-thread-2, ...
 * 线程为守护线程，程序（如TestUI）的main结束后可以退出。
 */
public class DefaultThreadFactory implements ThreadFactory {

	/**
	 * Every call to newThread shares this counter, and getAndIncrement gives each thread a
	 * distinct number even when calls run at the same time. For example, pool "io" yields
	 * io-thread-1, then io-thread-2.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	private final String poolName;

	public DefaultThreadFactory(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, poolName + "-thread-" + threadNumber.getAndIncrement());
		thread.setDaemon(true);
		return thread;
	}
}
