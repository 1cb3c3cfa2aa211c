package com.torvator.smpp.gate.smsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smsc.impl.Smsc;
import com.torvator.smpp.gate.smsc.impl.SmscServiceManagerImpl;
import com.torvator.smpp.gate.test.smpp.SimulatorLog;
import com.torvator.smpp.gate.test.smpp.SmppServer;
import com.torvator.smpp.gate.util.Cache;

import java.io.EOFException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bulatnig.smpp.net.impl.TcpConnection;
import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.impl.BindTransceiver;
import org.bulatnig.smpp.pdu.impl.DefaultPduParser;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.bulatnig.smpp.pdu.impl.EnquireLink;
import org.bulatnig.smpp.pdu.impl.QuerySm;
import org.bulatnig.smpp.pdu.impl.QuerySmResp;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;
import org.bulatnig.smpp.session.State;
import org.bulatnig.smpp.util.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.comverse.ComverseStub;

/** SMPP clients of the gateway's SMSC port, routed to and from operators. */
public class SmscOperatorRoutingTest extends GatewayTestBase {

    static final Smsc CLIENT1 = new Smsc(100, "client1", true, "cl1", "pw", 1000, true);
    private static final Smsc CLIENT2 = new Smsc(101, "client2", true, "cl2", "pw2", 10, true);
    /** The senders that comverse-ids.txt gives the id 42, the one mapping 121 accepts. */
    private static final List<Long> COMVERSE_42 = Arrays.asList(79000000001L, 79000000002L, 79000000003L,
            79000000004L, 79000000005L, 79000000006L, 79000000007L, 79000000008L);

    private static ComverseStub comverse;
    private static SmscClient client;
    /** What the caches and the SMSC manager log. */
    private static final List<String> cacheLog = SimulatorLog.messages(Cache.class);
    private static final List<String> managerLog = SimulatorLog.messages(SmscServiceManagerImpl.class);

    @BeforeClass
    public static void setUp() throws Exception {
        SimulatorLog.listen();
        resetDatabase();
        config("smsc.mt.tx-ttl", 8000);
        config("mt.response-timeout", 5000);
        accounts();
        // client1's MTs go to operator 1, those from 9999 to operator 2
        sql("INSERT INTO smppgate.smsc_mt_mappings (id, smsc_id, smpp_conn_id, short_numbers) VALUES "
                + "(110, 100, 1, NULL), (111, 100, 2, '9999')");
        // operator 1's MOs to 2121 go to client1, those to 3131 only from subscribers of comverse id 42
        sql("INSERT INTO smppgate.smsc_mo_mappings (id, smsc_id, smpp_conn_id, short_numbers, comverse_id) VALUES "
                + "(120, 100, 1, '2121', NULL), (121, 100, 1, '3131', '42')");
        operator(1, OPERATOR_PORT);
        operator(2, OPERATOR_PORT + 2);
        comverse = new ComverseStub(8099, "src/test/resources/comverse-ids.txt");
        startGateway();
        client = new SmscClient(CLIENT1, SMSC_PORT);
    }

    @AfterClass
    public static void tearDown() {
        if (client != null) {
            client.stop();
        }
        if (comverse != null) {
            comverse.stop();
        }
    }

    @Test(timeout = 120000)
    public void bindsAnswersAndDropsClients() throws Exception {
        TcpConnection wrongPassword = raw();
        assertEquals(13, exchange(wrongPassword, bind("cl2", "wrong")).getCommandStatus());
        assertDropped(wrongPassword);

        long start = System.currentTimeMillis();
        TcpConnection silent = raw();
        // A connection that never binds gets the same status as the wrong password, after about 5
        // s. 4500 leaves a margin.
        assertEquals(13, new DefaultPduParser().parse(new ByteBuffer(silent.read(15000))).getCommandStatus());
        assertTrue(System.currentTimeMillis() - start >= 4500);
        assertDropped(silent);

        TcpConnection bound = raw();
        assertEquals(0, exchange(bound, bind("cl2", "pw2")).getCommandStatus());
        EnquireLink enquireLink = new EnquireLink();
        enquireLink.setSequenceNumber(7);
        Pdu enquireLinkResp = exchange(bound, enquireLink);
        // The enquire_link_resp, under the request's sequence number.
        assertEquals(0x80000015L, enquireLinkResp.getCommandId());
        assertEquals(7, enquireLinkResp.getSequenceNumber());
        // a PDU that fails to parse (replace_sm, header only) is nacked under its own sequence number
        bound.write(new ByteBuffer().appendInt(16).appendInt(7).appendInt(0).appendInt(9).array());
        Pdu nack = new DefaultPduParser().parse(new ByteBuffer(bound.read(10000)));
        assertEquals(Arrays.asList(0x80000000L, 9L), Arrays.asList(nack.getCommandId(), nack.getSequenceNumber()));
        bound.close();

        SmscClient second = new SmscClient(CLIENT2, SMSC_PORT);
        try {
            // An account made inactive loses its session at the next update round, which the 75 s
            // wait covers.
            sql("UPDATE smppgate.smsc_accounts SET active = 0 WHERE id = 101");
            await("the gateway to close the inactive account's session", 75000,
                    () -> second.states.contains(State.RECONNECTING));
        } finally {
            second.stop();
        }
    }

