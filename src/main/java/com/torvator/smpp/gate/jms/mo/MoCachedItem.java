/*
 * Serializable record sent as a JMS object message through the MO manager's final queue. The
 * routing path fills in the request, the mapping, the SMPP service and outcome flags. The queue's
 * listener reads the flags in a fixed precedence to choose one MoDao write, inserting a new MO row
 * or updating an existing one.
 */
package com.torvator.smpp.gate.jms.mo;

import java.io.Serializable;

/**
 * MO item passed through the final queue of {@link JmsMoServiceManagerImpl}.
 * Used to store new {@link MoRequest} or update existing in DB.
 */
public class MoCachedItem implements Serializable {
    private static final long serialVersionUID = 42L;

    /**
     * When set, and a response is present, the listener updates this existing row instead of
     * inserting.
     */
    private Long id;
    private MoRequest moRequest;
    private MoResponse moResponse;
    private MoResponseAck moResponseAck;
    private Long moMappingId;
    /**
     * False selects insertImmediate unless the no-mapping or send-failed flag is set; true with no
     * response selects insertResponseLost.
     */
    private boolean waitForResponse;
    private boolean resendAck;
    /**
     * Checked before waitForResponse, so a failed send is recorded as such even for immediate-mode
     * items.
     */
    private boolean sendRequestFailed;
    private Long smppServiceId;
    /**
     * Highest-precedence flag; when true, the listener records the request as not mapped and
     * ignores every other field.
     */
    private boolean noMatchMapping;

    public MoCachedItem() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setMoRequest(MoRequest moRequest) {
        this.moRequest = moRequest;
    }

    public void setMoResponse(MoResponse moResponse) {
        this.moResponse = moResponse;
    }

    public void setMoResponseAck(MoResponseAck moResponseAck) {
        this.moResponseAck = moResponseAck;
    }

    /**
     * Takes a primitive, so it always stores a non-null id.
     */
    public void setMoMappingId(long moMappingId) {
        this.moMappingId = moMappingId;
    }

    public void setWaitForResponse(boolean waitForResponse) {
        this.waitForResponse = waitForResponse;
    }

    public void setResendAck(boolean resendAck) {
        this.resendAck = resendAck;
    }

    public boolean isWaitForResponse() {
        return waitForResponse;
    }

    public boolean isResendAck() {
        return resendAck;
    }

    public MoRequest getMoRequest() {
        return moRequest;
    }

    public MoResponse getMoResponse() {
        return moResponse;
    }

    public MoResponseAck getMoResponseAck() {
        return moResponseAck;
    }

    public Long getMoMappingId() {
        return moMappingId;
    }

    public boolean isRequestSentFailed() {
        return sendRequestFailed;
    }

    void setRequestSentFailed(boolean sendRequestFailed) {
        this.sendRequestFailed = sendRequestFailed;
    }

    /**
     * Package-private, like setRequestSentFailed; only the MO manager's package fills it in.
     */
    void setSmppServiceId(long smppServiceId) {
        this.smppServiceId = smppServiceId;
    }

    /**
     * Unboxes the stored Long, so the value must have been set before this is read.
     */
    public long getSmppServiceId() {
        return smppServiceId;
    }

    public void setNoMatchedMapping(boolean noMatchedMapping) {
        this.noMatchMapping = noMatchedMapping;
    }

    public boolean isNoMatchedMapping() {
        return noMatchMapping;
    }

    @Override
    public String toString() {
        return new StringBuilder(1024)
            .append(getClass().getSimpleName()).append("{")
            .append(id != null ? "id=" + id + "," : "")
            .append(moRequest != null ? " sequenceNumber=" + moRequest.getSequenceNumber() : "")
            .append(", waitForResponse=").append(waitForResponse)
            .append(moResponse != null ? ", commandStatus=" + moResponse.getCommandStatus() : "")
            .append(moResponseAck != null ? ", status=" + moResponseAck.getStatus() : "")
            .append("}")
            .toString();
    }
}
