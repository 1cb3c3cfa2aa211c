// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.tlv.Tlv;
import org.bulatnig.smpp.util.ByteBuffer;

/**
 * Header and TLVs of every PDU; the subclasses give the mandatory body.
 */
public abstract class AbstractPdu implements Pdu {

    private static final long serialVersionUID = 1L;
    private final long commandId;
    private long commandStatus;
    private long sequenceNumber;
    /** Optional parameters by tag, encoded after the mandatory body; null if none. */
    public Map<Integer, Tlv> tlvs;

    protected AbstractPdu(long commandId) {
        this.commandId = commandId;
    }

    @Override
    public long getCommandId() {
        return commandId;
    }

    @Override
    public long getCommandStatus() {
        return commandStatus;
    }

    @Override
    public void setCommandStatus(long commandStatus) {
        this.commandStatus = commandStatus;
    }

    @Override
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public ByteBuffer buffer() throws PduException {
        ByteBuffer body = body();
        if (tlvs != null) {
            for (Tlv tlv : tlvs.values()) {
                byte[] value = tlv.getValue() == null ? new byte[0] : tlv.getValue();
                if (value.length > 0xFFFF) {
                    throw new PduException("TLV 0x" + Integer.toHexString(tlv.getTag()) + " too long.");
                }
                body.appendShort(tlv.getTag()).appendShort(value.length).appendBytes(value);
            }
        }
        return new ByteBuffer().appendInt(16 + body.length()).appendInt(commandId)
                .appendInt(commandStatus).appendInt(sequenceNumber).appendBytes(body.array());
    }

    /**
     * @return the mandatory body: none unless overridden
     */
    protected ByteBuffer body() throws PduException {
        return new ByteBuffer();
    }

    /**
     * Takes the mandatory body from the front of the buffer, leaving the TLVs.
     */
    void parseBody(ByteBuffer bb) throws PduException {
    }

    @Override
    public String toString() {
        Class<?> named = getClass();
        while (named.isAnonymousClass()) {
            named = named.getSuperclass();
        }
        StringBuilder sb = new StringBuilder(named.getSimpleName()).append('{');
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    try {
                        f.setAccessible(true);
                        Object v = f.get(this);
                        sb.append(f.getName()).append('=')
                                .append(v instanceof byte[] ? new ByteBuffer((byte[]) v).hexDump() : v).append(", ");
                    } catch (IllegalAccessException | RuntimeException e) {
                        sb.append(f.getName()).append("=?, ");
                    }
                }
            }
        }
        sb.setLength(sb.length() - 2);
        return sb.append('}').toString();
    }
}
