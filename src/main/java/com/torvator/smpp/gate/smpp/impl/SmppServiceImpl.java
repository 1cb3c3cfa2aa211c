/*
 * Owns one SMPP transceiver session to an SMSC, described by a Connection, and links it to the MT
 * and MO helpers that carry messages to and from JMS. start must run first: it builds both
 * helpers, opens a rate-limited TCP session with a bind_transceiver, and only on a zero bind
 * status starts the helpers. Outgoing PDUs go through send, sendSubmitSm and sendQuery, while
 * incoming PDUs reach MessageListenerImpl and are sent to the response queue or the MO queue.
 * Session state changes reach the registered ServiceStateListeners and stop or restart the
 * helpers. Shutdown has two phases: stop announces CLOSING and starts a Stopper thread, which
 * waits for in-flight MT work and then calls close to release everything and tell the manager.
 */
package com.torvator.smpp.gate.smpp.impl;

import com.torvator.smpp.gate.ServiceState;
import com.torvator.smpp.gate.ServiceStateListener;
import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.db.dao.ChargeDao;
import com.torvator.smpp.gate.db.dao.MtDao;
import com.torvator.smpp.gate.jms.JmsMoServiceManager;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.jms.JmsWrapper;
import com.torvator.smpp.gate.smpp.SmppMoServiceHelper;
import com.torvator.smpp.gate.smpp.SmppMtServiceHelper;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.SmppServiceListener;
import com.torvator.smpp.gate.smpp.impl.cache.MtCacheCleaner;
import com.torvator.smpp.gate.smpp.impl.cache.MtCachedItem;
import com.torvator.smpp.gate.smsc.SmscServiceManager;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.XmlConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import org.bulatnig.smpp.net.impl.TcpConnection;
import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.AbstractPdu;
import org.bulatnig.smpp.pdu.impl.BindTransceiver;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.QuerySm;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.session.MessageListener;
import org.bulatnig.smpp.session.Session;
import org.bulatnig.smpp.session.State;
import org.bulatnig.smpp.session.StateListener;
import org.bulatnig.smpp.session.impl.BasicSession;
import org.bulatnig.smpp.session.impl.LimitingSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create and manage SMPP session.
 */
public class SmppServiceImpl implements SmppService {
    private static final Logger logger =
            LoggerFactory.getLogger(SmppServiceImpl.class);
    /**
     * Passed to the session only when the connection settings turn enquire_link sending off.
     */
    private static final int ENQUIRE_LINK_TIMEOUT = -1;
    private final SmppServiceManagerImpl smppServiceManager;
    private final DbConfig dbConfig;
    private final Connection settings;
    private Session session;
    /**
     * A copy-on-write set lets the session's listener threads notify while listeners are added or
     * removed, and ignores duplicate registrations.
     */
    private final Collection<ServiceStateListener> listeners =
            new CopyOnWriteArraySet<>();
    /**
     * stopped guards close so it runs at most once; stopping guards stop and also makes the state
     * listener ignore session changes during shutdown.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicBoolean stopping = new AtomicBoolean();
    private SmppMtServiceHelper mtHelper;
    private SmppMoServiceHelper moHelper;
    private final ConfigUpdateTask configUpdateTask;
    /**
     * Updated from DbConfig and used only by Stopper as the longest wait for the MT helper; while
     * it is still 0, Stopper closes at once.
     */
    private long mtResponseTimeout;
    private final String TAG_NAME;
    private final XmlConfig config;
    private final JmsWrapper broker;
    private final DbWrapper cache;
    private final JmsMoServiceManager manager;
    private final SmscServiceManager smscManager;
    private final QuerySender sender;
    private final MtCacheCleaner cleaner;
    private final MtDao mtDao;
    private final ChargeDao chargeDao;
    private final JmsMtServiceManager jmsServiceManager;

    SmppServiceImpl(DbConfig dbConfig,
                    XmlConfig config,
                    JmsWrapper broker,
                    DbWrapper cache,
                    SmppServiceManagerImpl smppServiceManager,
                    JmsMoServiceManager manager,
                    SmscServiceManager smscManager, Connection conn,
                    QuerySender sender,
                    MtCacheCleaner cleaner,
                    MtDao mtDao,
                    ChargeDao chargeDao,
                    JmsMtServiceManager jmsServiceManager) {
        this.TAG_NAME = conn.getName();
        MDC.put(TAG_NAME);
        this.smppServiceManager = smppServiceManager;
        this.dbConfig = dbConfig;
        configUpdateTask = new ConfigUpdateTask() {
            @Override
            public void onUpdate(DbConfig dbConfig) {
                mtResponseTimeout = Long.parseLong(
                        dbConfig.getItem("mt.response-timeout")
                                .getValue()
                );
            }
        };
        this.dbConfig.addTask(configUpdateTask);
        this.settings = conn;
        this.manager = manager;
        this.smscManager = smscManager;
        this.sender = sender;
        this.cleaner = cleaner;
        this.mtDao = mtDao;
        this.chargeDao = chargeDao;
        this.jmsServiceManager = jmsServiceManager;
        this.config = config;
        this.broker = broker;
        this.cache = cache;
    }

