/*
 * Keeps pool settings keyed by name and builds executors from them. init seeds the map with one
 * entry named DEFAULT from the static defaults. createThreadPool adds or replaces an entry, builds
 * a ThreadPoolExecutor with a bounded queue, and puts it under the same name into the pool map of
 * a new ThreadPoolImpl. The lookups read this map, and destroy empties it.
 */
package cn.taldalin.threadpool4j;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池的“数据库”和管理类配置。
 */
public class ThreadPoolConfig implements ILifeCycle {
	
	/**
	 * A repeated name overwrites the earlier settings. HashMap is unsynchronized.
	 */
	protected Map<String, ThreadPoolInfo> _multiThreadPoolInfo = new HashMap<String, ThreadPoolInfo>();
	
	public static String THREAD_POOL_NAME_1 = "DEFAULT";
	
	public static int CorePoolSize_1 = 2;
	
	public static int MaxPoolSize_1 = 100;
	
	/**
	 * Seconds, matching the TimeUnit.SECONDS used when executors are built.
	 */
	public static int KeepAliveTime_1 = 5;
	
	public static int WorkQueueSize_1 = 10000;
	
	private void initConfig(){
		ThreadPoolInfo defaultThreadPool = new ThreadPoolInfo();
		defaultThreadPool.setName(THREAD_POOL_NAME_1);
		defaultThreadPool.setCoreSize(CorePoolSize_1);
		defaultThreadPool.setMaxSize(MaxPoolSize_1);
		defaultThreadPool.setThreadKeepAliveTime(KeepAliveTime_1);
		defaultThreadPool.setQueueSize(WorkQueueSize_1);
		_multiThreadPoolInfo.put(defaultThreadPool.getName(), defaultThreadPool);
	}
	
	public boolean containsPool(String threadPoolName) {
		// A null name or an empty map gives false without a lookup.
		if (null == threadPoolName || null == _multiThreadPoolInfo || _multiThreadPoolInfo.isEmpty()) {
			return false;
		} else {
			return _multiThreadPoolInfo.containsKey(threadPoolName);
		}
	}
	
	/**
	 * 创建线程池。
	 * 
	 * @param threadPoolName 线程池的名称
	 * @param corePoolSize 核心数
	 * @param maxPoolSize 最大数
	 * @param keepAliveTime 空闲线程存活时间，秒为单位
	 * @param workQueueSize 线程池的队列大小
	 */
	public void createThreadPool(final String threadPoolName,
								 final int corePoolSize,
								 final int maxPoolSize,
								 final int keepAliveTime,
								 final int workQueueSize) {
		ThreadPoolInfo info = new ThreadPoolInfo();
		info.setName(threadPoolName);
		info.setCoreSize(corePoolSize);
		info.setMaxSize(maxPoolSize);
		info.setThreadKeepAliveTime(keepAliveTime);
		info.setQueueSize(workQueueSize);
		_multiThreadPoolInfo.put(info.getName(), info);
		
		// The settings are already stored before this point, so a failure here leaves them in the
		// map. ArrayBlockingQueue rejects a capacity below 1, and ThreadPoolExecutor rejects a
		// core size above the max size, for example 15 and 10.
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(info.getQueueSize());
		ThreadPoolExecutor executor = new ThreadPoolExecutor(info.getCoreSize(),
															 info.getMaxSize(),
															 info.getThreadKeepAliveTime(),
															 TimeUnit.SECONDS,
															 queue,
															 new DefaultThreadFactory(info.getName()));
		ThreadPoolImpl impl = new ThreadPoolImpl();
		impl.getThreadPools().put(info.getName(), executor);
	}

	@Override
	public void destroy() {
		_multiThreadPoolInfo.clear();
	}

	public ThreadPoolInfo getThreadPoolConfig(final String threadPoolName) {
		return _multiThreadPoolInfo.get(threadPoolName);
	}
	
	public Collection<ThreadPoolInfo> getThreadPoolConfig() {
		// Returns the map's live view, so later puts and destroy show through it.
		return _multiThreadPoolInfo.values();
	}

	@Override
	public void init() {
		initConfig();
	}
}
