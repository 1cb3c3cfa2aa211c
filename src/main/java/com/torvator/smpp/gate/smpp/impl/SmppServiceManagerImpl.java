/*
 * Keeps one running SMPP session per active connection row and keeps the sessions in step with the
 * connection table. start() syncs once, then a single-thread scheduler repeats the sync every
 * minute. Each sync stops sessions whose connection is gone, inactive or changed, and creates and
 * starts sessions for active connections that have none. A stopped session leaves the shared map
 * only when it calls back onServiceClosed, so a changed connection gets a fresh session on a sync
 * after the old one has closed. stop() cancels the sync, closes the shared query sender and cache
 * cleaner, stops every session and waits for the map to empty.
 */
package com.torvator.smpp.gate.smpp.impl;

import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.db.dao.ChargeDao;
import com.torvator.smpp.gate.db.dao.MtDao;
import com.torvator.smpp.gate.jms.JmsMoServiceManager;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.jms.JmsWrapper;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.SmppServiceManager;
import com.torvator.smpp.gate.smpp.impl.cache.MtCacheCleaner;
import com.torvator.smpp.gate.smsc.SmscServiceManager;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.XmlConfig;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMPP connections manager.
 * 
 */
public class SmppServiceManagerImpl implements SmppServiceManager {

    private static final Logger logger = LoggerFactory.getLogger(SmppServiceManagerImpl.class);
    private final ConnectionDao connectionDao;
    private final DbConfig dbConfig;
    private final XmlConfig config;
    /**
     * Keyed by connection id; written by the sync thread and by onServiceClosed under this
     * object's monitor, but read without locking by get() and stop(), hence the concurrent map.
     */
    private final Map<Long, SmppServiceImpl> services = new ConcurrentHashMap<Long, SmppServiceImpl>();
    private final JmsWrapper broker;
    private final DbWrapper cache;
    private final QuerySender querySender;
    private final MtCacheCleaner cacheCleaner;
    private final MtDao mtDao;
    private final ChargeDao chargeDao;
    private final JmsMtServiceManager jmsServiceManager;
    private final JmsMoServiceManager jmsMoServiceManager;
    private final SmscServiceManager smscManager;
    /** Connections sync task */
    private Future updateTask;
    /**
     * One thread, so two sync runs never overlap; it is shut down only by stop().
     */
    private final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor();

    /**
     * @param connectionDao connections DAO.
     */
    public SmppServiceManagerImpl(DbConfig dbConfig, XmlConfig config,
        ConnectionDao connectionDao, JmsWrapper jmsWrapper,
        DbWrapper dbWrapper, QuerySender querySender,
        MtCacheCleaner cacheCleaner, MtDao mtDao, ChargeDao chargeDao,
        JmsMtServiceManager jmsServiceManager,
        JmsMoServiceManager jmsMoServiceManager,
        SmscServiceManager manager) {
        this.connectionDao = connectionDao;
        this.dbConfig = dbConfig;
        this.config = config;
        this.broker = jmsWrapper;
        this.cache = dbWrapper;
        this.querySender = querySender;
        this.cacheCleaner = cacheCleaner;
        this.mtDao = mtDao;
        this.chargeDao = chargeDao;
        this.jmsServiceManager = jmsServiceManager;
        this.jmsMoServiceManager = jmsMoServiceManager;
        this.smscManager = manager;
    }

