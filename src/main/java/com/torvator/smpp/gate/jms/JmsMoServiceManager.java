package com.torvator.smpp.gate.jms;

import com.torvator.smpp.gate.jms.mo.JmsMoService;
import com.torvator.smpp.gate.jms.mo.MoCachedItem;
import com.torvator.smpp.gate.jms.mo.MoRequest;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.SmppServiceManager;

import java.util.Collection;

import javax.jms.JMSException;

/**
 * JMS services report their own closing through onServiceClosed.
 */
public interface JmsMoServiceManager {

    /**
     * start may throw any Exception, while stop and close declare none.
     */
    void start() throws Exception;

    void stop();

    void close();

    Collection<JmsMoService> getAll();

    /**
     * Sending MO request (received from SMPP connection) to JMS server.
     *
     * @param mo
     * @param createTime
     * @param svc {@link com.torvator.smpp.gate.smpp.SmppService} that got this MO message.
     * @throws javax.jms.JMSException
     */
    void process(MoRequest mo, long createTime, SmppService svc) throws JMSException;

    /**
     * Tells manager that JMS service is closed (doesn't need management anymore).
     *
     * @param svc
     */
    void onServiceClosed(JmsMoService svc);

    /**
     * Sets SMPP service manager.
     *
     * @param smppServiceManager
     */
    void setSmppServiceManager(SmppServiceManager smppServiceManager);

    /**
     * Takes a MoCachedItem, the type returned by MoDao.getDelayed.
     */
    void sendToFinalQueue(MoCachedItem item) throws JMSException;

}
