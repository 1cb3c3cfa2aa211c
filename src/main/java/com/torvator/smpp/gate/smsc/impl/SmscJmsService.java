/*
 * Base lifecycle for an SMSC's JMS link: one connection shared by a transacted producer session
 * and a transacted consumer session, with queues, listener and mapping reload supplied by
 * subclasses. start loads mappings, opens the connection with a hook that tracks jmsConnected,
 * creates both sessions, lets the subclass create the producer and consumer, attaches the
 * listener, starts the connection and schedules mapping reloads every minute. stop cancels
 * reloading and stops the connection; close also shuts the executor down and closes sessions and
 * connection.
 */
package com.torvator.smpp.gate.smsc.impl;

import com.torvator.common.util.jms.JMSUtils;
import com.torvator.smpp.gate.jms.factory.MQConnectionFactory;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionHandler;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionListener;
import com.torvator.smpp.gate.smsc.SmscServiceManager;
import com.torvator.smpp.gate.util.MDC;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SmscJmsService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	protected SmscJmsConn settings;

	protected SmscServiceManager smscServiceManager;

	protected Connection commonConnection;

	protected Session producerSession;
	protected MessageProducer producer;

	protected MessageConsumer consumer;
	protected Session consumerSession;

	protected boolean jmsConnected;

	private final MQConnectionFactory mqConnectionFactory;
	
	private Future updateTask;
	/**
	 * A single thread, so scheduled mapping reloads never overlap each other.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	public SmscJmsService(SmscServiceManager smscServiceManager, SmscJmsConn settings) {
		this.settings = settings;
		this.smscServiceManager = smscServiceManager;
		this.mqConnectionFactory = new MQConnectionFactory(settings.getHost(), settings.getPort());
	}

	public SmscJmsConn getSettings() {
		return settings;
	}
	
	public void start() throws JMSException {

		// Loaded before connecting so mappings are available before the first message arrives.
		updateMappings();
		
		commonConnection = mqConnectionFactory.getConnection();
		mqConnectionFactory.setupMQHook(commonConnection, new ConnectionListener() {
			
			@Override
			public void onConnected() {
				try {
					commonConnection.start();
					jmsConnected = true;
				} catch (JMSException e) {
					logger.error("Error start connnection", e);
				}
			}
			
			@Override
			public void onDisconnected() {
				jmsConnected = false;
			}
		});

		// Both sessions are transacted, so the acknowledge mode is ignored by JMS; subclasses must
		// commit or roll back themselves.
		producerSession = commonConnection.createSession(true, Session.AUTO_ACKNOWLEDGE);
		consumerSession = commonConnection.createSession(true, Session.AUTO_ACKNOWLEDGE);

		// Must follow session creation, and must assign producer and consumer, since the next line
		// uses consumer.
		setupQueues();

		consumer.setMessageListener(getMessageListener());

		ConnectionHandler.start(commonConnection);
		
		// The first scheduled run comes one minute after start; the call at the top of start
		// covers that first minute.
		updateTask = executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					MDC.put("smsc_JMS" + settings.getId());
					logger.trace("updateMappings started.");
					updateMappings();
					logger.trace("updateMappings finished.");
				}
				finally {
					MDC.remove();
				}
			}
		}, 1, 1, TimeUnit.MINUTES);
		
		logger.info("{}.id={} service started started.", getClass().getSimpleName(), settings.getId());
	}
	
	public void stop() {
		// cancel(false) lets a reload already running finish.
		if (updateTask != null) updateTask.cancel(false);
		try {
			ConnectionHandler.stop(commonConnection);
		} catch (JMSException e) {
			logger.info("error occured", e);
		}
		logger.info("{}.id={} stopped.", getClass().getSimpleName(), settings.getId());
	}

	public void close() {
		if (updateTask != null && !updateTask.isCancelled())
			updateTask.cancel(false);
		
		// After shutdownNow the executor rejects new tasks, so start cannot schedule reloads again
		// on a closed instance.
		executor.shutdownNow();
		
		JMSUtils.closeSession(producerSession);
		JMSUtils.closeSession(consumerSession);
		JMSUtils.closeConnection(commonConnection);
	}

	protected abstract MessageListener getMessageListener();

	protected abstract void updateMappings();
	
	protected abstract void setupQueues() throws JMSException;
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "{settings=" + settings + "}";
	}
}
