/*
 * Stands in for the gate side of the charge flow: it takes ChargeMTRequest messages from an AQ
 * queue and answers each with a ChargeMTResponse on an MQ queue. start reads config.properties for
 * both brokers, opens a transacted session on each and attaches a listener to the AQ queue. For
 * each request the listener builds the response from the request's fields plus a state and error
 * text read from the same file, sends and commits it on MQ, then commits the request on AQ. main
 * starts the stub and registers a shutdown hook that calls stop.
 */
package com.torvator.smpp.gate.test.smpp.stub;

import com.torvator.data.ChargeMTRequest;
import com.torvator.data.ChargeMTResponse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmppGateStub {

    /**
     * Relative path, so the file is looked up in the process working directory, both at start and
     * for every processed message.
     */
    private final String filename = "config.properties";
    private QueueConnection aqConn = null;
    private QueueConnection mqConn = null;
    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    public static void main(String[] args) throws IOException, FileNotFoundException, JMSException {
	final SmppGateStub smppGateStub = new SmppGateStub();
	smppGateStub.start();

	// The stub keeps running on the listener threads; the hook closes both connections when the
	// JVM is shut down.
	Runtime.getRuntime().addShutdownHook(new Thread() {

	    @Override
	    public void run() {
		try {
		    smppGateStub.stop();
		} catch (Exception e) {
		    java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", e);
		}

	    }
	});
    }

    private void start() throws FileNotFoundException, IOException, JMSException {
	Properties props = new Properties();
	try (FileInputStream in = new FileInputStream(filename)) {
	    props.load(in);
	}
	// The port must be numeric or Integer.valueOf throws before any connection is made.
	QueueConnectionFactory qcfactory = AQjmsFactory.getQueueConnectionFactory(props.getProperty("aq.host"),
		props.getProperty("aq.sid"), Integer.valueOf(props.getProperty("aq.port")), "thin");
	aqConn = qcfactory.createQueueConnection(props.getProperty("aq.login"), props.getProperty("aq.password"));
	final QueueSession aqSession = aqConn.createQueueSession(true, Session.SESSION_TRANSACTED);
	// The queue is looked up in the schema named by the AQ login.
	Queue aqQueue = ((AQjmsSession) aqSession).getQueue(props.getProperty("aq.login"),
		props.getProperty("aq.queue"));

	logger.info("Connected {}, {}, {}", aqConn, aqSession, aqQueue);

	com.sun.messaging.QueueConnectionFactory connectionFactory = new com.sun.messaging.QueueConnectionFactory();
	connectionFactory.setProperty("imqAddressList",
		"mq://" + props.getProperty("mq.host") + ":" + props.getProperty("mq.port"));
	connectionFactory.setProperty("imqReconnectEnabled", "true");
	connectionFactory.setProperty("imqReconnectAttempts", "-1");
	mqConn = connectionFactory.createQueueConnection();
	final Session mqSession = mqConn.createSession(true, Session.SESSION_TRANSACTED);
	final Queue mqQueue = mqSession.createQueue(props.getProperty("mq.queue"));
	// The MQ session and producer are shared by every listener call through process.
	final MessageProducer producer = mqSession.createProducer(mqQueue);

	logger.info("Connected {}, {}, {}", mqConn, mqSession, mqQueue);

	MessageConsumer consumer = aqSession.createConsumer(aqQueue);
	consumer.setMessageListener(new MessageListener() {

	    @Override
	    public void onMessage(Message message) {
		ChargeMTRequest request = null;
		try {
		    logger.info("{} received", message);
		    // Both message types end in a ChargeMTRequest; any other type skips processing and is
		    // still committed, so it is removed from the queue.
		    if (message instanceof ObjectMessage) {
			request = (ChargeMTRequest) ((ObjectMessage) message).getObject();
			try {
			    process(request);
			} catch (IOException e) {
			    java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", e);
			    // Returning right after the rollback skips the commit below, so the request stays
			    // on the AQ queue for redelivery.
			    aqSession.rollback();
			    return;
			}
		    } else if (message instanceof TextMessage) {
			try {
			    request = ChargeMTRequest
				    .deserializeFromString(TextMessage.class.cast(message).getText());
			    process(request);
			} catch (IOException e) {
			    java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", e);
			    aqSession.rollback();
			    return;
			}
		    }
		    // The AQ commit comes after process has already committed the response on MQ, so a
		    // request is removed only once its answer is out.
		    aqSession.commit();
		} catch (NumberFormatException | JMSException e) {
		    java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", e);
		    try {
			aqSession.rollback();
		    } catch (JMSException ex) {
			java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
		    }
		}
	    }

	    // Rereads config.properties on every call, so changes to smpp.state and smpp.error_text
	    // take effect without restarting the stub.
	    private void process(ChargeMTRequest request) throws FileNotFoundException, IOException, JMSException {
		logger.info("{} processing", request);
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(filename)) {
		    props.load(in);
		}
		// The msisdn, guid, service and charge level are copied from the request; the state must
		// parse as a long.
		ChargeMTResponse chargeMTResponse = new ChargeMTResponse(request.getMsisdn(), request.getGuid(),
			request.getService(), request.getChargeLevel(), false,
			Long.valueOf(props.getProperty("smpp.state")), props.getProperty("smpp.error_text"));
		chargeMTResponse.setShortNumber(request.getShortNumber());
		chargeMTResponse.setPartnerId(request.getPartnerId());
		chargeMTResponse.setServiceName(request.getServiceName());
		Message message = mqSession.createObjectMessage(chargeMTResponse);
		// The service name is also set as the "ServiceName" property so consumers can select
		// responses by it.
		message.setStringProperty("ServiceName", chargeMTResponse.getServiceName());
		producer.send(message);
		mqSession.commit();
		logger.info("{} sent", chargeMTResponse);
	    }
	});
	// Delivery to the listener begins only once the AQ connection is started, after the MQ side is
	// ready.
	aqConn.start();
	logger.info("Started {}", aqConn);
    }

    private void stop() throws JMSException {
	// Stopping first halts message delivery before the AQ and MQ connections are closed.
	aqConn.stop();
	aqConn.close();
	mqConn.close();
	logger.info("Stoped {}", aqConn);
    }
}
