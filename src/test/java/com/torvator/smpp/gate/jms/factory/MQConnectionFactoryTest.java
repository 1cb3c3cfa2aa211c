/*
 * Starts a real broker through JmsWrapper on a free loopback port, then checks that
 * MQConnectionFactory's connection, transacted session and queue can send, receive and commit. The
 * broker is configured from instance properties and a config.xml written into a temporary folder
 * before JmsWrapper is created, and it is closed after the class.
 */
package com.torvator.smpp.gate.jms.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvator.smpp.gate.jms.JmsWrapper;
import com.torvator.smpp.gate.util.conf.impl.XmlConfigImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MQConnectionFactoryTest {

	@ClassRule
	public static final TemporaryFolder dir = new TemporaryFolder();

	private static JmsWrapper broker;
	private static int port;

	@BeforeClass
	public static void startBroker() throws Exception {
		// Binding port 0 picks a free port; the number is read and the socket released so the
		// broker can use it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		File varhome = dir.newFolder("var");
		// The props directory is named after the brokername written into config.xml below, so the
		// two names must match.
		File props = new File(varhome, "instances/testbroker/props");
		props.mkdirs();
		// the broker listens on the loopback only
		write(new File(props, "config.properties"), "imq.hostname=127.0.0.1\n");
		File config = dir.newFile("config.xml");
		// The jms.imqhome system property must be set when the tests run, or the imqhome element
		// holds "null".
		write(config, "<config><jms><imqhome>" + System.getProperty("jms.imqhome") + "</imqhome><varhome>"
				+ varhome + "</varhome><brokername>testbroker</brokername><port>" + port + "</port></jms></config>");
		broker = new JmsWrapper(new XmlConfigImpl(config.getPath()));
	}

	@AfterClass
	public static void stopBroker() {
		if (broker != null) {
			broker.close();
		}
	}

	private static void write(File file, String text) throws IOException {
		try (Writer writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	@Test(timeout = 30000)
	public void sendsAndReceivesOnItsTransactedSession() throws Exception {
		MQConnectionFactory factory = new MQConnectionFactory("127.0.0.1", port, "TEST_QUEUE");
		Connection conn = factory.getConnection();
		try {
			Session session = factory.getSession();
			Queue queue = factory.getQueue();
			session.createProducer(queue).send(session.createTextMessage("hello"));
			// The session is transacted, so the sent message only reaches the queue once this
			// commit runs.
			session.commit();
			MessageConsumer consumer = session.createConsumer(queue);
			conn.start();
			assertEquals("hello", ((TextMessage) consumer.receive(5000)).getText());
			// This second commit acknowledges the received message, and that is what the check on
			// a fresh connection below relies on.
			session.commit();
		} finally {
			conn.close();
		}

		// the commit took the message off the queue
		conn = factory.getConnection();
		try {
			MessageConsumer consumer = factory.getSession().createConsumer(factory.getQueue());
			conn.start();
			// A null after 500 ms means the queue held nothing for the new consumer.
			assertNull(consumer.receive(500));
		} finally {
			conn.close();
		}
	}
}
