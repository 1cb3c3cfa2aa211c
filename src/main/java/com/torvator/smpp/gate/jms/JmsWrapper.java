/*
 * Runs a message broker inside this process and manages named JMS connections to it, plus
 * transacted producers and consumers per queue. The constructor fills the broker arguments from
 * configuration and starts the broker. Callers then create a named direct connection, attach
 * producers or consumers to queues, and start the connection so listeners receive messages.
 * Producers and consumers sit in maps keyed by queue name, and each remembers the connection it
 * was built on so closeConnection can release them. Every session is transacted, so each send,
 * receive or listener delivery ends in a commit, with a rollback on failure.
 */
package com.torvator.smpp.gate.jms;

import com.sun.messaging.ConnectionConfiguration;
import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.jmq.jmsclient.runtime.BrokerInstance;
import com.sun.messaging.jmq.jmsclient.runtime.ClientRuntime;
import com.sun.messaging.jmq.jmsservice.BrokerEvent;
import com.sun.messaging.jmq.jmsservice.BrokerEventListener;
import com.torvator.common.util.jms.JMSUtils;
import com.torvator.smpp.gate.util.conf.XmlConfig;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsWrapper {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Created and started by the constructor; close stops it and shuts it down as its last step.
     */
    private BrokerInstance brokerInstance;

    /**
     * Keyed by queue name alone, so a queue has at most one producer across all connections.
     */
    private final Map<String, ProducerParams> producerParams;
    /**
     * Keyed by queue name alone, like producerParams, so a queue has at most one consumer whatever
     * connection it was made on.
     */
    private final Map<String, ConsumerParams> consumerParams;

    // do we realy need this constants?
    public static final long JMS_TTL = 86400000;
    /**
     * Name of the long message property carrying a time in milliseconds; sendJms and resendJms
     * write it and getMessageDate reads it.
     */
    private static final String DATE = "date";

    /**
     * Maps caller-chosen names to connections; createDirectConnection adds entries and
     * closeConnection removes them.
     */
    private final Map<String, Connection> connections;
    /**
     * Per-connection started flag, added and removed together with the matching entry in
     * connections.
     */
    private final Map<String, AtomicBoolean> listenings;

    // embedded broker arguments
    private final String[] args = {
        "-imqhome", "/usr/local/openmq452/mq", 
        "-varhome", "/usr/local/openmq452/var/mq", 
        "-name", "imqbroker",
        "-port", "7678"
    };

    /**
     * Constructor starts embedded broker.
     *
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws JMSException
     */
    public JmsWrapper(XmlConfig config) throws ClassNotFoundException, IllegalAccessException, InstantiationException, JMSException {
        // Indices 1, 3, 5 and 7 are the value slots that follow each option flag in args, so the
        // configured values replace the defaults.
        String imqhome = config.getString("jms.imqhome");
        args[1] = imqhome;

        String varhome = config.getString("jms.varhome");
        args[3] = varhome;

        String brokername = config.getString("jms.brokername");
        args[5] = brokername;

        String port = config.getString("jms.port");
        args[7] = port;

        // get Runtime instance  
        ClientRuntime clientRuntime = ClientRuntime.getRuntime();

        // The broker instance runs in-process, inside the client runtime, rather than as a
        // separate server.
        brokerInstance = clientRuntime.createBrokerInstance();

        // parseArgs to get Properties for init
        Properties props = brokerInstance.parseArgs(args);

        // broker events are ignored, exit requests are accepted
        brokerInstance.init(props, new BrokerEventListener() {
            @Override
            public void brokerEvent(BrokerEvent be) {
            }

            @Override
            public boolean exitRequested(BrokerEvent be, Throwable thrwbl) {
                //return true to proceed with shutdown 
                return true;
            }
        });

        brokerInstance.start();
        
        logger.info("Embedded broker started");
        
        // Concurrent maps let unsynchronized methods such as sendJms and consumeNext read them
        // while synchronized methods add or remove entries.
        consumerParams = new ConcurrentHashMap<>();
        producerParams = new ConcurrentHashMap<>();
        connections = new ConcurrentHashMap<>();
        listenings = new ConcurrentHashMap<>();
    }

    /**
     * Create direct JMS connection with given name. Name of connection can be
     * used to create producers and consumers. Connnction just created.
     * Afterwards it must be started (see {@link #startConnection(java.lang.String) startConnection(connName)}).
     *
     * @param connName name of new connection.
     * @throws JMSException
     */
    public synchronized void createDirectConnection(String connName) throws JMSException {
        // A name already in use throws IllegalArgumentException and leaves the existing connection
        // untouched.
        if (!connections.containsKey(connName)) {
            ConnectionFactory connectionFactory = new ConnectionFactory();
            // do we realy need this params?
            connectionFactory.setProperty(ConnectionConfiguration.imqAddressList, "mq://localhost/direct");
            connectionFactory.setProperty(ConnectionConfiguration.imqReconnectEnabled, "true");
            connectionFactory.setProperty(ConnectionConfiguration.imqReconnectAttempts, "-1");
            // A new JMS connection starts stopped, so consumers get no messages until
            // startConnection is called.
            Connection connection = connectionFactory.createConnection();
            connections.put(connName, connection);
            // The flag starts false to match the stopped state of the new connection.
            listenings.put(connName, new AtomicBoolean(false));
        } else {
            throw new IllegalArgumentException("JMS connection \"" + connName + "\" already exists");
        }
    }

    /**
     * Close the connection with given name.
     *
     * @param connName name of the connection.
     * @throws JMSException
     */
    public synchronized void closeConnection(String connName) throws JMSException {
        // need to count all opened sessions
        if (connections.containsKey(connName)) {

            // Both entries are removed before any closing, so the name can be reused even if a
            // close below throws.
            Connection conn = connections.remove(connName);
            listenings.remove(connName);

            try {
                // The maps are keyed by queue, so the consumers and producers of this connection
                // are found by comparing the stored connection by identity.
                Iterator<Map.Entry<String, ConsumerParams>> it = consumerParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ConsumerParams> me = it.next();
                    if (me.getValue().connection == conn) {
                        // Removing through the iterator is allowed during iteration, and it drops
                        // the entry before the close calls that may throw.
                        it.remove();
                        me.getValue().consumer.close();
                        me.getValue().session.close();
                        logger.info("Consumer {} closed. {}", me.getValue().session, connName);
                    }
                }

                Iterator<Map.Entry<String, ProducerParams>> it2 = producerParams.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry<String, ProducerParams> me = it2.next();
                    if (me.getValue().connection == conn) {
                        it2.remove();
                        me.getValue().producer.close();
                        me.getValue().session.close();
                        logger.info("Producer {} closed. {}", me.getValue().session, connName);
                    }
                }

            } finally {
                // Runs even when a consumer or producer close throws; that exception then
                // propagates to the caller after the connection is closed.
                conn.close();
                logger.info("Connection {} and related resources closed. {}", connName, conn);
            }

        } else {
            // An unknown name is only logged here, whereas createDirectConnection and
            // startConnection throw.
            logger.error("Cannot close connection. JMS connection \"{}\" not exists", connName);
        }
    }

    // throws exceptions?
    public void close() {
        // Sessions go first, then running connections are stopped, then every connection is
        // closed, and only then is the broker stopped and shut down.
        for (ConsumerParams cp : consumerParams.values()) {
            JMSUtils.closeSession(cp.session);
        }
        for (ProducerParams cp : producerParams.values()) {
            JMSUtils.closeSession(cp.session);
        }
        // Only connections whose flag is true are stopped; failures are logged so the later steps
        // still run.
        for (Map.Entry<String, AtomicBoolean> entry : listenings.entrySet()) {
            if (entry.getValue().get()) {
                try {
                    stopConnection(entry.getKey());
                } catch (Exception e) {
                    logger.error("error occured", e);
                }
            }
        }
        for (Connection connection : connections.values()) {
            JMSUtils.closeConnection(connection);
        }

        brokerInstance.stop();
        brokerInstance.shutdown();
        logger.info("Embedded broker shutdown.");
    }

    /**
     * Start JMS connection. Self-explaining.
     *
     * @param connName name of the connection
     * @throws JMSException
     */
    public synchronized void startConnection(String connName) throws JMSException {
        // An unknown name throws, while starting an already started connection only logs a
        // warning.
        if (connections.containsKey(connName)) {
            if (!listenings.get(connName).get()) {
                connections.get(connName).start();
                // The flag is set only after start returns, so a start that throws leaves it
                // false.
                listenings.get(connName).set(true);
                logger.info("Embedded broker connection \"{}\" started.", connName);
            } else {
                logger.warn("Embedded broker connection \"{}\" already started.", connName);
            }
        } else {
            throw new IllegalArgumentException("JMS connection \"" + connName + "\" not exists");
        }
    }

    /**
     * Create producer on given queue. 
     * 
     * Sending will be done via {@link JmsWrapper#sendJms(java.lang.String, java.io.Serializable) }
     * @param connName name of connection
     * @param queueName name of queue
     * @throws JMSException 
     */
    public void createProducer(String connName, String queueName) throws JMSException {
        // An existing producer for the queue, even one on a different connection, makes this call
        // a no-op apart from the warning.
        ProducerParams p = producerParams.get(queueName);
        if (p != null) {
            logger.warn("producer for {} queue {} cannot be added. already exists.", connName, queueName);
            return;
        }

        Connection conn = connections.get(connName);
        // Transacted session: a send takes effect only when sendJms or resendJms commits, and the
        // acknowledge mode argument is ignored for transacted sessions.
        Session session = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(queueName);

        MessageProducer producer = session.createProducer(queue);
        // Messages expire after JMS_TTL milliseconds: 86,400,000 ms is 24 hours.
        producer.setTimeToLive(JMS_TTL);
        ProducerParams pp = new ProducerParams(session, producer, conn);
        logger.debug("producer for queue {} created. \"{}\".", queueName, connName);
        producerParams.put(queueName, pp);
    }

    /**
     * Create consumer on given queue.
     *
     * @param connName name of connection
     * @param queueName name of queue
     * @throws JMSException
     */
    public void createConsumer(String connName, String queueName, MessageListener messageListener) throws JMSException {
        // If the queue already has a consumer, only its listener is replaced, keeping its original
        // session and connection; connName is then used only for logging.
        ConsumerParams p = consumerParams.get(queueName);
        if (p != null) {
            logger.warn("consumer for {} queue {} cannot be added. already exists.", connName, queueName);
            p.consumer.setMessageListener(new WrappedMessageListener(messageListener, p.session));
            logger.info("messageListener for {} queue {} was replaced", connName, queueName);
            return;
        }

        Connection conn = connections.get(connName);
        Session session = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(queueName);

        MessageConsumer consumer = session.createConsumer(queue);
        // The wrapper commits the transacted session after each delivery, which acknowledges the
        // message.
        consumer.setMessageListener(new WrappedMessageListener(messageListener, session));
        ConsumerParams pp = new ConsumerParams(session, consumer, conn);
        logger.debug("consumer for queue {} created. \"{}\".", queueName, connName);
        consumerParams.put(queueName, pp);
    }

    /**
     * Create consumer on given queue.
     *
     * @param connName name of connection
     * @param queueName name of queue
     * @throws JMSException
     */
    public void createConsumer(String connName, String queueName) throws JMSException {
        // Without a listener, messages are pulled with consumeNext; if the queue already has a
        // consumer, nothing changes, not even its listener.
        ConsumerParams p = consumerParams.get(queueName);
        if (p != null) {
            logger.warn("consumer for {} queue {} cannot be added. already exists.", connName, queueName);
            return;
        }

        Connection conn = connections.get(connName);
        Session session = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(queueName);

        MessageConsumer consumer = session.createConsumer(queue);
        ConsumerParams pp = new ConsumerParams(session, consumer, conn);
        logger.debug("consumer for queue {} created. \"{}\".", queueName, connName);
        consumerParams.put(queueName, pp);
    }

    /**
     * Consume next message from queue. Used in direct receive mode. NoWait
     * method is used.
     *
     * @param queueName
     * @return
     * @throws JMSException
     */
    public Message consumeNext(String queueName) throws JMSException {
        ConsumerParams p = consumerParams.get(queueName);
        // JMS sessions are single-threaded, so receive and commit are serialized on the session
        // object, as sendJms does for producers.
        synchronized (p.session) {
            Message msg = null;
            try {
                // Returns null at once when no message is waiting; the commit then has nothing to
                // acknowledge and null is returned.
                msg = p.consumer.receiveNoWait();
                // In a transacted session the received message leaves the queue only when this
                // commit succeeds.
                p.session.commit();
            } catch (JMSException e1) {
                try {
                    // Rollback makes the message available for redelivery; if rollback itself
                    // fails, its exception is thrown instead of the original one.
                    p.session.rollback();
                } catch (JMSException e2) {
                    throw e2;
                }
                throw e1;
            }
            return msg;
        }
    }

    /**
     * Stops listening JMS queues via connection.
     *
     * @param connName name of connection to stop
     * @throws JMSException
     */
    public synchronized void stopConnection(String connName) throws JMSException {
        // An unknown name is only logged here, unlike startConnection, which throws.
        if (connections.containsKey(connName)) {
            if (listenings.get(connName).get()) {
                // Stopping pauses delivery only; the connection and its sessions stay open, and
                // startConnection can resume them.
                connections.get(connName).stop();
                listenings.get(connName).set(false);
                logger.info("Embedded broker connection \"{}\" stopped.", connName);
            } else {
                logger.warn("Embedded broker connection \"{}\" already stopped.", connName);
            }
        } else {
            logger.error("Cannot stop connection. JMS connection \"{}\" not exists", connName);
        }
    }

    /**
     * Method sends serializable result with current date via direct queue. TTl
     * and date will be set.
     *
     * @param queueName
     * @param object
     * @throws JMSException
     */
    public void sendJms(String queueName, Serializable object) throws JMSException {
        // The queue needs a producer made earlier by createProducer.
        ProducerParams pp = producerParams.get(queueName);
        synchronized (pp.session) {
            try {
                ObjectMessage msg = pp.session.createObjectMessage(object);
                // Stamped with the current time; resendJms takes the time from the caller instead.
                msg.setLongProperty(DATE, System.currentTimeMillis());
                pp.producer.send(msg);
                // The message reaches the broker's queue only when this commit succeeds.
                pp.session.commit();
            } catch (JMSException e) {
                logger.error("error occured.", e);
                try {
                    // Rollback discards the uncommitted send; a failed rollback is only logged and
                    // the original exception is rethrown.
                    pp.session.rollback();
                } catch (JMSException e1) {
                    logger.error("error occured", e1);
                }
                throw e;
            }
        }
    }

    /**
     * Method sends serializable result with given date via direct queue. TTl
     * will be set.
     *
     * @param queueName
     * @param object
     * @throws JMSException
     */
    public void resendJms(String queueName, Serializable object, long date) throws JMSException {
        // Works like sendJms but keeps a caller-supplied time, such as the value getMessageDate
        // read from an earlier message, so the first send time survives resending.
        ProducerParams pp = producerParams.get(queueName);
        synchronized (pp.session) {
            try {
                ObjectMessage msg = pp.session.createObjectMessage(object);
                msg.setLongProperty(DATE, date);
                pp.producer.send(msg);
                pp.session.commit();
            } catch (JMSException e) {
                logger.error("error occured.", e);
                try {
                    pp.session.rollback();
                } catch (JMSException e1) {
                    logger.error("error occured", e1);
                }
                throw e;
            }
        }
    }

    /**
     * Ties a producer to its session and to the connection it was made on; closeConnection matches
     * that connection by identity.
     */
    private class ProducerParams {
        private final Session session;
        private final MessageProducer producer;
        private final Connection connection;

        private ProducerParams(Session session, MessageProducer producer, Connection conn) {
            this.session = session;
            this.producer = producer;
            this.connection = conn;
        }
    }

    /**
     * Ties a consumer to its session and to the connection it was made on; closeConnection matches
     * that connection by identity.
     */
    private class ConsumerParams {
        private final Session session;
        private final MessageConsumer consumer;
        private final Connection connection;

        private ConsumerParams(Session session, MessageConsumer consumer, Connection conn) {
            this.session = session;
            this.consumer = consumer;
            this.connection = conn;
        }
    }

    /**
     * Get date set into JMS message, or the current time if it cannot be read.
     *
     * @param msg
     * @return
     */
    public long getMessageDate(Message msg) {
        long date;
        try {
            // a missing or non-numeric property ends in an exception
            date = msg.getLongProperty(DATE);
        } catch (RuntimeException | JMSException e) {
            // The fallback makes a message without a readable date look as if it had just been
            // sent.
            date = System.currentTimeMillis();
        }
        return date;
    }
    
    /**
     * Wraps a caller's listener so the transacted consumer session is committed after every
     * delivery, whether the listener returns or throws.
     */
    class WrappedMessageListener implements MessageListener {

        private MessageListener messageListener;
        private Session session;

        public WrappedMessageListener(MessageListener messageListener, Session session) {
            this.messageListener = messageListener;
            this.session = session;
        }

        
        @Override
        public void onMessage(Message msg) {
            try {
                messageListener.onMessage(msg);
            } catch (Throwable e) {
                logger.error("error occured.", e);
            } finally {
                try {
                    session.commit();
                } catch (JMSException e1) {
                    logger.error("error occured.", e1);
                    try {
                        // Rollback runs only when the commit fails, which leaves the message for
                        // redelivery.
                        session.rollback();
                    } catch (JMSException e2) {
                        logger.error("error occured.", e2);
                    }
                }
            }
        }
        
    }
}
