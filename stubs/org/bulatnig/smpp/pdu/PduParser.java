// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu;

import org.bulatnig.smpp.util.ByteBuffer;

public interface PduParser {

    /**
     * Parses the PDU at the start of the buffer; the buffer is left as it is.
     */
    Pdu parse(ByteBuffer bb) throws PduException;
}
