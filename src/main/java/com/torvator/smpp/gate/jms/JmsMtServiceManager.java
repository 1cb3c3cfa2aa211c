package com.torvator.smpp.gate.jms;

import com.torvator.smpp.gate.jms.impl.JmsMtService;
import com.torvator.smpp.gate.smpp.SmppServiceManager;

import java.util.Collection;

/**
 * Manager of JMS MT services.
 */
public interface JmsMtServiceManager {

    /**
     * Starts manager.
     *
     * @throws Exception
     */
    void start() throws Exception;

    void stop();

    /**
     * Returns shared MT service by service id.
     *
     * @param id jms service_id
     * @return Returns shared {@link com.torvator.smpp.gate.jms.impl.JmsMtService} by <code>id</code>.
     */
    JmsMtService get(long id);

    Collection<JmsMtService> getAllActive();

    /**
     * Tells manager that JMS service is closed (doesn't need management anymore).
     *
     * @param svc
     */
    void onServiceClosed(JmsMtService svc);

    /**
     * Sets SMPP service manager.
     *
     * @param smppServiceManager
     */
    void setSmppServiceManager(SmppServiceManager smppServiceManager);

}
