// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import java.nio.charset.StandardCharsets;

import org.bulatnig.smpp.pdu.tlv.Tlv;

/**
 * deliver_sm.
 */
public class DeliverSm extends AbstractSm {

    private static final long serialVersionUID = 1L;

    public DeliverSm() {
        super(0x00000005L);
    }

    /**
     * @return the receipted_message_id TLV (0x001E) of a delivery receipt, or null
     */
    public String getMessageId() {
        Tlv tlv = tlvs == null ? null : tlvs.get(0x001E);
        if (tlv == null || tlv.getValue() == null) {
            return null;
        }
        return new String(tlv.getValue(), StandardCharsets.ISO_8859_1).replaceAll("\0+$", "");
    }
}
