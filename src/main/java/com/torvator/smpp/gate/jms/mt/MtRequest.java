/*
 * Holds one outgoing message request. The guid, source, destination, service and response flag are
 * fixed by the constructor. The text, tid and its position, UDH bytes, flash and hidden flags and
 * source port are filled in later through setters. getSequenceNumber takes its value from the
 * SubmitSm set placed in submitSms.
 */
package com.torvator.smpp.gate.jms.mt;

import java.util.Set;

import org.bulatnig.smpp.pdu.impl.SubmitSm;

public class MtRequest {
    private final String guid;
    private final String source;
    private final long destination;
    /**
     * Not final, unlike the other constructor arguments, because setText can replace it after
     * construction.
     */
    private String text;
    private final String service;
    private final boolean responseRequired;

    private String tid;
    private int tidPosition;
    private byte[] udh;
    /**
     * Boxed so that null means the sequence number has not yet been read from submitSms.
     */
    private Long sequenceNumber;
    private boolean flashSms;
    private boolean hiddenSms;
    /**
     * Public and with no setter, so callers assign it directly; getSequenceNumber reads from it.
     */
    public Set<SubmitSm> submitSms;

    public MtRequest(String guid, String source, long destination, String text, String service, boolean responseRequired) {
        this.guid = guid;
        this.source = source;
        this.destination = destination;
        this.text = text;
        this.service = service;
        this.responseRequired = responseRequired;
    }

    public String getGuid() {
        return guid;
    }

    public String getSource() {
        return source;
    }

    public long getDestination() {
        return destination;
    }

    public String getText() {
        return text;
    }

    public String getService() {
        return service;
    }

    public boolean isResponseRequired() {
        return responseRequired;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTid() {
        return tid;
    }

    public void setTidPosition(int tidPosition) {
        this.tidPosition = tidPosition;
    }

    public int getTidPosition() {
        return tidPosition;
    }

    public byte[] getUdh() {
        return udh;
    }

    public void setUdh(byte[] udh) {
        this.udh = udh;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isFlashSms() {
        return flashSms;
    }

    public boolean isHiddenSms() {
        return hiddenSms;
    }

    public void setFlashSms(boolean flash) {
        this.flashSms = flash;
    }
    
    public void setHiddenSms(boolean hidden){
        this.hiddenSms = hidden;
    }

    private Integer sourcePort;

    public void setSourcePort(Integer sourcePort) {
        this.sourcePort = sourcePort;
    }

    public Integer getSourcePort() {
        return sourcePort;
    }

    /**
     * Takes the sequence number of whichever SubmitSm the set's iterator returns first and caches
     * it. While submitSms is null or empty it returns null and tries again on the next call. Once
     * a value is cached it is kept, even if submitSms changes later.
     */
    public final Long getSequenceNumber() {
        if (sequenceNumber == null && submitSms != null && !submitSms.isEmpty()) {
            sequenceNumber = submitSms.iterator().next().getSequenceNumber();
        }
        return sequenceNumber;
    }

    @Override
    public String toString() {
        // Prints only the constructor fields, with text labelled shortMessage; tid, UDH, flags and
        // sequence number are left out.
        return "MtRequest{" +
                "guid=" + guid +
                ", source=" + source +
                ", destination=" + destination +
                ", shortMessage=" + text +
                ", service=" + service +
                '}';
    }
}
