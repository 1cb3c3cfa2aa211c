package com.torvator.smpp.gate.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache class with limited time to live and removing listener.
 *
 * @param <K> Cache key type.
 * @param <V> Cache value type.
 */
public class Cache<K, V> {
    /** Cleanning period check */
    private static final long CHECK_PERIOD = 1;

    /** Logger */
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /** Max time to live */
    private volatile long maxTimeToLive;

    /** Object removing listener */
    private CacheListener<K, V> cacheListener;

    /** Cleaning task */
    private ScheduledFuture task;

    /** Values map */
    private final Map<K, V> values = new HashMap<>();
    /** Times map */
    private final Map<K, Long> times = new HashMap<>();

    /** Read and write lock */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** Executor */
    private static final ScheduledExecutorService executor;

    static {
        // One daemon thread serves every cache instance, so their clean runs happen one after
        // another.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Cache");
            thread.setDaemon(true); // a shared clean task: it keeps no application alive
            return thread;
        });
    }

    /**
     * Creates new cache with limited time to live.
     *
     * @param maxTimeToLive Time in milliseconds.
     */
    public Cache(long maxTimeToLive) {
        setMaxTimeToLive(maxTimeToLive);
        scheduleAutoclean();
    }

    /**
     * Gets current time to live.
     */
    public long getMaxTimeToLive() {
        return maxTimeToLive;
    }

    /**
     * Sets also current time to live.
     *
     * @param maxTimeToLive
     */
    public final void setMaxTimeToLive(long maxTimeToLive) {
        if (maxTimeToLive < 1) {
            throw new IllegalArgumentException("wrong argument: " + maxTimeToLive);
        }
        this.maxTimeToLive = maxTimeToLive;
    }

    /**
     * Sets the listener to be called before an expired element is removed.
     *
     * @param cacheListener Removing listener.
     */
    public void setCacheListener(CacheListener<K, V> cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * Schedules new clean task.
     */
    private synchronized void scheduleAutoclean() {
        // First run comes after one minute, then every minute, so an entry may outlive
        // maxTimeToLive by up to a minute. The task holds this cache, which stays reachable until
        // close cancels it.
        task = executor.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                // An exception escaping run would stop all later runs of a fixed-rate task, so it
                // is caught and logged.
                try {
                    MDC.put("Cache");
                    clean();
                    if (!values.isEmpty()) {
                        logger.debug("Cache clean finished, task={}, size={}.", task, values.size());
                    }
                } catch (RuntimeException e) {
                    logger.error("error occured", e);
                } finally {
                    MDC.remove();
                }
            }
        }, CHECK_PERIOD, CHECK_PERIOD, TimeUnit.MINUTES);
    }

    /**
     * Put instance in collection.
     *
     * @param key   Key object.
     * @param value Value.
     */
    public void put(K key, V value) {
        try {
            lock.writeLock().lock();
            values.put(key, value);
            // Only put stamps the time; get does not, so expiry counts from the last put.
            times.put(key, System.currentTimeMillis());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Gets element by key.
     *
     * @param key Key to found.
     * @return Value or null if not found.
     */
    public V get(K key) {
        try {
            lock.readLock().lock();
            return values.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Removes element by key.
     *
     * @param key   Key object.
     * @return      Removed instance.
     */
    public V remove(K key) {
        try {
            lock.writeLock().lock();
            V result = values.remove(key);
            // A key stored with a null value keeps its time entry here until clean drops it.
            if (result != null) {
                times.remove(key);
            }
            return result;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Gets current cache size.
     *
     * @return Key-value elements count.
     */
    public int size() {
        try {
            lock.readLock().lock();
            return values.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Cache is empty or not.
     *
     * @return True if cache is empty.
     */
    public boolean isEmpty() {
        try {
            lock.readLock().lock();
            return values.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Clean cache.
     *
     * @return Cache size.
     */
    private int clean() {
        // Entries put before now minus the time to live expire: with 60000 ms at time 100000,
        // those before 40000. With -1 from close, every entry is older.
        long olderThan = System.currentTimeMillis() - maxTimeToLive;
        lock.writeLock().lock();
        try {
        Iterator<Map.Entry<K, Long>> it = times.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, Long> entry = it.next();
            if (entry.getValue() < olderThan) {
                if (cacheListener != null) {
                    try {
                        // The write lock is already held; this reentrant lock and its unlock are
                        // balanced, so the outer hold stays.
                        lock.writeLock().lock();
                        // The listener runs under the write lock. On false or an exception the
                        // entry keeps its old time and is offered again on every later run.
                        if (cacheListener.beforeRemove(entry.getKey(), values.get(entry.getKey()))) {
                            values.remove(entry.getKey());
                            // Removing through the iterator keeps the iteration over times valid.
                            it.remove();
                        }
                    } catch (Exception ex) {
                        logger.error("error occured", ex);
                    } finally {
                        lock.writeLock().unlock();
                    }
                } else {
                    try {
                        lock.writeLock().lock();
                        values.remove(entry.getKey());
                        it.remove();
                    } finally {
                        lock.writeLock().unlock();
                    }
                }
            }
        }
        return values.size();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Cancel check task.
     * Clean cache with max time to live = -1.
     */
    public void close() {
        logger.debug("Closing cache. {}", task);
        if (task != null) {
            task.cancel(false);
        }
        long temp = maxTimeToLive;
        // Set directly because setMaxTimeToLive rejects values below 1. A listener refusing
        // removal still keeps its entry after close.
        maxTimeToLive = -1; 
        clean();
        maxTimeToLive = temp;
        logger.debug("Cache closed.");
    }
}
