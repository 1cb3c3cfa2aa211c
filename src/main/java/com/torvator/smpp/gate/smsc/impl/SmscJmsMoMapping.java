/*
 * Mapping type returned by the Mo DAO; its constructor only forwards to the base.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.util.List;

public class SmscJmsMoMapping extends SmscJmsMapping {

    public SmscJmsMoMapping(long id, long jmsId, long smscId, List<String> shortNumbers) {
        super(id, jmsId, smscId, shortNumbers);
    }

}
