// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.session;

import java.io.IOException;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;

/**
 * SMPP session of an ESME with an SMSC.
 */
public interface Session {

    void setMessageListener(MessageListener listener);

    void setStateListener(StateListener listener);

    /**
     * @param timeout milliseconds between enquire_links; 0 or less: none are sent
     */
    void setEnquireLinkTimeout(int timeout);

    /**
     * Connects and binds.
     *
     * @return the bind response
     */
    Pdu open(Pdu bindRequest) throws PduException, IOException;

    /**
     * @return 1..0x7FFFFFFF, then 1 again
     */
    long nextSequenceNumber();

    /**
     * @return false if the PDU cannot be sent now (not bound, link lost)
     */
    boolean send(Pdu pdu) throws PduException;

    void close();
}
