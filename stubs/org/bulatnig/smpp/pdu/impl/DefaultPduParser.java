// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.PduParser;
import org.bulatnig.smpp.pdu.tlv.impl.TlvImpl;
import org.bulatnig.smpp.util.ByteBuffer;

/**
 * Parses the PDUs of an ESME and of an SMSC. A response body may be absent.
 */
public class DefaultPduParser implements PduParser {

    @Override
    public Pdu parse(ByteBuffer bb) throws PduException {
        long length = bb.length() < 16 ? -1 : bb.readInt();
        if (length < 16 || length > bb.length()) {
            throw new PduException("Bad command_length " + length + " of " + bb.length() + " bytes.");
        }
        ByteBuffer in = new ByteBuffer(Arrays.copyOf(bb.array(), (int) length));
        in.removeInt();
        long commandId = in.removeInt();
        AbstractPdu pdu = create(commandId);
        pdu.setCommandStatus(in.removeInt());
        pdu.setSequenceNumber(in.removeInt());
        if (in.length() > 0 || commandId < 0x80000000L) {
            pdu.parseBody(in);
        }
        while (in.length() > 0) {
            TlvImpl tlv = new TlvImpl(in.removeShort());
            tlv.setValue(in.removeBytes(in.removeShort()));
            if (pdu.tlvs == null) {
                pdu.tlvs = new LinkedHashMap<>();
            }
            pdu.tlvs.put(tlv.getTag(), tlv);
        }
        return pdu;
    }

    private static AbstractPdu create(long commandId) throws PduException {
        switch ((int) commandId) {
            case 0x00000003: return new QuerySm();
            case 0x80000003: return new QuerySmResp();
            case 0x00000004: return new SubmitSm();
            case 0x80000004: return new SubmitSmResp();
            case 0x00000005: return new DeliverSm();
            case 0x80000005: return new DeliverSmResp();
            case 0x00000006: return new Unbind();
            case 0x80000006: return new UnbindResp();
            case 0x00000009: return new BindTransceiver();
            case 0x80000009: return new BindTransceiverResp();
            case 0x00000015: return new EnquireLink();
            case 0x80000015: return new EnquireLinkResp();
            case 0x80000000: return new GenericNack();
            // Command ids other than these thirteen, such as bind_transmitter or data_sm, throw a
            // PduException in this stub, unlike the library's parser, which also builds those
            // other SMPP 3.4 PDUs.
            default: throw new PduException("Unsupported command_id 0x" + Long.toHexString(commandId) + ".");
        }
    }
}
