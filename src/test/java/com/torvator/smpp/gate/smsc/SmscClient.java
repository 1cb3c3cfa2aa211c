package com.torvator.smpp.gate.smsc;

import com.torvator.smpp.gate.smsc.impl.Smsc;
import com.torvator.smpp.gate.test.smsc.ConnectedSmscClientSession;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bulatnig.smpp.net.impl.TcpConnection;
import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.BindTransceiver;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.session.MessageListener;
import org.bulatnig.smpp.session.State;
import org.bulatnig.smpp.session.StateListener;
import org.bulatnig.smpp.session.impl.BasicSession;

/**
 * An SMPP client of the gateway: the program's ConnectedSmscClientSession on a session built as SmscClientManager
 * builds it, keeping every PDU the gateway sends it and every state the session goes through.
 */
class SmscClient extends BasicSession {

    /**
     * Both lists are copy-on-write because session threads add to them while the test thread
     * reads.
     */
    final List<Pdu> received = new CopyOnWriteArrayList<>();
    final List<State> states = new CopyOnWriteArrayList<>();
    private final ConnectedSmscClientSession session;

    SmscClient(Smsc account, int port) throws Exception {
        super(new TcpConnection(new InetSocketAddress("127.0.0.1", port)));
        BindTransceiver bind = new BindTransceiver();
        bind.setSystemId(account.getSystemId());
        bind.setPassword(account.getPassword());
        bind.setAddrTon(1);
        bind.setAddrNpi(1);
        // The session installs its listeners through the overrides below, so every PDU and state
        // is recorded as well.
        session = new ConnectedSmscClientSession(account, this, bind);
    }

    @Override
    public void setMessageListener(MessageListener listener) {
        // Each PDU is recorded before the session's listener sees it, so it is already in the list
        // when the listener reacts.
        super.setMessageListener(pdu -> {
            received.add(pdu);
            listener.received(pdu);
        });
    }

    @Override
    public void setStateListener(StateListener listener) {
        super.setStateListener((state, e) -> {
            states.add(state);
            listener.changed(state, e);
        });
    }

    /** Sends a submit_sm from source to 79001234567 with that short_message (a UDH part if esmClass is 0x40). */
    SubmitSm submit(String source, int registeredDelivery, int esmClass, byte[] shortMessage) throws PduException {
        SubmitSm submitSm = new SubmitSm();
        // Sequence numbers come from the session, so they do not clash with those of the client
        // session's own requests.
        submitSm.setSequenceNumber(nextSequenceNumber());
        submitSm.setSourceAddr(source);
        submitSm.setDestinationAddr("79001234567");
        submitSm.setRegisteredDelivery(registeredDelivery);
        submitSm.setEsmClass(esmClass);
        submitSm.setShortMessage(shortMessage);
        send(submitSm);
        return submitSm;
    }

    /** The gateway's response to a request of this client, or null while there is none. */
    Pdu answer(Pdu request) {
        for (Pdu pdu : received) {
            // A response has the request's command id with the top bit set, as with submit_sm
            // 0x00000004 and submit_sm_resp 0x80000004, and the same sequence number.
            if (pdu.getCommandId() == (request.getCommandId() | 0x80000000L)
                    && pdu.getSequenceNumber() == request.getSequenceNumber()) {
                return pdu;
            }
        }
        return null;
    }

    void stop() {
        // The client session is closed before the underlying connection is.
        session.close();
        close();
    }
}
