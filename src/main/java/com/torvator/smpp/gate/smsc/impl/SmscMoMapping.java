/*
 * Holds one MO routing entry that ties an SMSC id and an SMPP connection id to short numbers,
 * prefixes and numeric ids. The constructor turns each input list into a read-only set, and the
 * getters return those sets as they are.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SmscMoMapping {
	
	private long id;
	private final long smppConnId;
	private final long smscId;
	private final Set<String> shortNumbers;
	private Set<String> prefixes;
	private Set<Long> comverseIds;
	
	public SmscMoMapping(long id, long smscId, long smppConnId, List<String> shortNumbers, List<String> prefixes, List<String> comverseIds) {
		this.id = id;
		this.smppConnId = smppConnId;
		this.smscId = smscId;

		if (comverseIds != null) {
			this.comverseIds = new HashSet<Long>();
			// Each string is parsed with Long.valueOf, so a non-numeric entry throws
			// NumberFormatException and construction fails; repeated values collapse to one.
			for (String comverseId : comverseIds) this.comverseIds.add(Long.valueOf(comverseId));
			this.comverseIds = Collections.unmodifiableSet(this.comverseIds);
		}
		else this.comverseIds = null;

		// The TreeSet drops duplicates and sorts in natural String order; a null list leaves the
		// field null, as with the other two sets.
		if (shortNumbers != null) this.shortNumbers = Collections.unmodifiableSet(new TreeSet<String>(shortNumbers));
		else this.shortNumbers = null;
		
		if (prefixes != null) {
			Set<String> sortedPrefixes = new TreeSet<String>(new Comparator<String>() {
				
				public int compare(String o1, String o2) {
					// Longer strings sort first and ties go by case-insensitive order, so
					// {"7","791","79"} iterates as "791","79","7" and a scan in iteration order
					// meets the longest matching prefix first.
					int res = o2.length() - o1.length(); 
					if (res == 0) res = o1.compareToIgnoreCase(o2);
					return res;
				}
			});

			// The comparator returns 0 for equal-length strings that differ only in case, so of
			// "AB" and "ab" only the first one added is kept.
			sortedPrefixes.addAll(prefixes);
			this.prefixes = Collections.unmodifiableSet(sortedPrefixes);
		}
		else this.prefixes = null;
	}

	public long getId() {
		return id;
	}
	
	public long getSmppConnId() {
		return smppConnId;
	}

	public long getSmscId() {
		return smscId;
	}

	public Set<String> getShortNumbers() {
		return shortNumbers;
	}

	public Set<String> getPrefixes() {
		return prefixes;
	}
	
	public Set<Long> getComverseIds() {
		return comverseIds;
	}

	@Override
	public String toString() {
		return SmscMoMapping.class.getSimpleName() + "{id=" + id + ", smppConnId=" + smppConnId + ", smscId=" + smscId + ", shortNumbers=" + shortNumbers + ", prefixes=" + prefixes + ", comverseId=" + comverseIds + "}";
	}
}
