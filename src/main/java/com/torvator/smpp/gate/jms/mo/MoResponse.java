/*
 * Carries the outcome of an MO request: its guid, sequence number, SMPP command status, whether an
 * acknowledgement is to be sent, an optional error text and any MT requests to send in reply. It
 * is built either from a received MOResponse, whose status is mapped to a command status, or
 * directly from single values.
 */
package com.torvator.smpp.gate.jms.mo;

import com.torvator.data.MOResponse;
import com.torvator.data.MTRequest;
import com.torvator.smpp.gate.smpp.SmppService;

import java.io.Serializable;
import java.util.Collection;

public class MoResponse implements Serializable {
	public static final int STATE_RESPONSE_SENT_IMMEDIATELY = 1;
	public static final int STATE_RESPONSE_PENDING = 2;
	public static final int STATE_RESPONSE_RECEIVED = 3;
	public static final int STATE_RESPONSE_SENT = 4;

	public static final int COMMAND_STATUS_OK = 0;

	private String guid;
	private Long sequenceNumber;
	private long commandStatus;
	private final boolean sendAck;
	private String errorText;
	private Collection<MTRequest> responses;
	
	public MoResponse(MOResponse response) {
		this.guid = response.getGuid();
		this.sequenceNumber = response.getSequenceNumber();
		this.responses = response.getResponses();
		// OK maps to 0 and SYSTEM_ERROR to SmppService's error status; any other status leaves
		// commandStatus at the field default 0.
		switch(response.getStatus()) {
			case OK:
				this.commandStatus = COMMAND_STATUS_OK;
				break;
			case SYSTEM_ERROR:
				this.commandStatus = SmppService.COMMAND_STATUS_ERROR;
				break;
		}
		this.sendAck = response.isSendAck();
	}

	/**
	 * This form sets no MT requests, so getMTRequests returns null for responses built here.
	 */
	public MoResponse(String guid, long sequenceNumber, long commandStatus, boolean sendAck, String errorText) {
		this.guid = guid;
		this.sequenceNumber = sequenceNumber;
		this.commandStatus = commandStatus;
		this.sendAck = sendAck;
		this.errorText = errorText;
	}

	public String getGuid() {
		return guid;
	}

	public long getCommandStatus() {
		return commandStatus;
	}

	public void setCommandStatus(long commandStatus) {
		this.commandStatus = commandStatus;
	}

	public boolean isSendAck() {
		return sendAck;
	}

	public Long getSequenceNumber() {
		return sequenceNumber;
	}

	public String getErrorText() {
		return errorText;
	}

	public Collection<MTRequest> getMTRequests() {
		return responses;
	}
	
	@Override
	public String toString() {
		// Sequence number, error text and MT requests are printed only when present, so short
		// responses give a short string.
		return getClass().getSimpleName() + "{" +
			"guid=" + guid +
			", commandStatus=" + commandStatus +
			", sendAck=" + sendAck +
			(sequenceNumber != null ? ", sequenceNumber=" + sequenceNumber : "") +
			(errorText != null ? ", errorText=" + errorText : "") +
			(responses != null && !responses.isEmpty() ? ", mtRequests=" + responses : "") +
		"}";
	}
}
