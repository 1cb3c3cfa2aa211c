/*
 * Keeps SMSC client sessions matched to the SMSC accounts in the database. A task runs every 30
 * seconds from start; it opens one session per active account, drops sessions no longer connected
 * and closes those of inactive accounts. Sessions are kept in lists keyed by SMSC id. main starts
 * the manager and registers a shutdown hook that stops it before shutting down the shared pool.
 */
package com.torvator.smpp.gate.test.smsc;

import com.torvator.smpp.gate.smsc.impl.Smsc;
import com.torvator.smpp.gate.smsc.spi.OracleSmscDao;
import com.torvator.smpp.gate.test.trash.SingletonConfig;
import com.torvator.smpp.gate.test.trash.SingletonDataSource;
import com.torvator.smpp.gate.test.util.NetUtils;
import com.torvator.smpp.gate.thread.ThreadPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bulatnig.smpp.net.impl.TcpConnection;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.BindTransceiver;
import org.bulatnig.smpp.session.impl.BasicSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmscClientManager {
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * SMSC id to its sessions; each value is a CopyOnWriteArrayList, whose snapshot iterators
     * allow remove calls during the loop.
     */
    private final Map<Long, List<ConnectedSmscClientSession>> activeSessions = new ConcurrentHashMap<Long, List<ConnectedSmscClientSession>>();

    // update accounts task
    private Future updateTask;

    public SmscClientManager() {
        logger.info(this.getClass().getSimpleName() + " started.");

        // Delay 0 means the first check runs as soon as the manager is built, then every 30
        // seconds.
        updateTask = ThreadPool.getPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("Checking smsc sessions");
                    int port = SingletonConfig.getInstance().getInt("smsc.port");
                    List<String> ips = NetUtils.getLocalhostIP();
                    OracleSmscDao dao = new OracleSmscDao(SingletonDataSource.getInstance());
                    // Sessions are keyed by SMSC id alone, so when the host has several IPs, an IP
                    // later in the loop finds the list an earlier IP filled.
                    for (String ip : ips) {
                        for (Smsc smsc : dao.getSmscs()) {
                            List<ConnectedSmscClientSession> sessions = activeSessions.get(smsc.getId());

                            if (smsc.isActive()) {
                                logger.info("Config for ip={} is active {}", ip, smsc);
                                // The inner null check can never fail here, because this branch is
                                // entered only with a non-null, non-empty list.
                                if (sessions != null && !sessions.isEmpty()) {
                                    // check sessions
                                    if (sessions != null) {
                                        logger.info("{} sessions exist.", sessions.size());
                                        for (ConnectedSmscClientSession sw : sessions) {
                                            if (!sw.isConnected()) {
                                                logger.info("{} session is not connected. removed", sw);
                                                sessions.remove(sw);
                                            } else {
                                                logger.info("{} is still connected", sw);
                                            }
                                        }
                                    }
                                } else {
                                    try {

                                        // No sessions. Create new!
                                        int size = 1;
                                        logger.info("No session exists. {} sessions for {} will be created", size, smsc);

                                        // The empty list is stored before binding, so a failed
                                        // bind leaves it empty, and the next pass takes this
                                        // branch again and retries.
                                        activeSessions.put(smsc.getId(), new CopyOnWriteArrayList<ConnectedSmscClientSession>());
                                        for (int i = 0; i < size; i++) {

                                            // try to bind
                                            BasicSession bs = new BasicSession(new TcpConnection(new InetSocketAddress(ip, port)));
                                            // Binding as transceiver lets one connection both
                                            // submit messages and receive deliver_sm.
                                            BindTransceiver bindRequest = new BindTransceiver();
                                            bindRequest.setSystemId(smsc.getSystemId());
                                            bindRequest.setPassword(smsc.getPassword());
                                            bindRequest.setAddrTon(1);
                                            bindRequest.setAddrNpi(1);

                                            logger.debug("{} trying to connect", bindRequest);
                                            // The constructor binds at once and throws
                                            // IllegalStateException on a rejected bind; the outer
                                            // catch handles that and ends this pass.
                                            ConnectedSmscClientSession sw = new ConnectedSmscClientSession(smsc, bs, bindRequest);
                                            activeSessions.get(smsc.getId()).add(sw);
                                        }
                                    } catch (PduException | IOException e) {
                                        logger.error("error occured", e);
                                    }
                                }
                            } else {
                                logger.info("Config for ip={} is NOT active {}", ip, smsc);
                                // STATUS -- NOT ACTIVE
                                if (sessions != null) {
                                    logger.info("{} sessions exist.", sessions.size());
                                    for (ConnectedSmscClientSession clientSession : sessions) {
                                        logger.info("{} account is not active. closed", clientSession);
                                        clientSession.close();
                                    }
                                    // The entry is removed after closing, so a reactivated account
                                    // will get a fresh session on a later pass.
                                    activeSessions.remove(smsc.getId());
                                }
                            }
                        }
                    }
                } catch (UnknownHostException | SocketException | SQLException | RuntimeException e) {
                    logger.error("error occured", e);
                }
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * Cancels the check task without interrupting, closes every session, then blocks until none
     * reports connected.
     */
    private void stop() {
        // stop sessions
        if (updateTask != null) {
            updateTask.cancel(false);
        }

        Collection<List<ConnectedSmscClientSession>> sessions = activeSessions.values();
        for (List<ConnectedSmscClientSession> sessionList : sessions) {
            for (ConnectedSmscClientSession clientSession : sessionList) {
                clientSession.close();
            }
        }

        // wait until every session is disconnected
        boolean disconnected = false;
        // Finding a connected session jumps back to the top of the loop, so it keeps polling until
        // every session reports disconnected.
        waiting:
        while (!disconnected) {
            disconnected = false;
            for (List<ConnectedSmscClientSession> sessionList : sessions) {
                for (ConnectedSmscClientSession clientSession : sessionList) {
                    if (clientSession.isConnected()) {
                        continue waiting;
                    }
                }
            }
            disconnected = true;
        }

        logger.info(this.getClass().getSimpleName() + " stopped.");
    }

    public static void main(String[] args) throws URISyntaxException {
        final SmscClientManager sc = new SmscClientManager();
        // The hook stops the manager before shutting down the shared pool, so the tasks are
        // cancelled while the pool is still running.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                sc.stop();
                ThreadPool.getPool().shutdown();
            }
        });
    }
}
