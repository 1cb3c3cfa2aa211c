/*
 * Keeps one running MtSender per JMS connection row and one MoSender per MO connection row, in
 * step with the database. A task on ThreadPool runs at once and then every minute. Each time it
 * loads both tables through the Oracle DAOs, starts senders for new active rows, replaces senders
 * whose row changed, and stops senders for rows that became inactive or disappeared. main starts
 * the task and registers a shutdown hook that stops it, every sender, and the pool.
 */
package com.torvator.smpp.gate.test.smpp;

import com.torvator.smpp.gate.jms.impl.JmsInfo;
import com.torvator.smpp.gate.jms.impl.JmsMoConnection;
import com.torvator.smpp.gate.jms.spi.OracleJmsInfoDao;
import com.torvator.smpp.gate.jms.spi.OracleJmsMoConnectionsDao;
import com.torvator.smpp.gate.test.smpp.jms.MoSender;
import com.torvator.smpp.gate.test.smpp.jms.MtSender;
import com.torvator.smpp.gate.test.trash.SingletonDataSource;
import com.torvator.smpp.gate.thread.ThreadPool;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsServerManager {
    /**
     * Both maps are keyed by row id, written by the updater and read by the shutdown hook. Because
     * they are concurrent maps, checkRemoved can remove entries while iterating over the values.
     */
    private final Map<Long, MoSender> moSenders = new ConcurrentHashMap<>();
    private final Map<Long, MtSender> mtSenders = new ConcurrentHashMap<>();

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    private Future updateTask;

    /**
     * Returns right after scheduling; the hook stops the updater and the senders before shutting
     * down the pool.
     */
    public static void main(String... args) {
        final JmsServerManager sc = new JmsServerManager();
        sc.initExecutor();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                sc.stop();
                ThreadPool.getPool().shutdown();
            }});
    }

    private void stop() {
        // cancel(false) lets a pass that is already running finish. The maps are not cleared; each
        // sender is only stopped.
        if(updateTask != null) updateTask.cancel(false);

        for(MtSender sender: mtSenders.values()) {
            sender.stop();
        }
        for(MoSender sender: moSenders.values()) {
            sender.stop();
        }
    }

    private void initExecutor() {
        // Initial delay 0 and a period of one minute. run catches and logs every exception from a
        // pass.
        updateTask = ThreadPool.getPool().scheduleAtFixedRate(new Runnable() {

            // A sender is kept only if its JmsInfo equals some row just loaded. run calls this
            // after checkExisting, so rows that are present have already been handled there.
            private void checkRemoved(Collection<JmsInfo> jmsConnections) {
                for(MtSender sender: mtSenders.values()) {
                    boolean exists = false;
                    for(JmsInfo info: jmsConnections) {
                        if(sender.getJmsInfo().equals(info)) {
                            exists = true;
                            break;
                        }
                    }

                    if(!exists) {
                        sender.stop();
                        mtSenders.remove(sender.getJmsInfo().getId());
                    }
                }
            }

            // For each row: an active row with no sender starts one. An active row whose sender's
            // JmsInfo no longer equals it stops that sender and starts a new one. An inactive row
            // stops and removes any sender. For example, an edited row with id 5 has its old
            // sender stopped and a new one stored under 5.
            private void checkExisting(Collection<JmsInfo> jmsConnections) {
                for(JmsInfo info: jmsConnections) {
                    MtSender sender = mtSenders.get(info.getId());
                    if(info.isActive()) {
                        if(sender == null) {
                            sender = new MtSender(info);
                            sender.start();
                            mtSenders.put(info.getId(), sender);
                        } else if(!sender.getJmsInfo().equals(info)) {
                            sender.stop();
                            mtSenders.remove(info.getId());
                            sender = new MtSender(info);
                            sender.start();
                            mtSenders.put(info.getId(), sender);
                        }
                    } else {
                        if(sender != null) {
                            sender.stop();
                            mtSenders.remove(info.getId());
                        }
                    }
                }
            }

            // Same rule as checkRemoved, applied to MO senders.
            private void checkRemovedMo(Collection<JmsMoConnection> jmsConnections) {
                for(MoSender sender: moSenders.values()) {
                    boolean exists = false;
                    for(JmsMoConnection info: jmsConnections) {
                        if(sender.getJmsInfo().equals(info)) {
                            exists = true;
                            break;
                        }
                    }

                    if(!exists) {
                        sender.stop();
                        moSenders.remove(sender.getJmsInfo().getId());
                    }
                }
            }

            // Same rules as checkExisting, applied to MO rows and moSenders.
            private void checkExistingMo(Collection<JmsMoConnection> jmsConnections) {
                for(JmsMoConnection info: jmsConnections) {
                    MoSender sender = moSenders.get(info.getId());
                    if(info.isActive()) {
                        if(sender == null) {
                            sender = new MoSender(info);
                            sender.start();
                            moSenders.put(info.getId(), sender);
                        } else if(!sender.getJmsInfo().equals(info)) {
                            sender.stop();
                            moSenders.remove(info.getId());
                            sender = new MoSender(info);
                            sender.start();
                            moSenders.put(info.getId(), sender);
                        }
                    } else {
                        if(sender != null) {
                            sender.stop();
                            moSenders.remove(info.getId());
                        }
                    }
                }
            }

            @Override
            public void run() {
                try {
                    logger.info("Updater started.");

                    // Both DAOs share one DataSource on each pass, and each table is reconciled
                    // with existing rows first, then removals.
                    DataSource dataSource = SingletonDataSource.getInstance();

                    OracleJmsInfoDao dao = new OracleJmsInfoDao(dataSource);
                    Collection<JmsInfo> jmsConnections = dao.getAll();
                    checkExisting(jmsConnections);
                    checkRemoved(jmsConnections);

                    OracleJmsMoConnectionsDao moDao = new OracleJmsMoConnectionsDao(dataSource);
                    Collection<JmsMoConnection> jmsMoConnections = moDao.getAll();
                    checkExistingMo(jmsMoConnections);
                    checkRemovedMo(jmsMoConnections);

                    logger.info("Updater finished.");
                } catch(Exception e) {
                    logger.error("error occured", e);
                }
            }
        }, 0, 1, TimeUnit.MINUTES);
    }
}
