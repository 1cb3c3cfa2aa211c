package com.torvator.data;

import java.io.Serializable;
import java.util.Collection;

import lombok.Getter;
import lombok.ToString;

/**
 * Response of an application to an MO, sent to the gate.
 */
@ToString
public class MOResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        OK, SYSTEM_ERROR
    }

    @Getter
    private final String guid;
    @Getter
    private final Status status;
    private final String errorText;
    /** MT requests to send in answer to the MO */
    @Getter
    private final Collection<MTRequest> responses;
    @Getter
    private final Long sequenceNumber;
    /** whether the gate must acknowledge this response with an {@link MOResponseAck} */
    @Getter
    private final boolean sendAck;

    public MOResponse(String guid, Status status, String errorText) {
        this(guid, status, errorText, null, null, false);
    }

    public MOResponse(String guid, Status status, String errorText, Collection<MTRequest> responses,
                      Long sequenceNumber, boolean sendAck) {
        this.guid = guid;
        this.status = status;
        this.errorText = errorText;
        this.responses = responses;
        this.sequenceNumber = sequenceNumber;
        this.sendAck = sendAck;
    }
}
