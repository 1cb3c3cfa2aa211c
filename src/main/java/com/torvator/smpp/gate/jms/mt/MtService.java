/*
 * Bridges a JMS request queue and an SMPP link. A listener on the request queue validates each
 * MTRequest object, stores it through MtDao with a fresh SMPP sequence number, builds a SubmitSm
 * and hands it to SmppService, then commits or rolls back the transacted request session for that
 * message. Responses go back as ObjectMessages over a separate response connection, with a
 * time-to-live taken from the database config. start() must run before messages flow or responses
 * can be sent; stop() and close() tear down the sessions and connections under the same lock. The
 * backdoor method reuses the request factory to push MTRequest objects onto the request queue.
 */
package com.torvator.smpp.gate.jms.mt;

import com.torvator.common.util.jms.JMSUtils;
import com.torvator.data.MTRequest;
import com.torvator.data.MTResponse;
import com.torvator.data.SmppGateStatuses;
import com.torvator.dependencedb.annotation.Integration;
import com.torvator.dependencedb.annotation.IntegrationMethod;
import com.torvator.dependencedb.annotation.IntegrationName;
import com.torvator.dependencedb.annotation.IntegrationType;
import com.torvator.dependencedb.annotation.ModuleName;
import com.torvator.smpp.gate.db.dao.MtDao;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.jms.factory.MQConnectionFactory;
import com.torvator.smpp.gate.jms.factory.OpenMQParams;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionHandler;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionListener;
import com.torvator.smpp.gate.jms.impl.CommonJMSService;
import com.torvator.smpp.gate.jms.impl.JmsInfo;
import com.torvator.smpp.gate.jms.impl.JmsMtService;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.impl.cache.MtCachedItem;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigItem;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.pdu.tlv.Tlv;
import org.bulatnig.smpp.pdu.tlv.impl.TlvImpl;
import org.bulatnig.smpp.util.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtService extends JmsMtService {
    private static final Logger logger = LoggerFactory.getLogger(MtService.class);
    private final MtDao mtDao;
    private MessageConsumer consumer;
    private MessageProducer producer;
    /**
     * Character limits for a single short_message: ASCII text of up to 160 chars and UCS2 text of
     * up to 70 chars goes into short_message, and anything longer goes into a message_payload TLV
     * instead.
     */
    protected static final int MAX_SINGLE_ASCII_MESSAGE_LENGTH = 160;
    protected static final int MAX_SINGLE_UCS2_MESSAGE_LENGTH = 70;
    protected static final String ASCII_CHARSET_NAME = "ASCII";
    protected static final String UCS2_CHARSET_NAME = "UTF-16BE";
    /**
     * Matches the whole string only when every char is ASCII; an empty string also matches.
     */
    protected static final String ASCII_PATTERN = "[\\p{ASCII}]*";
    protected final Pattern asciiPattern = Pattern.compile(ASCII_PATTERN);

    private final MQConnectionFactory mqReqConnectionFactory;
    private final MQConnectionFactory mqRespConnectionFactory;

    private final DbConfig dbConfig;

    /**
     * Null means responses use the JMS default time-to-live; written by configUpdateTask and read
     * by sendResponseToJms.
     */
    private Long responseTtl;

    /**
     * Re-reads mt.response-ttl on each config update; a missing item resets the TTL to default,
     * and a non-numeric value makes Long.valueOf throw NumberFormatException.
     */
    private final ConfigUpdateTask configUpdateTask = new ConfigUpdateTask() {
        @Override
        public void onUpdate(DbConfig dbConfig) {
            ConfigItem item = dbConfig.getItem("mt.response-ttl");
            if(item != null) {
                responseTtl = Long.valueOf(item.getValue());
            } else {
                responseTtl = null;
            }
        }
    };

    public MtService(JmsMtServiceManager jmsServiceManager, SmppService smppService, MtDao mtDao, JmsInfo jmsInfo, DbConfig dbConfig) {
        super(jmsServiceManager, jmsInfo, smppService);
        this.mtDao = mtDao;

        this.dbConfig = dbConfig;

        // Each destination string is parsed into host, port and queue, so requests and responses
        // can live on different brokers with independent connections and sessions.
        OpenMQParams openMqParams = new OpenMQParams(jmsInfo.getRequestDest());
        this.mqReqConnectionFactory = new MQConnectionFactory(openMqParams.getHost(), openMqParams.getPort(), openMqParams.getQueue());
        openMqParams = new OpenMQParams(jmsInfo.getResponseDest());
        this.mqRespConnectionFactory = new MQConnectionFactory(openMqParams.getHost(), openMqParams.getPort(), openMqParams.getQueue());
    }

    @Override
    public void start() throws JMSException {
        // Shares the lock with stop(), so start and stop never interleave their setup and teardown
        // of the connection fields.
        lock.lock();
        try {
            MDC.put(TAG_NAME);
            logger.info("Starting MT JMS service...");

            requestConnection = mqReqConnectionFactory.getConnection();
            responseConnection = mqRespConnectionFactory.getConnection();

            reqSession = mqReqConnectionFactory.getSession();
            respSession = mqRespConnectionFactory.getSession();

            Destination mtDest = mqReqConnectionFactory.getQueue();
            Destination mtRespDest = mqRespConnectionFactory.getQueue();

            MessageConsumer mtConsumer;
            // With a selector, this consumer takes only messages whose Route property matches,
            // e.g. selector gw1 becomes "Route = 'gw1'"; sendMtRequestsBackdoor sets the same
            // property.
            if(jmsInfo.getSelector() != null) {
                mtConsumer = reqSession.createConsumer(mtDest, "Route = '" + jmsInfo.getSelector() + "'");
            } else {
                mtConsumer = reqSession.createConsumer(mtDest);
            }


            mtConsumer.setMessageListener(new MtMessageListener());
            producer = respSession.createProducer(mtRespDest);
            // Keeps jmsConnected in step with the broker: a reconnect restarts the request
            // connection and re-enables responses, and a disconnect makes sendResponseToJms throw
            // until then.
            mqReqConnectionFactory.setupMQHook(requestConnection, new ConnectionListener() {
                @Override
                public void onConnected() {
                    try {
                        ConnectionHandler.start(requestConnection);
                        jmsConnected = true;
                    } catch (JMSException ex) {
                        logger.error("Error start connnection", ex);
                    }

                    logger.debug("Request-response connection reconnected. id={}", jmsInfo.getId());
                }

                @Override
                public void onDisconnected() {
                    jmsConnected = false;

                    logger.debug("Request-response connection reconnected. id={}", jmsInfo.getId());
                }
            });

            ConnectionHandler.start(requestConnection);

            // Registered here and removed in stop(), so responseTtl follows database config only
            // while the service runs.
            dbConfig.addTask(configUpdateTask);
            smppService.addServiceStateListener(serviceStateListener);
            // These two flags gate sendResponseToJms; both must allow sending for responses to go
            // out.
            jmsConnected = true;
            producerSessionBlocked = false;
            logger.info("MT JMS service successfully started.");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        logger.info("Stopping MT JMS service. id={}", jmsInfo.getId());
        lock.lock();
        try {
            // Flags are flipped before anything is closed, so concurrent sendResponseToJms callers
            // fail fast instead of using a closing producer.
            jmsConnected = false;
            producerSessionBlocked = true;

            dbConfig.removeTask(configUpdateTask);
            JMSUtils.closeMessageConsumer(consumer);
            JMSUtils.closeMessageProducer(producer);
            JMSUtils.closeSession(reqSession);
            JMSUtils.closeSession(respSession);
            JMSUtils.closeConnection(requestConnection);
            JMSUtils.closeConnection(responseConnection);

            logger.info("MT JMS service successfully stopped. id={}", jmsInfo.getId());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stopJms() {
        // Only stops the request connection, leaving sessions open; any failure is logged at debug
        // level and swallowed.
        try {
            ConnectionHandler.stop(requestConnection);
        } catch (Exception e) {
            logger.debug("error occured", e);
        }
    }


    /**
     * @param mtId  - mt identifier in data base
     * @param mt    - the MtRequest which received from JMS queue
     * @param seqNum- sequence number of the MtRequest
     * @return true if MtRequest added to queue for sending to SMS-C, otherwise false.
     * @throws UnsupportedEncodingException  - rarely
     * @throws org.bulatnig.smpp.pdu.PduException
     */
    public boolean sendRequestToSmsc(long mtId, MtRequest mt, long seqNum) throws UnsupportedEncodingException, PduException {
        SubmitSm submitSm = new SubmitSm();
        //TODO check if MSISDN first
        if (digitsOnlyPattern.matcher(mt.getSource()).matches()) {
            submitSm.setSourceAddrNpi(1);
        } else {
            submitSm.setSourceAddrTon(5);
            submitSm.setSourceAddrNpi(0);
        }
        submitSm.setSourceAddr(mt.getSource());
        submitSm.setDestAddrTon(1);
        submitSm.setDestAddrNpi(1);
        submitSm.setDestinationAddr(Long.toString(mt.getDestination()));
        // registered_delivery 1 asks the SMSC for a delivery receipt; without it the field keeps
        // its default.
        if (mt.isResponseRequired()) {
            submitSm.setRegisteredDelivery(1);
        }
        String text = mt.getText();
        // With null text the SubmitSm carries no body and no source_port TLV.
        if(text != null) {
            int textLength = text.length();
            boolean ascii = asciiPattern.matcher(text).matches();
            // Flash messages are always encoded as UTF-16BE regardless of the ascii check, so the
            // 70-char limit applies; e.g. a 100-char flash text becomes a 200-byte message_payload
            // TLV.
            if(mt.isFlashSms()) {
                submitSm.setDataCoding(0x18);
                if(MAX_SINGLE_UCS2_MESSAGE_LENGTH >= textLength) {
                    submitSm.setShortMessage(text.getBytes(UCS2_CHARSET_NAME));
                } else {
                    submitSm.tlvs = new HashMap<>(1, 1f);
                    Tlv textTlv = new TlvImpl(/* message_payload */0x0424);
                    textTlv.setValue(new ByteBuffer().appendString(text, UCS2_CHARSET_NAME).array());
                    submitSm.tlvs.put(0x0424, textTlv);
                }
            } else if(mt.isHiddenSms() || (mt.getUdh() != null && mt.getUdh().length > 0)) {
                byte[] udh = null;
                submitSm.setDataCoding(0x04);
                // Hidden SMS body is the fixed 7-byte header followed by the US-ASCII bytes of the
                // text; with empty text and no UDH, udh stays null and is passed as the short
                // message.
                if(mt.isHiddenSms() && text != null && !text.isEmpty()) {
                    byte[] data = text.getBytes(StandardCharsets.US_ASCII);
                    byte[] head = new byte[] {0x06, 0x05, 0x04, 0x32, (byte)0xD5, 0x00, 0x00};
                    udh = new byte[head.length + data.length];
                    System.arraycopy(head, 0, udh, 0, head.length);
                    System.arraycopy(data, 0, udh, head.length, data.length);
                } else if(mt.getUdh() != null && mt.getUdh().length > 0) {
                    udh = mt.getUdh();
                }
                submitSm.setEsmClass(SmppService.EC_UDH);
                submitSm.setShortMessage(udh);
            } else {
                // ASCII text keeps the default data coding; e.g. 160 chars fit in short_message,
                // while 161 chars move to message_payload.
                if(ascii) {
                    if(MAX_SINGLE_ASCII_MESSAGE_LENGTH >= textLength) {
                        submitSm.setShortMessage(text.getBytes(ASCII_CHARSET_NAME));
                    } else {
                        submitSm.tlvs = new HashMap<>(1, 1f);
                        Tlv textTlv = new TlvImpl(/* message_payload */0x0424);
                        textTlv.setValue(new ByteBuffer().appendString(text).array());
                        submitSm.tlvs.put(0x0424, textTlv);
                    }
                } else {
                    // Non-ASCII text is sent as UTF-16BE with data coding 0x08; e.g. a 75-char
                    // text exceeds 70 and becomes a 150-byte message_payload TLV.
                    submitSm.setDataCoding(0x08);
                    if(MAX_SINGLE_UCS2_MESSAGE_LENGTH >= textLength) {
                        submitSm.setShortMessage(text.getBytes(UCS2_CHARSET_NAME));
                    } else {
                        submitSm.tlvs = new HashMap<>(1, 1f);
                        Tlv textTlv = new TlvImpl(/* message_payload */0x0424);
                        textTlv.setValue(new ByteBuffer().appendString(text, UCS2_CHARSET_NAME).array());
                        submitSm.tlvs.put(0x0424, textTlv);
                    }
                }
            }
            // The source_port TLV joins any message_payload TLV already in the map, so both can be
            // sent together.
            if(mt.getSourcePort() != null) {
                Tlv sourcePort = new TlvImpl(/* source_port */0x020a);
                sourcePort.setValue(new ByteBuffer().appendShort(mt.getSourcePort()).array());
                if(submitSm.tlvs == null) {
                    submitSm.tlvs = new HashMap<>(1, 1f);
                }
                submitSm.tlvs.put(0x020a, sourcePort);
            }
        }
        // This is the same sequence number already stored by mtDao.insert for this MT.
        submitSm.setSequenceNumber(seqNum);
        return smppService.sendSubmitSm(new MtCachedItem(mtId, submitSm, false));
    }

    /**
     * @param obj - mt response object. TODO
     * @throws JMSException - if there is trouble during sending message to JMS queue
     */
    @Integration(moduleName = ModuleName.SMPP_GATE, name = IntegrationName.MTS, type = IntegrationType.JMS_SEND, method = IntegrationMethod.MTRESPONSE_QUEUE)
    @Override
    public void sendResponseToJms(Object obj) throws JMSException {
        // Any object other than MtResponse fails here with ClassCastException.
        MtResponse resp = (MtResponse) obj;

        if (!jmsConnected || producerSessionBlocked) throw new JMSException("JMS connection not available.");

        MTResponse mtResponse = new MTResponse(resp.getDestination()
                , resp.getSource()
                , resp.getText()
                , resp.getGuid()
                , resp.getService()
                , false
                , resp.getState()
                , resp.getError_text());

        try {
            // Setting the TTL on the shared producer and sending must happen as one step, or
            // another thread could change the TTL between them; it also serializes use of
            // respSession.
            synchronized (this) {
                if(responseTtl != null) {
                    producer.setTimeToLive(responseTtl);
                } else {
                    producer.setTimeToLive(Message.DEFAULT_TIME_TO_LIVE);
                }
                ObjectMessage message = respSession.createObjectMessage(mtResponse);
                // Lets response consumers filter by service with a ServiceName selector.
                if (mtResponse.getServiceName() != null) {
                    message.setStringProperty("ServiceName", mtResponse.getServiceName());
                }
                producer.send(message);
                // The response session is transacted, so the message becomes visible only after
                // this commit.
                respSession.commit();
            }

            logger.info("MT response sent: guid={}, from={}, to={}, state={}, text={}"
                    , mtResponse.getGuid(), mtResponse.getShortNumber(), mtResponse.getMsisdn(), mtResponse.getCpaStatus(), mtResponse.getText());
        } catch (JMSException e) {
            // Further sends are blocked while a recovery thread works on respSession; the
            // exception still reaches the caller.
            producerSessionBlocked = true;

            new CommonJMSService.JmsSessionRecovery(respSession).start();
            throw e;
        }
    }

    /**
     * stop() releases JMS resources; the SMPP state listener added in start() is removed only
     * here, and the manager is notified last.
     */
    @Override
    public void close() {
        logger.info("Closing MT JMS service. id={}", jmsInfo.getId());
        stop();
        smppService.removeServiceStateListener(serviceStateListener);
        jmsServiceManager.onServiceClosed(this);
        logger.info("MT JMS service closed successfully. id={}", jmsInfo.getId());
    }

    /**
     * Consumes MTRequest objects from the request queue; each message ends in exactly one commit
     * or rollback of reqSession.
     */
    private class MtMessageListener implements MessageListener {

        /**
         * Checks fields in a fixed order (text, serviceName, guid, shortNumber, msisdn) and throws
         * on the first null, naming the identifiers in the message.
         */
        private void checkNulls(MTRequest mtReq) throws IllegalArgumentException {
            if (mtReq.getText() == null)
                throw new IllegalArgumentException("The text IS NULL for MT: guid=" + mtReq.getGuid() + ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());
            if (mtReq.getServiceName() == null)
                throw new IllegalArgumentException("The serviceName IS NULL for MT: guid=" + mtReq.getGuid() + ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());
            if (mtReq.getGuid() == null)
                throw new IllegalArgumentException("The guid IS NULL for MT: guid=" + mtReq.getGuid() + ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());
            if (mtReq.getShortNumber() == null)
                throw new IllegalArgumentException("The shortNumber IS NULL for MT: guid=" + mtReq.getGuid() + ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());
            if (mtReq.getMsisdn() == null)
                throw new IllegalArgumentException("The msisdn IS NULL for MT: guid=" + mtReq.getGuid() + ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());
        }

        /**
         * Builds an error response echoing the request fields, with id 0, ERROR status and the
         * current time.
         */
        private MtResponse createFailedMtResponse(MTRequest mtReq) {
            return new MtResponse(0, mtReq.getGuid(), mtReq.getShortNumber(), mtReq.getMsisdn(), mtReq.getText(),
                    mtReq.getServiceName(), mtReq.isSendResponse(), SmppGateStatuses.ERROR, new Date(), "8");
        }

        /**
         * @param message - object containing MTRequest
         */
        @Override
        @Integration(moduleName = ModuleName.SMPP_GATE, name = IntegrationName.MTS, type = IntegrationType.JMS_RECEIVE, method = IntegrationMethod.MTREQUEST_QUEUE)
        public void onMessage(Message message) {
            final MTRequest mtReq;
            try {
                // Non-ObjectMessages and payloads that are not MTRequest fail the cast as
                // RuntimeException; the message is committed, so it is dropped rather than
                // redelivered, and no response is sent.
                mtReq = (MTRequest) ((ObjectMessage) message).getObject();
            } catch (JMSException | RuntimeException e) {
                logger.error("MTRequest reading error.", e);
                try {
                    reqSession.commit();
                } catch (JMSException e1) {
                    logger.warn("MT JMS session commit failed.", e1);
                }
                return;
            }
            try {
                // An invalid request is committed so it is not redelivered; the finally block runs
                // after the commit and return as well, so a failed response goes out in every
                // case, and if the commit fails the message is rolled back for redelivery.
                checkNulls(mtReq);
            } catch (IllegalArgumentException e) {
                logger.error("MTRequest IGNORED.", e);
                try {
                    reqSession.commit();
                    return;
                } catch (JMSException e1) {
                    logger.error("MTRequest ignore failed.", e1);
                    try {
                        reqSession.rollback();
                    } catch (JMSException e2) {
                        logger.warn("MT JMS session rollback failed.", e2);
                    }
                } finally {
                    try {
                        sendResponseToJms(createFailedMtResponse(mtReq));
                    } catch (JMSException e2) {
                        logger.warn("MT response sent failed.", e2);
                    }
                }
                return;
            }
            Long mtId = null;
            // The sequence number is reserved before the insert so the stored row and the SubmitSm
            // carry the same value.
            long seqNum = smppService.nextSequenceNumber();
            // Converts to the internal request type: shortNumber becomes the source and msisdn the
            // destination.
            final MtRequest mtRequest = new MtRequest(
                    mtReq.getGuid()
                    , mtReq.getShortNumber()
                    , mtReq.getMsisdn()
                    , mtReq.getText()
                    , mtReq.getServiceName()
                    , mtReq.isSendResponse());
            mtRequest.setFlashSms(mtReq.isFlashSms());
            mtRequest.setHiddenSms(mtReq.isHiddenSms());
            mtRequest.setUdh(mtReq.getUdh());
            mtRequest.setSourcePort(mtReq.getSourcePort());
            logger.info("MT request received: guid={}, from={}, to={}, text={}"
                    , mtRequest.getGuid(), mtRequest.getSource(), mtRequest.getDestination(), mtRequest.getText());
            try {
                try {
                    mtId = mtDao.insert(jmsInfo.getId(), jmsInfo.getConnId(), mtRequest, seqNum);
                } catch (SQLException e) {

                    // A duplicate guid hits the unique constraint, meaning the request was already
                    // stored; it is committed and not sent again.
                    if (SQL_UNIQUE_CONSTRAINT_VIOLATED == e.getErrorCode()) {
                        logger.warn("MT request guid={} already processed. Ignored.", mtRequest.getGuid());
                        reqSession.commit();
                        return;
                    } else {
                        logger.error("MT insert to database failed, error code: " + e.getErrorCode() + ".", e);
                        logger.info("try to insert data to fail over persistent manager");
                        // Other database errors are rethrown to the outer catch, which rolls back
                        // so the broker can redeliver.
                        throw e;
                    }
                }


                sendRequestToSmsc(mtId, mtRequest, seqNum);
                reqSession.commit();
            } catch (PduException | SQLException | JMSException | UnsupportedEncodingException e) {
                logger.error("MTRequest send failed.", e);
                try {
                    reqSession.rollback();
                } catch (JMSException e1) {
                    logger.warn("MT JMS session rollback failed.", e1);
                }
            }
            logger.trace("MT request processing done.");
        }
    }

    /**
     * Sends MT requests to the request queue.
     */
    public void sendMtRequestsBackdoor(Collection<MTRequest> mtRequests, String tid, int tidPosition) throws JMSException {
        // Opens a dedicated connection, session and producer per call and closes all of them in
        // finally, leaving the running consumer untouched.
        Connection conn = null;
        MessageProducer reqProducer = null;
        Session session = null;
        try {
            conn = mqReqConnectionFactory.getConnection();
            session = mqReqConnectionFactory.getSession();
            Queue queue = mqReqConnectionFactory.getQueue();
            reqProducer = session.createProducer(queue);

            for(MTRequest mtRequest : mtRequests) {
                Message msg = session.createObjectMessage(mtRequest);
                // Setting Route to the selector lets this service's own selective consumer pick
                // the messages up.
                if(jmsInfo.getSelector() != null) {
                    msg.setStringProperty("Route", jmsInfo.getSelector());
                }
                // TID header and its position are added only when tid is non-null.
                if (tid != null) {
                    msg.setStringProperty(JMSHEADER_TID, tid);
                    msg.setIntProperty(JMSHEADER_TIDPOS, tidPosition);
                }
                reqProducer.send(msg);
            }
            // One commit for the whole batch, so either all requests become visible on the queue
            // or none do; an empty collection commits nothing.
            session.commit();
            logger.debug("Attached MtRequests={} sent to queue={}, Route={} successfully.", mtRequests, queue.getQueueName(), jmsInfo.getSelector());
        } finally {
            JMSUtils.closeMessageProducer(reqProducer);
            JMSUtils.closeSession(session);
            JMSUtils.closeConnection(conn);
        }
    }
}
