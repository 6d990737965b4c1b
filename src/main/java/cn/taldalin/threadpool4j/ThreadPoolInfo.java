/*
 * Plain holder of one pool's settings. ThreadPoolManager.init passes its name, core size, max
 * size, keep-alive time and queue size to createThreadPool in that order. Every field stays null
 * or 0 until its setter runs.
 */
package cn.taldalin.threadpool4j;

/**
 * 一个线程池的配置：名称、核心数、最大数、空闲线程存活时间（秒）、队列大小。
 */
public class ThreadPoolInfo {

	private String name;

	private int coreSize;

	private int maxSize;

	private int threadKeepAliveTime;

	private int queueSize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCoreSize() {
		return coreSize;
	}

	public void setCoreSize(int coreSize) {
		this.coreSize = coreSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getThreadKeepAliveTime() {
		return threadKeepAliveTime;
	}

	public void setThreadKeepAliveTime(int threadKeepAliveTime) {
		this.threadKeepAliveTime = threadKeepAliveTime;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}
}
