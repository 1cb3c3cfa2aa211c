package com.torvator.smpp.gate.jms.factory;

import com.torvator.smpp.gate.jms.factory.listener.ConnectionListener;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle AQ client of one queue. {@link #getConnection()} opens a new connection, not started;
 * {@link #getSession()} opens a transacted session on it, {@link #getQueue()} names the queue (owned by the login)
 * on that session, {@link #setConnectionListener(ConnectionListener)} watches that connection.
 */
public class AQConnectionFactory {

	private static final Logger logger = LoggerFactory.getLogger(AQConnectionFactory.class);

	private final String host;
	private final int port;
	private final String sid;
	private final String login;
	private final String password;
	private final String queueName;

	private QueueConnection connection;
	private QueueSession session;

	public AQConnectionFactory(String host, int port, String sid, String login, String password, String queue) {
		this.host = host;
		this.port = port;
		this.sid = sid;
		this.login = login;
		this.password = password;
		this.queueName = queue;
	}

	public Connection getConnection() throws JMSException {
		connection = AQjmsFactory.getQueueConnectionFactory(host, sid, port, "thin").createQueueConnection(login, password);
		return connection;
	}

	public Session getSession() throws JMSException {
		session = connection.createQueueSession(true, Session.SESSION_TRANSACTED);
		return session;
	}

	public Queue getQueue() throws JMSException {
		return ((AQjmsSession) session).getQueue(login, queueName);
	}

	/**
	 * Tells the listener when the connection is lost: aqapi pings the database on the connection (every 2 minutes)
	 * and reports the first failure of the ping or of a message listener. An AQ connection does not come back (its
	 * JDBC connections are gone), so onConnected is never called: the service must be started again.
	 */
	public void setConnectionListener(final ConnectionListener listener) throws JMSException {
		connection.setExceptionListener(new ExceptionListener() {
			@Override
			public void onException(JMSException e) {
				logger.error("Oracle AQ connection lost, queue " + queueName, e);
				listener.onDisconnected();
			}
		});
	}
}
