/*
 * Keeps one JmsMoService per active JMS MO connection, keyed by connection id, and rebuilds that
 * set at start and then every minute from JmsMoConnectionDao. Each incoming MoRequest from an SMPP
 * service is routed to the best-matching mapping of a service bound to the same SMPP connection.
 * The outcome (no mapping, send failed, answered immediately) is wrapped in a MoCachedItem and put
 * on the manager's own JMS queue. FinalQueueMessageListener consumes that queue and turns each
 * item into one MoDao write, keeping database work off the SMPP path. setSmppServiceManager must
 * be called before start, and process rejects requests until start has finished.
 */
package com.torvator.smpp.gate.jms.mo;

import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.db.dao.JmsMoConnectionDao;
import com.torvator.smpp.gate.db.dao.JmsMoMappingDao;
import com.torvator.smpp.gate.db.dao.MoDao;
import com.torvator.smpp.gate.jms.JmsMoServiceManager;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.jms.JmsWrapper;
import com.torvator.smpp.gate.jms.impl.CommonJMSService;
import com.torvator.smpp.gate.jms.impl.JmsMoConnection;
import com.torvator.smpp.gate.jms.mo.recovery.MoResponseAckResender;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.SmppServiceManager;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.XmlConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.jsmpp.util.HexUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents {@link JmsMoService} container, which can create and start all MO JMS Services
 * for the active connections returned by {@link JmsMoConnectionDao}.
 * <p>Periodical {@link java.util.concurrent.ScheduledExecutorService executor task} updates all {@link JmsMoService} instances each minute.
 */
public class JmsMoServiceManagerImpl implements JmsMoServiceManager {
    static final private Logger logger = LoggerFactory.getLogger(JmsMoServiceManagerImpl.class);

    static public final int INITIALIZATION_TIMEOUT = 30000;
    /**
     * Sentinel for "nothing matched yet". A short-number-only match raises it to 0 and a prefix
     * match raises it to the prefix length. A catch-all mapping leaves it at -1.
     */
    public static final int INIT_MATCH_LEVEL = -1;

    /**
     * Not final because it is injected through the setter after construction. It must be set
     * before start, since createAndStartService dereferences it.
     */
    private SmppServiceManager smppServiceManager;
    private final JmsMtServiceManager jmsMtServiceManager;
    private final JmsMoConnectionDao jmsMoConnectionDao;
    private final MoDao moDao;
    private final JmsMoMappingDao mappingDao;
    private final MoResponseAckResender moResponseAckResender;
    private final XmlConfig config;
    private final DbWrapper cache;
    private final JmsWrapper broker;
    private final DbConfig dbConfig;
    private Future updaterTask;
    /**
     * Concurrent map because the updater thread adds and closes services while SMPP threads
     * iterate it during routing. Entries are removed only in onServiceClosed.
     */
    private final Map<Long,JmsMoService> jmsMoServices = new ConcurrentHashMap<Long, JmsMoService>();

    private final String TAG_NAME = "jmsmo";
    /**
     * Broker connection owned by this manager. The same queue has both the producer and the
     * consumer, so items sent by sendToFinalQueue come back to FinalQueueMessageListener.
     */
    private final String connectionName = "jmsmomanager";
    private final String queueName = "jmsmomanager_queue";

    /**
     * Gates routing. It is set true only as the last step of start and false as the first step of
     * close.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Only stores collaborators. No broker connection or service is created until start.
     */
    public JmsMoServiceManagerImpl(final XmlConfig config, final DbConfig dbConfig, final JmsMtServiceManager jmsMtServiceManager, final JmsMoConnectionDao jmsMoConnectionDao, final MoDao moDao, final JmsMoMappingDao moServiceMappingDao, final MoResponseAckResender resender, final DbWrapper cache, final JmsWrapper broker) throws JMSException {
        this.jmsMtServiceManager = jmsMtServiceManager;
        this.jmsMoConnectionDao = jmsMoConnectionDao;
        this.moDao = moDao;
        mappingDao = moServiceMappingDao;
        moResponseAckResender = resender;
        this.config = config;
        this.dbConfig = dbConfig;
        this.cache = cache;
        this.broker = broker;
    }

