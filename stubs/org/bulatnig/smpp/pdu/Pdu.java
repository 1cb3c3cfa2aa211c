// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu;

import java.io.Serializable;

import org.bulatnig.smpp.util.ByteBuffer;

/**
 * SMPP 3.4 PDU. Header values are unsigned 32-bit numbers held in a long.
 */
public interface Pdu extends Serializable {

    long getCommandId();

    long getCommandStatus();

    void setCommandStatus(long commandStatus);

    long getSequenceNumber();

    void setSequenceNumber(long sequenceNumber);

    /**
     * @return the complete PDU as sent on the wire: header, mandatory body, TLVs
     */
    ByteBuffer buffer() throws PduException;
}
