/*
 * Simulates mobile-originated traffic over JMS. Once started, it builds a random MORequest and
 * sends it to the configured request queue, first after one second and then every 30 seconds.
 * Meanwhile a listener on the response queue logs whatever object arrives. Both sessions are
 * transacted, so each send and each receipt takes effect only on its commit, and a failure rolls
 * back the session that was in use. start must run before stop, and stop cancels the schedule
 * before closing sessions so no new send begins while they close.
 */
package com.torvator.smpp.gate.test.smsc.jms;

import com.torvator.common.util.jms.JMSUtils;
import com.torvator.data.MORequest;
import com.torvator.smpp.gate.smsc.impl.SmscJmsConn;
import com.torvator.smpp.gate.test.smsc.ConnectedSmscClientSession;
import com.torvator.smpp.gate.test.util.NetUtils;
import com.torvator.smpp.gate.thread.ThreadPool;
import com.torvator.smpp.gate.util.MDC;

import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final SmscJmsConn jmsMoConnection;
	
	private Connection conn;
	private Session consumerSession;
	private Session producerSession;

	private MessageConsumer responseConsumer;	
	private MessageProducer requestProducer;
	
	/**
	 * The scheduled task draws sender and destination independently and uniformly from these two
	 * arrays, so any of the nine pairings can occur.
	 */
	private final String dest[] = new String[] { "6666", "7777", "8888" };
	private final String source[] = new String[] { "79154330000", "79154330001", "79154330002" };
	private final Random rand = new Random();
	
	private Future moTask;
	
	public MoSender(SmscJmsConn jmsMoConnection) {
		this.jmsMoConnection = jmsMoConnection;
	}
	
	volatile long seqNumber = 0;
	/**
	 * The counter starts at zero, so the first request carries 1. The call after the one that
	 * returns Integer.MAX_VALUE returns 1 again instead of growing further.
	 */
	private long getNextSeqNumber() {
		if (seqNumber == Integer.MAX_VALUE) {
			seqNumber = 1;
		} else {
			seqNumber++;
		}
		return seqNumber;
	}
	
	public void start() {
		try {
			logger.info("SmscMoSender starts. {}", jmsMoConnection);
			
			conn = NetUtils.createMQConnection(jmsMoConnection);
			// In these transacted sessions nothing is sent or acknowledged until commit is called,
			// which the listener and the scheduled task each do after their own work.
			consumerSession = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
			producerSession = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
			
			Queue requestQueue = producerSession.createQueue(jmsMoConnection.getRequestQueue());
			requestProducer = producerSession.createProducer(requestQueue);
			Queue responseQueue = consumerSession.createQueue(jmsMoConnection.getResponseQueue());
			responseConsumer = consumerSession.createConsumer(responseQueue);
			responseConsumer.setMessageListener(new MessageListener() {
				
				@Override
				public void onMessage(Message msg) {
					MDC.put(MoSender.this.getClass().getSimpleName() + "_" + jmsMoConnection.getId());
					try {
						if (msg instanceof ObjectMessage) {
							Object o = ((ObjectMessage) msg).getObject();
							logger.debug("{} received.", o);
						}
						// The commit acknowledges the message whether or not it was an
						// ObjectMessage, so messages of other types are consumed and dropped.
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
			// The first run comes after one second, then every 30 seconds, until stop cancels the
			// returned future.
			moTask = ThreadPool.getPool().scheduleAtFixedRate(new Runnable() {
						
						@Override
						public void run() {
							try {
								MDC.put(MoSender.this.getClass().getSimpleName() + "_" + jmsMoConnection.getId());
								MORequest moRequest = new MORequest(
										Long.valueOf(source[rand.nextInt(source.length)]), 
										"orderChannel", 
										dest[rand.nextInt(dest.length)], 
										ConnectedSmscClientSession.MESSAGES[rand.nextInt(ConnectedSmscClientSession.MESSAGES.length)], 
										null, null, null, null, getNextSeqNumber());
								ObjectMessage msg = producerSession.createObjectMessage(moRequest);
								requestProducer.send(msg);
								producerSession.commit();
								logger.debug("{} sent.", moRequest);
							} catch (JMSException e) {
								logger.error("Error occured.", e);
								try {
									producerSession.rollback();
								} catch (Exception ex) {
									logger.error("Error occured.", ex);
								}
							}
						}
					}, 1, 30, TimeUnit.SECONDS);
			// Response delivery to the listener begins only here, after the consumer and the
			// schedule are in place.
			conn.start();
			
		} catch (Exception e) {
			logger.error("Error occured.", e);
		}
	}
	
	public void stop() {
		if (moTask != null) {
			// Passing false lets a send that is already in progress finish instead of interrupting
			// it.
			moTask.cancel(false);
		}
		JMSUtils.stopConnection(conn);
		JMSUtils.closeSession(consumerSession);
		JMSUtils.closeSession(producerSession);
		JMSUtils.closeConnection(conn);
		logger.trace("SmscMoSender stops. {}", jmsMoConnection);
	}

	public SmscJmsConn getSettings() {
		return jmsMoConnection;
	}
}
