/*
 * Immutable value object holding one charge: a guid, a source, a numeric destination and charge
 * level, a service name and an optional partner id. The constructor stores its arguments without
 * any checks, and each getter returns its field unchanged.
 */
package com.torvator.smpp.gate.jms.charge;

public class ChargeRequest {
    private final String guid;
    private final String source;
    private final long destination;
    private final long chargeLevel;
    private final String service;
    /**
     * Boxed, so it may be null, unlike destination and chargeLevel, which are primitives and
     * always hold a number.
     */
    private final Long partnerId;

    /**
     * Nothing is validated here: null strings or a null partnerId are kept exactly as passed.
     */
    public ChargeRequest(String guid, String source, long destination, long chargeLevel, String service, Long partnerId) {
        this.guid = guid;
        this.source = source;
        this.destination = destination;
        this.chargeLevel = chargeLevel;
        this.service = service;
        this.partnerId = partnerId;
    }

    public String getGuid() {
        return guid;
    }

    public String getSource() {
        return source;
    }

    public long getDestination() {
        return destination;
    }

    public long getChargeLevel() {
        return chargeLevel;
    }

    public String getService() {
        return service;
    }

    public Long getPartnerId() {
        return partnerId;
    }

    @Override
    public String toString() {
        // Includes every field, and null values print as the text "null".
        return "ChargeRequest{" +
                "guid=" + guid +
                ", source=" + source +
                ", destination=" + destination +
                ", chargeLevel=" + chargeLevel +
                ", service=" + service +
                ", partnerId=" + partnerId +
                '}';
    }
}
