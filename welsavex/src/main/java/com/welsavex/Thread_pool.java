package com.welsavex;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * QM 服务器的线程池：每个客户连接交给一个工作线程处理。
 * <p>创建时启动 initialThreadCount 个工作线程，客户多时增加到 maximumThreadCount 个；
 * 工作线程不是守护线程：Socket_server 本身是守护线程，
 * 服务器进程靠这些工作线程保持运行；close() 结束它们。</p>
 */
public class Thread_pool
{
	/**
	 * Core and maximum sizes are equal, and core threads never time out here, so the 60-second
	 * keep-alive has no effect.
	 */
	private final ThreadPoolExecutor m_executor;

	/**
	 * @param initialThreadCount	启动时创建的线程数
	 * @param maximumThreadCount	最多的线程数
	 */
	public Thread_pool(int initialThreadCount, int maximumThreadCount)
	{
		// 核心线程数取最大值：线程不到最大值时新来的客户由新线程处理，到了最大值才排队
		m_executor = new ThreadPoolExecutor(maximumThreadCount, maximumThreadCount,
				60, TimeUnit.SECONDS, new LinkedBlockingQueue());
		// Each call starts at most one idle thread, so counts above maximumThreadCount start no
		// extra threads.
		for (int i = 0; i < initialThreadCount; i++)
			m_executor.prestartCoreThread();
	}

	/**
	 * 交给一个工作线程执行；所有线程都忙时排队等候。
	 */
	public void execute(Runnable task)
	{
		// The queue is unbounded, so this rejects with RejectedExecutionException only after
		// close().
		m_executor.execute(task);
	}

	/**
	 * 不再接受新任务，正在处理的客户处理完后工作线程结束。
	 */
	public void close()
	{
		// Returns at once; tasks already queued still run.
		m_executor.shutdown();
	}
}
