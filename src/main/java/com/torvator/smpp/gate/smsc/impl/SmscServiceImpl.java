/*
 * Serves one inbound SMPP session from an SMSC client. A Reader thread parses PDUs from the socket
 * and routes submit_sm and query_sm either to an upstream SmppService, chosen by this SMSC's MT
 * mappings, or, when none matches, to the JMS side through SmscServiceManager; MO traffic enters
 * through the forwardFrom methods and is written back to the client. Sequence numbers and message
 * ids are rewritten in both directions, and the pairs are kept in expiring Cache maps so each
 * response can be routed back with the number its sender used. start launches a single-thread
 * scheduler and the reader; stop waits for pending responses before close releases everything.
 */
package com.torvator.smpp.gate.smsc.impl;

import com.torvator.data.MOResponse;
import com.torvator.smpp.gate.jms.mo.MoRequest;
import com.torvator.smpp.gate.jms.mt.MtRequest;
import com.torvator.smpp.gate.jms.mt.MtRequestPart;
import com.torvator.smpp.gate.jms.mt.MultiMtMerger;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.SmppServiceListener;
import com.torvator.smpp.gate.smpp.SmppServiceManager;
import com.torvator.smpp.gate.smsc.SmscServiceManager;
import com.torvator.smpp.gate.test.SpeedController;
import com.torvator.smpp.gate.util.Cache;
import com.torvator.smpp.gate.util.CacheListener;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.PduParser;
import org.bulatnig.smpp.pdu.impl.DefaultPduParser;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.bulatnig.smpp.pdu.impl.EnquireLink;
import org.bulatnig.smpp.pdu.impl.EnquireLinkResp;
import org.bulatnig.smpp.pdu.impl.GenericNack;
import org.bulatnig.smpp.pdu.impl.QuerySm;
import org.bulatnig.smpp.pdu.impl.QuerySmResp;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;
import org.bulatnig.smpp.pdu.impl.Unbind;
import org.bulatnig.smpp.pdu.impl.UnbindResp;
import org.bulatnig.smpp.pdu.tlv.Tlv;
import org.bulatnig.smpp.util.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmscServiceImpl implements SmscService {
    private static final Logger logger = LoggerFactory.getLogger(SmscServiceImpl.class);
    private final SmscServiceManager smscServiceManager;
    private final Smsc smsc;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /**
     * One listener object is handed to every upstream send, so all upstream responses and requests
     * for this session come back through SmppServiceListenerImpl.process.
     */
    private final SmppServiceListener smppServiceListener = new SmppServiceListenerImpl();
    private final SmppServiceManager smppServiceManager;
    /**
     * Set once by stop; while set, the reader refuses new client requests. stopped is set only by
     * close, which makes close run its body at most once.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final Reader reader;
    private static final String ASCII_CHARSET_NAME = "ASCII";
    private static final String UCS2_CHARSET_NAME = "UTF-16BE";

    /**
     * Keyed by (upstream connection id, upstream sequence number) for submit_sm and query_sm sent
     * upstream; the IdPair value restores the client's sequence number when the response arrives.
     * It is the only cache with ResponseCacheListener attached.
     */
    private final Cache<SequenceNumPair, IdPair> opToPartnerMTMapping = new Cache<>(600000L);
    /**
     * Maps the sequence number given to a PDU sent to the client back to the upstream connection
     * and its original sequence number, so the client's response can be returned upstream.
     */
    private final Cache<Long, SequenceNumPair> partnerToOpMOMapping = new Cache<>(600000L);
    /**
     * Holds only the first part of each JMS-originated MO, keyed by the sequence number sent to
     * the client, to find the JMS service and guid for the reply.
     */
    private final Cache<Long, SmscJmsMoParams> partnerToJmsMOMapping = new Cache<>(600000L);
    /**
     * Maps the client's submit_sm sequence number to the upstream pair; process uses its presence
     * to decide whether to record message id mappings.
     */
    private final Cache<Long, SequenceNumPair> partnerToOpMTMapping = new Cache<>(600000L);
    /**
     * Written only inside the synchronized nextSequenceNumber; volatile lets other threads read
     * the latest value.
     */
    private volatile long sequenceNumber = 0;
    private volatile boolean paused = false;
    private volatile long lastReceived = System.currentTimeMillis();
    private volatile long lastSend;
    /**
     * Both lists start empty and are replaced as a whole under mutex by updateMappings, so readers
     * see either the old list or the new one.
     */
    private List<SmscMoMapping> smscMoMappings = Collections.emptyList();
    private List<SmscMtMapping> smscMtMappings = Collections.emptyList();
    private final SmscMoMappingDao moMappingDao;
    private final SmscMtMappingDao mtMappingDao;
    private Future updaterTask;
    private Future enquireLinkTask;
    /**
     * One thread runs both the mapping reload and the enquire_link check, so the two never
     * overlap.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Maps the local message id given to the client to the upstream connection and upstream
     * message id; processQuerySm reads it.
     */
    private final Cache<String, MessageIdPair> partnerToOpMIDMapping = new Cache<>(600000L);
    /**
     * Reverse of partnerToOpMIDMapping: used to turn upstream message ids in query_sm_resp and
     * delivery receipts into the local id the client knows.
     */
    private final Cache<MessageIdPair, String> opToPartnerMIDMapping = new Cache<>(600000L);
    private volatile long messageIdSeq = 0;
    private final SpeedController speedController;
    private final SmscMtDao smscMtDao;
    private final Object mutex = new Object();
    /**
     * Attached to opToPartnerMTMapping in the constructor; it also supplies the short-message
     * decoding used when MT records are written.
     */
    private final ResponseCacheListener listener = new ResponseCacheListener();
    private final DbConfig dbConfig;
    private final ConfigUpdateTask configUpdateTask;
    private final MultiMtMerger merger;
    /**
     * Both timeouts bound how long Stopper waits for outstanding responses; they start at 600000
     * and are replaced from configuration by configUpdateTask.
     */
    private long mtResponseTimeout = 600000L;
    private long moResponseTimeout = 600000L;



    /**
     * Wires collaborators and registers the configuration task; it does not touch the socket or
     * start threads, which start does.
     */
    public SmscServiceImpl(DbConfig dbConfig, SmscServiceManager smscServiceManager, SmppServiceManager smppServiceManager, Smsc smsc, Socket socket, InputStream in, OutputStream out,
                           SmscMoMappingDao moMappingDao, SmscMtMappingDao mtMappingDao, SmscMoDao smscMoDao, SmscMtDao smscMtDao) {
        this.smscServiceManager = smscServiceManager;
        this.smppServiceManager = smppServiceManager;
        this.smsc = smsc;
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.moMappingDao = moMappingDao;
        this.mtMappingDao = mtMappingDao;
        // The rate limit comes from this SMSC's maximum messages per second and is consulted for
        // each submit_sm.
        speedController = new SpeedController(smsc.getMaxMsgSecond());
        this.smscMtDao = smscMtDao;
        this.reader = new Reader();
        this.dbConfig = dbConfig;
        // Each configuration update resets the TTLs of all six caches and both drain timeouts. The
        // response caches use the response-timeout keys, and the message id and MT transaction
        // caches use tx-ttl; the MT tx-ttl key is shared by three caches.
        this.configUpdateTask = new ConfigUpdateTask() {
            @Override
            public void onUpdate(DbConfig dbConfig) {
                partnerToOpMTMapping.setMaxTimeToLive(Long.valueOf(dbConfig.getItem("smsc.mt.response-timeout").getValue()));
                partnerToOpMOMapping.setMaxTimeToLive(Long.valueOf(dbConfig.getItem("smsc.mo.response-timeout").getValue()));
                partnerToJmsMOMapping.setMaxTimeToLive(Long.valueOf(dbConfig.getItem("smsc.mo.tx-ttl").getValue()));
                opToPartnerMTMapping.setMaxTimeToLive(Long.valueOf(dbConfig.getItem("smsc.mt.tx-ttl").getValue()));
                partnerToOpMIDMapping.setMaxTimeToLive(Long.valueOf(dbConfig.getItem("smsc.mt.tx-ttl").getValue()));
                opToPartnerMIDMapping.setMaxTimeToLive(Long.valueOf(dbConfig.getItem("smsc.mt.tx-ttl").getValue()));
                mtResponseTimeout = Long.valueOf(dbConfig.getItem("smsc.mt.response-timeout").getValue());
                moResponseTimeout = Long.valueOf(dbConfig.getItem("smsc.mo.response-timeout").getValue());

            }
        };
        // The task stays registered until close removes it, so updates keep reaching this session
        // while it runs.
        dbConfig.addTask(configUpdateTask);
        opToPartnerMTMapping.setCacheListener(listener);
        merger = new MultiMtMerger(dbConfig);
    }

    @Override
    public void start() {
        // Starting lastSend at now delays the first enquire_link until at least 20 seconds of
        // silence have passed.
        lastSend = System.currentTimeMillis();
        // The synchronous load makes mappings available before the reader thread starts at the end
        // of this method; the periodic reload runs only after one minute.
        updateMappings();
        updaterTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                MDC.put("smsc");
                try {
                    logger.trace("update mappings started");
                    updateMappings();
                    logger.trace("update mappings finished");
                } finally {
                    MDC.remove();
                }
            }
        }, 1, 1, TimeUnit.MINUTES);
        // Every five seconds, after a five-second delay: when the SMSC is configured to send
        // enquire_link and nothing was sent for 20 seconds, one is sent with a fresh sequence
        // number. For example, a last send at time T triggers an enquire_link on the first tick
        // after T+20s.
        enquireLinkTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (smsc.isSendEnquireLink()) {
                    if (lastSend < (System.currentTimeMillis() - 20000.0)) {
                        try {
                            long seqNum = nextSequenceNumber();
                            EnquireLink enqLink = new EnquireLink();
                            enqLink.setSequenceNumber(seqNum);
                            send(enqLink);
                            lastSend = System.currentTimeMillis();
                            logger.debug("{} sent.", enqLink);
                        } catch (Exception e) {
                            logger.error("error occured", e);
                        }
                    } else {
                        logger.trace("{} lastSend activity is recent", smsc);
                    }
                } else {
                    // Without enquire_link, lastReceived is refreshed on every tick, so the value
                    // getLastReceived reports keeps advancing even when the client is idle.
                    lastReceived = System.currentTimeMillis();
                    logger.trace("{} not requires to receive EnquireLink", smsc);
                }
            }
        }, 5, 5, TimeUnit.SECONDS);
        // The reader thread is the only consumer of the input stream; its name carries the SMSC
        // name.
        new Thread(reader, "SmscSessionReader-" + smsc.getName()).start();
        logger.info("{}.systemId={} started.", getClass().getSimpleName(), smsc.getSystemId());
    }

    @Override
    public void stop() {
        // Only the first call while the session is still open starts a Stopper; later calls, and
        // calls after close, do nothing.
        if (!stopped.get() && stopping.compareAndSet(false, true)) {
            new Thread(new Stopper()).start();
        }
    }

    @Override
    public Smsc getSmsc() {
        return smsc;
    }

    /**
     * Each DeliverSm part gets a fresh local sequence number, and its mapping to (upstream
     * connection, original number) is stored before the send, so a response arriving at once can
     * find it. The PDU's own sequence number is overwritten. Returns the local number of the first
     * part; for parts numbered 7 and 8 upstream that became 41 and 42, it returns 41.
     */
    @Override
    public long forwardFrom(MoRequest moRequest, SmppService service) throws IOException {
        Long firstSmscSeqNum = null;
        for (DeliverSm deliverSm : moRequest.deliverSms) {
            long smscSeqNum = nextSequenceNumber();
            partnerToOpMOMapping.put(smscSeqNum, new SequenceNumPair(service.getSettings().getId(), deliverSm.getSequenceNumber()));
            lastSend = System.currentTimeMillis();
            deliverSm.setSequenceNumber(smscSeqNum);
            send(deliverSm);
            if (firstSmscSeqNum == null) {
                firstSmscSeqNum = smscSeqNum;
            }
            logger.trace("{} forwarded to smsc client", deliverSm);
        }
        // firstSmscSeqNum stays null when moRequest.deliverSms is empty.
        return firstSmscSeqNum;
    }

    /**
     * Only the first part's local sequence number is recorded with the JMS service id and guid, so
     * only that part's deliver_sm_resp produces a JMS reply. Responses to later parts find no
     * mapping and are logged as late. The return value is the request's own sequence number, not a
     * local one.
     */
    @Override
    public long forwardFrom(MoRequest moRequest, String guid, SmscJmsService service) throws IOException {
        boolean saved = false;
        for (DeliverSm deliverSm : moRequest.deliverSms) {
            long smscSeqNum = nextSequenceNumber();
            if (!saved) {
                partnerToJmsMOMapping.put(smscSeqNum, new SmscJmsMoParams(service.getSettings().getId(), guid));
                saved = true;
            }
            deliverSm.setSequenceNumber(smscSeqNum);
            send(deliverSm);
        }
        return moRequest.getSequenceNumber();
    }

    @Override
    public void replyTo(DeliverSmResp deliverSmResp, String guid, SmscJmsMoServiceImpl smscJmsService) throws JMSException {
        // Any non-zero command status from the client becomes SYSTEM_ERROR; for example, status 0
        // gives OK and status 8 gives SYSTEM_ERROR.
        MOResponse.Status status = deliverSmResp.getCommandStatus() == 0 ? MOResponse.Status.OK : MOResponse.Status.SYSTEM_ERROR;
        MOResponse response = new MOResponse(guid, status, null);
        smscJmsService.replyFrom(response, this);
    }

    @Override
    public void replyFrom(SubmitSmResp submitSmResp, SmscJmsMtServiceImpl service) throws IOException {
        send(submitSmResp);
        logger.debug("{} replied.", submitSmResp);
    }

    /**
     * Synchronized because the reader thread, the scheduler thread and upstream listener callbacks
     * all write to the same stream. A write failure closes the whole session before the exception
     * is rethrown. A PduException while building the bytes is logged and swallowed, and nothing is
     * written because the buffer is built before write is called.
     */
    private synchronized void send(Pdu pdu) throws IOException {
        try {
            out.write(pdu.buffer().array());
            out.flush();
            if (logger.isTraceEnabled()) {
                logger.trace("{} <<< {}", smsc.getName(), pdu.buffer().hexDump());
            }
        } catch (IOException e) {
            logger.warn("Inbound SMSC session failure.", e);
            close();
            throw e;
        } catch (PduException e) {
            logger.error("Wrong PDU constructed.", e);
        }
    }

    /**
     * Sequence numbers cycle through 1..2147483647: after 2147483647 the next value is 1, and 0 is
     * never returned. Synchronized so concurrent senders never receive the same number.
     */
    private synchronized long nextSequenceNumber() {
        if (sequenceNumber == Integer.MAX_VALUE) {
            sequenceNumber = 0x01;
        } else {
            sequenceNumber++;
        }
        return sequenceNumber;
    }

    /**
     * The stopped flag lets only the first caller run the teardown; later calls, such as the
     * reader's catch after the socket closes, return at once. Closing the socket last unblocks the
     * reader's blocking read, which then ends its loop.
     */
    private void close() {
        if (this.stopped.compareAndSet(false, true)) {
            if (enquireLinkTask != null) {
                enquireLinkTask.cancel(false);
            }
            if (updaterTask != null) {
                updaterTask.cancel(false);
            }
            executor.shutdownNow();
            // Clearing the flag ends the reader loop after its current PDU; the socket close below
            // ends a read that is still blocked.
            reader.running.set(false);
            smscServiceManager.onServiceClosed(this);
            partnerToOpMTMapping.close();
            opToPartnerMTMapping.close();
            partnerToOpMOMapping.close();
            partnerToOpMIDMapping.close();
            opToPartnerMIDMapping.close();
            partnerToJmsMOMapping.close();
            dbConfig.removeTask(configUpdateTask);
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("Inbound SMSC session close error.", e);
            }
            logger.info("{}.systemId={} stopped.", getClass().getSimpleName(), smsc.getSystemId());
        }
    }

    @Override
    public long getLastReceived() {
        return lastReceived;
    }

    /**
     * Local message ids are counters formatted to at least nine digits, for example 42 gives
     * "000000042". The counter wraps from Long.MAX_VALUE back to 1, and the method is synchronized
     * so that each id is issued once.
     */
    private synchronized String nextSmscMessageId() {
        if (messageIdSeq == Long.MAX_VALUE) {
            messageIdSeq = 0x01;
        } else {
            messageIdSeq++;
        }
        return String.format("%09d", messageIdSeq);
    }

    /**
     * Reading under mutex pairs with updateMappings, which replaces the list reference under the
     * same lock.
     */
    @Override
    public List<SmscMoMapping> getMoMappings() {
        List<SmscMoMapping> smscMoMappings;
        synchronized (mutex) {
            smscMoMappings = this.smscMoMappings;
        }
        return smscMoMappings;
    }

    @Override
    public List<SmscMtMapping> getMtMappings() {
        List<SmscMtMapping> smscMtMappings;
        synchronized (mutex) {
            smscMtMappings = this.smscMtMappings;
        }
        return smscMtMappings;
    }

    /**
     * Accumulates socket bytes in bb until a full PDU is present, parses it, and dispatches by
     * type. Any exception escaping a handler ends the loop through the catch at the end of run and
     * closes the session.
     */
    private class Reader implements Runnable {
        /**
         * At most 250 bytes are read per call; longer PDUs are assembled in bb across reads.
         */
        private final byte[] bytes = new byte[250];
        private final ByteBuffer bb = new ByteBuffer();
        private final PduParser parser = new DefaultPduParser();
        private final AtomicBoolean running = new AtomicBoolean();

        @Override
        public void run() {
            running.set(true);
            try {
                while (running.get()) {
                    MDC.put(smsc.getName());
                    Pdu pdu = receive();
                    lastReceived = System.currentTimeMillis();
                    // enquire_link is answered with the same sequence number even while stopping
                    // or paused, because this branch comes before the pause check.
                    if (pdu instanceof EnquireLink) {
                        EnquireLinkResp response = new EnquireLinkResp();
                        response.setSequenceNumber(pdu.getSequenceNumber());
                        send(response);
                    } else if (pdu instanceof Unbind) {
                        UnbindResp unbindResp = new UnbindResp();
                        unbindResp.setSequenceNumber(pdu.getSequenceNumber());
                        send(unbindResp);
                        close();
                    } else if (pdu instanceof DeliverSmResp) {
                        try {
                            processDeliverSmResp((DeliverSmResp) pdu);
                        } catch (JMSException e) {
                            logger.error("Error occured", e);
                        }
                    } else if (!paused && !stopping.get() || pdu.getCommandId() >= 2147483648L) {
                        if (pdu instanceof SubmitSm) {
                            processSubmitSm((SubmitSm) pdu);
                        } else if(pdu instanceof QuerySm){
                            processQuerySm((QuerySm) pdu);
                        }
                    } else {
                        // A refused request gets its matching response with status 8, the SMPP
                        // system error, and the reader loop then ends.
                        logger.warn("SmscService id={} stopping or paused", smsc.getId());
                        Pdu response = PduResponseFactory.constructResponse(pdu);
                        response.setCommandStatus(8L);
                        send(response);
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("Inbond SMSC session failure.", e);
                close();
            }
        }

        /**
         * Blocks until tryToReadBuffer yields a complete PDU. End of stream raises IOException,
         * which run turns into close.
         */
        private Pdu receive() throws IOException, PduException {
            Pdu pdu = tryToReadBuffer();
            while (pdu == null) {
                int read = in.read(bytes);
                if (read < 0) {
                    throw new IOException("Connection closed by ESME");
                }
                bb.appendBytes(bytes, read);
                pdu = tryToReadBuffer();
            }
            if (logger.isTraceEnabled()) {
                logger.trace(" >>> {}", pdu.buffer().hexDump());
            }
            return pdu;
        }


        /**
         * Responses to MO sent through forwardFrom for an SMPP service are matched first, and the
         * mapping is removed. If none is found, the JMS mapping is looked up without removal, so
         * it stays until its TTL. If neither exists, the response is only logged.
         */
        private void processDeliverSmResp(DeliverSmResp deliverSmResp) throws PduException, IOException, JMSException {
            SequenceNumPair pair = partnerToOpMOMapping.remove(deliverSmResp.getSequenceNumber());

            if (pair == null) {
                SmscJmsMoParams params = partnerToJmsMOMapping.get(deliverSmResp.getSequenceNumber());
                if (params != null) {
                    SmscJmsMoServiceImpl service = smscServiceManager.getSmscMoJmsService(params.smscMoServiceId);
                    replyTo(deliverSmResp, params.guid, service);
                } else {
                    logger.warn("Partner response too late, mapping already removed. {}", deliverSmResp);
                }
                return;
            }
            // When the upstream connection that sent the MO is gone, a response with status 8 is
            // built from the deliver_sm_resp and sent back to the client.
            SmppService smppService = smppServiceManager.get(pair.smppConnId);
            if (smppService == null) {
                logger.warn("SmppService id={} used for request now disconnected {}.", pair.smppConnId, deliverSmResp);
                Pdu response = PduResponseFactory.constructResponse(deliverSmResp);
                response.setCommandStatus(8L);
                send(response);
            } else {
                logger.trace("{} received from smsc client.", deliverSmResp);
                // The upstream sender expects its own sequence number back, so it replaces the
                // local one before forwarding.
                deliverSmResp.setSequenceNumber(pair.cpaSeqNumber);
                if (smppService.send(deliverSmResp, smppServiceListener)) {
                    logger.trace("{} forwarded to {}.", deliverSmResp, smppService);
                }
            }
        }

        /**
         * The client knows only local message ids; the query is rewritten to the upstream
         * connection's message id and a fresh upstream sequence number before forwarding. Every
         * failure path (unknown id, connection gone, send refused) answers the client with status
         * 8.
         */
        private void processQuerySm(QuerySm querySm) throws PduException, IOException {
            MessageIdPair querySmPair = partnerToOpMIDMapping.get(querySm.getMessageId());
            if (querySmPair != null) {
                SmppService smppService = smppServiceManager.get(querySmPair.smppConnId);
                if (smppService != null) {
                    long seqNum = smppService.nextSequenceNumber();
                    SequenceNumPair cpaPair = new SequenceNumPair(smppService.getSettings().getId(), seqNum);
                    IdPair idPair = new IdPair();
                    idPair.smscSeqNum = querySm.getSequenceNumber();
                    // The IdPair holds only the client's sequence number; mappingId stays 0 and
                    // submitSm null, which beforeRemove uses to skip logging.
                    opToPartnerMTMapping.put(cpaPair, idPair);
                    querySm.setSequenceNumber(seqNum);
                    querySm.setMessageId(querySmPair.cpaMessageId);
                    boolean sent = smppService.send(querySm, smppServiceListener);
                    if (!sent) {
                        logger.trace("{} NOT forwarded to {}.", querySm, smppService);
                        // On a refused send the mapping is removed and the client's sequence
                        // number restored, so the error response carries the number the client
                        // used.
                        querySm.setSequenceNumber(opToPartnerMTMapping.remove(cpaPair).smscSeqNum);
                        Pdu response = PduResponseFactory.constructResponse(querySm);
                        response.setCommandStatus(8L);
                        send(response);
                    } else {
                        logger.trace("{} forwarded to {}.", querySm, smppService);
                    }
                } else {
                    logger.debug("No active SmppService found to handle smsc client request {}.", querySm);
                    Pdu response = PduResponseFactory.constructResponse(querySm);
                    response.setCommandStatus(8L);
                    send(response);
                }

            } else {
                logger.warn("No such messageId found in mapping for {}.", querySm);
                Pdu response = PduResponseFactory.constructResponse(querySm);
                response.setCommandStatus(8L);
                send(response);
            }
        }


        /**
         * Throttled submits get status 88 (0x58, the SMPP throttling error). Otherwise the first
         * MT mapping that fits sends the submit upstream; with no mapping, the text is decoded,
         * multipart UDH parts are merged, and the result goes to the JMS side.
         */
        private void processSubmitSm(final SubmitSm submitSm) throws PduException, UnsupportedEncodingException, IOException {
            if (speedController.isTooFast()) {
                logger.warn("SmscService id={} rate exceeded. Actual={}", smsc.getId(), speedController.getRate());
                Pdu response = PduResponseFactory.constructResponse(submitSm);
                response.setCommandStatus(88L);
                send(response);
                logger.trace("{} sent to smsc client.", response);
            } else {
                // The slot is taken in the speed controller before any routing, so submits that
                // fail later still count toward the rate.
                speedController.skipForNext();
                logger.trace("{} received from smsc client.", submitSm);

                // The loop ends at the first mapping listing the source address. Mappings with no
                // short numbers act as catch-alls, and the last one seen before that point wins.
                // For example, with [catch-all A, list containing the sender B], B is chosen; with
                // [B listing another number, catch-all A], A is chosen.
                class Matcher {
                    private SmppService service;
                    private SmscMtMapping mapping;
                    private final int MATCH_LEVEL = -1;
                    private int matchLevel = MATCH_LEVEL;

                    public void match(SubmitSm pdu) {
                        String shortNumber = pdu.getSourceAddr();
                        for (SmscMtMapping smscMtMapping : smscMtMappings) {
                            if (smscMtMapping.getShortNumbers() == null || smscMtMapping.getShortNumbers().isEmpty()) {
                                service = smppServiceManager.get(smscMtMapping.getSmppConnId());
                                mapping = smscMtMapping;
                            } else if (smscMtMapping.getShortNumbers().contains(shortNumber) && matchLevel < 0) {
                                service = smppServiceManager.get(smscMtMapping.getSmppConnId());
                                mapping = smscMtMapping;
                                matchLevel = 0;
                                break;
                            }
                        }
                    }
                }

                Matcher matcher = new Matcher();
                matcher.match(submitSm);
                // A mapping can match while its upstream connection is not currently registered;
                // then service is null and the JMS path is taken.
                if (matcher.service != null) {
                    long seqNum = matcher.service.nextSequenceNumber();
                    SequenceNumPair cpaPair = new SequenceNumPair(matcher.service.getSettings().getId(), seqNum);
                    final long clientSeqNum = submitSm.getSequenceNumber();
                    IdPair idPair = new IdPair();
                    idPair.smscSeqNum = clientSeqNum;
                    idPair.mappingId = matcher.mapping.getId();
                    // Both mappings are stored before the send so the upstream response, which can
                    // arrive on another thread right away, finds them.
                    opToPartnerMTMapping.put(cpaPair, idPair);
                    partnerToOpMTMapping.put(clientSeqNum, cpaPair);
                    submitSm.setSequenceNumber(seqNum);
                    // The original PDU is kept on the IdPair so the MT record written later has
                    // its addresses, text and delivery flag.
                    idPair.submitSm = submitSm;
                    boolean sent = matcher.service.send(submitSm, smppServiceListener);
                    if (!sent) {
                        logger.trace("{} NOT forwarded to {}.", submitSm, matcher.service);
                        partnerToOpMTMapping.remove(clientSeqNum);
                        // On a refused send both mappings are removed and the client's sequence
                        // number restored for the status 8 reply.
                        submitSm.setSequenceNumber(opToPartnerMTMapping.remove(cpaPair).smscSeqNum);
                        Pdu response = PduResponseFactory.constructResponse(submitSm);
                        response.setCommandStatus(8L);
                        send(response);
                    } else {
                        logger.trace("{} forwarded to {}.", submitSm, matcher.service);
                    }
                } else {
                    String text = null;
                    Integer mtSequenceId = null;
                    Byte mtTotalCount = null;
                    Byte mtIndex = null;
                    ByteBuffer shortMessageBuffer = new ByteBuffer(submitSm.getShortMessage());
                    // Only the 6-byte concatenation header is accepted: header length 5, element
                    // id 0, element length 3, then reference, total and index. After these six
                    // removals the buffer holds only the text.
                    if (submitSm.getEsmClass() == SmppService.EC_UDH) {
                        if (shortMessageBuffer.removeByte() != 5 || shortMessageBuffer.removeByte() != 0 || shortMessageBuffer.removeByte() != 3) {
                            // This exception, like the PduException below, escapes processSubmitSm
                            // and closes the session without a response to this submit.
                            throw new IllegalArgumentException("Wrong format of UDH in " + submitSm);
                        }
                        mtSequenceId = shortMessageBuffer.removeByte();
                        // The total is read as a signed byte, so values above 127 become negative
                        // and, like 0, are rejected by the next check.
                        mtTotalCount = (byte) shortMessageBuffer.removeByte();
                        if (mtTotalCount < 0x01) {
                            throw new PduException("Wrong total count=" + mtTotalCount + " of parted messages received. IGNORED!!!");
                        }
                        mtIndex = (byte) shortMessageBuffer.removeByte();
                        logger.debug("Parted MtRequest detected seq_num={}, mo_seq_id={}, total_count={}, index={}.", submitSm.getSequenceNumber(), mtSequenceId, mtTotalCount, mtIndex);
                    }
                    Tlv tlv = null;
                    // data coding 8 is UCS2; TLV 1060 is message_payload
                    if (submitSm.getDataCoding() == 8) {
                        // The message_payload TLV, when present, takes precedence over
                        // short_message for both encodings.
                        if (submitSm.tlvs != null && (tlv = submitSm.tlvs.get(1060)) != null) {
                            text = new String(tlv.getValue(), UCS2_CHARSET_NAME);
                        } else {
                            text = new String(shortMessageBuffer.array(), UCS2_CHARSET_NAME);
                        }
                    } else {
                        if (submitSm.tlvs != null && (tlv = submitSm.tlvs.get(1060)) != null) {
                            text = new String(tlv.getValue(), ASCII_CHARSET_NAME);
                        } else {
                            text = new String(shortMessageBuffer.array(), ASCII_CHARSET_NAME);
                        }
                    }
                    // Long.valueOf throws NumberFormatException for a non-numeric destination; it
                    // escapes this method and closes the session.
                    MtRequest mtRequest = new MtRequest(UUID.randomUUID().toString(), submitSm.getSourceAddr(), Long.valueOf(submitSm.getDestinationAddr()), text, null, true);
                    if (mtRequest.submitSms == null) {
                        mtRequest.submitSms = new LinkedHashSet<>();
                    }
                    mtRequest.submitSms.add(submitSm);
                    if (mtSequenceId != null) {
                        // Parts are held by the merger until all have arrived; earlier parts get
                        // no response here, and only the part that completes the set continues
                        // with the merged request.
                        if (!merger.registerMtRequestPart(new MtRequestPart(mtRequest, mtSequenceId, mtIndex, mtTotalCount))) {
                            logger.debug("MtRequest with sequenceNumber={} is a part of sequence, but not all parts available yet.", mtRequest.getSequenceNumber());
                            return;
                        }
                        mtRequest = merger.mergeMtRequests(mtSequenceId);
                        logger.debug("MtRequest with sequenceNumber={} merged successefully with other parted MtRequests.", mtRequest.getSequenceNumber());
                    }
                    // A null service and any exception from the manager both lead to a status 8
                    // response for this submit.
                    try {
                        SmscJmsService smscJmsService = smscServiceManager.forwardFrom(mtRequest, SmscServiceImpl.this);
                        if (smscJmsService == null) {
                            throw new IllegalArgumentException("SmscJmsService not found to process SubmitSm");
                        }
                    } catch (Exception e) {
                        logger.debug("No suitable SmppService found to handle smsc client request {}.", submitSm);
                        Pdu response = PduResponseFactory.constructResponse(submitSm);
                        response.setCommandStatus(8L);
                        send(response);
                    }
                }
            }
        }

        /**
         * Returns null until the buffer holds the whole PDU. The first four bytes give
         * command_length; for example, 33 with 20 bytes buffered waits for more. The sequence
         * number is read at offset 12 beforehand, so a failed parse can still be answered with a
         * generic_nack carrying it.
         */
        private Pdu tryToReadBuffer() throws IOException {
            if (bb.length() >= 16) { //min pdu size
                long commandLength = bb.readInt();
                if (bb.length() >= commandLength) {
                    long sequenceNumber = bb.readInt(12);
                    try {
                        // removeBytes runs before parse, so a PDU that fails to parse is already
                        // dropped from the buffer and is not retried.
                        return parser.parse(new ByteBuffer(bb.removeBytes((int) commandLength)));
                    } catch (PduException e) {
                        GenericNack nack = new GenericNack();
                        nack.setSequenceNumber(sequenceNumber);
                        send(nack);
                        return null;
                    }
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + getSmsc().getId() + ", name=" + getSmsc().getName() + "}";
    }

    /**
     * Called for each PDU an upstream connection delivers for this session. Responses are matched
     * to the client's request through opToPartnerMTMapping, and their message ids are rewritten;
     * requests such as deliver_sm get a local sequence number and a mapping for the client's
     * reply. Every PDU is then written to the client.
     */
    private class SmppServiceListenerImpl implements SmppServiceListener {
        @Override
        public void process(Pdu pdu, SmppService service) {
            if (pdu.getCommandId() >= 2147483648L) { // response
                // Removing here means a duplicate or late response finds nothing and is dropped
                // with a warning.
                IdPair idPair = opToPartnerMTMapping.remove(new SequenceNumPair(service.getSettings().getId(), pdu.getSequenceNumber()));
                if (idPair == null) {
                    logger.warn("Operator SMSC response too late, mapping already removed.");
                    return;
                }

                if (pdu instanceof SubmitSmResp) {
                    SubmitSmResp submitSmResp = (SubmitSmResp) pdu;
                    String smscMessageId = null;
                    // Only a successful submit_sm_resp gets a local message id. The id pair is
                    // recorded only while the client's sequence number is still in
                    // partnerToOpMTMapping, so later query_sm and delivery receipts can be
                    // translated.
                    if (submitSmResp.getCommandStatus() == 0) {
                        smscMessageId = nextSmscMessageId();
                        MessageIdPair messageIdPair = new MessageIdPair(service.getSettings().getId(), submitSmResp.getMessageId());
                        SequenceNumPair seqPair = partnerToOpMTMapping.get(idPair.smscSeqNum);
                        if (seqPair != null) {
                            partnerToOpMIDMapping.put(smscMessageId, messageIdPair);
                            opToPartnerMIDMapping.put(messageIdPair, smscMessageId);
                        }
                        logger.trace("messageId replaced for SubmitSmResp from {} to {}", messageIdPair.cpaMessageId, smscMessageId);
                    }
                    // The MT record is written for every submit_sm_resp, with a null local id on
                    // failure statuses; a database error is logged and the response is still sent.
                    try {
                        final String shortMessage = listener.getShortMessage(idPair);
                        smscMtDao.insertSmscMts(
                                idPair.mappingId,
                                idPair.smscSeqNum,
                                idPair.submitSm.getSourceAddr(),
                                Long.valueOf(idPair.submitSm.getDestinationAddr()),
                                shortMessage,
                                idPair.submitSm.getRegisteredDelivery() == 1,
                                idPair.submitSm.getSequenceNumber(),
                                submitSmResp.getCommandStatus(),
                                submitSmResp.getMessageId(),
                                smscMessageId);
                    } catch (SQLException | UnsupportedEncodingException e) {
                        logger.error("error occured", e);
                    }
                    if (smscMessageId != null) {
                        submitSmResp.setMessageId(smscMessageId);
                    }
                } else if (pdu instanceof QuerySmResp) {
                    QuerySmResp querySmResp = (QuerySmResp) pdu;
                    String messageId = querySmResp.getMessageId();
                    // If the upstream id is unknown, the lookup returns null and null is set as
                    // the message id.
                    String newMessageId = opToPartnerMIDMapping.get(new MessageIdPair(service.getSettings().getId(), messageId));
                    querySmResp.setMessageId(newMessageId);
                    logger.trace("messageId replaced for QuerySmResp from {} to {}", messageId, newMessageId);
                }
                // Restoring the client's sequence number is done last, after the mapping lookups
                // that use the upstream values.
                pdu.setSequenceNumber(idPair.smscSeqNum);
            } else {
                // Upstream requests get a fresh local sequence number, and the mapping lets the
                // client's response be sent back under the upstream number.
                long smscSeqNum = nextSequenceNumber();
                partnerToOpMOMapping.put(smscSeqNum, new SequenceNumPair(service.getSettings().getId(), pdu.getSequenceNumber()));
                pdu.setSequenceNumber(smscSeqNum);
                if (pdu instanceof DeliverSm) {
                    DeliverSm deliverSm = (DeliverSm) pdu;
                    // Delivery receipts carry the upstream message id; the receipted_message_id
                    // TLV is rewritten to the local id the client was given.
                    if (deliverSm.getEsmClass() == SmppService.EC_DELIVERY_REP && deliverSm.getMessageId() != null) {
                        // TLV 30 is receipted_message_id
                        Tlv tlv = deliverSm.tlvs.get(30);
                        // Any exception, such as a missing TLV or an unknown id, is only traced,
                        // and the receipt is forwarded without the rewrite.
                        try {
                            String newMessageId = opToPartnerMIDMapping.get(new MessageIdPair(service.getSettings().getId(), deliverSm.getMessageId()));
                            tlv.setValue(new ByteBuffer().appendCString(newMessageId).array());
                            deliverSm.tlvs.put(30, tlv);
                            logger.trace("messageId replaced for DeliverSm from {} to {}", deliverSm.getMessageId(), newMessageId);
                        } catch (Exception e) {
                            logger.trace("error occured trying to replace messageId", e);
                        }
                    }
                }
            }
            // The send failure is only logged because send has already closed the session.
            lastSend = System.currentTimeMillis();
            try {
                send(pdu);
            } catch (IOException e) {
                logger.warn("error occured", e);
            }
        }
    }

    /**
     * Attached to opToPartnerMTMapping: before an entry is dropped, a submit_sm whose response
     * never arrived is written as an MT with a lost response.
     */
    private class ResponseCacheListener implements CacheListener<SequenceNumPair, IdPair> {

        Long persistSmscMtWoResponse(IdPair idPair) throws SQLException, UnsupportedEncodingException {
            String shortMessage = getShortMessage(idPair);
            return smscMtDao.insertSmscMtsRespLost(
                    idPair.mappingId,
                    idPair.smscSeqNum,
                    idPair.submitSm.getSourceAddr(),
                    Long.valueOf(idPair.submitSm.getDestinationAddr()),
                    shortMessage,
                    idPair.submitSm.getRegisteredDelivery() == 1,
                    idPair.submitSm.getSequenceNumber());
        }

        /**
         * Returns null for a null or empty short_message; data coding 8 is decoded as UTF-16BE and
         * every other coding as ASCII.
         */
        private String getShortMessage(IdPair idPair) throws UnsupportedEncodingException {
            String shortMessage = null;
            if (idPair.submitSm.getShortMessage() != null && idPair.submitSm.getShortMessage().length > 0) {
                if (idPair.submitSm.getDataCoding() != 8) {
                    ByteBuffer buf = new ByteBuffer(idPair.submitSm.getShortMessage());
                    shortMessage = new String(buf.array(), ASCII_CHARSET_NAME);
                } else {
                    ByteBuffer buf = new ByteBuffer(idPair.submitSm.getShortMessage());
                    shortMessage = new String(buf.array(), UCS2_CHARSET_NAME);
                }
            }
            return shortMessage;
        }

        /**
         * Returns true to let removal proceed, or false when writing the record fails.
         */
        @Override
        public boolean beforeRemove(SequenceNumPair key, IdPair value) {
            try {
                if (value.submitSm != null) { // query_sm entries hold no submit_sm: no MT to log
                    persistSmscMtWoResponse(value);
                }
                return true;
            } catch (SQLException | UnsupportedEncodingException e) {
                logger.error("error occured", e);
                return false;
            }
        }
    }

    /**
     * Identifies a request on a specific upstream connection; equality needs both the sequence
     * number and the connection id. For example, connection 3 with sequence number 10 hashes to
     * 29*(29*7+10)+3 = 6180.
     */
    private class SequenceNumPair {
        private long cpaSeqNumber;
        private long smppConnId;

        public SequenceNumPair(long smppConnId, long cpaSeqNum) {
            this.smppConnId = smppConnId;
            this.cpaSeqNumber = cpaSeqNum;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 29 * hash + (int) (this.cpaSeqNumber ^ (this.cpaSeqNumber >>> 32));
            hash = 29 * hash + (int) (this.smppConnId ^ (this.smppConnId >>> 32));
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final SequenceNumPair other = (SequenceNumPair) obj;
            if (this.cpaSeqNumber != other.cpaSeqNumber) {
                return false;
            }
            if (this.smppConnId != other.smppConnId) {
                return false;
            }
            return true;
        }

    }

    /**
     * For submit_sm entries all three fields are set; for query_sm entries mappingId stays 0 and
     * submitSm stays null.
     */
    private class IdPair {
        private long smscSeqNum;
        private long mappingId;
        private SubmitSm submitSm;
    }

    /**
     * Polls once a second until no MT request has been waiting longer than mtResponseTimeout and
     * no MO longer than moResponseTimeout, or until the session closes by itself, then calls
     * close. With both at 600000, it waits at most ten minutes.
     */
    private class Stopper implements Runnable {
        @Override
        public void run() {
            long started = System.currentTimeMillis();
            while (!stopped.get() && ((System.currentTimeMillis() - started < mtResponseTimeout && !opToPartnerMTMapping.isEmpty())
                    || (System.currentTimeMillis() - started < moResponseTimeout && !partnerToOpMOMapping.isEmpty()))) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    logger.debug("Stopper thread interrupted.", e);
                }
            }
            close();
        }
    }

    /**
     * Both lists are loaded inside mutex so getters never see the new MO list with the old MT
     * list. On SQLException the previous lists stay in use.
     */
    private void updateMappings() {
        try {
            synchronized (mutex) {
                smscMoMappings = moMappingDao.getMappings(smsc.getId());
                smscMtMappings = mtMappingDao.getMappings(smsc.getId());
            }
        } catch (SQLException e) {
            logger.error("error occured", e);
        }
    }

    /**
     * Identifies an upstream message id on a specific connection; two null ids on the same
     * connection are equal, matching hashCode, which uses 0 for null.
     */
    private class MessageIdPair {
        private long smppConnId;
        private String cpaMessageId;

        public MessageIdPair(long smppConnId, String cpaMessageId) {
            this.smppConnId = smppConnId;
            this.cpaMessageId = cpaMessageId;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 59 * hash + (int) (this.smppConnId ^ (this.smppConnId >>> 32));
            hash = 59 * hash + (this.cpaMessageId != null ? this.cpaMessageId.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MessageIdPair other = (MessageIdPair) obj;
            return this.smppConnId == other.smppConnId && (this.cpaMessageId != null && this.cpaMessageId.equals(other.cpaMessageId) || (this.cpaMessageId == null && other.cpaMessageId == null));
        }
    }

}
