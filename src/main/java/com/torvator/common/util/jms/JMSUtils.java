/*
 * Static helpers for tearing down JMS objects: stopping a connection, and closing a connection,
 * session, consumer or producer. Each call stands alone, so a caller can run them in sequence and
 * a failed close does not keep the next one from running. Under the JMS API, closing a connection
 * also closes its sessions, producers and consumers, so the finer calls matter mainly when the
 * connection is kept open.
 */
package com.torvator.common.util.jms;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null-safe JMS close/stop helpers: failures are logged and swallowed.
 */
public final class JMSUtils {

    private static final Logger logger = LoggerFactory.getLogger(JMSUtils.class);

    private JMSUtils() {
    }

    /**
     * Stopping only pauses delivery to consumers; the connection stays open and can be started
     * again, so closeConnection is still needed to release it.
     */
    public static void stopConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.stop();
            } catch (Exception e) {
                logger.warn("JMS connection stop failed.", e);
            }
        }
    }

    public static void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                logger.warn("JMS connection close failed.", e);
            }
        }
    }

    public static void closeSession(Session session) {
        if (session != null) {
            try {
                session.close();
            } catch (Exception e) {
                logger.warn("JMS session close failed.", e);
            }
        }
    }

    public static void closeMessageConsumer(MessageConsumer consumer) {
        if (consumer != null) {
            try {
                consumer.close();
            } catch (Exception e) {
                logger.warn("JMS consumer close failed.", e);
            }
        }
    }

    public static void closeMessageProducer(MessageProducer producer) {
        if (producer != null) {
            try {
                producer.close();
            } catch (Exception e) {
                logger.warn("JMS producer close failed.", e);
            }
        }
    }
}
