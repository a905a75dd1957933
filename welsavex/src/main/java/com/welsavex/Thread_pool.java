package com.welsavex;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * QM 服务器的线程池：每个客户连接交给一个工作线程处理。
 * <p>工作线程在创建时全部启动，且不是守护线程：Socket_server 本身是守护线程，
 * 服务器进程靠这些工作线程保持运行；close() 结束它们。</p>
 */
public class Thread_pool
{
	private final ThreadPoolExecutor m_executor;

	/**
	 * @param initialThreadCount	启动时创建的线程数
	 * @param maximumThreadCount	最多的线程数
	 */
	public Thread_pool(int initialThreadCount, int maximumThreadCount)
	{
		m_executor = new ThreadPoolExecutor(initialThreadCount, maximumThreadCount,
				60, TimeUnit.SECONDS, new LinkedBlockingQueue());
		m_executor.prestartAllCoreThreads();
	}

	/**
	 * 交给一个工作线程执行；所有线程都忙时排队等候。
	 */
	public void execute(Runnable task)
	{
		m_executor.execute(task);
	}

	/**
	 * 不再接受新任务，正在处理的客户处理完后工作线程结束。
	 */
	public void close()
	{
		m_executor.shutdown();
	}
}
