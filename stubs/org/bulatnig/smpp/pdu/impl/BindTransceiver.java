// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.util.ByteBuffer;

/**
 * bind_transceiver.
 */
public class BindTransceiver extends AbstractPdu {

    private static final long serialVersionUID = 1L;
    private String systemId;
    private String password;
    private String systemType;
    private int interfaceVersion = 0x34;
    private int addrTon;
    private int addrNpi;
    private String addressRange;

    public BindTransceiver() {
        super(0x00000009L);
    }

    @Override
    protected ByteBuffer body() {
        return new ByteBuffer().appendCString(systemId).appendCString(password).appendCString(systemType)
                .appendByte(interfaceVersion).appendByte(addrTon).appendByte(addrNpi).appendCString(addressRange);
    }

    @Override
    void parseBody(ByteBuffer bb) throws PduException {
        systemId = bb.removeCString();
        password = bb.removeCString();
        systemType = bb.removeCString();
        interfaceVersion = bb.removeByte();
        addrTon = bb.removeByte();
        addrNpi = bb.removeByte();
        addressRange = bb.removeCString();
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAddrTon(int addrTon) {
        this.addrTon = addrTon;
    }

    public void setAddrNpi(int addrNpi) {
        this.addrNpi = addrNpi;
    }
}
