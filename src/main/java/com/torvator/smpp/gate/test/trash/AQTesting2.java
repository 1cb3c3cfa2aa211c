/*
 * Consumes messages from the same AQ queue asynchronously: each message ID is printed, the session
 * is committed and the receive time is stored. The constructor then sleeps forever to keep the
 * process alive. Because the constructor never returns, main has to register its shutdown hook
 * before building it. Whenever onConnected fires, the connection listener calls start() again.
 */
package com.torvator.smpp.gate.test.trash;

import com.torvator.smpp.gate.jms.factory.AQConnectionFactory;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionListener;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;

public class AQTesting2 {

	/**
	 * Holds the epoch-millisecond time of the latest committed receive. It is atomic because the
	 * JMS delivery thread writes it.
	 */
	private final AtomicLong lastReceive = new AtomicLong();

	public AQTesting2() throws SQLException, JMSException, InterruptedException {
	
		AQConnectionFactory aqConnFactory = new AQConnectionFactory("192.168.38.16", 1521, "oradev", "test_user", "<password>", "TESTTRESP_QUEUE");
		final Connection conn = aqConnFactory.getConnection();
		final Session session = aqConnFactory.getSession();
		MessageListener listener = new MessageListener() {
			
			@Override
			public void onMessage(Message msg) {
				try {
					System.out.println("onMessage " + msg.getJMSMessageID());
					// If the commit throws, the exception is printed and lastReceive keeps its
					// previous value.
					session.commit();
					lastReceive.set(System.currentTimeMillis());
				} catch (JMSException e) {
					System.out.println("exception caught");
					e.printStackTrace();
				}
			}
		};
		final Queue queue = aqConnFactory.getQueue();
		aqConnFactory.setConnectionListener(new ConnectionListener() {
			
			@Override
			public void onConnected() {
				System.out.println("connected");
				try {
					conn.start();
				} catch (JMSException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onDisconnected() {
				System.out.println("disconnected");
			}
		});
		MessageConsumer consumer = session.createConsumer(queue);
		consumer.setMessageListener(listener);
		// Starting the connection only after the listener is attached means delivery begins with a
		// handler already in place.
		conn.start();
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}
	
	public static void main(String... args) throws SQLException, JMSException, InterruptedException {
		// the constructor never returns, so the hook has to be registered first
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				System.out.println("Stopped");
			}
		});
		new AQTesting2();
	}
}