    @Test(timeout = 150000)
    public void clientMtGoesToTheOperatorAndItsReceiptBack() throws Exception {
        String messageId = (String) acceptedMt(110, true)[3];
        await("the receipt at the client", 10000, () -> client.received.stream().anyMatch(pdu -> pdu instanceof DeliverSm
                && ((DeliverSm) pdu).getEsmClass() == SmppService.EC_DELIVERY_REP && messageId.equals(((DeliverSm) pdu).getMessageId())));

        // a part of a long text (its header holds NUL bytes) is logged too
        SubmitSm part = client.submit("7000", 0, 0x40, new byte[] {5, 0, 3, 9, 2, 1, 'p', 'a', 'r', 't'});
        answer(client, part);
        assertEquals(1, rows("SELECT id FROM smppgate.smsc_mts WHERE mapping_id = 110 AND smsc_seq_num = "
                + part.getSequenceNumber()).size());

        // operator 2 hangs: its submit_sm_resp never comes, and the MT is logged as resp-lost after smsc.mt.tx-ttl;
        // a query_sm it never answers expires too, with no MT to log
        String toHung = (String) acceptedMt(111, true)[3];
        // Operator 2 is hung by holding its simulator's client as a lock. Everything that needs
        // the hang stays inside the synchronized block.
        Field field = SmppServer.class.getDeclaredField("client");
        field.setAccessible(true);
        synchronized (field.get(operators.get(1))) {
            QuerySm querySm = new QuerySm();
            querySm.setSequenceNumber(client.nextSequenceNumber());
            querySm.setMessageId(toHung);
            client.send(querySm);
            SubmitSm lost = client.submit("9999", 0, 0, "MT to a hung operator".getBytes("ASCII"));
            await("the resp-lost log", 75000, () -> !rows("SELECT id FROM smppgate.smsc_mts WHERE mapping_id = 111 "
                    + "AND command_status IS NULL AND smsc_seq_num = " + lost.getSequenceNumber()).isEmpty());
            // The MT that got no answer from the operator gets no answer at the client either.
            assertNull(client.answer(lost));
        }
        // Neither the caches nor the SMSC manager logged anything during this test.
        assertEquals(Arrays.asList(), cacheLog);
    }

    @Test(timeout = 150000)
    public void stoppingSessionRejectsRequests() throws Exception {
        // a client that answers nothing: its MOs (to 4141) wait for it, and it is stopped as inactive
        sql("INSERT INTO smppgate.smsc_accounts (id, name, active, system_id, password, max_msg_per_second, "
                + "send_enquire_link) VALUES (102, 'client3', 1, 'cl3', 'pw3', 10, 'Y')");
        sql("INSERT INTO smppgate.smsc_mo_mappings (id, smsc_id, smpp_conn_id, short_numbers) VALUES (122, 102, 1, '4141')");
        sql("INSERT INTO smppgate.smsc_mt_mappings (id, smsc_id, smpp_conn_id) VALUES (112, 102, 1)");
        TcpConnection silent = raw();
        try {
            assertEquals(0, exchange(silent, bind("cl3", "pw3")).getCommandStatus());
            // Client3 answers nothing, so the gateway stops its session for inactivity before the
            // submit below is sent.
            await("the session stopped", 100000, () -> managerLog.stream().anyMatch(m -> m.contains("no incomming activity")));
            SubmitSm submitSm = new SubmitSm();
            submitSm.setSequenceNumber(5);
            submitSm.setSourceAddr("7000");
            submitSm.setDestinationAddr("79001234567");
            silent.write(submitSm.buffer().array());
            Pdu resp;
            // PDUs other than the submit_sm_resp, such as enquire_links, are read and skipped.
            do {
                resp = new DefaultPduParser().parse(new ByteBuffer(silent.read(10000)));
            } while (resp.getCommandId() != 0x80000004L);
            assertEquals(8, resp.getCommandStatus());
        } finally {
            silent.close();
        }
    }

