/*
 * Immutable result record for a charge. It carries a long id, the same fields as ChargeRequest
 * (guid, source, destination, charge level, service, partner id), a state code, two timestamps and
 * an error text. The constructor stores each argument as given, and each getter returns it. Every
 * numeric field except id is boxed, so any of them may be null.
 */
package com.torvator.smpp.gate.jms.charge;

import java.util.Date;

public class ChargeResponse {

    private final long id;
    private final String guid;
    private final String source;
    private final Long destination;
    private final Long chargeLevel;
    private final String service;
    private final Long partnerId;
    private final Long state;
    /**
     * The Date references are kept as passed, not copied, so changing a Date that was passed in or
     * returned later also changes what this object reports.
     */
    private final Date done;
    private final String error_text;
    private final Date txEnded;

    public ChargeResponse(long id, String guid, String source, Long destination, Long chargeLevel,
                          String service, Long partnerId, Long state, Date done, String error_text, Date txEnded) {
        this.id = id;
        this.guid = guid;
        this.source = source;
        this.destination = destination;
        this.chargeLevel = chargeLevel;
        this.service = service;
        this.partnerId = partnerId;
        this.state = state;
        this.done = done;
        this.error_text = error_text;
        this.txEnded = txEnded;
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getSource() {
        return source;
    }

    public Long getDestination() {
        return destination;
    }

    public Long getChargeLevel() {
        return chargeLevel;
    }

    public String getService() {
        return service;
    }

    public Long getPartnerId() {
        return partnerId;
    }

    public Long getState() {
        return state;
    }

    public Date getDone() {
        return done;
    }

    /**
     * The getter name keeps the field's underscore rather than the errorText spelling used in
     * toString.
     */
    public String getError_text() {
        return error_text;
    }

    public Date getTxEnded() {
        return txEnded;
    }

    @Override
    public String toString() {
        // Prints only id, guid, state and the error text under the label errorText, so
        // destination, charge level, partner id and both timestamps never appear in this output.
        return "ChargeResponse{" +
                "id=" + id +
                ", guid=" + guid +
                ", state=" + state +
                ", errorText=" + error_text +
                '}';
    }
}
