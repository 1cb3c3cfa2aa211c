/*
 * Immutable pairing of a long JMS identifier with an arbitrary response object, read through
 * Lombok-generated getters and shown by toString.
 */
package com.torvator.smpp.gate.jms;

import lombok.Getter;

public class ResponsePair {

    @Getter
    private long jmsId;

    @Getter
    private Object response;

    public ResponsePair(long jmsId, Object resp) {
        this.jmsId = jmsId;
        this.response = resp;
    }

    @Override
    public String toString() {
        return "ResponsePair{jmsId=" + jmsId + ", resp=" + response + "}";
    }
    
}
