/*
 * Acts as a stub answering side for MT traffic over JMS. Each MTRequest taken from the request
 * queue is answered on the response queue with an MTResponse that copies its guid and sets status
 * 0. Both sessions are transacted, and the reply is committed before the request. If the second
 * commit fails, the request rolls back and may be redelivered, which produces a second reply for
 * the same guid. Anything that is not an MTRequest is logged and committed, which removes it from
 * the queue unanswered.
 */
package com.torvator.smpp.gate.test.smsc.jms;

import com.torvator.common.util.jms.JMSUtils;
import com.torvator.data.MTRequest;
import com.torvator.data.MTResponse;
import com.torvator.smpp.gate.smsc.impl.SmscJmsConn;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMtConn;
import com.torvator.smpp.gate.test.util.NetUtils;
import com.torvator.smpp.gate.util.MDC;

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

public class MtSender {

	private final Logger logger = LoggerFactory.getLogger(getClass().getName());
	
	private final SmscJmsMtConn jmsInfo;
	
	private Connection conn;
	private Session producerSession;
	private Session consumerSession;
	
	private MessageProducer producer;
	private MessageConsumer consumer;
	
	public MtSender(SmscJmsMtConn jmsInfo) {
		this.jmsInfo = jmsInfo;
	}

	public void start() {
		logger.info("SmscMtSender starts. {}", jmsInfo);
		try {
			conn = NetUtils.createMQConnection(jmsInfo);
			producerSession = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
			consumerSession = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
			
			// Replies go to the response queue and requests are read from the request queue, the
			// reverse of MoSender's roles.
			Queue responseQueue = producerSession.createQueue(jmsInfo.getResponseQueue());
			producer = producerSession.createProducer(responseQueue);
			
			Queue requestQueue = consumerSession.createQueue(jmsInfo.getRequestQueue());
			consumer = consumerSession.createConsumer(requestQueue);
			consumer.setMessageListener(new MessageListener() {
				
				@Override
				public void onMessage(Message msg) {
					MDC.put(MtSender.this.getClass().getSimpleName() + "_" + jmsInfo.getId());
					try {
						if (msg instanceof ObjectMessage) {
							Object o = ObjectMessage.class.cast(msg).getObject();
							logger.debug("{} received.", o);
							if (o instanceof MTRequest) {
								MTRequest mtRequest = (MTRequest) o;
								MTResponse mtResponse = new MTResponse();
								mtResponse.setGuid(mtRequest.getGuid());
								// Every request gets status 0, and the guid is the only field the
								// reply takes from the request.
								mtResponse.setCpaStatus(0L);
								Message responseMessage = producerSession.createObjectMessage(mtResponse);
								producer.send(responseMessage);
								producerSession.commit();
								logger.debug("{} sent.", mtResponse);
							} else {
								logger.warn("wrong object {}", msg);
							}
							consumerSession.commit();
						} else {
							logger.warn("wrong object {}", msg);
							consumerSession.commit();
						}
					} catch (JMSException e) {
						// Both sessions roll back because the failure may have come after the
						// reply was sent but before either commit.
						logger.error("Error occured.", e);
						try {
							consumerSession.rollback();
						} catch (Exception ex) {
							logger.error("Error occured.", ex);
						}
						try {
							producerSession.rollback();
						} catch (Exception ex) {
							logger.error("Error occured.", ex);
						}
					}
				}
			});
			conn.start();
		} catch (Exception e) {
			logger.error("Error occured.", e);
		}
	}

	/**
	 * Closes resources in roughly the reverse order of their creation: the connection is stopped
	 * first and closed last.
	 */
	public void stop() {
		JMSUtils.stopConnection(conn);
		JMSUtils.closeMessageConsumer(consumer);
		JMSUtils.closeMessageProducer(producer);
		JMSUtils.closeSession(producerSession);
		JMSUtils.closeSession(consumerSession);
		JMSUtils.closeConnection(conn);
		logger.info("SmscMtSender stops. {}", jmsInfo);
	}
	
	public SmscJmsConn getSettings() {
		return jmsInfo;
	}
}
