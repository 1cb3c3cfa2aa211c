package com.torvator.smpp.gate.test.trash;

import com.torvator.smpp.gate.jms.JmsWrapper;
import com.torvator.smpp.gate.util.conf.XmlConfig;
import com.torvator.smpp.gate.util.conf.impl.XmlConfigImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * Sends pairs "j;0" and "j;1" to one queue. The listener matches each "1" with its earlier "0" and
 * puts a "1" that arrives first back on the queue.
 */
public class JmsWrapperTest {

	public static void main(String... args) throws FileNotFoundException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, JMSException {
		File f = new File("config-test.xml");
		FileOutputStream fos = new FileOutputStream(f);
		fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
		// The broker home directories come from jms.varhome and jms.imqhome. The other settings
		// are fixed.
		fos.write(("<config><jms><port>7678</port><brokername>imqbroker</brokername><varhome>" + System.getProperty("jms.varhome", "/usr/local/openmq452/var/mq") + "</varhome><imqhome>" + System.getProperty("jms.imqhome", "/usr/local/openmq452/mq") + "</imqhome><max-retries>10</max-retries></jms></config>").getBytes("UTF-8"));
		fos.flush();
		fos.close();
		System.out.println("config file=" + f.getAbsolutePath());
		XmlConfig config = new XmlConfigImpl(f.getAbsolutePath());
		final JmsWrapper jmsWrapper = new JmsWrapper(config);
		
		final Map<Long, Long> map = new HashMap<Long, Long>();
		final String queueName = "testQueue";
		final String test = "test";
	
		jmsWrapper.createDirectConnection(test);
		jmsWrapper.createConsumer(test, queueName, new MessageListener() {
			
			@Override
			public void onMessage(Message msg) {

				try {
					Object o = ObjectMessage.class.cast(msg).getObject();
					// Payload text is "j;i", so parts[0] is the pair number and parts[1] is "0" or
					// "1".
					String[] parts = o.toString().split(";");
					
					if ("0".equals(parts[1])) {
						map.put(Long.valueOf(parts[0]), Long.valueOf(parts[1]));
					} else if ("1".equals(parts[1])) {
						
						Long value = map.remove(Long.valueOf(parts[0]));
				
						// No recorded "0" for this pair yet, so the "1" is resent stamped with the
						// current time to be matched later.
						if (value == null) {
							try {
								jmsWrapper.resendJms(queueName, o.toString(), System.currentTimeMillis());
							} catch (JMSException e) {
								// в случае ошибки переотправляем
								jmsWrapper.resendJms(queueName, o.toString(), System.currentTimeMillis());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		final AtomicBoolean running = new AtomicBoolean(true);
		jmsWrapper.createProducer(test, queueName);
		
		// Sends pairs with no pause until the shutdown hook clears running.
		new Thread() {
			public void run() {
				int j = 0;
				while (running.get()) {
					for (int i = 0; i < 2; i++) {
						try {
							jmsWrapper.sendJms(queueName, new StringBuilder().append(j).append(";").append(i));
						} catch (JMSException e) {
							e.printStackTrace();
						}
					}
					System.out.println("send j=" + j);
					j++;
				}
			};
		}.start();
		// Started only after the consumer and producer exist, so delivery begins with everything
		// in place.
		jmsWrapper.startConnection(test);
		// main returns here. The process keeps running until it is terminated, and the hook then
		// stops the send loop and closes the wrapper.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				running.set(false);
				try {
					jmsWrapper.stopConnection(test);
				} catch (JMSException e) {
					e.printStackTrace();
				}
				jmsWrapper.close();
			}
		});
	}
}
