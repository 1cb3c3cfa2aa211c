/*
 * Holds one mapping of an id, a JMS connection id and an SMSC id to a set of short numbers; the
 * subclasses add no state of their own.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Maps SMSC client settings to gate server.
 */
public abstract class SmscJmsMapping {

    private Set<String> shortNumbers;
    private long smscId;
    private long jmsId;
    private long id;

    public SmscJmsMapping(long id, long jmsId, long smscId, List<String> shortNumbers) {
        this.id = id;
        this.jmsId = jmsId;
        this.smscId = smscId;
        if (shortNumbers != null) {
            // Copies the list into a sorted, read-only set, so duplicates collapse and later
            // changes to the caller's list don't show, e.g. ["200","100","100"] becomes [100,
            // 200].
            this.shortNumbers = Collections.unmodifiableSet(new TreeSet<String>(shortNumbers));
        } else {
            this.shortNumbers = null;
        }
    }

    public long getId() {
        return id;
    }

    /**
     * Null when the constructor got no list, so callers must check for null.
     */
    public Set<String> getShortNumbers() {
        return shortNumbers;
    }

    public long getSmscId() {
        return smscId;
    }

    public long getJmsConnId() {
        return jmsId;
    }

}
