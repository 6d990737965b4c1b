package cn.taldalin.threadpool4j;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 线程池的使用接口。
 */
public interface ThreadPool {

	/** 提交任务到DEFAULT线程池。 */
	Future<?> submit(Runnable task);

	/** 提交任务到名为threadPoolName的线程池。 */
	Future<?> submit(Runnable task, String threadPoolName);

	/** 在DEFAULT线程池执行全部任务，超时未完成的任务被取消。 */
	<T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit timeoutUnit);
}
