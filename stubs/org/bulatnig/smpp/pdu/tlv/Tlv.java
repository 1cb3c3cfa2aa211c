// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.tlv;

import java.io.Serializable;

/**
 * Optional parameter (tag, length, value) of a PDU.
 */
public interface Tlv extends Serializable {

    int getTag();

    byte[] getValue();

    void setValue(byte[] value);
}
