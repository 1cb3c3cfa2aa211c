// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu;

/**
 * A PDU cannot be encoded or parsed.
 */
public class PduException extends Exception {

    private static final long serialVersionUID = 1L;

    public PduException(String message) {
        super(message);
    }
}
