// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.util.ByteBuffer;

/**
 * bind_transceiver_resp: no body on an error unless a system_id was given.
 */
public class BindTransceiverResp extends AbstractPdu {

    private static final long serialVersionUID = 1L;
    private String systemId;

    public BindTransceiverResp() {
        super(0x80000009L);
    }

    @Override
    protected ByteBuffer body() {
        return getCommandStatus() != 0 && systemId == null ? new ByteBuffer() : new ByteBuffer().appendCString(systemId);
    }

    @Override
    void parseBody(ByteBuffer bb) throws PduException {
        systemId = bb.removeCString();
    }
}
