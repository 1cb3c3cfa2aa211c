/*
 * Holds one MT mapping that ties an SMSC id and an SMPP connection id to a sorted, read-only set
 * of short numbers built once in the constructor.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SmscMtMapping {

	private long id;
	private long smscId;
	private long smppConnId;
	private Set<String> shortNumbers;

	public SmscMtMapping(long id, long smscId, long smppConnId, List<String> shortNumbers) {
		this.id = id;
		this.smscId = smscId;
		this.smppConnId = smppConnId;

		// The TreeSet removes duplicates and sorts naturally; with a null list the field keeps its
		// default null.
		if (shortNumbers != null) this.shortNumbers = Collections.unmodifiableSet(new TreeSet<String>(shortNumbers));
		else shortNumbers = null;
	}

	public long getId() {
		return id;
	}
	
	public long getSmscId() {
		return smscId;
	}
	
	public long getSmppConnId() {
		return smppConnId;
	}

	public Set<String> getShortNumbers() {
		return shortNumbers;
	}
}
