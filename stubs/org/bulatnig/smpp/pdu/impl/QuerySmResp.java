// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.util.ByteBuffer;

/**
 * query_sm_resp.
 */
public class QuerySmResp extends AbstractPdu {

    private static final long serialVersionUID = 1L;
    private String messageId;
    private String finalDate;
    private int messageState;
    private int errorCode;

    public QuerySmResp() {
        super(0x80000003L);
    }

    @Override
    protected ByteBuffer body() {
        return new ByteBuffer().appendCString(messageId).appendCString(finalDate)
                .appendByte(messageState).appendByte(errorCode);
    }

    @Override
    void parseBody(ByteBuffer bb) throws PduException {
        messageId = bb.removeCString();
        finalDate = bb.removeCString();
        messageState = bb.removeByte();
        errorCode = bb.removeByte();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFinalDate() {
        return finalDate;
    }

    public void setFinalDate(String finalDate) {
        this.finalDate = finalDate;
    }

    public int getMessageState() {
        return messageState;
    }

    public void setMessageState(int messageState) {
        this.messageState = messageState;
    }
}
