/*
 * Holds shared constants and state for the JMS services, plus two helpers. One is a daemon thread
 * that keeps rolling back a JMS session until a rollback succeeds and then clears
 * producerSessionBlocked. The other is a static method that answers a DeliverSm with an error
 * DeliverSmResp through an SmppService.
 */
package com.torvator.smpp.gate.jms.impl;

import com.torvator.smpp.gate.smpp.SmppService;

import java.util.concurrent.locks.ReentrantLock;

import javax.jms.JMSException;
import javax.jms.Session;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonJMSService {

	private static final Logger logger = LoggerFactory.getLogger(CommonJMSService.class);

	public static final int JMS_CONNECTION_TIMEOUT = 10 * 60 * 1000; //10 minutes
	public static int TID_IN_DEST = 0;
	public static int TID_IN_SOURCE = 1;

	/**
	 * Pause in milliseconds between rollback attempts in JmsSessionRecovery: 5000 ms, or 5
	 * seconds.
	 */
	public static long TIMEOUT_SESSION_BLOCKED = 5000;

	public static String JMSHEADER_TID = "TID",
			JMSHEADER_TIDPOS = "TIDPosition",
			MESSAGE_ID_IS_0 = "message_id=0";

	protected final ReentrantLock lock = new ReentrantLock();

	protected volatile boolean jmsConnected;
	/**
	 * Read and written from different threads; JmsSessionRecovery sets it back to false only after
	 * a rollback succeeds.
	 */
	protected volatile boolean producerSessionBlocked;

	protected class JmsSessionRecovery extends Thread {

		private Session session;

		public JmsSessionRecovery(Session session) {
			setDaemon(true);
			this.session = session;
		}

		@Override
		public void run() {
			logger.info("JMS session {} recovery started.", session);
			Exception jmsException;
			// Loops until a rollback throws nothing; any JMSException other than
			// IllegalStateException waits TIMEOUT_SESSION_BLOCKED and then retries.
			do {
				jmsException = null;
				try {
					session.rollback();
				} catch (JMSException e) {
					logger.debug("JMS session recovery error.", e);
					if (e instanceof javax.jms.IllegalStateException) {
						return; // the session is closed: the service's start opens a new one
					}
					jmsException = e;
					try {
						Thread.sleep(TIMEOUT_SESSION_BLOCKED);
					} catch (InterruptedException ie) {
						// An interrupt during the wait ends recovery and leaves
						// producerSessionBlocked unchanged.
						return;
					}
				}
			} while (jmsException != null);
			producerSessionBlocked = false;
		}
	}

	public static void handleException(DeliverSm deliverSm, SmppService smppService) {
		DeliverSmResp response = new DeliverSmResp();
		// SMPP matches a response to its request by sequence number, so the response reuses the
		// request's number.
		response.setSequenceNumber(deliverSm.getSequenceNumber());
		response.setCommandStatus(SmppService.COMMAND_STATUS_ERROR);
		try {
			smppService.send(response, null);
		} catch (PduException e) {
			// A send failure is only logged, and the caller gets no exception.
			logger.error("DeliverSmResp sending failed. sequenceNumber={}.", deliverSm.getSequenceNumber(), e);
		}
	}
}