    public void start() throws Exception {
        logger.info("Starting SMPP session: id={}, name={}, host={}, port={}, " +
                        "systemId={}, password={}, maxMsgPerSecond={}.",
                settings.getId(), settings.getName(),
                settings.getHost(), settings.getPort(),
                settings.getSystemId(), "***",
                settings.getMaxMsgPerSecond()
        );

        // Both helpers are built before the session because the message and state listeners call
        // them as soon as the session delivers events.
        mtHelper = new SmppMtServiceHelper(dbConfig, config, mtDao, chargeDao,
                jmsServiceManager, this, broker, cache, sender, cleaner);
        mtHelper.init();

        moHelper = new SmppMoServiceHelper(dbConfig, config, this, manager,
                smscManager, broker);
        moHelper.init();

        // The LimitingSession wrapper caps the outgoing rate at the connection's maxMsgPerSecond
        // around the plain TCP session.
        session = new LimitingSession(
                new BasicSession(new TcpConnection(new InetSocketAddress(
                        settings.getHost(), settings.getPort()
                ))), settings.getMaxMsgPerSecond()
        );
        // Listeners are set before open so that PDUs and state changes during the bind are already
        // handled.
        session.setMessageListener(new MessageListenerImpl());
        session.setStateListener(new StateListenerImpl());
        if (!settings.isSendEnquireLink()) {
            session.setEnquireLinkTimeout(ENQUIRE_LINK_TIMEOUT);
        }

        BindTransceiver bindPdu = new BindTransceiver();
        bindPdu.setSystemId(settings.getSystemId());
        bindPdu.setPassword(settings.getPassword());
        // Under the SMPP standard, TON 1 and NPI 1 mean an international number in the ISDN
        // (E.164) plan.
        bindPdu.setAddrTon(1);
        bindPdu.setAddrNpi(1);
        Pdu response = session.open(bindPdu);
        // A non-zero command_status in the bind response means the SMSC refused the bind; the
        // helpers stay initialised but not started, and the caller gets the status in the
        // exception text.
        if (0 != response.getCommandStatus()) {
            MDC.remove();
            throw new Exception("Bind to SMSC failed, error: " +
                    response.getCommandStatus());
        }

        mtHelper.start();
        moHelper.start();

        logger.info("SMPP session with SMSC successfully started.");
        MDC.remove();
    }

