/*
 * Holds one incoming message request built from DeliverSm PDUs. The source, destination, tid, tid
 * position and received time are fixed at construction. The text can still be replaced later, and
 * the optional subaddresses, callback number and source port are set through setters afterwards.
 * The public deliverSms set holds the PDUs behind the request, and getSequenceNumber reads and
 * caches its value from that set.
 */
package com.torvator.smpp.gate.jms.mo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.bulatnig.smpp.pdu.impl.DeliverSm;

public class MoRequest implements Serializable {
	public static final int STATE_REQUEST_RECEIVED = 0;
	public static final int STATE_REQUEST_SENT = 1;

	private final long source;
	private final String destination;
	private String text;

	private final String tid;
	private final int tidPosition;

	private Long sequenceNumber; // sequence number of the first DeliverSm PDU, taken lazily
	private final Date receivedDate;

	/**
	 * optional
	 */
	private String destSubaddress;
	private String sourceSubaddress;

    private String callbackNum;
    private Integer sourcePort;

	/**
	 * Public and null until assigned from outside. It is read only by getSequenceNumber, which
	 * takes whichever PDU the set's iterator yields first.
	 */
	public Set<DeliverSm> deliverSms;
	
	/**
	 * The constructor does not check any argument, so null strings or a null date are stored as
	 * given. toString skips only a null receivedDate.
	 */
	public MoRequest(long source, String destination, String text, String tid, int tidPosition, Date receivedDate) {
		this.source = source;
		this.destination = destination;
		this.text = text;
		this.tid = tid;
		this.tidPosition = tidPosition;
		this.receivedDate = receivedDate;
	}

	public void setDestSubAddress(String destSubaddress) {
		this.destSubaddress = destSubaddress;
	}

	public void setSourceSubAddress(String sourceSubaddress) {
		this.sourceSubaddress = sourceSubaddress;
	}

	public void setCallbackNum(String callbackNum) { this.callbackNum = callbackNum; }

    public void setSourcePort(Integer sourcePort) {
        this.sourcePort = sourcePort;
    }

    public Integer getSourcePort() {
        return sourcePort;
    }

    public long getSource() {
		return source;
	}

	public String getDestination() {
		return destination;
	}

	public String getText() {
		return text;
	}

	/**
	 * Replaces the text given at construction. The parameter name indicates it receives the
	 * concatenated text.
	 */
	public void setText(String concatenatedText) {
		this.text = concatenatedText;
	}
	
	public String getTid() {
		return tid;
	}

	public int getTidPosition() {
		return tidPosition;
	}

	/**
	 * Returns null while deliverSms is null or empty. Once a PDU is found its sequence number is
	 * cached, so later changes to the set do not change the result. For example, with a set
	 * holding one PDU numbered 7, the first call stores 7 and every later call returns 7 without
	 * reading the set.
	 */
	public final Long getSequenceNumber() {
		if(sequenceNumber == null && deliverSms != null && !deliverSms.isEmpty()) {
			sequenceNumber = deliverSms.iterator().next().getSequenceNumber();
		}
		return sequenceNumber;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public String getDestSubaddress() {
		return destSubaddress;
	}

	public String getSourceSubaddress() {
		return sourceSubaddress;
	}

	public String getCallbackNum() {
		return callbackNum;
	}

	@Override
	public synchronized String toString() {
		return getClass().getSimpleName() + "{" +
			"source=" + source +
			", destination=" + destination +
			", text=" + text +
			", tid=" + tid +
			", tidPosition=" + tidPosition +
			(getSequenceNumber() != null ? ", sequenceNumber==" + getSequenceNumber() : "") +
			(receivedDate != null ? ", receivedDate=" + sdf.format(receivedDate) : "") +
			(sourceSubaddress != null ? ", sourceSubaddress=" + sourceSubaddress : "") +
			(destSubaddress != null ? ", destSubaddress=" + destSubaddress : "") +
			(callbackNum != null ? ", callbackNum=" + callbackNum : "") +
		"}";
	}

	//not thread safe!
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
}
