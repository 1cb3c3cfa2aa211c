// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.util.ByteBuffer;

/**
 * query_sm.
 */
public class QuerySm extends AbstractPdu {

    private static final long serialVersionUID = 1L;
    private String messageId;
    private int sourceAddrTon;
    private int sourceAddrNpi;
    private String sourceAddr;

    public QuerySm() {
        super(0x00000003L);
    }

    @Override
    protected ByteBuffer body() {
        return new ByteBuffer().appendCString(messageId)
                .appendByte(sourceAddrTon).appendByte(sourceAddrNpi).appendCString(sourceAddr);
    }

    @Override
    void parseBody(ByteBuffer bb) throws PduException {
        messageId = bb.removeCString();
        sourceAddrTon = bb.removeByte();
        sourceAddrNpi = bb.removeByte();
        sourceAddr = bb.removeCString();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