    @Override
    public void addServiceStateListener(ServiceStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeServiceStateListener(ServiceStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public long nextSequenceNumber() {
        return session.nextSequenceNumber();
    }

    @Override
    public boolean sendSubmitSm(MtCachedItem cachedItem) throws PduException {
        // The item is cached before the send, so it stays cached when the session returns false
        // and the submit_sm goes to the resend list.
        mtHelper.putToSubmitSmCache(cachedItem);
        if (!session.send(cachedItem.getSubmitSm())) {
            mtHelper.addToResend(cachedItem.getSubmitSm());
            return false;
        }
        logger.trace("{} sent.", cachedItem);
        return true;
    }

    @Override
    public void sendQuery(QuerySm querySm) throws PduException {
        session.send(querySm);
        logger.debug("{} sent.", querySm);
    }

    @Override
    public boolean send(Pdu pdu, SmppServiceListener listener)
            throws PduException {
        // command ids from 0x80000000 up are responses
        if (pdu.getCommandId() < 2147483648L &&
                listener != null) {
            CachedRequest cachedRequest = new CachedRequest(listener);
            if (pdu instanceof SubmitSm) {
                if (((SubmitSm) pdu).getRegisteredDelivery() == 1) {
                    cachedRequest.setResponseRequired(true);
                }
            }
            mtHelper.putToSmscCache(pdu, cachedRequest);
        }
        try {
            boolean successful = session.send(pdu);
            if (!successful) {
                // A false result queues the PDU for resend and keeps its cache entry; the cast
                // assumes every PDU sent here extends AbstractPdu.
                mtHelper.addToResend((AbstractPdu) pdu);
            } else {
                logger.debug("{} sent.", pdu);
            }
            return successful;
        } catch (PduException e) {
            // After an exception the tracking entry is removed, since no response can come for it,
            // and the caller sees the original exception.
            mtHelper.removeFromSmscCache(pdu);
            throw e;
        }
    }

    @Override
    public Connection getSettings() {
        return settings;
    }

    public void stop() {
        // Only the first call acts; listeners hear CLOSING at once, and the wait and close run on
        // a new thread so the caller isn't blocked.
        if (stopping.compareAndSet(false, true)) {
            MDC.put(TAG_NAME);
            logger.info("Stopping SMPP session id={}...", settings.getId());

            for (ServiceStateListener listener : listeners) {
                listener.changed(ServiceState.CLOSING, null);
            }
            new Thread(new Stopper()).start();

            MDC.remove();
        }
    }

    public void close() {
        if (stopped.compareAndSet(false, true)) {
            // The null checks let close run even when start failed before the helpers or the
            // session were created.
            if (mtHelper != null) {
                try {
                    // Helpers are stopped before the session closes, and a JMSException from one
                    // helper is logged so the rest of the shutdown still runs.
                    mtHelper.stop();
                } catch (JMSException e) {
                    logger.error("error occured", e);
                }
            }
            if (moHelper != null) {
                try {
                    moHelper.stop();
                } catch (JMSException e) {
                    logger.error("error occured", e);
                }
            }
            dbConfig.removeTask(configUpdateTask);
            for (ServiceStateListener listener : listeners) {
                listener.changed(ServiceState.CLOSED, null);
            }
            if (session != null) {
                session.close();
            }
            if (mtHelper != null) {
                mtHelper.close();
            }
            if (moHelper != null) {
                moHelper.close();
            }
            // The manager is told last, after the session and both helpers are closed.
            smppServiceManager.onServiceClosed(this);
        }
    }

    public void sendToFinalQueue(MtCachedItem item) throws JMSException {
        mtHelper.endTx(item);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "id=" + settings.getId() +
                ", name=" + settings.getName() +
                '}';
    }

    private class StateListenerImpl implements StateListener {
        @Override
        public void changed(State state, Exception e) {
            MDC.put(TAG_NAME);
            logger.info("SMPP session state changed to {}.",
                    state, e);
            // During shutdown, session changes are logged only. RECONNECTING maps to STOPPED and
            // stops both helpers; any other state maps to STARTED and restarts them, so after a
            // reconnect the helpers resume. DISCONNECTED is still passed to listeners as STARTED
            // but leaves the helpers alone.
            if (!stopping.get()) {
                ServiceState serviceState =
                        State.RECONNECTING == state ?
                                ServiceState.STOPPED : ServiceState.STARTED;
                for (ServiceStateListener listener : listeners) {
                    listener.changed(serviceState, e);
                }
                if (state != State.DISCONNECTED) {
                    try {
                        if (serviceState == ServiceState.STOPPED) {
                            mtHelper.stop();
                            moHelper.stop();
                        } else if (serviceState == ServiceState.STARTED) {
                            mtHelper.start();
                            moHelper.start();
                        }
                    } catch (JMSException | RuntimeException e1) {
                        logger.error("error occured", e1);
                    }
                }
            }
            MDC.remove();
        }
    }

    private class MessageListenerImpl implements MessageListener {
        @Override
        public void received(Pdu pdu) {
            MDC.put(TAG_NAME);
            logger.debug("{} received.", pdu);
            // Responses go straight to the response queue for the MT helper to match.
            if (pdu.getCommandId() >= 2147483648L) {
                try {
                    mtHelper.sendToResponseQueue((AbstractPdu) pdu);
                } catch (JMSException e) {
                    logger.error("error occured", e);
                }
            } else {
                if (pdu instanceof DeliverSm) {
                    DeliverSm deliverSm = (DeliverSm) pdu;
                    // A deliver_sm whose esm_class equals EC_DELIVERY_REP is a delivery receipt
                    // and joins the MT response flow; any other deliver_sm is a mobile-originated
                    // message. A JMS failure is logged and the PDU is not retried here.
                    if (deliverSm.getEsmClass() == EC_DELIVERY_REP) {
                        try {
                            mtHelper.sendToResponseQueue(deliverSm);
                        } catch (JMSException e) {
                            logger.error("error occured. {}", deliverSm, e);
                        }
                    } else {
                        try {
                            moHelper.sendToMoQueue(deliverSm);
                        } catch (JMSException e) {
                            logger.error("error occured. {}", deliverSm, e);
                        }
                    }
                } else {
                    logger.warn("Unexpected {} received.", pdu);
                }
            }

            logger.debug("{}, sequenceNumber={} done.",
                    pdu.getClass().getSimpleName(), pdu.getSequenceNumber());
        }
    }

    private class Stopper implements Runnable {
        @Override
        public void run() {
            long started = System.currentTimeMillis();
            // Polls once a second while the MT helper is alive, up to mtResponseTimeout. For
            // example, with 30000 and a busy helper, close runs after about 30 checks; an
            // interrupt is logged and the loop keeps waiting.
            while (System.currentTimeMillis() - started <
                    mtResponseTimeout && mtHelper.isAlive()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    logger.debug("Stopper thread interrupted.", e);
                }
            }
            close();
        }
    }
}
