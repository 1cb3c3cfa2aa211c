/*
 * Helpers that collect the host's IP address strings, open JMS connections to a GlassFish MQ
 * broker or an Oracle AQ database, and read an AQ queue name. Both Oracle helpers split the same
 * whitespace-separated request destination, so its token order (host, port, SID, login, password,
 * queue) must stay the same for both. Connections are returned as created, and starting and
 * closing them is up to the caller.
 */
package com.torvator.smpp.gate.test.util;

import com.sun.messaging.ConnectionFactory;
import com.torvator.smpp.gate.jms.impl.JmsInfo;
import com.torvator.smpp.gate.jms.impl.JmsMoConnection;
import com.torvator.smpp.gate.smsc.impl.SmscJmsConn;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import oracle.jms.AQjmsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtils {
    private static final Logger logger = LoggerFactory.getLogger(NetUtils.class.getName());

    /**
     * Gets all ip addresses of host machine.
     *
     * @return All ip addresses of localhost.
     * @throws UnknownHostException
     * @throws SocketException
     */
    public static List<String> getLocalhostIP() throws UnknownHostException, SocketException {
        // Resolves the local host's canonical name and gathers the addresses it maps to. The list
        // is filled only when the name yields two or more addresses, so a single resolved address
        // is dropped and the interface scan below runs instead.
        InetAddress localhost = InetAddress.getLocalHost();
        InetAddress[] allMyIps = InetAddress.getAllByName(localhost.getCanonicalHostName());
        List<String> result = new ArrayList<String>();
        if (allMyIps != null && allMyIps.length > 1) {
            for (int i = 0; i < allMyIps.length; i++) {
                result.add(allMyIps[i].getHostAddress());
            }
        }
        // Fallback that walks each network interface and adds every address it carries, including
        // any loopback or IPv6 entries.
        if (result.isEmpty()) {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets.hasMoreElements()) {
                NetworkInterface netInterface = nets.nextElement();
                Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    result.add(inetAddresses.nextElement().getHostAddress());
                }
            }
        }

        return result;
    }
    
    /**
     * Creates new MQ (GlassFish) connection.
     * @param jmsInfo           The MQInfo object contain connection params.
     * @return          New created connection.
     * @throws JMSException     On broker access error.
     */
    public static Connection createMQConnection(SmscJmsConn jmsInfo) throws JMSException {
        ConnectionFactory gfcf = new ConnectionFactory();
        gfcf.setProperty("imqAddressList", "mq://" + jmsInfo.getHost() + ":" + jmsInfo.getPort());
        gfcf.setProperty("imqReconnectEnabled", "true");
        gfcf.setProperty("imqReconnectAttempts", "-1");
        Connection connection = gfcf.createConnection();
        logger.trace("Connection established {}", connection);
        return connection;
    }

    /**
     * Creates new MQ (GlassFish) connection.
     * @param jmsInfo           The MQInfo object contain connection params.
     * @return          New created connection.
     * @throws JMSException     On broker access error.
     */
    public static Connection createMQConnection(JmsMoConnection jmsInfo) throws JMSException {
        ConnectionFactory gfcf = new ConnectionFactory();
        // Same settings as the SmscJmsConn overload, built from a JmsMoConnection's host and port.
        gfcf.setProperty("imqAddressList", "mq://" + jmsInfo.getHost() + ":" + jmsInfo.getPort());
        gfcf.setProperty("imqReconnectEnabled", "true");
        gfcf.setProperty("imqReconnectAttempts", "-1");
        Connection connection = gfcf.createConnection();
        logger.trace("Connection established {}", connection);
        return connection;
    }
    
    public static Connection createOracleAQConnection(JmsInfo jmsInfo) throws UnknownHostException, JMSException {
        // The request destination is read as whitespace-separated tokens: host, port, SID, login
        // and password. For example, "dbhost 1521 ORCL user pw QUEUE" gives port 1521 and SID
        // ORCL. An unknown host throws UnknownHostException, and a non-numeric port throws
        // NumberFormatException.
        String[] params = jmsInfo.getRequestDest().split("\\p{Space}+");
        String host = InetAddress.getByName(params[0]).getHostAddress();
        Integer port = Integer.valueOf(params[1]);
        String sid = params[2];
        String login = params[3];
        String password = params[4];

        QueueConnectionFactory qcfactory
                = AQjmsFactory.getQueueConnectionFactory(host, sid, port, "thin");
        QueueConnection qc = qcfactory.createQueueConnection(login, password);
        logger.trace("Connection established {}", qc);
        return qc;
    }
    
    /**
     * Gets queue name depending jms product.
     * @param jmsInfo   The mqInfo object.
     * @return      The queue name.
     */
    public static String getAQQueueName(JmsInfo jmsInfo) {
        // Takes the sixth token of the same destination string. It returns null only when the
        // destination is null, and fewer than six tokens throw ArrayIndexOutOfBoundsException.
        return jmsInfo.getRequestDest() != null ? 
            jmsInfo.getRequestDest().split("\\p{Space}+")[5] : null;
    }
}
