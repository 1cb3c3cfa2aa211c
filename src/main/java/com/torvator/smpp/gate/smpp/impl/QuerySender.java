/*
 * Runs a periodic check over the cache of sent MT and charge messages so that the SMSC is asked
 * for the state of messages whose delivery receipt is late. The constructor fixes the schedule
 * period from the XML config and subscribes to DbConfig updates for the two time limits used by
 * each pass. start schedules one QuerySenderTask per SMPP service on a single shared thread, so
 * passes for different services run one after another and never overlap. Each pass loads the ids
 * still in unknown state from the database, then walks the cache entry by entry, dropping,
 * updating or querying each item.
 */
package com.torvator.smpp.gate.smpp.impl;

import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.db.dao.ChargeDao;
import com.torvator.smpp.gate.db.dao.MtDao;
import com.torvator.smpp.gate.smpp.impl.cache.MtCachedItem;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.XmlConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.QuerySm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send periodically QuerySm to SMSC to clarify message state.
 */
public class QuerySender {
    private final Logger logger =
            LoggerFactory.getLogger(QuerySender.class.getName());
    private final DbConfig dbConfig;
    private final DbWrapper dbWrapper;
    private final long period;
    /**
     * mtTxTtl and receiptTimeout are rewritten by the config task and read by the scheduler
     * thread; they hold Java's default 0 until onUpdate first runs.
     */
    private long mtTxTtl;
    private long receiptTimeout;
    private final ChargeDao chargeDao;
    private final MtDao mtDao;
    private final ConfigUpdateTask configUpdateTask;

    /**
     * A single thread serves every task passed to start, so a slow pass for one service delays the
     * passes for the others.
     */
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();

    public QuerySender(DbConfig dbConfig, XmlConfig config, DbWrapper dbWrapper,
                       MtDao mtDao, ChargeDao chargeDao) {
        this.dbConfig = dbConfig;
        this.dbWrapper = dbWrapper;
        this.mtDao = mtDao;
        this.chargeDao = chargeDao;
        // The period is read once here; unlike the two time limits, it doesn't follow DbConfig
        // updates.
        this.period = config.getLong("mt.query-send-period");
        configUpdateTask = new ConfigUpdateTask() {
            @Override
            public void onUpdate(DbConfig dbConfig) {
                mtTxTtl = Long.parseLong(dbConfig.getItem(
                        "mt.tx-ttl").getValue());
                receiptTimeout = Long.parseLong(dbConfig.getItem(
                        "mt.receipt-timeout").getValue());
            }
        };
        dbConfig.addTask(configUpdateTask);
    }

    public Future start(QuerySenderTask runnable) {
        // The first pass runs 10 seconds after scheduling, then every period milliseconds; with
        // fixed-rate scheduling, a pass that runs longer than the period delays the next one
        // rather than running alongside it.
        Future future = executor.scheduleAtFixedRate(runnable, 10000L,
                period, TimeUnit.MILLISECONDS);
        logger.info("QuerySender for {}, persistance={}, period={}, " +
                        "submitSmRespTtl={}, trigger={} scheduled.",
                runnable.smppService, runnable.cacheName, period, mtTxTtl,
                receiptTimeout);
        return future;
    }

    public void close() {
        dbConfig.removeTask(configUpdateTask);
        // After shutdown the executor's default policy stops further periodic runs, but a pass
        // already in progress is not interrupted and runs to its end.
        executor.shutdown();
        logger.info("QuerySender stopped.");
    }

    /**
     * Inner class, so each task reads the outer instance's DAOs, cache wrapper and current time
     * limits; one task serves one SMPP service and one cache name.
     */
    public class QuerySenderTask implements Runnable {
        private final SmppServiceImpl smppService;
        private final String cacheName;

        public QuerySenderTask(SmppServiceImpl serviceImpl,
                               String cacheName) {
            this.smppService = serviceImpl;
            this.cacheName = cacheName;
        }

        /**
         * The query_sm carries a fresh sequence number from the session and the SMSC message id
         * from the stored submit_sm_resp. A PduException is only logged, so one failed query does
         * not stop the iteration over the rest of the cache.
         */
        private void sendQuery(MtCachedItem item) {
            QuerySm querySm = new QuerySm();
            querySm.setSequenceNumber(smppService.nextSequenceNumber());
            querySm.setMessageId(item.getSubmitSmResp().getMessageId());
            try {
                smppService.sendQuery(querySm);
            } catch (PduException e) {
                logger.error("error occured", e);
            }
        }

