/*
 * Drives a LimitingSession over a BasicSession over a TcpConnection against an SmppServer
 * simulator on a loopback port, as SmppServiceImpl builds them. The session's listeners push every
 * received PDU and every state change into two queues, which the tests read in order. Each test
 * binds through open(); next() then takes PDUs from the queue within one 10 s deadline. tearDown
 * closes the session if a test opened one, then stops the server.
 */
package org.bulatnig.smpp.session.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.impl.Connection;
import com.torvator.smpp.gate.test.smpp.SmppServer;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bulatnig.smpp.net.impl.TcpConnection;
import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.impl.BindTransceiver;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.EnquireLink;
import org.bulatnig.smpp.pdu.impl.SmscDeliveryReceipt;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;
import org.bulatnig.smpp.session.Session;
import org.bulatnig.smpp.session.State;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The session stack of SmppServiceImpl against the operator SMSC simulator.
 */
public class BasicSessionTest {

    private final BlockingQueue<Pdu> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<State> states = new LinkedBlockingQueue<>();
    private Connection conn;
    private SmppServer server;
    private Session session;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 picks a free loopback port; the socket closes at the end of the try, so
        // the simulator can bind that port right after.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // conn supplies the host, port, system id, password and rate limit that open() reads
            // back through its getters.
            conn = new Connection(1, "operator", true, "127.0.0.1", free.getLocalPort(), "gate", "secret", 10, true);
        }
        server = new SmppServer(conn);
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.close();
        }
        server.stop();
    }

    /** Built and bound as SmppServiceImpl.start() does. */
    private Pdu open(String password) throws Exception {
        // Kept in the field so that tearDown closes it even when an assertion fails.
        session = new LimitingSession(new BasicSession(new TcpConnection(
                new InetSocketAddress(conn.getHost(), conn.getPort()))), conn.getMaxMsgPerSecond());
        session.setMessageListener(received::add);
        session.setStateListener((state, e) -> states.add(state));
        BindTransceiver bind = new BindTransceiver();
        bind.setSystemId(conn.getSystemId());
        bind.setPassword(password);
        bind.setAddrTon(1);
        bind.setAddrNpi(1);
        return session.open(bind);
    }

    /** The next received PDU of that type, skipping the simulator's MO messages. */
    private <T extends Pdu> T next(Class<T> type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Each poll waits only for the time left before the shared deadline, and the loop ends
        // when a poll times out and returns null.
        for (Pdu pdu; (pdu = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // A DeliverSm passes only when its esm_class equals EC_DELIVERY_REP; PDUs of other
            // types and MO DeliverSms are taken off the queue and dropped.
            if (type.isInstance(pdu) && !(pdu instanceof DeliverSm && ((DeliverSm) pdu).getEsmClass() != SmppService.EC_DELIVERY_REP)) {
                return type.cast(pdu);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " within 10 s");
    }

    @Test
    public void submitGetsResponseAndReceipt() throws Exception {
        assertEquals(0, open(conn.getPassword()).getCommandStatus());
        SubmitSm submitSm = new SubmitSm();
        submitSm.setSequenceNumber(session.nextSequenceNumber());
        submitSm.setSourceAddr("1111");
        submitSm.setDestAddrTon(1);
        submitSm.setDestAddrNpi(1);
        submitSm.setDestinationAddr("79000000001");
        submitSm.setRegisteredDelivery(1);
        submitSm.setShortMessage("hello".getBytes());
        assertTrue(session.send(submitSm));

        SubmitSmResp response = next(SubmitSmResp.class);
        assertEquals(submitSm.getSequenceNumber(), response.getSequenceNumber());
        assertEquals(0, response.getCommandStatus());
        assertNotNull(response.getMessageId());

        DeliverSm receipt = next(DeliverSm.class);
        assertEquals(response.getMessageId(), receipt.getMessageId());
        // The expected receipt status depends on the message id: an id ending in "1" gives
        // EXPIRED, any other id gives DELIVRD.
        assertEquals(response.getMessageId().endsWith("1") ? "EXPIRED" : "DELIVRD",
                new SmscDeliveryReceipt(receipt.getShortMessage()).getStat());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // 13 is SMPP's ESME_RBINDFAIL status, which the simulator returns for a wrong password.
        assertEquals(13, open("wrong").getCommandStatus());
    }

    @Test
    public void bindsAgainAfterLinkLoss() throws Exception {
        assertEquals(0, open(conn.getPassword()).getCommandStatus());
        // the simulator serves its client from a thread of its own, started after the bind
        for (long deadline = System.currentTimeMillis() + 5000; !server.isClientConnected()
                && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(10);
        }
        // Stopping the server drops the link; the first state the session reports must be
        // RECONNECTING, and send returns false while it is down.
        server.stop();
        assertEquals(State.RECONNECTING, states.poll(10, TimeUnit.SECONDS));
        assertFalse(session.send(new EnquireLink()));

        // Retries creating the server on the same port every 50 ms, and rethrows the BindException
        // once 5 s have passed.
        for (long deadline = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try { // the port is free once the old server's accept thread has let go of it
                server = new SmppServer(conn);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
        // The session reconnects by itself to the new server, and once CONNECTED, an enquire_link
        // with a fresh sequence number is accepted.
        assertEquals(State.CONNECTED, states.poll(10, TimeUnit.SECONDS));
        EnquireLink enquireLink = new EnquireLink();
        enquireLink.setSequenceNumber(session.nextSequenceNumber());
        assertTrue(session.send(enquireLink));
    }
}
