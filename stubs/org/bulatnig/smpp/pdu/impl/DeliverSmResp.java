// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.util.ByteBuffer;

/**
 * deliver_sm_resp.
 */
public class DeliverSmResp extends AbstractPdu {

    private static final long serialVersionUID = 1L;
    private String messageId;

    public DeliverSmResp() {
        super(0x80000005L);
    }

    @Override
    protected ByteBuffer body() {
        return new ByteBuffer().appendCString(messageId);
    }

    @Override
    void parseBody(ByteBuffer bb) throws PduException {
        messageId = bb.removeCString();
    }
}
