/*
 * Base class for services that carry MT traffic between JMS and an SMPP service. It holds the JMS
 * settings and fields for request and response connections and sessions. Static helpers map SMPP
 * command statuses and message states onto gateway status codes. An inner listener reacts to SMPP
 * service state changes by calling the subclass's start, stop, stopJms or close, and falls back to
 * close when start or stop throws.
 */
package com.torvator.smpp.gate.jms.impl;

import com.torvator.data.SmppGateStatuses;
import com.torvator.smpp.gate.ServiceState;
import com.torvator.smpp.gate.ServiceStateListener;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.smpp.SmppService;

import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JmsMtService extends CommonJMSService {

	private static final Logger logger = LoggerFactory.getLogger(JmsMtService.class);

	public static final int SQL_UNIQUE_CONSTRAINT_VIOLATED = 1;

	protected static final int JMS_CONNECTION_START_TIMEOUT = 5 * 1000;
	protected static final int JMS_CONNECTION_STOP_TIMEOUT = 5 * 1000;

	protected final JmsMtServiceManager jmsServiceManager;
	protected final JmsInfo jmsInfo;
	protected final SmppService smppService;
	/**
	 * Each instance gets its own listener, whose callbacks invoke this object's abstract lifecycle
	 * methods.
	 */
	protected final ServiceStateListener serviceStateListener = new ServiceStateListenerImpl();

	protected Connection requestConnection;
	protected Connection responseConnection;

	protected Session reqSession;
	protected Session respSession;

	protected static final String ONLY_DIGITS = "[\\d]+";
	protected final Pattern digitsOnlyPattern = Pattern.compile(ONLY_DIGITS);

	protected final String TAG_NAME;

	public JmsMtService(JmsMtServiceManager jmsServiceManager, JmsInfo jmsInfo, SmppService smppService) {
		// The tag is built from the settings id, so id 12 gives jms_MT12; jmsInfo must not be
		// null.
		this.TAG_NAME = "jms_MT" + jmsInfo.getId();
		this.jmsServiceManager = jmsServiceManager;
		this.jmsInfo = jmsInfo;
		this.smppService = smppService;
	}

	public JmsInfo getSettings() {
		return jmsInfo;
	}

	public abstract void start() throws JMSException;

	public abstract void stop() throws JMSException;

	public abstract void stopJms();

	public abstract void close();

	/**
	 * Any command status not listed here, including zero, maps to ERROR.
	 */
	public static Long submitSmErrorToState(long commandStatus) {
		if (1603L == commandStatus) {
			return SmppGateStatuses.NOT_ENOUGH_MONEY;
		}
		else if (1296L == commandStatus || 1580L == commandStatus) {
			return SmppGateStatuses.BLACKLISTED;
		}
		else {
			return SmppGateStatuses.ERROR;
		}
	}

	/**
	 * The comparison is case-sensitive, and a null or unrecognised status text gives ERROR.
	 */
	public static Long statusToState(final String stat) {
		if ("DELIVRD".equals(stat)) {
			return SmppGateStatuses.OK;
		}
		else if ("EXPIRED".equals(stat)) {
			return SmppGateStatuses.EXPIRED;
		}
		else {
			return SmppGateStatuses.ERROR;
		}
	}

	/**
	 * States outside 1 to 8, including 0, return null.
	 */
	public static String querySmToErrorText(final int messageState) {
		switch (messageState) {
			case 1:
				return "ENROUTE";
			case 2:
				return "DELIVRD";
			case 3:
				return "EXPIRED";
			case 4:
				return "DELETED";
			case 5:
				return "UNDELIV";
			case 6:
				return "ACCEPTD";
			case 7:
				return "UNKNOWN";
			case 8:
				return "REJECTD";
			default:
				return null;
		}
	}

	/**
	 * retrieve a status and error text from a message state
	 *
	 * @param messageState a message state
	 * @return Object[] with 2 elements: a status and an error text
	 */
	public static Object[] retriveStatus(final int messageState) {
		final Long state;
		final String errorText;
		// State 2 is handled directly so that a delivered message carries no error text.
		if (messageState == 2) {
			state = SmppGateStatuses.OK;
			errorText = null;
		}
		else if (messageState == 0) {
			state = SmppGateStatuses.ERROR;
			errorText = "NA";
		}
		else {
			// Other states go through their text: 3 gives EXPIRED with state EXPIRED, 5 gives
			// UNDELIV with ERROR, and an unmapped 9 gives null text with ERROR.
			errorText = querySmToErrorText(messageState);
			state = statusToState(errorText);
		}
		return new Object[]{state, errorText};
	}

	public abstract void sendResponseToJms(Object response) throws JMSException;

	private class ServiceStateListenerImpl implements ServiceStateListener {

		@Override
		public void changed(ServiceState newState, Exception reason) {
			// A JMSException from start or stop is logged and then the service is closed, so a
			// failed transition does not leave it half-open.
			switch (newState) {
				case STARTED:
					try {
						start();
					} catch (JMSException e) {
						logger.error("error occured", e);
						close();
					}
					break;
				case STOPPED:
					try {
						stop();
					} catch (JMSException e) {
						logger.error("error occured", e);
						close();
					}
					break;
				// CLOSING only stops JMS work through stopJms and does not call close here.
				case CLOSING:
					stopJms();
					break;
				default:
					// Every state other than the three above closes the service.
					close();
			}
		}
	}
}
