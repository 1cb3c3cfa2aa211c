/*
 * Runs an embedded SMPP server for inbound SMSC accounts and routes messages between those
 * sessions, operator SMPP connections and JMS queues. A SocketAcceptor thread authenticates each
 * bind_transceiver and registers the new SmscService in sessions, grouped by account id. Three
 * tasks on one scheduled thread run each minute: one stops idle sessions, one stops sessions of
 * accounts not returned by the database, and one starts, restarts or closes JMS services so they
 * match their stored connection settings. Operator MOs go through process, which picks the
 * best-matching MO mapping; JMS MOs go through forwardFrom, which splits long text into
 * concatenated deliver_sm parts; MTs from sessions go to a JMS service, and each routed message is
 * written through a DAO. stop relies on the socket and acceptor created in start, so start must
 * run first.
 */
package com.torvator.smpp.gate.smsc.impl;

import ch.qos.logback.classic.pattern.LRUCache;

import com.torvator.data.MORequest;
import com.torvator.smpp.gate.jms.mo.MoRequest;
import com.torvator.smpp.gate.jms.mt.MtRequest;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.SmppServiceManager;
import com.torvator.smpp.gate.smsc.SmscServiceManager;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.XmlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.jms.JMSException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.BindTransceiver;
import org.bulatnig.smpp.pdu.impl.BindTransceiverResp;
import org.bulatnig.smpp.pdu.impl.DefaultPduParser;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.util.ByteBuffer;
import org.jsmpp.util.HexUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmscServiceManagerImpl implements SmscServiceManager {

    private static final Logger logger = LoggerFactory.getLogger(SmscServiceManagerImpl.class);

    private final int port;

    /**
     * Shared source for picking one of an account's sessions at random; java.util.Random may be
     * called from several threads.
     */
    private final Random r = new Random();

    /**
     * Milliseconds, used both as the socket read timeout while a bind is awaited and as the total
     * time allowed for the bind PDU to arrive.
     */
    private final int bindTimeout;

    /**
     * Passed to every SmscServiceImpl when it is created at bind time, so each session keeps the
     * value this field held when it was bound.
     */
    private SmppServiceManager smppServiceManager;

    private final SmscDao smscDao;

    private ServerSocket serverSocket;

    private SocketAcceptor socketAcceptor;

    /**
     * Account id to that account's bound sessions. The lists are CopyOnWriteArrayList, are created
     * and filled under a lock on this map, and stay in the map when emptied, so every reader here
     * skips empty lists.
     */
    private final Map<Long, List<SmscService>> sessions = new ConcurrentHashMap<>();

    /**
     * Source MSISDN to the id returned by the remote lookup, so a number is fetched once until the
     * LRU cache evicts it; capacity comes from mo.comverse-cache-size.
     */
    private final LRUCache<Long, Long> comverseCache;

    private final XmlConfig config;

    private final SmscMoDao smscMoDao;

    private final SmscMtDao smscMtDao;

    private final SmscJmsMtDao smscJmsMtDao;

    private final SmscJmsMoDao smscJmsMoDao;

    //MO mappings for SMSCs
    private final SmscMoMappingDao smscMoMappingDao;

    //MT mappings for SMSCs
    private final SmscMtMappingDao smscMtMappingDao;

    private final SmscJmsMoConnDao smscJmsMoConnDao;

    private final SmscJmsMtConnDao smscJmsMtConnDao;

    private final SmscJmsMoMappingDao smscJmsMoMappingDao;

    private final SmscJmsMtMappingDao smscJmsMtMappingDao;

    private final DbConfig dbConfig;

    private Future updaterTask;

    private Future dbCheckerTask;

    private Future activityTask;

    static final String ASCII_CHARSET_NAME = "ASCII";

    static final String UCS2_CHARSET_NAME = "UTF-16BE";

    /**
     * Matches text made only of 7-bit ASCII characters, the empty string included; the result
     * picks ASCII or UTF-16BE encoding and the part size.
     */
    private final Pattern asciiPattern = Pattern.compile("[\\p{ASCII}]*");

    private static final String ASCII_PATTERN = "[\\p{ASCII}]*";

    /**
     * Single-part limits in characters, 160 for ASCII and 70 for UCS2; a longer text is cut into
     * parts 10 characters shorter, which leaves room for the 6-byte concatenation header.
     */
    private static final int MAX_SINGLE_ASCII_MESSAGE_LENGTH = 160;

    private static final int MAX_SINGLE_UCS2_MESSAGE_LENGTH = 70;

    // header (16) + system_id (16) + password (9) + system_type (13)
    // + interface_version (1) + addr_ton (1) + addr_npi (1) + address_range (41)
    private static final long MAX_BIND_PDU_LENGTH = 98;


    /**
     * Running MT JMS services keyed by connection id; only SmscJmsServiceUpdater puts or removes
     * entries, while forwardFrom and the getters only read.
     */
    private final Map<Long, SmscJmsMtServiceImpl> smscMtJmsServices = new ConcurrentHashMap<>();

    private final Map<Long, SmscJmsMoServiceImpl> smscMoJmsServices = new ConcurrentHashMap<>();

    /**
     * Supplies the reference number shared by all parts of one split MO; only its low 8 bits reach
     * the header, so values repeat after 256 split messages.
     */
    private AtomicInteger seriesCounter = new AtomicInteger(1);

    /**
     * A single thread runs all three periodic tasks, so they never run at the same time as each
     * other.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Reads port, bind timeout and cache size from config and keeps the DAOs; no socket, thread or
     * task is opened until start.
     */
    public SmscServiceManagerImpl(DbConfig dbConfig, XmlConfig config, SmscDao accountDao, SmscMoMappingDao smscMoMappingDao,
                                  SmscMtMappingDao smscMtMappingDao, SmscMtDao smscMtDao, SmscMoDao smscMoDao,
                                  SmscJmsMoConnDao smscJmsMoConnDao, SmscJmsMtConnDao smscJmsMtConnDao,
                                  SmscJmsMtDao smscJmsMtDao, SmscJmsMoDao smscJmsMoDao,
                                  SmscJmsMoMappingDao smscJmsMoMappingDao, SmscJmsMtMappingDao smscJmsMtMappingDao) {
        this.config = config;
        port = config.getInt("smsc.port");
        bindTimeout = config.getInt("smsc.bindTimeout");
        smscDao = accountDao;
        this.smscMoMappingDao = smscMoMappingDao;
        this.smscMtMappingDao = smscMtMappingDao;
        this.smscMoDao = smscMoDao;
        this.smscMtDao = smscMtDao;
        this.smscJmsMoConnDao = smscJmsMoConnDao;
        this.smscJmsMtConnDao = smscJmsMtConnDao;
        this.smscJmsMoMappingDao = smscJmsMoMappingDao;
        this.smscJmsMtMappingDao = smscJmsMtMappingDao;
        this.smscJmsMtDao = smscJmsMtDao;
        this.smscJmsMoDao = smscJmsMoDao;
        comverseCache = new LRUCache<>(config.getInt("mo.comverse-cache-size"));
        this.dbConfig = dbConfig;
    }

    /**
     * Binds the server socket before the acceptor thread starts, so accept always has a socket.
     * Each periodic task first runs one minute after start and then every minute. A port already
     * in use makes the ServerSocket constructor throw IOException before any thread or task
     * exists.
     */
    @Override
    public void start() throws IOException {
        logger.info("Starting embedded SMSC on port {} with bindTimeout {} ms...", port, bindTimeout);
        serverSocket = new ServerSocket(port);
        socketAcceptor = new SocketAcceptor();

        new Thread(socketAcceptor, "SmscSocketAcceptor").start();
        activityTask = executor.scheduleAtFixedRate(new ActivityChecker(), 1L, 1L, TimeUnit.MINUTES);
        dbCheckerTask = executor.scheduleAtFixedRate(new DbChecker(), 1L, 1L, TimeUnit.MINUTES);
        updaterTask = executor.scheduleAtFixedRate(new SmscJmsServiceUpdater(), 1L, 1L, TimeUnit.MINUTES);
        logger.info("Embedded SMSC successfully started.");
    }

    /**
     * Cancels the periodic tasks, then sets the acceptor's stop flag before closing the server
     * socket: closing makes the blocked accept throw, and the cleared flag keeps the acceptor from
     * treating that as a failure and calling stop again. Bound sessions are asked to stop only
     * after new connections can no longer arrive.
     */
    @Override
    public void stop() {
        MDC.put("smsc");
        logger.info("Stopping embedded SMSC...");
        if (dbCheckerTask != null) {
            dbCheckerTask.cancel(false);
        }

        if (activityTask != null) {
            activityTask.cancel(false);
        }

        if (updaterTask != null) {
            updaterTask.cancel(false);
        }

        executor.shutdownNow();

        socketAcceptor.stop();
        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.warn("ServerSocket closed with error.", e);
        }

        logger.info("SMSC stopped accepting new connections. Scheduling existing connections to stop.");
        // The session lists are copy-on-write, so this loop is not disturbed if a session is
        // removed from its list while others are being stopped.
        for (List<SmscService> sessionList : sessions.values()) {
            for (SmscService session : sessionList) {
                session.stop();
            }
        }

        logger.info("SMSC stopped.");
    }

    /**
     * Takes the same lock as the acceptor's registration so a removal cannot interleave with
     * creating or filling the account's list; the emptied list itself stays in the map.
     */
    @Override
    public void onServiceClosed(SmscService session) {
        Long accountId = session.getSmsc().getId();
        synchronized (sessions) {
            List<SmscService> sessionList = sessions.get(accountId);
            if (sessionList != null) {
                sessionList.remove(session);
            }
        }
        logger.info("Inbound SMSC session stopped.");
    }

    /**
     * Returns one live session of the account chosen at random, spreading traffic across several
     * binds of the same account, or null when the account has none or all have closed.
     */
    @Override
    public SmscService getSmscService(long id) {
        List<SmscService> sessionList = sessions.get(id);
        if (sessionList != null) {
            sessionList = new ArrayList<>(sessionList); // a snapshot: a session may close meanwhile
        }
        if (sessionList != null && !sessionList.isEmpty()) {
            return sessionList.get(r.nextInt(sessionList.size()));
        } else {
            return null;
        }
    }

    @Override
    public SmscJmsMoServiceImpl getSmscMoJmsService(long id) {
        return smscMoJmsServices.get(id);
    }

    @Override
    public SmscJmsMtServiceImpl getSmscMtJmsService(long id) {
        return smscMtJmsServices.get(id);
    }

    /**
     * Routes an MO taken from a JMS queue to an inbound SMSC session. Mappings of every MO JMS
     * service are tried in map order, and the first matching mapping whose account has a live
     * session receives the message. The finally block writes one record per call, with a null
     * mappingId when nothing matched or the text was null, and a null seqNum when nothing was
     * forwarded or forwarding threw.
     */
    @Override
    public SmscService forwardFrom(MORequest moRequest, SmscJmsMoServiceImpl jmsService) throws UnsupportedEncodingException, IOException {
        Long mappingId = null;
        Long seqNum = null;
        try {
            for (SmscJmsMoServiceImpl moJmsService : smscMoJmsServices.values()) {
                for (SmscJmsMoMapping mapping : moJmsService.getMappings()) {
                    // Only mappings owned by the connection of the service being scanned apply; a
                    // null or empty short number list acts as a wildcard for any short number.
                    if ((moJmsService.getSettings().getId() == mapping.getJmsConnId()) &&
                            ((mapping.getShortNumbers() == null) ||
                                    (mapping.getShortNumbers().isEmpty()) ||
                                    (mapping.getShortNumbers().contains(moRequest.getShortNumber())))) {
                        SmscService smscService = getSmscService(mapping.getSmscId());
                        if (smscService != null) {
                            // The DeliverSm parts built below are attached to this request through
                            // its deliverSms field and handed to the session with it.
                            MoRequest request = new MoRequest(moRequest.getMsisdn(), moRequest.getShortNumber(),
                                    moRequest.getText(), null, 0, new Date());

                            if (moRequest.getText() != null) {
                                // mappingId is only set for requests with text; the null-text
                                // branch below leaves it null in the stored record.
                                mappingId = mapping.getId();

                                //if more than 1 request should be sent we need to split according to GSM short messaging protocol restrictions
                                boolean ascii = asciiPattern.matcher(moRequest.getText()).matches();
                                // Example: a 400-char ASCII text exceeds 160, so partSize is 150
                                // and totalCount is ceil(400/150)=3, giving parts of 150, 150 and
                                // 100 chars. A 130-char non-ASCII text exceeds 70, so partSize is
                                // 60 and totalCount is 3, giving 60, 60 and 10. Exactly 160 ASCII
                                // or 70 non-ASCII chars still go as one part.
                                boolean split = false;
                                int totalCount = 1;
                                int partSize = 0;
                                if (ascii) {
                                    if (MAX_SINGLE_ASCII_MESSAGE_LENGTH < moRequest.getText().length()) {
                                        split = true;
                                        // The length is taken as a double so that Math.ceil rounds
                                        // a partial last part up instead of integer division
                                        // dropping it.
                                        double d = 1d * moRequest.getText().length();
                                        partSize = MAX_SINGLE_ASCII_MESSAGE_LENGTH - 10;
                                        totalCount = (int) Math.ceil(d / (MAX_SINGLE_ASCII_MESSAGE_LENGTH - 10));
                                    }
                                } else {
                                    if (MAX_SINGLE_UCS2_MESSAGE_LENGTH < moRequest.getText().length()) {
                                        split = true;
                                        double d = 1d * moRequest.getText().length();
                                        partSize = MAX_SINGLE_UCS2_MESSAGE_LENGTH - 10;
                                        totalCount = (int) Math.ceil(d / (MAX_SINGLE_UCS2_MESSAGE_LENGTH - 10));
                                    }
                                }
                                logger.debug("length={}, ascii={}, split={}, totalCount={}, partSize={}",
                                        moRequest.getText().length(), ascii, split, totalCount, partSize);
                                // Single part: no header and no esm_class change; ASCII text goes
                                // as plain bytes, other text as UTF-16BE with data_coding 8. An
                                // empty text matches the ASCII pattern and yields one DeliverSm
                                // with an empty body.
                                if (!split) {
                                    //message fits into a single part
                                    DeliverSm deliverSm = new DeliverSm();
                                    deliverSm.setDestinationAddr(moRequest.getShortNumber());
                                    deliverSm.setSourceAddr(String.valueOf(moRequest.getMsisdn()));
                                    deliverSm.setSourceAddrNpi(1);
                                    deliverSm.setSourceAddrTon(1);
                                    deliverSm.setDestAddrNpi(1);
                                    deliverSm.setDestAddrTon(3);

                                    if (null == request.deliverSms) {
                                        request.deliverSms = new LinkedHashSet<>();
                                    }

                                    if (ascii) {
                                        deliverSm.setShortMessage(moRequest.getText().getBytes(ASCII_CHARSET_NAME));
                                    } else {
                                        deliverSm.setDataCoding(8);
                                        deliverSm.setShortMessage(moRequest.getText().getBytes(UCS2_CHARSET_NAME));
                                    }
                                    request.deliverSms.add(deliverSm);

                                } else {
                                    // need 2+ messages
                                    byte serie = (byte) Math.abs((byte) seriesCounter.incrementAndGet());
                                    // All parts share one serie value and the same totalCount,
                                    // while index counts 1, 2, 3 so the receiver can put them back
                                    // in order. The loop consumes sb from the front until it is
                                    // empty, so the last part holds whatever remains.
                                    StringBuilder sb = new StringBuilder(moRequest.getText());
                                    byte index = 1;
                                    while (sb.length() > 0) {
                                        //split into parts
                                        DeliverSm deliverSm = new DeliverSm();
                                        deliverSm.setDestinationAddr(moRequest.getShortNumber());
                                        deliverSm.setSourceAddr(String.valueOf(moRequest.getMsisdn()));
                                        deliverSm.setSourceAddrNpi(1);
                                        deliverSm.setSourceAddrTon(1);
                                        deliverSm.setDestAddrNpi(1);
                                        deliverSm.setDestAddrTon(3);

                                        // Marks the body as starting with the user data header
                                        // appended next, using the flag constant from SmppService.
                                        deliverSm.setEsmClass(SmppService.EC_UDH);
                                        ByteBuffer bodyBuf = new ByteBuffer();

                                        // concatenation UDH: length, IEI, IE length, reference, total parts, part number
                                        bodyBuf.appendByte(5).appendByte(0).appendByte(3).appendByte(serie).appendByte(totalCount).appendByte(index);

                                        // ASCII part: 6 header bytes plus up to 150 one-byte
                                        // chars, so at most 156 bytes.
                                        if (ascii) {
                                            int min = Math.min(sb.length(), partSize);
                                            byte[] body = sb.subSequence(0, min).toString().getBytes(ASCII_CHARSET_NAME);
                                            bodyBuf.appendBytes(body);
                                            deliverSm.setShortMessage(bodyBuf.array());
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("body array = {}", HexUtil.conventBytesToHexString(bodyBuf.array()));
                                            }
                                            sb.delete(0, min);
                                        } else {
                                            // UCS2 part: up to 60 chars at 2 bytes each in
                                            // UTF-16BE, so at most 6 + 120 = 126 bytes.
                                            deliverSm.setDataCoding(8);
                                            int min = sb.length() > partSize ? partSize : sb.length();
                                            byte[] body = sb.subSequence(0, min).toString().getBytes(UCS2_CHARSET_NAME);
                                            bodyBuf.appendBytes(body);

                                            deliverSm.setShortMessage(bodyBuf.array());
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("body array = {}", HexUtil.conventBytesToHexString(bodyBuf.array()));
                                            }
                                            sb.delete(0, min);
                                        }

                                        if (null == request.deliverSms) {
                                            request.deliverSms = new LinkedHashSet<>();
                                        }
                                        logger.debug("DeliverSm part created {}", deliverSm);
                                        request.deliverSms.add(deliverSm);
                                        index++;
                                    }
                                }

                                // The session's sequence number is kept for the record written in
                                // finally; returning at once means only one mapping ever handles
                                // the MO.
                                seqNum = smscService.forwardFrom(request, moRequest.getGuid(), jmsService);
                                return smscService;
                            } else {
                                // A null text still yields one DeliverSm with addresses but no
                                // short_message, so the matched session is reached anyway.
                                logger.warn("Text is null in {}", moRequest);
                                request.deliverSms = new LinkedHashSet<>();
                                DeliverSm deliverSm = new DeliverSm();
                                deliverSm.setDestinationAddr(moRequest.getShortNumber());
                                deliverSm.setSourceAddr(String.valueOf(moRequest.getMsisdn()));
                                deliverSm.setSourceAddrNpi(1);
                                deliverSm.setSourceAddrTon(1);
                                deliverSm.setDestAddrNpi(1);
                                deliverSm.setDestAddrTon(3);
                                request.deliverSms.add(deliverSm);
                                seqNum = smscService.forwardFrom(request, moRequest.getGuid(), jmsService);

                                return smscService;
                            }
                        } else {
                            // No live session for this mapping's account: the loop moves on to the
                            // next mapping rather than failing the MO.
                            logger.warn("No active SmscService with id={} found for {}", moJmsService.getSettings().getId(), moRequest);
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, thrown exceptions included; an SQLException here is only logged,
            // so it cannot replace the forwarding result or the exception already in flight.
            try {
                smscJmsMoDao.insertJmsMo(mappingId, moRequest.getText(), moRequest.getMsisdn(), moRequest.getShortNumber(), seqNum, moRequest.getGuid());
            } catch (SQLException e) {
                logger.error("Error occured. {}", moRequest, e);
            }
        }
        return null;
    }

    /**
     * Sends an MT received from an inbound session to the first MT JMS service with a mapping for
     * that session's account whose short numbers are null, empty or contain the MT source.
     * shortMessage, mappingId and uuid are set only after the JMS send returns, so the record
     * written in finally holds nulls for them when nothing matched or the send threw.
     */
    @Override
    public SmscJmsMtServiceImpl forwardFrom(MtRequest mtRequest, SmscService smscService) throws JMSException, UnsupportedEncodingException {
        String shortMessage = null;
        Long mappingId = null;
        String uuid = null;
        try {
            for (SmscJmsMtServiceImpl mtJmsService : smscMtJmsServices.values()) {
                for (SmscJmsMtMapping mapping : mtJmsService.getMappings()) {
                    if ((smscService.getSmsc().getId() == mapping.getSmscId()) &&
                            ((mapping.getShortNumbers() == null) ||
                                    (mapping.getShortNumbers().isEmpty()) ||
                                    (mapping.getShortNumbers().contains(mtRequest.getSource())))) {
                        uuid = mtJmsService.forwardFrom(mtRequest, mtRequest.getSequenceNumber(), smscService);
                        shortMessage = mtRequest.getText();
                        mappingId = mapping.getId();
                        return mtJmsService;
                    }
                }
            }
        } finally {
            try {
                smscJmsMtDao.insertJmsMt(mappingId, shortMessage, mtRequest.getSource(), mtRequest.getDestination(), mtRequest.getSequenceNumber(), uuid);
            } catch (SQLException e) {
                logger.error("Error occured. {}", mtRequest, e);
            }
        }
        return null;
    }

    /**
     * Chooses where an operator MO goes. For each account one random live session is taken and its
     * MO mappings for this SMPP connection are scored: a short-number-only match scores 0, a text
     * prefix match scores the prefix length, and a mapping with neither filter is taken only while
     * nothing has been chosen. The highest score wins and on a tie the first found stays. Example:
     * for text "BAL 5", prefixes "b" and "Bal" score 1 and 3, so the "Bal" mapping wins.
     */
    @Override
    public SmscService process(MoRequest moRequest, SmppService smppService) throws IOException {
        SmscService matchedMoService = null;
        SmscMoMapping matchedMoMapping = null;
        int maxMatchLevel = -1;
        for (List<SmscService> sessionList : sessions.values()) {
            sessionList = new ArrayList<>(sessionList); // a snapshot: a session may close meanwhile
            if (sessionList.isEmpty()) {
                continue;
            }
            SmscService session = sessionList.get(r.nextInt(sessionList.size()));
            session_mapping:
            for (SmscMoMapping mapping : session.getMoMappings()) {
                // Mappings belonging to other SMPP connections never apply to this MO.
                if (smppService.getSettings().getId() != mapping.getSmppConnId()) {
                    continue;
                }
                // With short numbers given, the destination must equal one exactly. A match on a
                // mapping without prefixes scores 0 and ends that mapping; with prefixes the inner
                // loop breaks and the prefix check below must still pass.
                if (mapping.getShortNumbers() != null && !mapping.getShortNumbers().isEmpty()) {
                    boolean shortNumberOk = false;
                    for (String shortNumber : mapping.getShortNumbers()) {
                        shortNumberOk = shortNumber.equals(moRequest.getDestination());
                        if (shortNumberOk) {
                            if (mapping.getPrefixes() == null || mapping.getPrefixes().isEmpty()) {
                                // The remote lookup runs only when this candidate could actually
                                // win, so mappings already beaten cost no request.
                                if (maxMatchLevel < 0 && isComverseAccepted(moRequest.getSource(), mapping.getComverseIds())) {
                                    matchedMoService = session;
                                    matchedMoMapping = mapping;
                                    maxMatchLevel = 0;
                                }
                                continue session_mapping;
                            }
                            break;
                        }
                    }
                    if (!shortNumberOk) {
                        continue;
                    }
                }
                if (mapping.getPrefixes() != null && !mapping.getPrefixes().isEmpty()) {
                    // Prefixes are compared case-insensitively against the start of the text;
                    // every matching prefix of the mapping is tried, so a longer one in the same
                    // mapping can raise the level further.
                    String lowerText = moRequest.getText().toLowerCase();
                    for (String prefix : mapping.getPrefixes()) {
                        if (lowerText.startsWith(prefix.toLowerCase())) {
                            if (maxMatchLevel < prefix.length()) {
                                if (isComverseAccepted(moRequest.getSource(), mapping.getComverseIds())) {
                                    matchedMoService = session;
                                    matchedMoMapping = mapping;
                                    maxMatchLevel = prefix.length();
                                }
                            } else {
                                logger.trace("Mapping with greater matchLevel already found {}.", matchedMoMapping);
                            }
                        }
                    }
                } else {
                    // Mapping without short numbers or prefixes: taken only while maxMatchLevel is
                    // still -1.
                    if (maxMatchLevel < 0 && isComverseAccepted(moRequest.getSource(), mapping.getComverseIds())) {
                        matchedMoService = session;
                        matchedMoMapping = mapping;
                    }
                }
            }
        }
        if (matchedMoService != null) {
            logger.debug("Matched {}, {} for {}. Match level={}", matchedMoService, matchedMoMapping, moRequest, maxMatchLevel);
            Long operatorSeqNum = moRequest.getSequenceNumber(); // read before forwardFrom renumbers the parts
            long seqNum = matchedMoService.forwardFrom(moRequest, smppService);
            try {
                // The record pairs the operator's sequence number with the one forwardFrom
                // returned; a database failure is only logged and the routed session is still
                // returned.
                smscMoDao.insertSmscMo(matchedMoMapping.getId(),
                        operatorSeqNum, moRequest.getSource(), moRequest.getDestination(), moRequest.getText(), seqNum);
            } catch (SQLException e) {
                logger.error("Error occured. {}", moRequest, e);
            }
        } else {
            logger.trace("No matched Smsc found for {}.", moRequest);
        }
        return matchedMoService;
    }

    // comverseIds is empty or has comverseId acceptable by smpp
    private boolean isComverseAccepted(long sourceMsisdn, Set<Long> acceptedIds) throws IOException {
        // A null or empty accepted set lets every sender through without a lookup. Otherwise the
        // id comes from the cache or, on a miss, from getComverseId, whose IOException,
        // IllegalStateException or NumberFormatException propagate out through process.
        if ((acceptedIds == null) || (acceptedIds.isEmpty())) {
            return true;
        }

        Long comverseId = null;
        logger.trace("Checking comverse for {}.", sourceMsisdn);
        comverseId = comverseCache.get(sourceMsisdn);
        if (null == comverseId) { //not found - request from comverse api
            comverseId = getComverseId(String.valueOf(sourceMsisdn));
            comverseCache.put(sourceMsisdn, comverseId);
        }
        return ((null != comverseId) && (acceptedIds.contains(comverseId)));
    }

    /**
     * Get the entity's body.
     */
    private String getHttpBody(HttpEntity responseEntity) throws IOException {
        // An empty body is turned into null so the caller treats it as a failed lookup.
        String body = EntityUtils.toString(responseEntity);
        if (body.isEmpty()) {
            return null;
        }
        return body;
    }

    /**
     * Builds the lookup URL by replacing %msisdn% in the configured template with the source
     * number and sends one GET with a new client. A positive credit-system.http-timeout sets both
     * connect and read timeouts in milliseconds; zero or less keeps the client defaults. Only
     * status 200 with a non-empty body that parses as a long gives a result; every other outcome
     * throws.
     */
    private long getComverseId(String source) throws IOException {
        int timeout = config.getInt("credit-system.http-timeout");
        String url = config.getString("credit-system.comverse-api");
        // A missing URL throws an unchecked exception, so any MO reaching a mapping with accepted
        // ids fails in process rather than being routed.
        if (null == url) {
            throw new IllegalStateException("Can not find comverse api URL in config. Ignored.");
        }
        url = url.replace("%msisdn%", source);
        logger.debug("Url for comverse http request=" + url + " with timeout=" + timeout);
        final DefaultHttpClient client = new DefaultHttpClient();

        final HttpGet httpget = new HttpGet(url);

        if (timeout > 0) {
            final HttpParams params = new BasicHttpParams();
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
            httpget.setParams(params);
        }
        try {
            final HttpResponse httpResponse = client.execute(httpget);

            if (null == httpResponse) {
                logger.error("Comverse's HTTP response IS NULL for request=" + url);
                throw new IllegalStateException("Comverse's HTTP response IS NULL for request=" + url);
            }

            final int httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            if (HttpStatus.SC_OK != httpStatusCode) {
                logger.error("HTTP request to Comverse failed with error code=" + httpStatusCode + " for request=" + url);
                throw new IllegalStateException("HTTP request to Comverse failed with error code=" + httpStatusCode + " for request=" + url);
            }

            final HttpEntity responseEntity = httpResponse.getEntity();
            if (null == responseEntity) {
                logger.error("Comverse HTTP response status code = 200, but HttpEntity IS NULL for request=" + url);
                throw new IllegalStateException("Comverse HTTP response status code = 200, but HttpEntity IS NULL for request=" + url);
            }

            final String httpBody = getHttpBody(responseEntity);

            if (null != httpBody) { //response body were found
                return Long.parseLong(httpBody);
            } else {
                throw new IllegalStateException("Empty response for url=" + url);
            }
        } finally {
            // Each lookup builds its own client, so its connection manager is shut down on every
            // path, including the thrown ones.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Each minute aligns the running JMS services with the stored connection settings, MT first
     * and then MO.
     */
    private class SmscJmsServiceUpdater implements Runnable {

        /**
         * Closes and drops each running MT service whose settings equal none of the loaded
         * connections, as decided by the connection type's equals. Removing from the
         * ConcurrentHashMap while iterating its values is allowed; the iteration may or may not
         * see those removals.
         */
        private void checkRemovedMt(Collection<SmscJmsMtConn> conns) {
            for (SmscJmsService smscJmsService : smscMtJmsServices.values()) {
                //removed JMS connection - close its service
                boolean exists = false;
                for (SmscJmsMtConn conn : conns) {
                    if (smscJmsService.getSettings().equals(conn)) {
                        exists = true;
                    }
                }
                if (!exists) {
                    smscJmsService.stop();
                    smscJmsService.close();
                    smscMtJmsServices.remove(smscJmsService.getSettings().getId());
                }
            }
        }

        /**
         * For each loaded connection: an active one without a service gets a new started service,
         * put in the map only after start succeeds, so a JMSException leaves it absent and the
         * next run tries again. An inactive one has any running service stopped, closed and
         * dropped.
         */
        private void checkExistingMt(Collection<SmscJmsMtConn> conns) {

            for (SmscJmsMtConn conn : conns) {
                SmscJmsMtServiceImpl service = smscMtJmsServices.get(conn.getId());
                if (conn.isActive()) {
                    if (service == null) {
                        //new JMS connection found - start its service
                        try {
                            service = new SmscJmsMtServiceImpl(dbConfig, SmscServiceManagerImpl.this, conn, smscJmsMtMappingDao);
                            service.start();
                            smscMtJmsServices.put(conn.getId(), service);
                        } catch (JMSException e) {
                            logger.error("error occured", e);
                        }
                    } else {

                        if (!service.getSettings().equals(conn)) {
                            //settings changed - close the service, it is re-created on the next run
                            service.stop();
                            service.close();
                            smscMtJmsServices.remove(conn.getId());
                        }
                    }
                } else {
                    if (service != null) {
                        service.stop();
                        service.close();
                        smscMtJmsServices.remove(conn.getId());
                    }
                }
            }
        }

        /**
         * Same rule as checkRemovedMt, applied to the MO services.
         */
        private void checkRemovedMo(Collection<SmscJmsMoConn> conns) {
            for (SmscJmsService service : smscMoJmsServices.values()) {
                //removed JMS connection - close its service
                boolean exists = false;
                for (SmscJmsMoConn conn : conns) {
                    if (service.getSettings().equals(conn)) {
                        exists = true;
                    }
                }
                if (!exists) {
                    service.stop();
                    service.close();
                    smscMoJmsServices.remove(service.getSettings().getId());
                }
            }
        }

        /**
         * Same handling as checkExistingMt, applied to MO connections.
         */
        private void checkExistingMo(Collection<SmscJmsMoConn> conns) {

            for (SmscJmsMoConn conn : conns) {
                SmscJmsMoServiceImpl service = smscMoJmsServices.get(conn.getId());
                if (conn.isActive()) {
                    if (service == null) {
                        //new JMS connection found - start its service
                        try {
                            service = new SmscJmsMoServiceImpl(SmscServiceManagerImpl.this, conn, smscJmsMoMappingDao);
                            service.start();
                            smscMoJmsServices.put(conn.getId(), service);
                        } catch (JMSException e) {
                            logger.error("error occured", e);
                        }
                    } else {

                        if (!service.getSettings().equals(conn)) {
                            //settings changed - close the service, it is re-created on the next run
                            service.stop();
                            service.close();
                            smscMoJmsServices.remove(conn.getId());
                        }
                    }
                } else {
                    if (service != null) {
                        service.stop();
                        service.close();
                        smscMoJmsServices.remove(conn.getId());
                    }
                }
            }
        }

        /**
         * The removal pass runs before the existing-connection pass, so a service dropped there is
         * started again in the same run if its connection is still loaded and active. An
         * SQLException from the MO load leaves the MT changes already made.
         */
        private void updateServices() throws SQLException {
            Collection<SmscJmsMtConn> mtJmsConns = smscJmsMtConnDao.getSettings();

            checkRemovedMt(mtJmsConns);

            checkExistingMt(mtJmsConns);

            Collection<SmscJmsMoConn> moJmsConns = smscJmsMoConnDao.getSettings();

            checkRemovedMo(moJmsConns);

            checkExistingMo(moJmsConns);
        }

        /**
         * Catching SQLException and RuntimeException keeps the task scheduled, since an exception
         * escaping a scheduleAtFixedRate task cancels its later runs. The MDC is cleared in
         * finally because the same thread also runs the other tasks.
         */
        @Override
        public void run() {
            try {
                MDC.put("smsc");
                logger.trace("update services started.");
                updateServices();
                logger.trace("update services finished.");
            } catch (SQLException | RuntimeException e) {
                logger.error("Closing connection", e);
            } finally {
                MDC.remove();
            }
        }
    }

    @Override
    public void setSmppServiceManager(SmppServiceManager manager) {
        smppServiceManager = manager;
    }

    /**
     * Accepts TCP connections one at a time and reads and answers each bind on this thread before
     * the next accept. The loop ends when accept throws: with running still true that is a failure
     * and the whole manager is stopped, otherwise it is the expected result of stop closing the
     * socket.
     */
    private class SocketAcceptor implements Runnable {

        /**
         * volatile so the value written by stop on another thread is seen by the accept loop.
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            try {
                while (running) {
                    MDC.put("smsc");

                    // accepting new TCP connection
                    Socket socket = serverSocket.accept();
                    try {
                        // The read timeout lets readBindRequest check elapsed time between reads;
                        // a bindTimeout of 0 would make these reads wait without limit.
                        socket.setSoTimeout(bindTimeout);
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();
                        // The response starts with failure status 13, so every exit before success
                        // replies with it unless a database error changes it to 8.
                        Pdu bindResponse = new BindTransceiverResp();
                        // Assume expecteation of bind message(s) fail.
                        bindResponse.setCommandStatus(13);
                        // Try receive and process bind message.
                        try {
                            // Try read request.
                            Pdu pdu = readBindRequest(in);
                            // Only bind_transceiver is accepted; any other PDU gets the failure
                            // reply without the request's sequence number copied.
                            if (!(pdu instanceof BindTransceiver)) {
                                throw new Exception("BindTransceiver expected, but received " + pdu.getClass().getName() + ".");
                            }
                            BindTransceiver bind = (BindTransceiver) pdu;
                            bindResponse.setSequenceNumber(bind.getSequenceNumber());
                            // Try check credentials.
                            try {
                                // Both system id and password are passed to the DAO, and a null
                                // result rejects the bind.
                                Smsc smsc = smscDao.get(bind.getSystemId(), bind.getPassword());
                                if (smsc == null) {
                                    throw new Exception("Provided account not found. systemId=" + bind.getSystemId());
                                }
                                logger.info("Bind request from {}.", smsc.getName());
                                // Check account is active.
                                if (!smsc.isActive()) {
                                    throw new Exception("Account is inactive.");
                                }
                                // Create inbound session.
                                SmscService session = null;
                                // Creation and registration share the lock used by
                                // onServiceClosed. The timeout is reset to 0 so the session's own
                                // reads wait without limit once bound.
                                synchronized (sessions) {
                                    socket.setSoTimeout(0);
                                    session = new SmscServiceImpl(dbConfig, SmscServiceManagerImpl.this, smppServiceManager, smsc, socket, in, out, smscMoMappingDao, smscMtMappingDao, smscMoDao, smscMtDao);
                                    List<SmscService> sessionList = sessions.get(smsc.getId());
                                    if (sessionList == null) {
                                        sessionList = new CopyOnWriteArrayList<>();
                                        sessions.put(smsc.getId(), sessionList);
                                    }
                                    sessionList.add(session);
                                }
                                MDC.put(smsc.getName());
                                // Reply with success.
                                bindResponse.setCommandStatus(0);
                                // The success reply is written before session.start, so the client
                                // receives bind_resp before any traffic from the session.
                                ByteBuffer resp = bindResponse.buffer();
                                if (logger.isTraceEnabled()) {
                                    logger.trace("<<< {}", resp.hexDump());
                                }
                                out.write(resp.array());
                                // Start session.
                                session.start();
                                logger.info("Inbound SMSC session successfully started.");
                            } catch (SQLException e) {
                                // A database failure replaces the status with 8 and is rethrown so
                                // the handler below sends that reply.
                                bindResponse.setCommandStatus(8);
                                logger.error("SMSC account checking failed.", e);
                                throw e;
                            }
                        } catch (Exception e) {
                            // Writes whatever status bindResponse holds at this point, then
                            // rethrows so the outer handler logs and closes the socket; if the
                            // connection is already broken this write throws as well, which
                            // reaches the same close.
                            ByteBuffer resp = bindResponse.buffer();
                            if (logger.isTraceEnabled()) {
                                logger.trace("<<< {}", resp.hexDump());
                            }
                            out.write(resp.array());
                            throw e;
                        }
                    } catch (Exception e) {
                        logger.warn("Inboun SMPP session creation failed.", e);
                        try {
                            socket.close();
                        } catch (IOException e1) {
                            logger.debug("Inboun TCP connection close failed.", e1);
                        }
                    }
                }
            } catch (IOException e) {
                if (running) {
                    logger.error("ServerSocket accept failed.", e);
                    SmscServiceManagerImpl.this.stop();
                }
            }
        }

        /**
         * Reads until the buffer holds the 16-byte header and at least the length returned by
         * bb.readInt, the command length. Once the header is in, a length above 98 is rejected
         * before reading more. Data arrives in 250-byte chunks; a read timeout is tolerated until
         * more than bindTimeout has passed since the call began, and end of stream throws
         * IOException. Example: bindTimeout 5000 and a silent client: a read waits about 5 s, and
         * once elapsed time exceeds 5000 ms the bind is rejected.
         */
        private Pdu readBindRequest(InputStream in) throws Exception {
            long started = System.currentTimeMillis();
            // Read PDU from TCP stream.
            ByteBuffer bb = new ByteBuffer();
            byte[] bytes = new byte[250];
            while (bb.length() < 16 || bb.length() < bb.readInt()) {
                if (bb.length() >= 16) {
                    long commandLength = bb.readInt();
                    if (commandLength > MAX_BIND_PDU_LENGTH) {
                        throw new Exception("Bind PDU length " + commandLength + " exceeds " + MAX_BIND_PDU_LENGTH + ".");
                    }
                }
                try {
                    int read = in.read(bytes);
                    if (read < 0) {
                        throw new IOException("Connection closed by client.");
                    }
                    bb.appendBytes(bytes, read);
                } catch (SocketTimeoutException e) {
                    if (System.currentTimeMillis() - started > bindTimeout) {
                        throw new Exception("Bind request timeout.");
                    }
                }
            }
            logger.trace(">>> {}", bb.hexDump());
            // Parse PDU to concerete class.
            try {
                // Parse errors are wrapped with a hex dump of the bytes received, which ends up in
                // the warning log.
                return new DefaultPduParser().parse(bb);
            } catch (PduException e) {
                throw new Exception("Bind PDU parsing failed: " + bb.hexDump() + ".", e);
            }
        }

        /**
         * Only clears the flag; a blocked accept returns once stop on the manager closes the
         * server socket.
         */
        void stop() {
            running = false;
        }
    }

    /**
     * Each minute stops every session whose last received time, compared with
     * System.currentTimeMillis, is more than 30000 ms old. Example: checked at time T, a session
     * last heard at T-31000 is stopped while one at T-29000 is kept. The copy-on-write lists are
     * iterated directly, so removals during the loop do not disturb it.
     */
    private class ActivityChecker implements Runnable {
        @Override
        public void run() {
            try {
                MDC.put("smsc");
                logger.trace("activity checker started.");
                for (List<SmscService> sessionList : sessions.values()) {
                    for (SmscService session : sessionList) {
                        if (session.getLastReceived() < System.currentTimeMillis() - 30000) {
                            logger.warn("{} no incomming activity found {}", session);
                            session.stop();
                        }
                    }
                }
                logger.trace("activity checker finished.");
            } finally {
                MDC.remove();
            }
        }
    }

    /**
     * Each minute loads the accounts from smscDao.getSmscs and stops every session of an account
     * whose Smsc equals none of them. Only the first session of each list is compared, since all
     * sessions in a list were registered under the same account id. An SQLException skips the
     * whole check for that run.
     */
    private class DbChecker implements Runnable {
        @Override
        public void run() {
            try {
                MDC.put("smsc");
                logger.trace("dbchecker started.");
                Collection<Smsc> activeAccounts = smscDao.getSmscs();
                for (List<SmscService> sessionList : sessions.values()) {
                    // The copy guards against the list changing between the isEmpty check and the
                    // reads below.
                    sessionList = new ArrayList<>(sessionList); // a snapshot: a session may close meanwhile
                    if (sessionList.isEmpty()) {
                        continue;
                    }
                    SmscService session = sessionList.get(0);
                    boolean valid = false;
                    for (Smsc account : activeAccounts) {
                        if (session.getSmsc().equals(account)) {
                            valid = true;
                            break;
                        }
                    }
                    if (!valid) {
                        for (SmscService invalidSession : sessionList) {
                            invalidSession.stop();
                        }
                    }
                }
                logger.trace("dbchecker finished.");
            } catch (SQLException e) {
                logger.error("Disabled accounts checker execution failed.", e);
            } finally {
                MDC.remove();
            }
        }
    }
}
