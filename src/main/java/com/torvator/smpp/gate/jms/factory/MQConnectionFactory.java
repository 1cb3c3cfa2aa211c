package com.torvator.smpp.gate.jms.factory;

import com.sun.messaging.ConnectionConfiguration;
import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.jmq.jmsclient.notification.ConnectionExitEvent;
import com.sun.messaging.jms.notification.ConnectionClosedEvent;
import com.sun.messaging.jms.notification.ConnectionClosingEvent;
import com.sun.messaging.jms.notification.ConnectionReconnectFailedEvent;
import com.sun.messaging.jms.notification.ConnectionReconnectedEvent;
import com.sun.messaging.jms.notification.Event;
import com.sun.messaging.jms.notification.EventListener;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionListener;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * OpenMQ client of one broker (and one queue, when given). {@link #getConnection()} opens a new connection, not
 * started, that reconnects by itself; {@link #getSession()} opens a transacted session on the connection the same
 * thread got last, {@link #getQueue()} names the queue on the session the same thread got last.
 */
public class MQConnectionFactory {

	private final ConnectionFactory connectionFactory = new ConnectionFactory();
	private final String queueName;

	// per thread, so that a send on a connection of its own (MtService.sendMtRequestsBackdoor) cannot mix with a start
	private final ThreadLocal<Connection> connection = new ThreadLocal<>();
	private final ThreadLocal<Session> session = new ThreadLocal<>();

	public MQConnectionFactory(String host, int port) {
		this(host, port, null);
	}

	public MQConnectionFactory(String host, int port, String queue) {
		this.queueName = queue;
		try {
			connectionFactory.setProperty(ConnectionConfiguration.imqAddressList, "mq://" + host + ":" + port);
			connectionFactory.setProperty(ConnectionConfiguration.imqReconnectEnabled, "true");
			connectionFactory.setProperty(ConnectionConfiguration.imqReconnectAttempts, "-1");
		} catch (JMSException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Connection getConnection() throws JMSException {
		connection.set(connectionFactory.createConnection());
		return connection.get();
	}

	public Session getSession() throws JMSException {
		session.set(connection.get().createSession(true, Session.SESSION_TRANSACTED));
		return session.get();
	}

	public Queue getQueue() throws JMSException {
		return session.get().createQueue(queueName);
	}

	/**
	 * Tells the listener when the connection is lost and when it is back (OpenMQ reconnects the same connection).
	 */
	public void setupMQHook(Connection conn, final ConnectionListener listener) throws JMSException {
		((com.sun.messaging.jms.Connection) conn).setEventListener(new EventListener() {
			@Override
			public void onEvent(Event event) {
				if (event instanceof ConnectionReconnectedEvent) {
					listener.onConnected();
				} else if (event instanceof ConnectionClosingEvent || event instanceof ConnectionClosedEvent
						|| event instanceof ConnectionReconnectFailedEvent || event instanceof ConnectionExitEvent) {
					listener.onDisconnected();
				}
			}
		});
	}
}
