/*
 * Mutable pair of an SMSC Mo service id and a guid, both set at construction.
 */
package com.torvator.smpp.gate.smsc.impl;

public class SmscJmsMoParams {

    public long smscMoServiceId;
    public String guid;

    public SmscJmsMoParams(long smscMoServiceId, String guid) {
        this.smscMoServiceId = smscMoServiceId;
        this.guid = guid;
    }

}
