/*
 * Carries an incoming SMS from the gate to an application. The sender, short number, text,
 * service, referer details, uniqueId and sequence number are fixed at construction. Source port,
 * receipt time and route are filled in afterwards through setters.
 */
package com.torvator.data;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * MO (incoming SMS), sent by the gate to an application.
 */
@ToString
public class MORequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Drawn at random when the object is built and never passed in, so two requests built from the
     * same message get different guids; serialization keeps the value.
     */
    @Getter
    private final String guid = UUID.randomUUID().toString();
    @Getter
    private final Long msisdn;
    /**
     * No getter, so outside this class only toString exposes it.
     */
    private final String orderingChannel;
    @Getter
    private final String shortNumber;
    @Getter
    private final String text;
    @Getter
    private final Long serviceId;
    @Getter
    private final String refererShortNumber;
    @Getter
    private final Double refererPrice;
    @Getter
    private final String uniqueId;
    /** SMPP sequence number of the (first) deliver_sm, echoed back in the {@link MOResponse} */
    @Getter
    private final Long sequenceNumber;
    /**
     * Together with receivedDate below, this has a setter but no getter, so it is read only
     * through toString.
     */
    @Setter
    private Integer sourcePort;
    @Setter
    private Date receivedDate;
    @Getter @Setter
    private String route;

    public MORequest(Long msisdn, String orderingChannel, String shortNumber, String text, Long serviceId,
                     String refererShortNumber, Double refererPrice, String uniqueId, Long sequenceNumber) {
        this.msisdn = msisdn;
        this.orderingChannel = orderingChannel;
        this.shortNumber = shortNumber;
        this.text = text;
        this.serviceId = serviceId;
        this.refererShortNumber = refererShortNumber;
        this.refererPrice = refererPrice;
        this.uniqueId = uniqueId;
        this.sequenceNumber = sequenceNumber;
    }
}
