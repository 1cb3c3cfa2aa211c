// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.util.ByteBuffer;

/**
 * submit_sm_resp: no body on an error unless a message_id was given.
 */
public class SubmitSmResp extends AbstractPdu {

    private static final long serialVersionUID = 1L;
    private String messageId;

    public SubmitSmResp() {
        super(0x80000004L);
    }

    @Override
    protected ByteBuffer body() {
        return getCommandStatus() != 0 && messageId == null ? new ByteBuffer() : new ByteBuffer().appendCString(messageId);
    }

    @Override
    void parseBody(ByteBuffer bb) throws PduException {
        messageId = bb.removeCString();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
