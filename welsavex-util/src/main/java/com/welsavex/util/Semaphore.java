/*
 * Keeps a count of readers and the owning writer thread, both guarded by the object's monitor.
 * Every change happens in a synchronized method, and notifyAll wakes each waiter to check its
 * condition again.
 */
package com.welsavex.util;

/**
 * 读写信号量：多个读者可同时持有读信号量；写者独占，等到没有读者和写者时才得到锁。
 */
public class Semaphore {

	private int readers = 0;

	private Thread writer = null;

	/**
	 * 等待并取得读信号量（共享）
	 * 
	 * @throws InterruptedException
	 *             等待时被中断
	 */
	public synchronized void waitReadSemaphore() throws InterruptedException {
		// Readers wait only while a writer holds the lock. Other readers never block them.
		while (writer != null) {
			wait();
		}
		readers++;
	}

	/**
	 * 释放读信号量
	 */
	public synchronized void releaseReadSemaphore() {
		if (readers > 0) {
			readers--;
		}
		// Wakes a waiting writer so it can check whether readers has reached zero.
		notifyAll();
	}

	/**
	 * 等待并取得写锁（独占）
	 * 
	 * @throws InterruptedException
	 *             等待时被中断
	 */
	public synchronized void lock() throws InterruptedException {
		while (writer != null || readers > 0) {
			wait();
		}
		writer = Thread.currentThread();
	}

	/**
	 * 释放写锁；不是本线程持有的锁则不动
	 */
	public synchronized void unlock() {
		if (writer == Thread.currentThread()) {
			writer = null;
			notifyAll();
		}
	}
}
