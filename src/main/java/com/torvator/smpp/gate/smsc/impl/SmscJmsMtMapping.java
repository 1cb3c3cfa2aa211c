/*
 * Mapping type returned by the Mt DAO; its constructor only forwards to the base.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.util.List;

public class SmscJmsMtMapping extends SmscJmsMapping {

    public SmscJmsMtMapping(long id, long jmsId, long smscId, List<String> shortNumbers) {
        super(id, jmsId, smscId, shortNumbers);
    }

}
