/*
 * Keeps an in-memory map from names to ConfigItem, filled from ConfigDao once in the constructor
 * and then every minute on one scheduler thread. Each reload swaps the whole map under a write
 * lock while getItem reads under a read lock. After each reload attempt, every registered task is
 * called. close stops the schedule and the thread.
 */
package com.torvator.smpp.gate.util.conf.impl;

import com.torvator.smpp.gate.db.dao.ConfigDao;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbConfigImpl implements DbConfig {

    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private final ConfigDao configDao;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final List<ConfigUpdateTask> tasks = new CopyOnWriteArrayList<ConfigUpdateTask>();
    /**
     * Starts empty and is replaced wholesale on each reload; if the DAO throws, the previous map
     * stays.
     */
    private Map<String, ConfigItem> configs = new HashMap<String, ConfigItem>();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private Future future;

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            MDC.put("DbConfig");
            logger.trace("{} config update started.", DbConfig.class.getSimpleName());
            try {
                lock.writeLock().lock();
                configs = configDao.getConfigItems();
            } catch (Exception e) {
                logger.error("error occured", e);
            } finally {
                lock.writeLock().unlock();
                logger.trace("{} config update finished.", DbConfig.class.getSimpleName());
                MDC.remove();
            }
            // Tasks run outside the lock and even after a failed reload, so they may see the old
            // map; an exception in one task is logged and the rest still run.
            for (ConfigUpdateTask task : tasks) {
                logger.trace("{} config update task started.", task);
                try {
                    task.onUpdate(DbConfigImpl.this);
                } catch (Exception e) {
                    logger.error("error occured", e);
                }
                logger.trace("{} config update task finished.", task);
            }
        }
    };

    /**
     * Config holder constructor; loads the config and reloads it every minute
     * @param dao
     *            Config reader DAO object
     */
    public DbConfigImpl(ConfigDao dao) {
        this.configDao = dao;
        // The first load runs on the caller's thread, so items are available once the constructor
        // returns; no tasks are registered yet, and scheduled runs start one minute later.
        this.task.run();
        this.future = this.executor.scheduleAtFixedRate(task, 1, 1, TimeUnit.MINUTES);
    }

    @Override public void addTask(ConfigUpdateTask updateTask) {
        logger.trace("{} config update task started.", updateTask);
        try {
            // The task is called once with the current items before it is added, so no scheduled
            // reload can call it before this first call ends.
            updateTask.onUpdate(this);
        } catch (Exception e) {
            logger.error("error occured", e);
        }
        logger.trace("{} config update task finished.", updateTask);
        tasks.add(updateTask);
    }

    @Override public void removeTask(ConfigUpdateTask task) {
        tasks.remove(task);
    }

    @Override public ConfigItem getItem(String key) {
        try {
            lock.readLock().lock();
            return configs.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override public void close() {
        if (future != null && !future.isCancelled()) {
            // Stops future runs; shutdownNow then also interrupts any reload in progress and ends
            // the scheduler, which cannot be restarted.
            future.cancel(false);
        }
        executor.shutdownNow();
    }

}
