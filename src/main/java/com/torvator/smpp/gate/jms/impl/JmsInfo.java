/*
 * Immutable settings of one JMS link, as returned by JmsInfoDao, which the service manager
 * compares with a running service's settings to decide whether to close it.
 */
package com.torvator.smpp.gate.jms.impl;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JmsInfo {


	private final long id;
	/**
	 * Id of the SmppService this link uses; the manager looks it up with smppServiceManager.get.
	 */
	private final long connId;
	private final boolean active;
	/**
	 * When true, the manager builds a ChargeService; when false, an MtService.
	 */
	private final boolean charge;
	/**
	 * topic to read requests from
	 */
	private final String requestDest;
	private final String responseDest;
	/**
	 * selector to read from the source
	 */
	private final String selector;

	public JmsInfo(long id, boolean active, long connectionId, boolean charge, String selector, String
			requestDest, String responseDest) {
		this.id = id;
		this.active = active;
		this.connId = connectionId;
		this.charge = charge;
		this.selector = selector;
		this.requestDest = requestDest;
		this.responseDest = responseDest;
	}

	public long getId() {
		return id;
	}

	public boolean isActive() {
		return active;
	}

	public long getConnId() {
		return connId;
	}

	public boolean isCharge() {
		return charge;
	}

	public String getSelector() {
		return selector;
	}

	public String getRequestDest() {
		return requestDest;
	}

	public String getResponseDest() {
		return responseDest;
	}

	@Override
	public int hashCode() {
		// Mixes the same fields that equals compares, folding each long to an int by XOR of its
		// high and low halves; charge is left out, which matches equals.
		int hash = 7;
		hash = 59 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 59 * hash + (this.active ? 1 : 0);
		hash = 59 * hash + (int) (this.connId ^ (this.connId >>> 32));
		hash = 59 * hash + Objects.hashCode(this.selector);
		hash = 59 * hash + Objects.hashCode(this.requestDest);
		hash = 59 * hash + Objects.hashCode(this.responseDest);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || obj.getClass() != this.getClass())
			return false;
		final JmsInfo other = (JmsInfo) obj;
		// Two strings match when both are null or they are equal by value; charge is not compared,
		// so settings that differ only in charge count as equal.
		return (this.id == other.id) &&
				(this.connId == other.connId) &&
				(this.active == other.active) &&
				((this.selector == other.selector) || (this.selector != null && this.selector.equals(other.selector))) &&
				((this.requestDest == other.requestDest) ||
						(this.requestDest != null && this.requestDest.equals(other.requestDest))) &&
				((this.responseDest == other.responseDest) ||
						(this.responseDest != null && this.responseDest.equals(other.responseDest)));
	}

	@Override
	public String toString() {
		return "JmsInfo [id=" + id + ", active=" + active + ", charge=" + charge + ", conn_id=" + connId +
				", requestDest=" + requestDest + ", responseDest=" + responseDest + ", selector=" + selector + "]";
	}

	public static void main(final String... args) {
		// Groups 1 to 6 capture, in order: the text before the first colon, the text up to the @,
		// the shortest text before a slash, the next segment without slashes, the rest, and an
		// optional part starting with ?.
		final Pattern pattern = Pattern.compile("^aq://([^:]+):([^@]+)@(.*?)/([^/]+)/(.*?)(\\?.*)?$");

		Matcher m = pattern.matcher("aq://app_user:PASSWORD_PLACEHOLDER@203.0.113.10:1521/sample_db/sample_queue");
		if (m.matches()) {
			// Group 0 is the whole match, so it prints first, followed by each of the six groups;
			// an unmatched optional group prints as null.
			for (int i = 0; i <= m.groupCount(); i++) {
				System.out.println(m.group(i));
			}
		}
		else {
			System.out.println("NO MATCH");
		}

	}
}
