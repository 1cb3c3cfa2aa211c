/*
 * Result of an MT request as returned to the application. The eight-argument constructor fills
 * every field, while the no-argument one leaves the objects null and sendResponse false; only guid
 * and cpaStatus can be changed afterwards. sendResponse and errorText have no getters, so outside
 * this class they are seen only through toString.
 */
package com.torvator.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of an MT request, sent by the gate to the application.
 */
@ToString
public class MTResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    private Long msisdn;
    @Getter
    private String shortNumber;
    @Getter
    private String text;
    @Getter @Setter
    private String guid;
    @Getter
    private String serviceName;
    private boolean sendResponse;
    /** a {@link SmppGateStatuses} code */
    @Getter @Setter
    private Long cpaStatus;
    private String errorText;

    public MTResponse() {
    }

    public MTResponse(Long msisdn, String shortNumber, String text, String guid, String serviceName,
                      boolean sendResponse, Long cpaStatus, String errorText) {
        this.msisdn = msisdn;
        this.shortNumber = shortNumber;
        this.text = text;
        this.guid = guid;
        this.serviceName = serviceName;
        this.sendResponse = sendResponse;
        this.cpaStatus = cpaStatus;
        this.errorText = errorText;
    }
}
