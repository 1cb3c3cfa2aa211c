// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.tlv.impl;

import org.bulatnig.smpp.pdu.tlv.Tlv;
import org.bulatnig.smpp.util.ByteBuffer;

public class TlvImpl implements Tlv {

    private static final long serialVersionUID = 1L;
    private final int tag;
    private byte[] value;

    public TlvImpl(int tag) {
        this.tag = tag;
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
    public byte[] getValue() {
        return value;
    }

    @Override
    public void setValue(byte[] value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Tlv{tag=0x" + Integer.toHexString(tag) + ", value=" + new ByteBuffer(value).hexDump() + "}";
    }
}
