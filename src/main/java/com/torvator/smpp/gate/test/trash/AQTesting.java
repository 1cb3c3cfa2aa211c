/*
 * Sends a test charge response to an Oracle AQ queue once per second, 1000 times, using a session
 * and producer from AQConnectionFactory, then closes the session and connection.
 */
package com.torvator.smpp.gate.test.trash;

import com.torvator.data.ChargeMTResponse;
import com.torvator.smpp.gate.jms.factory.AQConnectionFactory;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionListener;

import java.util.UUID;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class AQTesting {

	public static void main(String... args) throws JMSException, InterruptedException {
		AQConnectionFactory aqConnFactory = new AQConnectionFactory("192.168.38.16", 1521, "oradev", "test_user", "<password>", "TESTTRESP_QUEUE");
		Connection conn = aqConnFactory.getConnection();
		final Session session = aqConnFactory.getSession();
		MessageProducer producer = session.createProducer(aqConnFactory.getQueue());
		aqConnFactory.setConnectionListener(new ConnectionListener() {
			@Override
			public void onConnected() {
				System.out.println("connected");
			}
			
			@Override
			public void onDisconnected() {
				System.out.println("disconnected");
			}
		});
		// Each pass sends one message and then sleeps one second. A failed send is printed and
		// skipped, so the loop still runs the full 1000 passes.
		for (int i = 0; i < 1000; i++) {
			try {
				ChargeMTResponse response = new ChargeMTResponse(79154337690L,
						UUID.randomUUID().toString(), "EXT_usertracker",
						881000035L, false, 0L, null);
				response.setTxEnded(System.currentTimeMillis());
				
				Message message = session.createTextMessage(response.serializeToString());
				// The ServiceName property repeats the service value given to the response, so it
				// can be read from the message header without parsing the text body.
				message.setStringProperty("ServiceName", "EXT_usertracker");
				System.out.println(message);
				producer.send(message);
				// Committing after every send makes each message take effect on its own rather
				// than in one batch at the end.
				session.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		session.close();
		conn.close();
	}
}