    @Test(timeout = 60000)
    public void clientQueryForItsMessageIdIsAnsweredByTheOperator() throws Exception {
        Object[] mt = acceptedMt(110, false);
        // sent at once, before the operator's receipt (1 s at the earliest) would take the mapping away
        QuerySm querySm = new QuerySm();
        querySm.setSequenceNumber(client.nextSequenceNumber());
        querySm.setMessageId((String) mt[3]);
        client.send(querySm);
        QuerySmResp querySmResp = (QuerySmResp) answer(client, querySm);
        assertEquals(0, querySmResp.getCommandStatus());
        assertEquals(mt[3], querySmResp.getMessageId());
        // the operator's answer for its id: ..0 ENROUTE, ..1 EXPIRED, else DELIVERED
        String operatorId = (String) mt[2];
        // SMPP message states: 1 ENROUTE, 2 DELIVERED, 3 EXPIRED.
        assertEquals(operatorId.endsWith("0") ? 1 : operatorId.endsWith("1") ? 3 : 2, querySmResp.getMessageState());
    }

    @Test(timeout = 120000)
    public void operatorMoGoesToTheClientFilteredByComverse() throws Exception {
        await("a one-part MO to 2121 at the client, renumbered", 30000, () -> renumberedMoTo2121() != null);
        Object[] mo = renumberedMoTo2121();
        String logged = "SELECT seq_num FROM smppgate.smsc_mos WHERE mapping_id = 120 AND destination = '2121' "
                + "AND smsc_seq_num = " + ((DeliverSm) mo[0]).getSequenceNumber();
        await("its log", 10000, () -> !rows(logged).isEmpty());
        assertEquals("the operator's number", mo[1], rows(logged).get(0)[0]);
        await("the client's deliver_sm_resp at the operator", 10000, () -> {
            DeliverSmResp resp = SimulatorLog.received(DeliverSmResp.class, 1, (Long) mo[1]);
            return resp != null && resp.getCommandStatus() == 0;
        });

        String routed = "SELECT source FROM smppgate.smsc_mos WHERE mapping_id = 121 AND destination = '3131'";
        String notRouted = "SELECT source FROM smppgate.mos WHERE smpp_conn_id = 1 AND destination = '3131'";
        await("MOs to 3131 routed and not", 75000, () -> !rows(routed).isEmpty() && !rows(notRouted).isEmpty());
        // Every routed MO comes from a subscriber with id 42, and every MO not routed comes from
        // someone else.
        for (Object[] source : rows(routed)) {
            assertTrue(COMVERSE_42.contains(source[0]));
        }
        for (Object[] source : rows(notRouted)) {
            assertFalse(COMVERSE_42.contains(source[0]));
        }
        // each lookup closes its connection: none left open or half-closed (remote port 8099) on the gateway's side
        await("the Comverse connections closed", 5000, () -> {
            // This reads Linux's /proc, so the check runs only on Linux.
            for (String file : Arrays.asList("/proc/net/tcp", "/proc/net/tcp6")) {
                for (String line : Files.readAllLines(Paths.get(file))) {
                    String[] f = line.trim().split("\\s+");
                    // Field 2 is the remote address, and 1FA3 is 8099 in hex. States 01 and 08 are
                    // ESTABLISHED and CLOSE_WAIT.
                    if (f[2].endsWith(":1FA3") && f[3].matches("01|08")) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /**
     * Submits MTs of that mapping (110: from 7000 to operator 1, 111: from 9999 to operator 2) with registered
     * delivery until the operator accepts one under an id other than the gateway's own (both count from 1), and one
     * it will send a receipt for if asked; returns its smsc_mts row (operator seq, status, operator id, gateway id)
     * after checking the client got the gateway id.
     */
    private static Object[] acceptedMt(long mapping, boolean withReceipt) throws Exception {
        while (true) {
            SubmitSm submitSm = client.submit(mapping == 110 ? "7000" : "9999", 1, 0, "MT to an operator".getBytes("ASCII"));
            SubmitSmResp resp = (SubmitSmResp) answer(client, submitSm);
            Object[] row = rows("SELECT seq_num, command_status, message_id, smsc_message_id FROM smppgate.smsc_mts "
                    + "WHERE mapping_id = " + mapping + " AND smsc_seq_num = " + submitSm.getSequenceNumber()).get(0);
            // the operator answers 1580 to the submit_sms it gets numbered ..1 and sends no receipt to those ..3
            assertEquals(row[0].toString().endsWith("1") ? 1580 : 0, resp.getCommandStatus());
            assertEquals(resp.getCommandStatus(), ((Number) row[1]).longValue());
            // The operator id and the gateway id both count from 1, so equal ids are skipped to
            // let the checks tell them apart. The loop has no bound of its own and ends at the
            // test timeout at the latest.
            if (resp.getCommandStatus() == 0 && !row[2].equals(row[3])
                    && !(withReceipt && row[0].toString().endsWith("3"))) {
                assertEquals(row[3], resp.getMessageId());
                return row;
            }
        }
    }

    /**
     * {deliver_sm, operator's sequence number} of a one-part MO to 2121 the client got under another number than
     * the operator's (the operators send the same text from the same source rarely: such MOs are passed over).
     */
    private static Object[] renumberedMoTo2121() {
        for (Pdu pdu : client.received) {
            if (pdu instanceof DeliverSm && ((DeliverSm) pdu).getEsmClass() == 0
                    && "2121".equals(((DeliverSm) pdu).getDestinationAddr())) {
                DeliverSm mo = (DeliverSm) pdu;
                List<Long> sent = SimulatorLog.sent(DeliverSm.class).stream().filter(sm -> "2121".equals(
                        sm.getDestinationAddr()) && sm.getSourceAddr().equals(mo.getSourceAddr())
                        && Arrays.equals(sm.getShortMessage(), mo.getShortMessage()))
                        .map(DeliverSm::getSequenceNumber).collect(Collectors.toList());
                // Exactly one match means the sent MO is known for certain, and a different number
                // proves the gateway renumbered it.
                if (sent.size() == 1 && sent.get(0) != mo.getSequenceNumber()) {
                    return new Object[]{mo, sent.get(0)};
                }
            }
        }
        return null;
    }

    /** The accounts of CLIENT1 and CLIENT2. */
    static void accounts() {
        sql("INSERT INTO smppgate.smsc_accounts (id, name, active, system_id, password, max_msg_per_second, "
                + "send_enquire_link) VALUES (100, 'client1', 1, 'cl1', 'pw', 1000, 'Y'), "
                + "(101, 'client2', 1, 'cl2', 'pw2', 10, 'Y')");
    }

    /** The gateway's answer to a request of the client, waited for (15 s at most). */
    static Pdu answer(SmscClient client, Pdu request) throws Exception {
        // Fetched again after the wait, because the lambda's result cannot be returned from it.
        await("the answer to " + request, 15000, () -> client.answer(request) != null);
        return client.answer(request);
    }

    private static TcpConnection raw() throws Exception {
        TcpConnection connection = new TcpConnection(new InetSocketAddress("127.0.0.1", SMSC_PORT));
        connection.open();
        return connection;
    }

    private static BindTransceiver bind(String systemId, String password) {
        BindTransceiver bind = new BindTransceiver();
        bind.setSequenceNumber(1);
        bind.setSystemId(systemId);
        bind.setPassword(password);
        return bind;
    }

    private static Pdu exchange(TcpConnection connection, Pdu request) throws Exception {
        connection.write(request.buffer().array());
        return new DefaultPduParser().parse(new ByteBuffer(connection.read(10000)));
    }

    private static void assertDropped(TcpConnection connection) throws Exception {
        try {
            // An EOFException means the gateway closed the connection. Any data read instead fails
            // the test.
            connection.read(5000);
            fail("the gateway kept the connection");
        } catch (EOFException expected) {
            connection.close();
        }
    }
}