    /**
     * The first sync runs on the caller's thread, so an SQLException from it leaves start() before
     * any periodic task is scheduled; later syncs begin one minute after start.
     */
    public void start() throws Exception {
        MDC.put("smpp");
        logger.info("Starting SMPP session manager...");
        startOrUpdateConnections();
        updateTask = executor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    MDC.put("smpp");
                    logger.trace("startOrUpdateConnections started.");
                    startOrUpdateConnections();
                    logger.trace("startOrUpdateConnections finished.");
                } catch (SQLException | RuntimeException e) {
                    logger.error("error occured", e);
                } finally {
                    MDC.remove();
                }
            }
        }, 1, 1, TimeUnit.MINUTES);
        logger.info("SMPP session manager successfully started.");
    }

    /** {@inheritDoc} */
    public SmppService get(long connId) {
        // Returns null when the connection has no session, for example because it is inactive, its
        // startup failed or its session has already closed.
        return services.get(connId);
    }

    /**
     * Stop (graceful) all sessions.
     */
    public void stop() {
        MDC.put("smpp");
        logger.info("Stopping SMPP sessions.");
        // cancel(false) does not interrupt a sync in progress, but shutdownNow() then interrupts
        // the running task and drops pending runs.
        if (updateTask != null)
            updateTask.cancel(false);
        executor.shutdownNow();
        querySender.close();
        cacheCleaner.close();
        for (SmppServiceImpl smppService : services.values()) {
            smppService.stop();
        }
        logger.info("Waiting for {} active SMPP sessions to stop...",
            services.size());
        try {
            // Polls once a second; the loop ends only when every session has reported closure
            // through onServiceClosed.
            while (!services.isEmpty()) {
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            logger.error("Proper SMPP sessions stop interrupted.");
        }
        MDC.remove();
    }

    /** Called by {@link SmppServiceImpl} when closed. */
    synchronized void onServiceClosed(SmppServiceImpl smppService) {
        // Identity check: the entry is removed only if the map still holds this exact instance, so
        // a late callback from an old session cannot evict a newer session for the same id.
        if (smppService == services.get(smppService.getSettings().getId())) {
            services.remove(smppService.getSettings().getId());
            logger.info("SMPP session id={} stopped.", smppService.getSettings()
                .getId());
        }
    }

    /** Starts or updates sessions in accordance with connection settings. */
    private synchronized void startOrUpdateConnections() throws SQLException {
        // Removed connections are handled before existing ones; both checks see the same snapshot
        // of the connection list.
        Collection<Connection> connections = connectionDao.getConnections();
        checkRemovedConnections(connections);
        checkExistingConnections(connections);
    }

    /** Stops sessions that are no more in settings. */
    private void checkRemovedConnections(Collection<Connection> connections) {
        // Sessions are only stopped here, not removed through the iterator; removal happens later
        // in onServiceClosed. Each session is matched by a linear scan of the connection list.
        for (Iterator<Map.Entry<Long, SmppServiceImpl>> it =
            services.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, SmppServiceImpl> entry = it.next();
            boolean exist = false;
            for (Connection connection : connections) {
                if (entry.getKey() == connection.getId()) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                entry.getValue().stop();
            }
        }
    }

    private void checkExistingConnections(Collection<Connection> connections) {
        for (Connection connection : connections) {
            SmppServiceImpl smppService =
                services.get(connection.getId());
            if (connection.isActive()) {
                if (smppService == null) {
                    // A new session enters the map only after start() succeeds. On failure the
                    // built service is closed and the connection is retried on the next sync. If
                    // the constructor itself throws, smppService is still null and nothing is
                    // closed.
                    try {
                        smppService = new SmppServiceImpl(dbConfig, config,
                            broker, cache, this, jmsMoServiceManager,
                            smscManager, connection, querySender,
                            cacheCleaner, mtDao, chargeDao, jmsServiceManager);
                        smppService.start();
                        services.put(connection.getId(), smppService);
                    } catch (Exception e) {
                        if (smppService != null)
                            smppService.close();
                        logger.error("Connection startup failed: {}",
                            connection, e);
                    }
                } else if (!connection.equals(smppService.getSettings())) {
                    // settings changed so make this service to be restarted and
                    // updated
                    smppService.stop();
                }
            } else {
                // An inactive connection with no session is left alone.
                if (smppService != null)
                    smppService.stop();
            }
        }
    }
}
