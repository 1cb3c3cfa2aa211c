/*
 * Receives MO requests from the gate server on a JMS queue, passes each to the SMSC service
 * manager for forwarding to an SMSC client, and sends MO responses back on a response queue. The
 * inner listener works inside the consumer session's transaction: it commits once a message is
 * handled and rolls back on JMS failures, so the broker can deliver the message again. replyFrom
 * sends inside the producer session's transaction and retries on failure. A mutex guards the
 * mapping list, which is reloaded from the database.
 */
package com.torvator.smpp.gate.smsc.impl;

import com.torvator.data.MORequest;
import com.torvator.data.MOResponse;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smsc.SmscServiceManager;
import com.torvator.smpp.gate.util.MDC;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes MO requests from gate server.
 */
public class SmscJmsMoServiceImpl extends SmscJmsService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** Message listener to process MO requests from gate server. */
    private final MessageListener messageListener;

    /** List of mappings to filter incoming MO requests. */
    private final List<SmscJmsMoMapping> mappings = new ArrayList<SmscJmsMoMapping>();
    private final SmscJmsMoMappingDao mappingDao;

    /** Synchronization object. */
    private final Object mutex = new Object();

    public SmscJmsMoServiceImpl(SmscServiceManager smscServiceManager,
            SmscJmsConn smscJmsConn, SmscJmsMoMappingDao mappingDao) {
        super(smscServiceManager, smscJmsConn);
        // The listener is an inner class, so it uses this instance's settings, smscServiceManager
        // and sessions.
        messageListener = new SmscJmsMoRequestServiceMessageListener();
        this.mappingDao = mappingDao;
    }

    @Override
    protected MessageListener getMessageListener() {
        return messageListener;
    }

    public List<SmscJmsMoMapping> getMappings() {
        synchronized (mutex) {
            // The copy is taken under the mutex, so callers can iterate it without locking while
            // updateMappings replaces the contents.
            return new ArrayList<SmscJmsMoMapping>(mappings);
        }
    }

    @Override
    protected void updateMappings() {
        try {
            synchronized (mutex) {
                // Loading happens before the clear, so if the query throws, the old mappings stay
                // in place and the error is only logged.
                List<SmscJmsMoMapping> loaded = mappingDao.getMappings(settings.getId());
                mappings.clear();
                mappings.addAll(loaded);
            }
        } catch (SQLException e) {
            logger.error("error occured", e);
        }
    }

    @Override
    public void setupQueues() throws JMSException {
        // Both sessions must already be open. The consumer reads the request queue and the
        // producer writes to the response queue.
        Queue requestQueue = consumerSession.createQueue(settings.getRequestQueue());
        Queue responseQueue = producerSession.createQueue(settings.getResponseQueue());
        producer = producerSession.createProducer(responseQueue);
        consumer = consumerSession.createConsumer(requestQueue);
    }

    /**
     * Message listener to process MO requests.
     */
    private class SmscJmsMoRequestServiceMessageListener implements MessageListener {

        /**
         * Id of the last message that was forwarded successfully. Only the immediately preceding
         * id is kept, so a repeat of an older message is processed again.
         */
        private String prevMessageId;

        @Override
        public void onMessage(Message msg) {
            MDC.put(this.getClass().getSimpleName() + settings.getId());
            if (msg instanceof ObjectMessage) {
                try {
                    final String messageId = msg.getJMSMessageID();
                    // ignore messages which were already processed
                    if (messageId == null || !messageId.equals(prevMessageId)) {
                        final Object obj = ObjectMessage.class.cast(msg).getObject();
                        if (obj instanceof MORequest) {
                            final MORequest moRequest = MORequest.class.cast(obj);
                            logger.trace("{} received.", moRequest);
                            // Try to forward request to SMSC server. If error occures,
                            // try to send negative response
                            try {
                                SmscService smscService = smscServiceManager.forwardFrom(moRequest, SmscJmsMoServiceImpl.this);
                                // A null result is turned into an exception so it takes the same
                                // negative-response path as a forwarding failure.
                                if (smscService == null) {
                                    throw new IllegalStateException("no mapping found");
                                }
                                // This is set only after a successful forward, so a message that
                                // got a negative response is not treated as a duplicate if it
                                // arrives again.
                                prevMessageId = messageId;
                            } catch (Exception e) {
                                MOResponse resp = new MOResponse(moRequest.getGuid(), MOResponse.Status.SYSTEM_ERROR,
                                        String.valueOf(SmppService.COMMAND_STATUS_ERROR));
                                // If this reply also fails, its JMSException leaves the catch
                                // block and reaches the outer handler, which rolls back the
                                // consumer session.
                                replyFrom(resp, null);
                                logger.warn("{} cannot be forwarded to SMSC client.", moRequest, e);
                            }
                        }
                    } else {
                        logger.warn("JMS id={} was already processed before", prevMessageId);
                    }
                    // Duplicates, non-MORequest payloads and handled requests are all committed
                    // here.
                    consumerSession.commit();
                } catch (Exception e) {
                    // Only JMS failures roll back; any other exception is logged with neither a
                    // commit nor a rollback.
                    if (e instanceof JMSException) {
                        try {
                            consumerSession.rollback();
                        } catch (Exception e2) {
                            logger.error("Error occured", e2);
                        }
                    }
                    logger.error("Error occured getting MOResponse. {}", msg, e);
                }
            } else {
                logger.error("Unexpected class of JMS message {}", msg);
            }
        }

    }

    /**
     * Sends MOResponse from SMSC service to gate service (JMS). 
     * @param moResponse - message to send
     * @param service - SMSC service if coming from request otherwise null
     */
    public synchronized void replyFrom(MOResponse moResponse, SmscService service) throws JMSException {
        // After a failure on attempts 1 to 3 the loop pauses one second and tries again. A failure
        // on attempt 4 is rethrown, so at most four sends are tried.
        int errorAttempt = 1;
        while (true) {
            MDC.put(this.getClass().getSimpleName() + settings.getId());
            try {
                ObjectMessage msg = producerSession.createObjectMessage(moResponse);
                producer.send(msg);
                producerSession.commit();
                logger.trace("{} sent.", moResponse);
                break;
            } catch (Exception e) {
                logger.error("Error occured. {}", moResponse, e);
                try {
                    producerSession.rollback();
                } catch (Exception e2) {
                    logger.error("Error occured. {}", moResponse, e2);
                }
                if (errorAttempt > 3) {
                    throw e;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e2) {
                    // An interrupt only cuts the pause short, and the retry loop carries on.
                    logger.warn("Thread interrupted");
                }
            } finally {
                MDC.remove();
            }
            errorAttempt++;
        }
    }

}
