/*
 * Exercises the pool API: after the manager is initialized, one task goes to the pool without a
 * name, then two named pools are registered through a new config and a task is submitted to each
 * by name. main then sleeps so the asynchronous tasks can print before the JVM exits.
 */
package cn.taldalin.threadpool4j;

/**
 * UI接口调用的测试用例。
 */
public class TestUI {
	
	public static void main(String[] args) {
		test();
		
		try {
			// 此处停一下，让异步任务执行完成
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			// An interrupt ends the wait early: the trace is printed and main returns, possibly
			// before the tasks run.
			e.printStackTrace();
		}
	}
	
	private static void test() {
		ThreadPoolManager manager = ThreadPoolManager.getSingleton();
		manager.init();
		ThreadPool pool = manager.getThreadPool();
		pool.submit(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("执行异步任务1");
				System.out.println("time 1 = " + System.currentTimeMillis());
			}
		});
		
		ThreadPoolConfig config = new ThreadPoolConfig();
		config.createThreadPool("OTHER", 15, 10000, 15, 10000);
		pool.submit(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("执行异步任务2");
				System.out.println("time 2 = " + System.currentTimeMillis());
			}
		}, "OTHER");
		
		config.createThreadPool("Hello", 15, 10000, 15, 10000);
		pool.submit(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("执行异步任务3");
				System.out.println("time 3 = " + System.currentTimeMillis());
			}
		}, "Hello");
	}
}
