/*
 * Periodically purges stale MT entries from named caches held by the DbWrapper. Sessions share one
 * cleaner. Each session passes its own MtCacheCleanerTask to start(), and all tasks run on one
 * scheduler thread at a fixed period read from the XML config, the first run 10 seconds after
 * scheduling. An entry older than the response timeout is logged as removed and null is returned
 * for it from the iteration handler. The timeout is refreshed from the database config through a
 * registered update task. close() unregisters that task and stops the scheduler.
 */
package com.torvator.smpp.gate.smpp.impl.cache;

import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.smpp.impl.SmppServiceImpl;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.XmlConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtCacheCleaner {

    private final Logger logger = LoggerFactory.getLogger(getClass()
        .getName());
    private final DbWrapper dbWrapper;
    private final DbConfig dbConfig;
    /**
     * Not final; written by the config update task and read on the cleaner thread. It holds 0
     * until onUpdate first runs, and while it is 0 any item created before the current millisecond
     * counts as expired.
     */
    private long mtResponseTimeout;
    private final long period;
    private final ConfigUpdateTask configUpdateTask;
    private final ScheduledExecutorService executor = Executors
        .newSingleThreadScheduledExecutor();
    
    /**
     * The returned Future is the caller's only handle for cancelling its own task; period is in
     * milliseconds.
     */
    public Future start(MtCacheCleanerTask cacheCleanerTask) {
        return executor.scheduleAtFixedRate(cacheCleanerTask, 10000L,
                period, TimeUnit.MILLISECONDS);
    }

    public class MtCacheCleanerTask implements Runnable {
        private final SmppServiceImpl smppService;
        private final String cacheName;
        public MtCacheCleanerTask(SmppServiceImpl smppServiceImpl,
                String cacheName) {
            this.smppService = smppServiceImpl;
            this.cacheName = cacheName;
        }
        public void run() {
            try {
                MDC.put("CClr-" + smppService.getSettings().getName());
                logger.trace("{} for {} started.",
                    MtCacheCleanerTask.class.getSimpleName(), cacheName);
                int size = dbWrapper.iterate(cacheName,
                    new DbWrapper.IterationHandler() {
                        public Object nextValue(Object value,
                                AtomicBoolean replace)
                                throws InterruptedException {
                            // Lets an interrupt, such as from cancelling the task's Future with
                            // interruption, abort a long iteration; it is caught and logged below.
                            if (Thread.currentThread().isInterrupted())
                                throw new InterruptedException();

                            if (value instanceof MtCachedItem) {
                                MtCachedItem item = (MtCachedItem) value;
                                // Example: timeout 60000, now 1000000 gives a cutoff of 940000; an
                                // item created at 930000 is expired, one created at 950000 is
                                // kept.
                                if (item.getCreated().getTime() < System
                                    .currentTimeMillis() - mtResponseTimeout) {
                                    logger.debug("{} will be removed from cache {}.", item, cacheName);
                                    return null;
                                }
                            } else {
                                // Values of any other type are returned unchanged, so they stay in
                                // the cache.
                                logger.error("{} is not {}. Skipped.", value,
                                    MtCachedItem.class.getSimpleName());
                            }
                            return value;
                        }
                    });
                logger.trace("{} for {} finished with size={}.",
                    MtCacheCleanerTask.class.getSimpleName(), cacheName, size);
            } catch (RuntimeException e) {
                logger.error("error occured", e);
            } catch (InterruptedException e) {
                logger.warn("{} interrupted", Thread.currentThread(), e);
            } finally {
                MDC.remove();
            }
        }
     }

    /**
     * Constructor. Reads clear period from config and registers response
     * timeout update task.
     * 
     * @param dbConfig configuration.
     * @param config XML configuration.
     * @param dbWrapper cache.
     */
    public MtCacheCleaner(DbConfig dbConfig, XmlConfig config,
            DbWrapper dbWrapper) {
        this.dbWrapper = dbWrapper;
        this.dbConfig = dbConfig;
        // Must be positive, or scheduleAtFixedRate throws IllegalArgumentException when start() is
        // called.
        period = config.getLong("mt.cache-clear-period");
        configUpdateTask = new ConfigUpdateTask() {

            @Override
            public void onUpdate(DbConfig dbConfig) {
                // A missing or non-numeric value makes this throw, and mtResponseTimeout keeps its
                // previous value.
                mtResponseTimeout = Long.parseLong(dbConfig.getItem(
                        "mt.response-timeout").getValue());
            }
        };
        dbConfig.addTask(configUpdateTask);
    }

    
    /** Stop cleaner. */
    public void close() {
        dbConfig.removeTask(configUpdateTask);
        // shutdown() lets a running pass finish; by default the executor then drops the queued
        // periodic runs, so no task runs again.
        executor.shutdown();
        logger.info("{} stopped.", getClass().getSimpleName());
    }

}
