// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.util.ByteBuffer;

/**
 * The mandatory body shared by submit_sm and deliver_sm (SMPP 3.4 4.4.1, 4.6.1).
 */
abstract class AbstractSm extends AbstractPdu {

    private static final long serialVersionUID = 1L;
    private String serviceType;
    private int sourceAddrTon;
    private int sourceAddrNpi;
    private String sourceAddr;
    private int destAddrTon;
    private int destAddrNpi;
    private String destinationAddr;
    private int esmClass;
    private int protocolId;
    private int priorityFlag;
    private String scheduleDeliveryTime;
    private String validityPeriod;
    private int registeredDelivery;
    private int replaceIfPresentFlag;
    private int dataCoding;
    private int smDefaultMsgId;
    private byte[] shortMessage;

    AbstractSm(long commandId) {
        super(commandId);
    }

    @Override
    protected ByteBuffer body() throws PduException {
        int smLength = shortMessage == null ? 0 : shortMessage.length;
        if (smLength > 254) {
            throw new PduException("short_message of " + smLength + " octets, 254 at most.");
        }
        ByteBuffer bb = new ByteBuffer().appendCString(serviceType)
                .appendByte(sourceAddrTon).appendByte(sourceAddrNpi).appendCString(sourceAddr)
                .appendByte(destAddrTon).appendByte(destAddrNpi).appendCString(destinationAddr)
                .appendByte(esmClass).appendByte(protocolId).appendByte(priorityFlag)
                .appendCString(scheduleDeliveryTime).appendCString(validityPeriod)
                .appendByte(registeredDelivery).appendByte(replaceIfPresentFlag)
                .appendByte(dataCoding).appendByte(smDefaultMsgId).appendByte(smLength);
        return smLength == 0 ? bb : bb.appendBytes(shortMessage);
    }

    @Override
    void parseBody(ByteBuffer bb) throws PduException {
        serviceType = bb.removeCString();
        sourceAddrTon = bb.removeByte();
        sourceAddrNpi = bb.removeByte();
        sourceAddr = bb.removeCString();
        destAddrTon = bb.removeByte();
        destAddrNpi = bb.removeByte();
        destinationAddr = bb.removeCString();
        esmClass = bb.removeByte();
        protocolId = bb.removeByte();
        priorityFlag = bb.removeByte();
        scheduleDeliveryTime = bb.removeCString();
        validityPeriod = bb.removeCString();
        registeredDelivery = bb.removeByte();
        replaceIfPresentFlag = bb.removeByte();
        dataCoding = bb.removeByte();
        smDefaultMsgId = bb.removeByte();
        shortMessage = bb.removeBytes(bb.removeByte());
    }

    public void setSourceAddrTon(int sourceAddrTon) {
        this.sourceAddrTon = sourceAddrTon;
    }

    public int getSourceAddrNpi() {
        return sourceAddrNpi;
    }

    public void setSourceAddrNpi(int sourceAddrNpi) {
        this.sourceAddrNpi = sourceAddrNpi;
    }

    public String getSourceAddr() {
        return sourceAddr;
    }

    public void setSourceAddr(String sourceAddr) {
        this.sourceAddr = sourceAddr;
    }

    public void setDestAddrTon(int destAddrTon) {
        this.destAddrTon = destAddrTon;
    }

    public void setDestAddrNpi(int destAddrNpi) {
        this.destAddrNpi = destAddrNpi;
    }

    public String getDestinationAddr() {
        return destinationAddr;
    }

    public void setDestinationAddr(String destinationAddr) {
        this.destinationAddr = destinationAddr;
    }

    public int getEsmClass() {
        return esmClass;
    }

    public void setEsmClass(int esmClass) {
        this.esmClass = esmClass;
    }

    public int getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(int protocolId) {
        this.protocolId = protocolId;
    }

    public int getRegisteredDelivery() {
        return registeredDelivery;
    }

    public void setRegisteredDelivery(int registeredDelivery) {
        this.registeredDelivery = registeredDelivery;
    }

    public int getDataCoding() {
        return dataCoding;
    }

    public void setDataCoding(int dataCoding) {
        this.dataCoding = dataCoding;
    }

    public byte[] getShortMessage() {
        return shortMessage;
    }

    public void setShortMessage(byte[] shortMessage) {
        this.shortMessage = shortMessage;
    }
}
