/*
 * Eagerly created singleton that builds the configured pools into the table ThreadPoolImpl shares,
 * and hands out that single ThreadPoolImpl. init must run before tasks are submitted, because a
 * pool missing from the table makes submit throw.
 */
package cn.taldalin.threadpool4j;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 线程池的管理入口：init按ThreadPoolConfig的配置创建线程池，getThreadPool取得使用接口。
 */
public class ThreadPoolManager {

	/**
	 * Created when the class loads, so getSingleton never returns null and needs no locking.
	 */
	private static final ThreadPoolManager _singleton = new ThreadPoolManager();

	private final ThreadPoolImpl _threadPool = new ThreadPoolImpl();

	private ThreadPoolManager() {
	}

	public static ThreadPoolManager getSingleton() {
		return _singleton;
	}

	/**
	 * 读取ThreadPoolConfig的公共静态配置，为每个登记的线程池创建执行者。已创建且未关闭的线程池
	 * 保持不变，所以重复init既不泄漏线程也不打断正在执行的任务。
	 */
	public synchronized void init() {
		ThreadPoolConfig config = new ThreadPoolConfig();
		config.init();
		Map<String, ExecutorService> pools = _threadPool.getThreadPools();
		for (ThreadPoolInfo info : new ArrayList<ThreadPoolInfo>(config.getThreadPoolConfig())) {
			ExecutorService existing = pools.get(info.getName());
			// Only a missing or shut-down pool is created again under its name; for example, a
			// second init after a pool was shut down rebuilds that pool.
			if (null == existing || existing.isShutdown()) {
				config.createThreadPool(info.getName(), info.getCoreSize(), info.getMaxSize(),
						info.getThreadKeepAliveTime(), info.getQueueSize());
			}
		}
	}

	public ThreadPool getThreadPool() {
		return _threadPool;
	}
}
