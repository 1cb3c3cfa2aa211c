/*
 * Lazily builds one shared scheduled executor under a class lock, and every later getPool call
 * returns that same executor. If trace logging is on when the pool is built, a statistics logger
 * is scheduled on the executor itself. The main method schedules repeating sleep tasks on the
 * shared pool.
 */
package com.torvator.smpp.gate.thread;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pool of threads.
 * Singleton.
 */
public class ThreadPool {

    private final CachedScheduledExecutor executor;
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Creates new ThreadPool.
     */
    private ThreadPool() {
        executor = new CachedScheduledExecutor(4);
        if (logger.isTraceEnabled()) {
            // Logs the active, current and largest thread counts at once and then every minute. It
            // is never scheduled if trace logging was off at construction.
            executor.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    logger.trace("active={}, size={}, largest={}", 
                            executor.getActiveCount(), executor.getPoolSize(), executor.getLargestPoolSize());
                }

            }, 0, 1, TimeUnit.MINUTES);
        }
    }
    private static ThreadPool instance;

    public static ScheduledExecutorService getPool() {
        if (instance == null) {
            synchronized (ThreadPool.class) {
                if (instance == null) {
                    instance = new ThreadPool();
                }
            }
        }
        return instance.executor;
    }
    
    public static void main(String... args) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // Twenty tasks start after one second and repeat every ten seconds, each sleeping a
            // random 0 to 4999 ms. An interrupt is rethrown as a RuntimeException.
            getPool().scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(ThreadLocalRandom.current().nextLong(5000));
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }, 1, 10, TimeUnit.SECONDS);

        }
    }
}
