/*
 * Operations the MO manager relies on for one MO service. It can be started, stopped and closed.
 * It exposes its routing mappings and its JMS MO connection. It sends an MO request or a response
 * acknowledgement over JMS for a chosen mapping.
 */
package com.torvator.smpp.gate.jms.mo;

import com.torvator.smpp.gate.jms.impl.JmsMoConnection;

import java.sql.SQLException;
import java.util.Collection;

import javax.jms.JMSException;

import org.bulatnig.smpp.pdu.PduException;

public interface JmsMoService {
    void start() throws Exception;
    void close();
    Collection<JmsMoMapping> getMappings();
    void sendJmsMoRequest(final MoRequest moRequest, final JmsMoMapping mapping) throws JMSException;
    void sendJmsMoResponseAck(final MoResponseAck moResponseAck, JmsMoMapping mapping) throws JMSException;
    JmsMoConnection getJmsMoConnection();
    void sendDeliverySmResp(MoResponse moResponse) throws SQLException, JMSException, PduException;
    void stop();
}
