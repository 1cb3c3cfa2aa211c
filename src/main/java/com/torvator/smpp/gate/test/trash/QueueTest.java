/*
 * Measures JMS throughput on a single queue for ten seconds. One thread sends DeliverSm objects in
 * a loop and commits each one, while a listener reads them back and commits. Producer and consumer
 * use separate transacted sessions on one connection. Afterwards it waits two more seconds, closes
 * everything and prints writes and reads per second.
 */
package com.torvator.smpp.gate.test.trash;

import com.sun.messaging.ConnectionConfiguration;
import com.sun.messaging.TopicConnectionFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.bulatnig.smpp.pdu.impl.DeliverSm;

public class QueueTest {

	public static void main(String[] args) throws JMSException, InterruptedException {
		new QueueTest().test();
	}

	private void test() throws JMSException, InterruptedException {
		final Connection conn = createMQConnection();
		System.out.println("connection created");
		final Session session = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
		final Session producerSession = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue("smpp_queue");
		MessageConsumer consumer = session.createConsumer(queue);
		final MessageProducer producer = producerSession.createProducer(queue);
		final AtomicBoolean running = new AtomicBoolean(true);
		final AtomicLong countRead = new AtomicLong(0);
		final AtomicLong countWrite = new AtomicLong(0);
		// This thread only registers the listener and starts the connection, then ends; messages
		// are then delivered on the provider's own thread.
		Thread consumerThread = new Thread() {
			public void run() {
				try {
					consumer.setMessageListener(new MessageListener() {
						@Override
						public void onMessage(Message msg) {
							try {
								DeliverSm deliverSm = DeliverSm.class.cast(ObjectMessage.class.cast(msg).getObject());
								// Each test payload is a UUID string of at least 36 bytes, so this
								// check trips only on messages from elsewhere on the queue. The
								// exception is caught below, so that message is neither committed
								// nor counted.
								if (deliverSm.getShortMessage().length < 5) {
									throw new RuntimeException(Arrays.toString(deliverSm.getShortMessage()));
								}
								session.commit();
								countRead.incrementAndGet();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					conn.start();
					System.out.println("connection started");
				} catch (JMSException e) {
					e.printStackTrace();
				}
			}
		};
		consumerThread.start();
		Thread producerThread = new Thread() {
			public void run() {
				try {
					System.out.println("producer running");
					while (running.get()) {
						DeliverSm deliverSm = new DeliverSm();
						// The PDU gets an empty TLV map before it is serialized into the message.
						deliverSm.tlvs = new HashMap<>();
						deliverSm.setShortMessage(UUID.randomUUID().toString().getBytes());
						producer.send(producerSession.createObjectMessage(deliverSm));
						producerSession.commit();
						countWrite.incrementAndGet();
					}
				} catch (JMSException e) {
					e.printStackTrace();
				}
			}
		};
		producerThread.start();
		long start = System.currentTimeMillis();
		Thread.sleep(10000);
		running.set(false);
		// The measured window ends when the flag is cleared. The two-second sleep lets in-flight
		// messages drain, but reads during it still count toward the ten-second rate; for example,
		// 50000 writes give roughly 50000 / 10.0 = 5000 per second.
		long now = System.currentTimeMillis();
		Thread.sleep(2000);
		session.close();
		producerSession.close();
		conn.close();
		System.out.println("Write=" + (countWrite.get() / ((now - start) / 1000.0)));
		System.out.println("Read=" + (countRead.get() / ((now - start) / 1000.0)));
		System.out.println("connection closed");
	}
	
	/**
	 * Builds the connection from the broker address list in the test.JMS_URL system property, with
	 * reconnection enabled.
	 */
	private Connection createMQConnection() throws JMSException {
		TopicConnectionFactory connectionFactory = new TopicConnectionFactory();
		connectionFactory.setProperty(ConnectionConfiguration.imqAddressList, System.getProperty("test.JMS_URL"));
		connectionFactory.setProperty(ConnectionConfiguration.imqReconnectEnabled, "true");
		connectionFactory.setProperty(ConnectionConfiguration.imqReconnectAttempts, "-1");		
		
		return connectionFactory.createConnection("guest", "guest");
	}
}
