package com.torvator.smpp.gate.thread;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The scheduled executor of {@link ThreadPool}.
 */
public class CachedScheduledExecutor extends ScheduledThreadPoolExecutor {

    public CachedScheduledExecutor(int corePoolSize) {
        super(corePoolSize);
    }
}
