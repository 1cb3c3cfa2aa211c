/*
 * Outgoing SMS request from an application. The short number and service name are fixed at
 * construction, and all other fields can be changed later. Each instance starts with a random guid
 * that setGuid may replace; flags choose flash or hidden delivery and whether a result is sent
 * back.
 */
package com.torvator.data;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * MT (outgoing SMS) request, sent by an application to the gate.
 */
@ToString
public class MTRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter @Setter
    private Long msisdn;
    @Getter
    private final String shortNumber;
    @Getter @Setter
    private String text;
    @Getter
    private final String serviceName;
    @Getter @Setter
    private String guid = UUID.randomUUID().toString();
    @Getter @Setter
    private boolean sendResponse;
    @Getter @Setter
    private boolean flashSms;
    @Getter @Setter
    private boolean hiddenSms;
    /** raw user data header, sent with esm_class 0x40 */
    @Getter
    private byte[] udh;
    @Getter @Setter
    private Integer sourcePort;

    public MTRequest(Long msisdn, String shortNumber, String text, String serviceName) {
        this.msisdn = msisdn;
        this.shortNumber = shortNumber;
        this.text = text;
        this.serviceName = serviceName;
    }
}
