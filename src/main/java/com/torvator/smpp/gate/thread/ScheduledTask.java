/*
 * Handle for a scheduled task that records its runnable, its run state, its next submit time and
 * the threads involved, so that cancel can interrupt the right one.
 */
package com.torvator.smpp.gate.thread;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledTask implements ScheduledFuture<Object> {
    private Logger logger = LoggerFactory.getLogger(getClass().getName());
    
    Runnable task;

    /**
     * Volatile so that readers on other threads, cancel among them, see the latest values without
     * taking the lock.
     */
    volatile boolean executing;
    volatile long nextSubmitTime;

    private volatile boolean canceled;

    /**
     * The thread running the task body and a separate polling thread; cancel chooses which one to
     * interrupt.
     */
    Thread thread;
    Thread pollThread;

    @Override
    public long getDelay(TimeUnit unit) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int compareTo(Delayed o) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        canceled = true;
        if (mayInterruptIfRunning && thread != null && executing) {
            logger.info("interrupting executing thread: {}", thread);
            thread.interrupt(); //interrupt executing thread only
            return true;
        } else if (pollThread != null) {
            logger.info("interrupting pollThread thread: {}", pollThread);
            pollThread.interrupt(); //interrupt polling thread if no task in progress
        }
        return false;
    }

    @Override
    public synchronized boolean isCancelled() {
        return canceled;
    }

    @Override
    public boolean isDone() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String toString() {
        return task.toString();
    }

    /**
     * Synchronized like cancel, so the thread reference cannot change while cancel is choosing
     * whom to interrupt.
     */
    synchronized void setThread(Thread thread) {
        this.thread = thread;
    }
}
