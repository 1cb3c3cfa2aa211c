/*
 * Plays the consumer side of MO traffic over JMS for tests. `start` opens a connection, consumes
 * MORequest objects and answers each with an MOResponse that carries one MT reply, when a response
 * queue is configured. When an ack queue is configured, it also consumes and logs MOResponseAck
 * messages. All sessions are transacted, so each message is confirmed by commit or retried through
 * rollback. Delivery to the listeners begins only with `conn.start()` at the end of `start`, and
 * `stop` halts delivery before it closes the sessions and the connection.
 */
package com.torvator.smpp.gate.test.smpp.jms;

import com.torvator.common.util.jms.JMSUtils;
import com.torvator.data.MORequest;
import com.torvator.data.MOResponse;
import com.torvator.data.MOResponseAck;
import com.torvator.data.MTRequest;
import com.torvator.smpp.gate.jms.impl.JmsMoConnection;
import com.torvator.smpp.gate.test.util.NetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoSender {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private JmsMoConnection jmsMoConnection;
	private Connection conn;
	private Session consumerSession;
	private Session consumerAckSession;
	private Session producerSession;
	private MessageConsumer requestConsumer;
	private MessageConsumer responseAckConsumer;
	private MessageProducer responseProducer;
	private Random rand = new Random();

	public MoSender(JmsMoConnection jmsMoConnection) {
		this.jmsMoConnection = jmsMoConnection;
	}

	public JmsMoConnection getJmsInfo() {
		return jmsMoConnection;
	}

	public void start() {
		try {
			logger.info(getClass().getSimpleName() + " with {} started.", jmsMoConnection);
			conn = NetUtils.createMQConnection(jmsMoConnection);

			// The session is transacted, so the acknowledge mode is ignored and commit or rollback
			// decides whether the request is consumed.
			consumerSession = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);

			Queue requestDest = consumerSession.createQueue(jmsMoConnection.getRequestDest());
			requestConsumer = consumerSession.createConsumer(requestDest);
			// The listener reads `producerSession`, which is created only further down. This works
			// because no message is delivered until `conn.start()`.
			requestConsumer.setMessageListener(new MessageListener() {

				@Override
				public void onMessage(Message msg) {
					try {
						MORequest moRequest = MORequest.class.cast(ObjectMessage.class.cast(msg).getObject());
						logger.trace("{} received.", moRequest);
						List<MTRequest> mtRequests = new ArrayList<>();

						// One MT reply goes back to the MO sender's msisdn, with the MO sequence
						// number in its text.
						MTRequest request = new MtSender(null).createMTRequest();
						request.setMsisdn(moRequest.getMsisdn());
						request.setText("MOResponse seqNum=" + moRequest.getSequenceNumber());
						mtRequests.add(request);

						MOResponse.Status status;
						// nextInt(10) is even for 0, 2, 4, 6 and 8, so about half of the responses
						// are OK and the rest are SYSTEM_ERROR.
						if (rand.nextInt(10) % 2 == 0) {
							status = MOResponse.Status.OK;
						} else {
							status = MOResponse.Status.SYSTEM_ERROR;
						}

						// Null when no response destination is configured; the request is then
						// committed without any reply.
						if (producerSession != null) {
							try {
								MOResponse moResponse = new MOResponse(UUID.randomUUID().toString(), status, null, mtRequests,
										moRequest.getSequenceNumber(), true);
								ObjectMessage om = producerSession.createObjectMessage(moResponse);
								// Copies the request's Route property onto the response message.
								om.setStringProperty("Route", moRequest.getRoute());
								responseProducer.send(om);
								producerSession.commit();
								logger.trace("{} send, {}", moResponse, moResponse.getResponses());
							} catch (JMSException e) {
								// Rolls back the send and rethrows. The outer catch then rolls
								// back the consumer session, which makes the request eligible for
								// redelivery.
								producerSession.rollback();
								throw e;
							}
						}

						// The request is committed as consumed only after its response, if any,
						// has been committed.
						consumerSession.commit();
					} catch (JMSException e) {
						logger.error("Error occured.", e);
						try {
							consumerSession.rollback();
						} catch (Exception ex) {
							logger.error("Error occured.", ex);
						}
					}
				}
			});

			if (jmsMoConnection.getResponseDest() != null) {
				producerSession = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
				Queue responseDest = producerSession.createQueue(jmsMoConnection.getResponseDest());
				responseProducer = producerSession.createProducer(responseDest);
			}

			if (jmsMoConnection.getResponseAckDest() != null) {
				consumerAckSession = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
				Queue responseAckDest = consumerAckSession.createQueue(jmsMoConnection.getResponseAckDest());
				responseAckConsumer = consumerAckSession.createConsumer(responseAckDest);
				responseAckConsumer.setMessageListener(new MessageListener() {

					@Override
					public void onMessage(Message msg) {
						try {
							// The ack's content is only logged, and then the receive is committed.
							MOResponseAck moResponseAck = MOResponseAck.class.cast(ObjectMessage.class.cast(msg).getObject());
							logger.trace("{} received.", moResponseAck);
							consumerAckSession.commit();
						} catch (JMSException e) {
							logger.error("Error occured.", e);
							try {
								consumerAckSession.rollback();
							} catch (Exception ex) {
								logger.error("Error occured.", ex);
							}
						}
					}
				});
			}

			// Started last, so every session, producer and listener exists before the first
			// message arrives.
			conn.start();
		} catch (Exception e) {
			logger.error("Error occured.", e);
		}
	}

	public void stop() {
		// Delivery is stopped first, so no listener is left running when the sessions below are
		// closed.
		JMSUtils.stopConnection(conn);
		JMSUtils.closeSession(consumerSession);
		JMSUtils.closeSession(consumerAckSession);
		JMSUtils.closeSession(producerSession);
		JMSUtils.closeConnection(conn);
		logger.info(getClass().getSimpleName() + " with {} stopped.", jmsMoConnection);
	}
}
