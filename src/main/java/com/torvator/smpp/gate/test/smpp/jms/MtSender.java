/*
 * Runs a JMS load generator that publishes random MT or charge MT requests to a request queue
 * every 10 ms and logs whatever arrives on a response queue. start builds both sides from the
 * destination strings in JmsInfo, opening AQ or MQ factories by URL prefix, then schedules this
 * object on the shared thread pool so run sends one request per tick. The request session,
 * producer and factory fields set in start are read by every run call. stop cancels the schedule
 * and closes what start opened. main is a separate listener that drains an AQ response queue until
 * it falls quiet.
 */
package com.torvator.smpp.gate.test.smpp.jms;

import com.torvator.common.util.jms.JMSUtils;
import com.torvator.data.ChargeMTRequest;
import com.torvator.data.MTRequest;
import com.torvator.smpp.gate.jms.factory.AQConnectionFactory;
import com.torvator.smpp.gate.jms.factory.MQConnectionFactory;
import com.torvator.smpp.gate.jms.factory.OpenMQParams;
import com.torvator.smpp.gate.jms.factory.OracleAQParams;
import com.torvator.smpp.gate.jms.impl.JmsInfo;
import com.torvator.smpp.gate.thread.ThreadPool;
import com.torvator.smpp.gate.util.MDC;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtSender implements Runnable {

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * One generator feeds both request builders, so the numbers and flags in the messages vary
     * from call to call.
     */
    private Random rand = new Random();
    private JmsInfo jmsInfo;

    private Connection requestConnection;
    private Connection responseConnection;

    private Session requestSession;
    private Session responseSession;

    private MQConnectionFactory mqReqConnectionFactory;
    private MQConnectionFactory mqRespConnectionFactory;

    private AQConnectionFactory aqConnectionReqFactory;
    private AQConnectionFactory aqConnectionRespFactory;

    private Destination requestDest;
    private Destination responseDest;

    private Future mtTask;
    private MessageProducer producer;
    private MessageConsumer consumer;

    /**
     * Short source numbers and subscriber numbers picked at random per request; each destination
     * entry must parse as a long.
     */
    private String[] source = { "1212", "1313", "1414" };
    private String[] destination = { "79000000001", "79000000002" };

    public MtSender(JmsInfo jmsInfo) {
	this.jmsInfo = jmsInfo;
    }

    public JmsInfo getJmsInfo() {
	return jmsInfo;
    }

    /**
     * Must be called before run or stop; it fills in the connections, sessions, producer and
     * consumer those methods use.
     */
    public void start() {
	logger.info(getClass().getSimpleName() + " with {} starts.", jmsInfo);
	try {
	    if (jmsInfo.getRequestDest().startsWith("aq://")) {
		OracleAQParams params = new OracleAQParams(jmsInfo.getRequestDest());
		aqConnectionReqFactory = new AQConnectionFactory(params.getHost(), params.getPort(), params.getSid(),
			params.getLogin(), params.getPassword(), params.getQueue());
		requestConnection = aqConnectionReqFactory.getConnection();
		requestSession = aqConnectionReqFactory.getSession();
		requestDest = aqConnectionReqFactory.getQueue();
		logger.info("Request AQ connection created from {}", params);

	    } else if (jmsInfo.getRequestDest().startsWith("mq://")) {
		OpenMQParams params = new OpenMQParams(jmsInfo.getRequestDest());
		mqReqConnectionFactory = new MQConnectionFactory(params.getHost(), params.getPort(), params.getQueue());
		requestConnection = mqReqConnectionFactory.getConnection();
		requestSession = mqReqConnectionFactory.getSession();
		requestDest = mqReqConnectionFactory.getQueue();
		logger.info("Request MQ connection created from {}", params);

	    }
	    logger.info("Request connection {} established", requestConnection);

	    if (jmsInfo.getResponseDest().startsWith("aq://")) {
		OracleAQParams params = new OracleAQParams(jmsInfo.getResponseDest());
		aqConnectionRespFactory = new AQConnectionFactory(params.getHost(), params.getPort(), params.getSid(),
			params.getLogin(), params.getPassword(), params.getQueue());
		responseConnection = aqConnectionRespFactory.getConnection();
		responseSession = aqConnectionRespFactory.getSession();
		responseDest = aqConnectionRespFactory.getQueue();
		logger.info("Response AQ connection created from {}", params);

	    } else if (jmsInfo.getResponseDest().startsWith("mq://")) {
		OpenMQParams params = new OpenMQParams(jmsInfo.getResponseDest());
		mqRespConnectionFactory = new MQConnectionFactory(params.getHost(), params.getPort(), params.getQueue());
		responseConnection = mqRespConnectionFactory.getConnection();
		responseSession = mqRespConnectionFactory.getSession();
		responseDest = mqRespConnectionFactory.getQueue();
		logger.info("Response MQ connection created from {}", params);

	    }
	    logger.info("Response connection {} established", responseConnection);

	    // Producer and consumer come from separate sessions, so commits on the response side never
	    // touch pending request sends.
	    producer = requestSession.createProducer(requestDest);
	    consumer = responseSession.createConsumer(responseDest);

	    consumer.setMessageListener(new MessageListener() {

		@Override
		public void onMessage(Message msg) {
		    // Tags the listener thread's log context with the class name and JmsInfo id, matching
		    // the key run uses.
		    MDC.put(MtSender.this.getClass().getSimpleName() + "_" + jmsInfo.getId());
		    try {
			logger.trace("Message received {}",
				msg instanceof TextMessage ? TextMessage.class.cast(msg).getText()
					: ObjectMessage.class.cast(msg).getObject());
			// Each received response is committed on its own; on a JMS error the session is rolled
			// back instead.
			responseSession.commit();
		    } catch (JMSException e) {
			logger.error("Error occured.", e);
			try {
			    responseSession.rollback();
			} catch (Exception ex) {
			    logger.error("Error occured.", ex);
			}
		    }

		};
	    });
	    // Delivery begins only here, after the listener is attached, so no response is consumed
	    // without being logged.
	    responseConnection.start();
	    logger.info("Response connection {}, {}, {}, {} started", responseConnection, responseSession, consumer,
		    responseDest);

	    // First send after 1 ms, then one every 10 ms, which is about 100 requests per second
	    // while each run finishes within its slot.
	    mtTask = ThreadPool.getPool().scheduleAtFixedRate(this, 1, 10, TimeUnit.MILLISECONDS);
	} catch (Exception e) {
	    logger.error("Error occured.", e);
	}

    }

    @Override
    public void run() {
	MDC.put(getClass().getSimpleName() + "_" + jmsInfo.getId());
	// Charge mode sends ChargeMTRequest objects; otherwise a plain MTRequest is sent.
	if (jmsInfo.isCharge()) {
	    ChargeMTRequest chargeMTRequest = createChargeRequest();
	    // An AQ request queue gets the charge request as text from serializeToString, while an MQ
	    // queue gets the object itself.
	    if (aqConnectionReqFactory != null) {
		try {
		    TextMessage msg = requestSession.createTextMessage(chargeMTRequest.serializeToString());
		    // When a selector is configured it rides along as the "Route" string property so
		    // receivers can filter on it.
		    if (jmsInfo.getSelector() != null)
			msg.setStringProperty("Route", jmsInfo.getSelector());
		    producer.send(msg);
		    // Committing after every send makes each tick's message go out on its own; a failed
		    // send is rolled back so it never joins a later commit.
		    requestSession.commit();
		} catch (JMSException e) {
		    logger.error("Error occured.", e);
		    try {
			requestSession.rollback();
		    } catch (JMSException ex) {
			logger.error("Error occured.", ex);
		    }
		}
	    } else {
		try {
		    ObjectMessage msg = requestSession.createObjectMessage(chargeMTRequest);
		    if (jmsInfo.getSelector() != null)
			msg.setStringProperty("Route", jmsInfo.getSelector());
		    producer.send(msg);
		    requestSession.commit();
		} catch (JMSException e) {
		    logger.error("Error occured.", e);
		    try {
			requestSession.rollback();
		    } catch (JMSException ex) {
			logger.error("Error occured.", ex);
		    }
		}
	    }
	    logger.info("{} sent", chargeMTRequest);

	} else {
	    // Plain MT requests always go as object messages, whatever the transport.
	    MTRequest mtRequest = createMTRequest();
	    try {
		ObjectMessage msg = requestSession.createObjectMessage(mtRequest);
		if (jmsInfo.getSelector() != null)
		    msg.setStringProperty("Route", jmsInfo.getSelector());
		producer.send(msg);
		requestSession.commit();
	    } catch (JMSException e) {
		logger.error("Error occured.", e);
		try {
		    requestSession.rollback();
		} catch (JMSException ex) {
		    logger.error("Error occured.", ex);
		}
	    }
	    logger.info("{} sent", mtRequest);
	}

    }

    /**
     * Cancelling with false lets a send already in progress finish before the session and
     * connection are closed under it.
     */
    public void stop() {
	if (mtTask != null) {
	    mtTask.cancel(false);
	}

	// Consumers and producers are closed first, then sessions, then connections, the reverse of
	// the order start created them in.
	JMSUtils.closeMessageConsumer(consumer);
	JMSUtils.closeMessageProducer(producer);

	JMSUtils.closeSession(requestSession);
	JMSUtils.closeSession(responseSession);

	JMSUtils.closeConnection(requestConnection);
	JMSUtils.closeConnection(responseConnection);
	logger.info(getClass().getSimpleName() + " with {} stopped.", jmsInfo);
    }

    /**
     * Builds an MT request with random source and destination, fixed text and a random mix of
     * flags.
     */
    public MTRequest createMTRequest() {
	MTRequest mtRequest = new MTRequest(Long.valueOf(destination[rand.nextInt(destination.length)]),
		source[rand.nextInt(source.length)], "Text", "StressTest");
	// Of the 100 values 0 to 99, the 34 multiples of 3 pass, so about a third of requests ask for
	// a response.
	if (rand.nextInt(100) % 3 == 0)
	    mtRequest.setSendResponse(true);
	else
	    mtRequest.setSendResponse(false);

	// Each test draws a fresh number, and a later test runs only if the ones before it failed:
	// flash passes 7 of 100 values (0, 15 … 90), hidden 2 of 100 (0 and 50), and the source port
	// test 8 of 100 (0, 13 … 91). A source port, when set, is between 1 and 20.
	if (rand.nextInt(100) % 15 == 0)
	    mtRequest.setFlashSms(true);
	else if (rand.nextInt(100) % 50 == 0)
	    mtRequest.setHiddenSms(true);
	else if (rand.nextInt(100) % 13 == 0)
	    mtRequest.setSourcePort(rand.nextInt(20) + 1);
	return mtRequest;
    }

    /**
     * Charge requests always ask for a response, carry a fresh random UUID string, and use the
     * fixed number 881000300 with the "StressTest" label.
     */
    public ChargeMTRequest createChargeRequest() {
	ChargeMTRequest request = new ChargeMTRequest(Long.valueOf(destination[rand.nextInt(destination.length)]),
		881000300L, UUID.randomUUID().toString(), "StressTest", source[rand.nextInt(source.length)]);
	request.setSendResponse(true);
	return request;
    }

    /**
     * Standalone listener that prints every message from an AQ response queue and commits it,
     * stopping once no message has arrived for a minute.
     */
    public static void main(String... args) throws JMSException, InterruptedException {

	OracleAQParams params = new OracleAQParams("aq://user:password@192.168.38.16/oradev/response_queue");
	final AQConnectionFactory aqConnectionRespFactory = new AQConnectionFactory(params.getHost(), params.getPort(),
		params.getSid(), params.getLogin(), params.getPassword(), params.getQueue());
	final Connection responseConnection = aqConnectionRespFactory.getConnection();
	final Session responseSession = aqConnectionRespFactory.getSession();
	final Queue responseDest = aqConnectionRespFactory.getQueue();

	// Shared between the listener thread and the main loop, hence the atomic; it is reset only
	// after a successful commit.
	final AtomicLong lastTime = new AtomicLong(System.currentTimeMillis());

	MessageConsumer consumer = responseSession.createConsumer(responseDest);
	consumer.setMessageListener(new MessageListener() {

	    @Override
	    public void onMessage(Message msg) {
		try {
		    System.out.println(msg);
		    responseSession.commit();
		    lastTime.set(System.currentTimeMillis());
		} catch (JMSException e) {
		    e.printStackTrace();
		    try {
			responseSession.rollback();
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }

		};
	    }
	});
	responseConnection.start();

	// listen until no message has arrived for a minute
	while (System.currentTimeMillis() - lastTime.get() < 60000) {
	    System.out.println("listening");
	    // The loop checks every 10 seconds, so it exits between 60 and 70 seconds after the last
	    // committed message.
	    Thread.sleep(10000);
	}

	// Closing the session and connection ends the listener thread so the JVM can exit.
	responseSession.close();
	responseConnection.close();

    }

}
