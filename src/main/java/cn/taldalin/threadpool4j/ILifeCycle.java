/*
 * Contract for components that are set up by init and released by destroy, in that order.
 */
package cn.taldalin.threadpool4j;

/**
 * 有生命周期的组件：先init，用完destroy。
 */
public interface ILifeCycle {

	void init();

	void destroy();
}
