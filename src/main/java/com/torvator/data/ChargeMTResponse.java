package com.torvator.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Charging result, sent by the gate to the application.
 */
@ToString
public class ChargeMTResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    private final Long msisdn;
    @Getter
    private final String guid;
    @Getter @Setter
    private String serviceName;
    @Getter
    private final Long chargeLevel;
    private final boolean sendResponse;
    /** a {@link SmppGateStatuses} code */
    @Getter
    private final Long cpaStatus;
    private final String errorText;
    @Getter @Setter
    private String shortNumber;
    @Setter
    private Long partnerId;
    /** end of the charging transaction, epoch milliseconds */
    @Setter
    private Long txEnded;

    public ChargeMTResponse(Long msisdn, String guid, String serviceName, Long chargeLevel, boolean sendResponse,
                            Long cpaStatus, String errorText) {
        this.msisdn = msisdn;
        this.guid = guid;
        this.serviceName = serviceName;
        this.chargeLevel = chargeLevel;
        this.sendResponse = sendResponse;
        this.cpaStatus = cpaStatus;
        this.errorText = errorText;
    }

    /** The text form used over Oracle AQ, in the format of {@link ChargeMTRequest#serializeToString()}. */
    public String serializeToString() {
        return ChargeMTRequest.toText("msisdn", msisdn, "guid", guid, "serviceName", serviceName,
                "chargeLevel", chargeLevel, "sendResponse", sendResponse, "cpaStatus", cpaStatus,
                "errorText", errorText, "shortNumber", shortNumber, "partnerId", partnerId, "txEnded", txEnded);
    }
}