        @Override
        public void run() {
            MDC.put("QSdr-" + smppService.getSettings().getName());
            logger.trace("QuerySender for {}, {} started.",
                    smppService, cacheName);
            try {
                // Both id sets are loaded once per pass, before iteration, and are scoped to this
                // service's connection id; an item found in neither is treated as already resolved
                // in the database.
                final Collection<Long> chargeIds =
                        chargeDao.selectUnknownStateIds(
                                smppService.getSettings().getId());
                final Collection<Long> mtsIds = mtDao.selectUnknownStateIds(
                        smppService.getSettings().getId());
                // The handler's return value decides each entry: null removes it from the cache,
                // returning the item keeps it, and setting replace asks for the changed item to be
                // written back.
                int size = dbWrapper.iterate(cacheName,
                        new DbWrapper.IterationHandler() {
                            @Override
                            public Object nextValue(Object value,
                                                    AtomicBoolean replace)
                                    throws InterruptedException {
                                // Checking the interrupt flag per entry lets a shutdown stop a
                                // long pass; the exception ends the whole pass and the remaining
                                // entries are left untouched until the next run.
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedException();
                                }
                                MtCachedItem item = (MtCachedItem) value;
                                // The TTL check comes first, so an expired item goes to the final
                                // queue and is never queried. Example with mtTxTtl 60000 and
                                // receiptTimeout 20000: an item acked at time T is ignored before
                                // T+20000, queried from T+20000, and finalised from T+60000
                                // (inclusive).
                                if (item.getAcked().getTime() <=
                                        System.currentTimeMillis() - mtTxTtl) {
                                    try {
                                        smppService.sendToFinalQueue(item);
                                        logger.info("Timed out {} detected in " +
                                                        "{} and sent to final queue and removed from cache",
                                                item, cacheName);
                                        return null;
                                    } catch (Exception e) {
                                        logger.error("error occured", e);
                                        // If the final queue rejects the item, it stays cached and
                                        // the TTL check retries it on the next pass.
                                        return item;
                                    }
                                }
                                if (item.getAcked().getTime() <
                                        System.currentTimeMillis() -
                                                receiptTimeout) {
                                    // The first pass after the receipt timeout stores the SMSC
                                    // message id in the charge or MT table, matching the item's
                                    // kind, then marks the item so later passes skip this step.
                                    if (!item.getMessageIdSaved()) {
                                        try {
                                            if (item.isCharge()) {
                                                chargeDao.updateMessageId(
                                                        item.getId(),
                                                        item.getSubmitSmResp()
                                                                .getMessageId()
                                                );
                                            } else {
                                                mtDao.updateMessageId(
                                                        item.getId(),
                                                        item.getSubmitSmResp()
                                                                .getMessageId()
                                                );
                                            }
                                            logger.debug("MessageId will be " +
                                                            "saved in database for {}",
                                                    item);
                                            item.setMessageIdSaved(true);
                                            replace.set(true);
                                        } catch (SQLException e) {
                                            // On failure the flag stays false and replace is not
                                            // set, so the save is tried again next pass; the query
                                            // below is still sent this time.
                                            logger.error("error occured", e);
                                        }
                                    } else {
                                        if (item.isCharge()) {
                                            // Once the id is saved, an item whose id is no longer
                                            // among the unknown-state ids has been settled in the
                                            // database, so it is dropped without a query.
                                            if (!chargeIds.contains(
                                                    item.getId())) {
                                                logger.debug("{} will be " +
                                                                "removed from {} due " +
                                                                "modification in DB.",
                                                        item, cacheName
                                                );
                                                return null;
                                            }
                                        } else {
                                            if (!mtsIds.contains(item.getId())) {
                                                logger.debug("{} will be " +
                                                                "removed from {} due " +
                                                                "modification in DB.",
                                                        item, cacheName
                                                );
                                                return null;
                                            }
                                        }
                                    }
                                    // Reached both on the pass that saves the message id and on
                                    // every later pass while the item stays unresolved and within
                                    // its TTL.
                                    sendQuery(item);
                                }
                                return item;
                            }
                        }
                );
                logger.trace("QuerySender for {} finished with size={}.",
                        smppService, size);
            } catch (SQLException | RuntimeException e) {
                logger.error("error occured", e);
            } catch (InterruptedException e) {
                logger.warn("interrupted", e);
            } finally {
                // Clears the per-thread logging tag set at the start of the pass, including when
                // it ends by exception or interrupt.
                MDC.remove();
            }
        }
    }
}
