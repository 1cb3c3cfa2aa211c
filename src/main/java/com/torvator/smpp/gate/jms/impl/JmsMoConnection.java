/*
 * Holds one MO connection's settings by adding request, response and response-ack destination
 * names to the fields kept by the base class. It defines equality, hashing and a text form over
 * all of these fields together.
 */
package com.torvator.smpp.gate.jms.impl;

import com.torvator.smpp.gate.jms.AbstractJmsConnection;

public class JmsMoConnection extends AbstractJmsConnection {

	private final String requestDest;
	private final String responseDest;
	private final String responseAckDest;

	public JmsMoConnection(long id, boolean active, long smppConnectionId,
						   String host, int port, String requestDest, String responseDest, String responseAckDest, String route) {
		super(id, active, smppConnectionId, host, port, route);
		this.requestDest = requestDest;
		this.responseDest = responseDest;
		this.responseAckDest = responseAckDest;
	}

	public String getRequestDest() {
		return requestDest;
	}

	public String getResponseDest() {
		return responseDest;
	}

	public String getResponseAckDest() {
		return responseAckDest;
	}

	/**
	 * Hashes the same fields that equals compares, so equal objects get equal hashes. The long id
	 * and smppConnectionId are cast to int, which keeps only their low 32 bits; for example, id
	 * 4294967297 hashes like id 1.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + (int) this.id;
		hash = 31 * hash + (int) this.smppConnectionId;
		hash = 31 * hash + (this.active ? 1 : 0);
		hash = 31 * hash + (null == this.host ? 0 : this.host.hashCode());
		hash = 31 * hash + this.port;
		hash = 31 * hash + (null == this.requestDest ? 0 : this.requestDest.hashCode());
		hash = 31 * hash + (null == this.responseDest ? 0 : this.responseDest.hashCode());
		hash = 31 * hash + (null == this.responseAckDest ? 0 : this.responseAckDest.hashCode());
		hash = 31 * hash + (null == this.route ? 0 : this.route.hashCode());
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof JmsMoConnection) {
			final JmsMoConnection other = (JmsMoConnection) obj;
			// id, smppConnectionId, active and port are compared by value. host, the three
			// destinations and route match when both are null or when equals holds.
			return this.id == other.id
					&& this.smppConnectionId == other.smppConnectionId
					&& this.active == other.active
					&& (this.host == other.host || (null != this.host && this.host.equals(other.host)))
					&& this.port == other.port
					&& (this.requestDest == other.requestDest || (null != this.requestDest && this.requestDest.equals(other.requestDest)))
					&& (this.responseDest == other.responseDest || (null != this.responseDest && this.responseDest.equals(other.responseDest)))
					&& (this.responseAckDest == other.responseAckDest || (null != this.responseAckDest && this.responseAckDest.equals(other
					.responseAckDest)))
					&& (this.route == other.route || (null != this.route && this.route.equals(other.route)));

		}
		// Reached for null or for any object that is not a JmsMoConnection.
		return false;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{"
				+ "id=" + id
				+ ", active=" + active
				+ ", smppConnId=" + smppConnectionId
				+ ", host=" + host
				+ ", port=" + port
				+ ", requestDest=" + requestDest
				+ ", responseDest=" + responseDest
				+ ", responseAckDest=" + responseAckDest
				+ ", responseAckDest=" + responseAckDest
				+ ", route=" + route
				+ '}';
	}
}
