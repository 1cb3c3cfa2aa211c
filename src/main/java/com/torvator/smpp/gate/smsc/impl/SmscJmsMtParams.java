/*
 * Mutable pair of an SmscService and a sequence number, both set at construction.
 */
package com.torvator.smpp.gate.smsc.impl;

public class SmscJmsMtParams {

    public SmscService smscService;
    public long seqNumber;

    public SmscJmsMtParams(SmscService smscService, long seqNumber) {
        this.smscService = smscService;
        this.seqNumber = seqNumber;
    }

}
