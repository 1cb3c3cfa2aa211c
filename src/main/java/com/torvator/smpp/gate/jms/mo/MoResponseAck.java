/*
 * Records an acknowledgement identified by a guid, together with the time it was received. The
 * status, error text and a numeric id are filled in afterwards through setters. Until those
 * setters run, the id stays at -1 and the status at 0, which equals STATUS_OK.
 */
package com.torvator.smpp.gate.jms.mo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MoResponseAck implements Serializable {
	public static final int STATE_ACK_RECEIVED = 1;
	public static final int STATE_ACK_SENT = 2;
	
	public static final int STATUS_TIMEOUTED = 1;
	public static final int STATUS_OK = 0;

	/**
	 * -1 is the value until setId is called, which lets callers tell whether an id has been
	 * assigned.
	 */
	private long id = -1;
	private final String guid;
	private final Date receivedDate;
	/**
	 * Defaults to 0, the same value as STATUS_OK, so an ack reads as OK unless setStatus changes
	 * it.
	 */
	private int status;
	private String errorText;
	
	public MoResponseAck(String guid, Date receivedDate) {
		this.guid = guid;
		this.receivedDate = receivedDate;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getGuid() {
		return guid;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
	
	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public String getErrorText() {
		return errorText;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}
	
    @Override
    public String toString() {
		// Builds a new SimpleDateFormat on each call, so no formatter is shared between calls. A
		// null receivedDate prints as empty text.
		return getClass().getSimpleName() + "{" +
			"id=" + id + 
			", guid=" + guid +
			", receivedDate=" + (receivedDate == null ? "" :
				new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(receivedDate)) +
			", status=" + status +
			", errorText=" + errorText + 
		"}";
    }
}
