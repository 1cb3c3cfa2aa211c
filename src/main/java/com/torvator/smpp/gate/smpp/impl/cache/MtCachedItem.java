package com.torvator.smpp.gate.smpp.impl.cache;

import java.io.Serializable;
import java.util.Date;

import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.QuerySmResp;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;

/**
 * Cached MT message.
 *
 */
public class MtCachedItem implements Serializable {

    private static final long serialVersionUID = 42L;
    /** Unique identifier. */
    private final long id;
    private final SubmitSm submitSm;
    private SubmitSmResp submitSmResp;
    private DeliverSm deliverSm;
    private QuerySmResp querySmResp;
    /** Submitted message charged flag. */
    private final boolean isCharge;
    private final Date created;
    private Date acked;
    /** Boolean flag confirms that messageId was saved. */
    private boolean messageIdSaved;
    /** Date of transaction end. */
    private Date txEnd;

    public MtCachedItem(long id, SubmitSm submitSm, boolean isCharged) {
        this.id = id;
        this.submitSm = submitSm;
        this.isCharge = isCharged;
        this.created = new Date();
    }

    /**
     * @return Returns unique MT identifier.
     */
    public long getId() {
        return id;
    }
    
    /**
     * @return Returns {@link SubmitSm}.
     */
    public SubmitSm getSubmitSm() {
        return submitSm;
    }
    
    /**
     * @return Returns {@link SubmitSmResp}.
     */
    public SubmitSmResp getSubmitSmResp() {
        return submitSmResp;
    }

    /**
     * @return Returns {@link DeliverSm}.
     */
    public DeliverSm getDeliverSm() {
        return deliverSm;
    }

    /**
     * @return Returns {@link QuerySmResp}.
     */
    public QuerySmResp getQuerySmResp() {
        return querySmResp;
    }

    /**
     * @return Returns charged flag.
     */
    public boolean isCharge() {
        return isCharge;
    }

    /**
     * @return Returns true if response required.
     */
    public boolean isResponseRequired() {
        return submitSm.getRegisteredDelivery() == 1;
    }

    /**
     * @return Returns date of creation.
     */
    public Date getCreated() {
        return created;
    }

    /**
     * @return Returns date of submit_sm response.
     */
    public Date getAcked() {
        return acked;
    }

    /**
     * @param submitSmResp to set
     */
    public void setSubmitSmResp(SubmitSmResp submitSmResp) {
        this.submitSmResp = submitSmResp;
        this.acked = new Date();
    }
    
    /**
     * @param deliverSm to set
     */
    public void setDeliverSm(DeliverSm deliverSm) {
        this.deliverSm = deliverSm;
    }
    
    /**
     * @param querySmResp to set
     */
    public void setQuerySmResp(QuerySmResp querySmResp) {
        this.querySmResp = querySmResp;
    }
    
    /**
     * @param value messageId saved flag.
     */
    public void setMessageIdSaved(boolean value) {
        messageIdSaved = value;
    }

    /**
     * @return Returns messageId saved flag.
     */
    public boolean getMessageIdSaved() {
        return messageIdSaved;
    }
    
    /**
     * @param end date to set
     */
    public void setTxEnd(Date end) {
        txEnd = end;
    }
    
    /**
     * @return Returns end date of transaction.
     */
    public Date getTxEnd() {
        return txEnd;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024)
            .append(getClass().getSimpleName())
            .append("{id=").append(id)
            .append(", messageIdSaved=").append(messageIdSaved)
            .append(", isCharge=").append(isCharge)
            .append(submitSm != null ?
                ", sequenceNumber=" + submitSm.getSequenceNumber() : "")
            .append(submitSmResp != null
                ? ", messageId=" + submitSmResp.getMessageId() : "")
            .append(deliverSm != null ? ", deliverSm.sequenceNumber="
                + deliverSm.getSequenceNumber() : "")
            .append(querySmResp != null ? ", querySmResp.sequenceNumber="
                    + querySmResp.getSequenceNumber() : "")
            .append("}");
        return sb.toString();
    }
}