    private void dumpSmppToDisc(DeliverSm pdu, long smppConnId) throws FileNotFoundException, IOException, PduException {
        File dir = new File(config.getString("backup.path"), String.valueOf(smppConnId));
        dir.mkdirs();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String fileName = sdf.format(new Date()) + "-" + pdu.getSequenceNumber() + ".xml";
        FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
        String hex = HexUtil.conventBytesToHexString(pdu.buffer().array());
        try {
            fos.write(hex.getBytes("UTF-8"));
        } finally {
            fos.close();
        }
    }

    @Override
    public void process(MoRequest moRequest, long createTime, SmppService smppService) throws JMSException {
        sendMoRequestWithDeliverySmResp(moRequest, smppService);
    }

    @Override
    public void start() throws Exception {
        MDC.put(TAG_NAME);
        logger.info("Starting {}", getClass().getSimpleName());
        startOrUpdateJmsServices();
        broker.createDirectConnection(connectionName);
        broker.createProducer(connectionName,queueName);
        broker.createConsumer(connectionName,queueName,new FinalQueueMessageListener());
        broker.startConnection(connectionName);
        moResponseAckResender.start(this);

        // First update runs one minute after start, then once per minute. Exceptions are caught
        // inside run because an uncaught one would stop a ScheduledExecutorService from running
        // the task again.
        updaterTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    MDC.put(TAG_NAME);
                    logger.trace("update services started");
                    startOrUpdateJmsServices();
                    logger.trace("update services finished");
                } catch (Exception e) {
                    logger.error("error occured",e);
                } finally {
                    MDC.remove();
                }
            }
        }, 1, 1, TimeUnit.MINUTES);

        logger.info("{} successfully started.", getClass().getSimpleName());
        started.set(true);
        MDC.remove();
    }

    @Override
    public void stop() {
        MDC.put(TAG_NAME);
        for (JmsMoService service : jmsMoServices.values()) {
            service.stop();
        }
        try {
            broker.stopConnection(connectionName);
        } catch (JMSException e) {
            logger.error("error occured",e);
        }
        MDC.remove();
    }

    @Override
    public void close() {
        MDC.put(TAG_NAME);
        // Cleared first so routing calls arriving during teardown fail fast instead of using
        // closing services.
        started.set(false);
        if (updaterTask != null && !updaterTask.isCancelled()) {
            // cancel(false) does not interrupt a running update; shutdownNow on the next line then
            // interrupts whatever the executor is still running.
            updaterTask.cancel(false);
        }
        executor.shutdownNow();
        moResponseAckResender.stop();
        // Iterating the ConcurrentHashMap while closed services remove themselves through
        // onServiceClosed does not throw, because its iterators are weakly consistent.
        for (JmsMoService service : jmsMoServices.values()) {
            service.close();
        }
        try {
            broker.closeConnection(connectionName);
        } catch (JMSException e) {
            logger.error("error occured",e);
        }
        MDC.remove();
    }

    @Override
    public Collection<JmsMoService> getAll() {
        // Returns a snapshot copy, so callers see a fixed list while the updater keeps changing
        // the map.
        return new ArrayList<JmsMoService>(jmsMoServices.values());
    }

    /**
     * Closes every service whose connection id no longer appears in the DAO list. The entry itself
     * is not removed here, only closed; removal goes through onServiceClosed.
     */
    private void checkRemoved(Collection<JmsMoConnection> jmsMos) {
        Iterator<Map.Entry<Long,JmsMoService>> it = jmsMoServices.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long,JmsMoService> entry = it.next();
            boolean exist = false;
            for (JmsMoConnection jmsConnection: jmsMos) {
                if (entry.getKey().equals(jmsConnection.getId())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                entry.getValue().close();
            }
        }
    }

    /**
     * For each DAO connection there are three cases. If it is active and has no service, a service
     * is created. If it is active but its settings no longer equal the service's connection, the
     * old service is closed, and a fresh one is created on a later pass once the old entry has
     * left the map. If it is inactive, any existing service is closed.
     */
    private void checkExisting(Collection<JmsMoConnection> jmsMos) {
        for (JmsMoConnection jmsConnection : jmsMos) {
            JmsMoService jmsService = jmsMoServices.get(jmsConnection.getId());
            if (jmsConnection.isActive()) {
                if (jmsService == null) {
                    createAndStartService(jmsConnection);
                } else if (!jmsConnection.equals(jmsService.getJmsMoConnection())) {
                    jmsService.close();
                }
            } else {
                if (jmsService != null) {
                    jmsService.close();
                }
            }
        }
    }

    /**
     * Synchronized because start and the scheduled task both call it. Removed connections are
     * handled before existing ones.
     */
    private synchronized void startOrUpdateJmsServices() throws Exception {
        final List<JmsMoConnection> jmsMos = jmsMoConnectionDao.getAll();
        checkRemoved(jmsMos);
        checkExisting(jmsMos);
    }
    /**
     * If the SMPP connection has no SmppService yet, nothing is stored, so the next minute's pass
     * tries again. A service enters the map only after start succeeds; on failure it is closed and
     * left out.
     */
    private void createAndStartService(JmsMoConnection jmsMoConnection) {
        SmppService smppService = smppServiceManager.get(jmsMoConnection.getSmppConnectionId());
        if (smppService != null) {
            final JmsMoService jmsService = new JmsMoServiceImpl(dbConfig, this, jmsMtServiceManager, jmsMoConnection, smppService, moDao, mappingDao, cache);
            try {
                jmsService.start();
                jmsMoServices.put(jmsMoConnection.getId(), jmsService);
            } catch (Exception e) {
                logger.error(getClass().getSimpleName() + " startup failed: {}.", jmsMoConnection, e);
                jmsService.close();
            }
        } else {
            logger.warn("{} for {} not created because SmppService unavailable. Please set up ACTIVE SmppConnection", getClass().getSimpleName(), jmsMoConnection);
        }
    }

    /**
     * Picks one mapping among the services bound to the request's SMPP connection. A mapping with
     * short numbers must list the destination or it is skipped. A short-number match without
     * prefixes scores 0. Prefixes are compared case-insensitively and score their length; only a
     * strictly longer score replaces the current pick, so ties keep the first found. A mapping
     * with neither list is taken only while the score is still -1 and leaves it there. For
     * example, with text "Help me", prefixes "he" (2) and "help" (4) beat a short-number-only
     * mapping (0) and a catch-all (-1).
     */
    private void sendMoRequestWithDeliverySmResp(final MoRequest moRequest, SmppService smppService) throws JMSException {
        if (!started.get()) {
            throw new JMSException("JmsMoServiceManager is not started yet");
        }

        JmsMoService matchedMoService = null;
        JmsMoMapping matchedMoMapping = null;
        int maxMatchLevel = INIT_MATCH_LEVEL;
        for (JmsMoService moService : jmsMoServices.values()) {
            if (moService.getJmsMoConnection().getSmppConnectionId() == smppService.getSettings().getId()) {
                moMappingLoop: for (JmsMoMapping moMapping : moService.getMappings()) {
                    if (moMapping.getShortNumbers() != null && !moMapping.getShortNumbers().isEmpty()) {
                        boolean shortNumberOk = false;
                        for (String shortNumber : moMapping.getShortNumbers()) {
                            // Assignment inside the condition: after the loop shortNumberOk is
                            // true only if a short number matched, since any match leaves the
                            // loop.
                            if (shortNumberOk = shortNumber.equals(moRequest.getDestination())) {
                                if (moMapping.getPrefixes() == null || moMapping.getPrefixes().isEmpty()) {
                                    if (maxMatchLevel < 0) {
                                        matchedMoService = moService;
                                        matchedMoMapping = moMapping;
                                        maxMatchLevel = 0;
                                    }
                                    // Short number matched and there are no prefixes to refine the
                                    // score, so the rest of this mapping is skipped.
                                    continue moMappingLoop;
                                }
                                // Short number matched and prefixes exist, so shortNumberOk stays
                                // true and the mapping falls through to the prefix test.
                                break;
                            }
                        }
                        if (!shortNumberOk) {
                            continue;
                        }
                    }
                    if (moMapping.getPrefixes() != null && !moMapping.getPrefixes().isEmpty()) {
                        final String lcText = moRequest.getText().toLowerCase();
                        for (String prefix : moMapping.getPrefixes()) {
                            if (lcText.startsWith(prefix.toLowerCase()) && maxMatchLevel < prefix.length()) {
                                matchedMoService = moService;
                                matchedMoMapping = moMapping;
                                maxMatchLevel = prefix.length();
                            }
                        }
                    } else if (maxMatchLevel < 0) {
                        matchedMoService = moService;
                        matchedMoMapping = moMapping;
                    }
                }
            }
        }

        if (matchedMoService != null && matchedMoMapping != null) {
            logger.debug("MoRequest sequenceNumber={} is successfully routed to mapping_id={}", moRequest.getSequenceNumber(), matchedMoMapping.getId());
            // In immediate mode deliver_sm_resp goes to the SMSC before the JMS send, and the item
            // is queued whether the send succeeds or fails. If it fails, the item is flagged and
            // the JMSException rethrown after queuing.
            if (matchedMoMapping.getResponseMode() == JmsMoMapping.SEND_RESPONSE_IMMEDIATELY) {
                sendDeliverSmRespImmediately(smppService, moRequest);
                MoCachedItem item = new MoCachedItem();
                item.setMoMappingId(matchedMoMapping.getId());
                item.setMoRequest(moRequest);
                item.setWaitForResponse(false);
                item.setSmppServiceId(smppService.getSettings().getId());
                try {
                    matchedMoService.sendJmsMoRequest(moRequest, matchedMoMapping);
                } catch (JMSException e) {
                    item.setRequestSentFailed(true);
                    sendToFinalQueue(item);
                    throw e;
                }
                sendToFinalQueue(item);
            } else {
                // In the other mode nothing is queued on success. An item is queued here only to
                // record a failed send before rethrowing.
                try {
                    matchedMoService.sendJmsMoRequest(moRequest, matchedMoMapping);
                } catch (JMSException e) {
                    logger.error("error occured",e);
                    MoCachedItem item = new MoCachedItem();
                    item.setMoMappingId(matchedMoMapping.getId());
                    item.setMoRequest(moRequest);
                    item.setWaitForResponse(false);
                    item.setRequestSentFailed(true);
                    item.setSmppServiceId(smppService.getSettings().getId());
                    sendToFinalQueue(item);
                    throw e;
                }
            }
        } else {
            // No mapping matched. The item is recorded as not mapped, and each deliver_sm part is
            // handed to CommonJMSService.handleException with the SMPP service.
            MoCachedItem item = new MoCachedItem();
            item.setNoMatchedMapping(true);
            item.setMoRequest(moRequest);
            item.setSmppServiceId(smppService.getSettings().getId());
            sendToFinalQueue(item);
            logger.warn("No MoService found to process MoRequest seq_num={}, source={}, destination={}, text={}, IGNORED!"
                    , moRequest.getSequenceNumber(), moRequest.getSource(), moRequest.getDestination(), moRequest.getText());
            for (final DeliverSm deliverSm : moRequest.deliverSms) {
                CommonJMSService.handleException(deliverSm,smppService);
            }
        }
    }

    private void sendDeliverSmRespImmediately(SmppService smppService, final MoRequest moRequest) {
        // One DeliverSmResp per deliver_sm part of the request, carrying that part's sequence
        // number so the SMSC can pair them. A send failure is only logged, so the remaining parts
        // are still answered and routing continues to the JMS send.
        for (final DeliverSm deliverSm : moRequest.deliverSms) {
            final DeliverSmResp deliverSmResp = new DeliverSmResp();
            deliverSmResp.setSequenceNumber(deliverSm.getSequenceNumber());
            try {
                smppService.send(deliverSmResp,null);
                logger.debug("DeliverSmResp sent to CPA for MoRequest sequenceNumber={}.", moRequest.getSequenceNumber());
            } catch (PduException e) {
                logger.error("DeliverSmResp sending failed. MoRequest sequenceNumber={}.", moRequest.getSequenceNumber(), e);
            }
        }
    }

    @Override
    public void onServiceClosed(JmsMoService service) {
        // Identity check on the current map entry, so a replaced service closing late cannot
        // remove its successor registered under the same id.
        if (service == jmsMoServices.get(service.getJmsMoConnection().getId())) {
            jmsMoServices.remove(service.getJmsMoConnection().getId());
        }
    }

    @Override
    public void setSmppServiceManager(SmppServiceManager smppServiceManager) {
        this.smppServiceManager = smppServiceManager;
    }

    @Override
    public void sendToFinalQueue(MoCachedItem item) throws JMSException {
        // The item is consumed asynchronously by FinalQueueMessageListener in this same manager.
        broker.sendJms(queueName,item);
    }

    /**
     * Flags are tested in a fixed precedence, and the first true one decides the single write. The
     * order is: no mapping, send failed, immediate (not waiting for a response), response lost
     * (waiting but no response), update an existing row when id is set, otherwise a full insert.
     * For example, an item with waitForResponse false and requestSentFailed true goes to
     * insertSendFailed.
     */
    private void handle(MoCachedItem item) {
        try {
            if (item.isNoMatchedMapping()) {
                moDao.insertNotMapped(item.getMoRequest(),item.getSmppServiceId());
            } else if (item.isRequestSentFailed()) {
                moDao.insertSendFailed(item.getMoRequest(),item.getSmppServiceId(),item.getMoMappingId());
            } else if (!item.isWaitForResponse()) {
                moDao.insertImmediate(item.getMoRequest(),item.getSmppServiceId(),item.getMoMappingId());
            } else if (item.getMoResponse()==null) {
                moDao.insertResponseLost(item.getMoRequest(), item.getSmppServiceId(), item.getMoMappingId());
            } else if (item.getId() != null) {
                moDao.updateDelayed(item.getId(), item.getMoResponse(), item.getMoResponseAck(), item.isResendAck());
            } else {
                moDao.insertFull(item.getMoRequest(), item.getMoResponse(), item.getMoResponseAck(), item.getSmppServiceId(), item.getMoMappingId(), item.isResendAck());
            }
        } catch (SQLException e) {
            logger.error("error occured",e);
            try {
                // On a database error the listener thread sleeps, then requeues the item. It keeps
                // cycling until a write succeeds, and is dropped only if the sleep is interrupted
                // or the requeue itself fails.
                Thread.sleep(CommonJMSService.TIMEOUT_SESSION_BLOCKED);
                sendToFinalQueue(item);	//stored at a later try
            } catch (InterruptedException | JMSException e1) {
                logger.error("error occured",e1);
            }
        }
    }

    /**
     * Consumer of the final queue. Messages that are not ObjectMessages, or whose content is not a
     * MoCachedItem, are ignored. JMS and runtime errors are logged and not rethrown.
     */
    public class FinalQueueMessageListener implements MessageListener {

        @Override
        public void onMessage(final Message msg) {
            if (msg instanceof ObjectMessage) {
                try {
                    final Object content = ObjectMessage.class.cast(msg).getObject();
                    if (content instanceof MoCachedItem) {
                        final MoCachedItem item = (MoCachedItem)content;
                        handle(item);
                    }
                } catch (JMSException | RuntimeException e) {
                    logger.error("error occured",e);
                }
            }
        }
    }
}
