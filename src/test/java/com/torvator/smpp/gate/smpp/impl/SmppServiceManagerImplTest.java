/*
 * Starts the gateway against two simulated SMPP operators and checks how it manages its operator
 * links. It binds and keeps the active links with enquire_link, stops taking MTs from JMS while a
 * link is down and resumes once it is bound again, and closes a link whose row is set inactive.
 * All tests share one gateway and the simulators in operators, so replacing operators.get(0)
 * leaves the new simulator for the tests after it.
 */
package com.torvator.smpp.gate.smpp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvator.data.MTRequest;
import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.test.smpp.SimulatorLog;
import com.torvator.smpp.gate.test.smpp.SmppServer;

import org.bulatnig.smpp.pdu.impl.EnquireLink;
import org.bulatnig.smpp.pdu.impl.EnquireLinkResp;
import org.bulatnig.smpp.pdu.impl.Unbind;
import org.junit.BeforeClass;
import org.junit.Test;

/** Operator links: connection 1 with an MT service, connection 2 to be set inactive. */
public class SmppServiceManagerImplTest extends GatewayTestBase {

    /**
     * Operator 1's link as operator() returned it, kept so a fresh simulator can be started on the
     * same link after the first is stopped.
     */
    private static Connection link;

    @BeforeClass
    public static void startGatewayWithTwoLinks() throws Exception {
        SimulatorLog.listen();
        resetDatabase();
        link = operator(1, OPERATOR_PORT);
        operator(2, OPERATOR_PORT + 2);
        // JMS connection 10 ties link 1 to the LNK_REQ and LNK_RESP queues, which
        // stopsJmsServicesWhileTheLinkIsDown sends its MT to; it is inserted before the gateway
        // starts.
        sql("INSERT INTO smppgate.jms_connections (id, conn_id, charge, request_dest, response_dest) VALUES (10, 1, 0, '"
                + BROKER + "LNK_REQ', '" + BROKER + "LNK_RESP')");
        startGateway();
    }

    @Test(timeout = 60000)
    public void bindsActiveRowsAndKeepsTheLinks() throws Exception {
        await("the links to be bound", 5000, () -> operators.get(0).isClientConnected()
                && operators.get(1).isClientConnected());
        // the gateway sends enquire_link every 30 s and answers the simulator's (every 20 s)
        await("an enquire_link from the gateway", 40000, () -> !SimulatorLog.received(EnquireLink.class, 1).isEmpty());
        assertFalse(SimulatorLog.received(EnquireLinkResp.class, 1).isEmpty());
        assertTrue(operators.get(0).isClientConnected());
    }

    @Test(timeout = 60000)
    public void stopsJmsServicesWhileTheLinkIsDown() throws Exception {
        await("the link to be bound", 5000, () -> operators.get(0).isClientConnected());
        operators.get(0).stop(); // the SMSC drops the link and no longer listens
        Thread.sleep(2000);
        MTRequest mt = new MTRequest(79000000001L, "1212", "Text", "svc");
        mt.setGuid("lnk-1");
        send("LNK_REQ", mt);
        // Three seconds in which a running JMS service would have taken and logged the MT; the
        // empty mts table shows it did not.
        Thread.sleep(3000);
        assertTrue("MT taken while the link is down", rows("SELECT id FROM smppgate.mts").isEmpty());

        // Once the new simulator is up, the gateway binds again and the waiting MT is sent, which
        // sets its state.
        operators.set(0, new SmppServer(link));
        await("the MT to be sent once bound again", 20000,
                () -> rows("SELECT id FROM smppgate.mts WHERE guid = 'lnk-1' AND state IS NOT NULL").size() == 1);
        assertTrue(operators.get(0).isClientConnected());
    }

    @Test(timeout = 90000)
    public void closesALinkSetInactive() throws Exception {
        sql("UPDATE smppgate.smpp_connections SET active = 0 WHERE id = 2");
        // The inactive row is only acted on at the gateway's reload, hence the 75 s wait; exactly
        // one unbind at simulator 2 shows the link was unbound rather than just dropped.
        await("the link to be closed at the reload", 75000, () -> !operators.get(1).isClientConnected());
        assertEquals(1, SimulatorLog.received(Unbind.class, 2).size());
    }
}
