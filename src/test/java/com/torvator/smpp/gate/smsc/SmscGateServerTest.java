/*
 * Runs the gateway with client1 bound to its SMSC port and tables that map the client's short
 * numbers to JMS gate-server connections on the embedded broker, then checks both directions.
 * Client submit_sms to mapped numbers become MTRequests on the gate-server queues, and MORequests
 * put on those queues reach the client as deliver_sms, with their MOResponses logged back. Other
 * tests change connections and mappings in the database and wait for an update round to pick them
 * up, bind a second client to count sender starts and stops, and hide the mapping functions to
 * show the loaded mappings stay. All tests share one gateway and one client, and
 * gateServerReceived gathers what the simulators log.
 */
package com.torvator.smpp.gate.smsc;

import static com.torvator.smpp.gate.smsc.SmscOperatorRoutingTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvator.data.MORequest;
import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.smsc.impl.Smsc;
import com.torvator.smpp.gate.test.smpp.SimulatorLog;
import com.torvator.smpp.gate.test.smsc.ConnectedSmscClientSession;
import com.torvator.smpp.gate.test.smsc.jms.MoSender;
import com.torvator.smpp.gate.test.smsc.jms.MtSender;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMPP clients and a JMS gate server on the embedded broker. The client,
 * ConnectedSmscClientSession, starts the gate server's simulators MtSender and MoSender for the smsc_jms
 * connections a minute after it binds, as the gateway starts its gate-server services at its first update round.
 */
public class SmscGateServerTest extends GatewayTestBase {

    /** What MtSender and MoSender log: MTRequests and MOResponses received, starts and stops. */
    private static final List<String> gateServerReceived = SimulatorLog.messages(MtSender.class, MoSender.class);
    /**
     * The one client1 session for every test; its received list is what answer, deliverSms and
     * delivered read.
     */
    private static SmscClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        resetDatabase();
        config("mt.response-timeout", 5000);
        SmscOperatorRoutingTest.accounts();
        sql("INSERT INTO smppgate.smsc_jms_mt_conns (id, active, host, port, request_queue, response_queue) VALUES "
                + "(200, 1, '127.0.0.1', 7678, 'GS_MT_REQ', 'GS_MT_RESP'), "
                + "(202, 1, '127.0.0.1', 7678, 'GS_MT_REQ3', 'GS_MT_RESP3')");
        // Mapping 210 sends client1's MTs from 1111 through connection 200, mapping 212 those from
        // 3333 through 202; a source such as 6000 is in no mapping.
        sql("INSERT INTO smppgate.smsc_jms_mt_mappings (id, jms_mt_conn_id, smsc_id, short_numbers) VALUES "
                + "(210, 200, 100, '1111'), (212, 202, 100, '3333')");
        // Connection 301 is the one whose request queue is renamed later; both MO connections
        // answer on GS_MO_RESP.
        sql("INSERT INTO smppgate.smsc_jms_mo_conns (id, active, host, port, request_queue, response_queue) VALUES "
                + "(300, 1, '127.0.0.1', 7678, 'GS_MO_REQ', 'GS_MO_RESP'), "
                + "(301, 1, '127.0.0.1', 7678, 'GS_MO_REQ_A', 'GS_MO_RESP')");
        // client2 (101) binds only in clientClosedStopsTheGateServerSendersItStarted
        sql("INSERT INTO smppgate.smsc_jms_mo_mappings (id, jms_mo_conn_id, smsc_id, short_numbers) VALUES "
                + "(310, 300, 100, '6666,7777,8888'), (311, 300, 101, '9999'), (312, 301, 100, '5555')");
        startGateway();
        client = new SmscClient(SmscOperatorRoutingTest.CLIENT1, SMSC_PORT);
    }

    @AfterClass
    public static void tearDown() {
        if (client != null) {
            client.stop();
        }
    }

    @Test(timeout = 150000)
    public void clientMtGoesToTheGateServerAndItsAnswerBack() throws Exception {
        // The gate-server service for 1111 may not be up yet, so probes are sent until one is
        // accepted.
        awaitStatus("1111", 0);
        // Two parts under one concatenation reference; the gateway stores them joined in one
        // smsc_jms_mts row under the first part's sequence number, as the query and text check
        // below show.
        SubmitSm first = client.submit("1111", 0, 0x40, part(2, 1, "This is the first part, "));
        SubmitSm second = client.submit("1111", 0, 0x40, part(2, 2, "and this the second."));
        assertEquals(0, answer(client, first).getCommandStatus());
        assertEquals(0, answer(client, second).getCommandStatus());
        Object[] row = rows("SELECT mapping_id, text, guid FROM smppgate.smsc_jms_mts WHERE source = '1111' "
                + "AND seq_num = " + first.getSequenceNumber()).get(0);
        assertEquals(210L, row[0]);
        assertEquals("This is the first part, and this the second.", row[1]);
        // The MtSender line must carry the joined text and the guid stored in the row, tying the
        // queued MTRequest to that row.
        assertTrue(gateServerReceived.stream().anyMatch(m -> m.startsWith("MTRequest(msisdn=79001234567, "
                + "shortNumber=1111, text=" + row[1] + ",") && m.contains("guid=" + row[2] + ",")));

        assertEquals(8, answer(client, client.submit("6000", 0, 0, "no mapping".getBytes("ASCII"))).getCommandStatus());
    }

    @Test(timeout = 150000)
    public void gateServerMoGoesToTheClientAndItsAnswerBack() throws Exception {
        MORequest ascii = moRequest(79150000001L, "6666", ConnectedSmscClientSession.MESSAGES[2]);
        MORequest ucs2 = moRequest(79150000002L, "7777", ConnectedSmscClientSession.MESSAGES[3]);
        // 9999 maps only to client2 (101), which is not bound here, so this MO cannot be delivered
        // and its row is logged with no mapping id.
        MORequest unbound = moRequest(79150000003L, "9999", "to a client not bound");
        for (MORequest moRequest : Arrays.asList(ascii, ucs2, unbound)) {
            send("GS_MO_REQ", moRequest);
        }
        // 163 ASCII characters in 2 parts, 165 Cyrillic ones in 3 UCS2 parts
        assertEquals(ascii.getText(), delivered(ascii, 2, 0));
        // Data coding 8 makes delivered decode the parts as UTF-16BE.
        assertEquals(ucs2.getText(), delivered(ucs2, 3, 8));
        for (MORequest moRequest : Arrays.asList(ascii, ucs2)) {
            // Each delivered MO is answered OK and logged with mapping 310, its text, the
            // subscriber as source and the short number as destination.
            awaitMoResponse(moRequest, "status=OK, errorText=null,");
            Object[] row = rows("SELECT mapping_id, text, source, destination FROM smppgate.smsc_jms_mos "
                    + "WHERE guid = '" + moRequest.getGuid() + "'").get(0);
            assertEquals(Arrays.asList(310L, moRequest.getText(), moRequest.getMsisdn(), moRequest.getShortNumber()),
                    Arrays.asList(row));
        }

        awaitMoResponse(unbound, "status=SYSTEM_ERROR, errorText=1536,");
        assertNull(rows("SELECT mapping_id FROM smppgate.smsc_jms_mos WHERE guid = '" + unbound.getGuid() + "'")
                .get(0)[0]);
    }

    @Test(timeout = 240000)
    public void connectionAndMappingChangesArePickedUpAtTheNextRound() throws Exception {
        // 3333 must be accepted first, so that its later status 8 shows connection 202's
        // deactivation took effect, not a service not yet started.
        awaitStatus("3333", 0);
        MORequest before = moRequest(79150000004L, "5555", "to connection 301 on its first queue");
        send("GS_MO_REQ_A", before);
        delivered(before, 1, 0);

        // A new connection 201 with mapping 211, and mapping 213 added to the running connection
        // 200: the next round has to start one and refresh the other.
        sql("INSERT INTO smppgate.smsc_jms_mt_conns (id, active, host, port, request_queue, response_queue) "
                + "VALUES (201, 1, '127.0.0.1', 7678, 'GS_MT_REQ2', 'GS_MT_RESP2')");
        sql("INSERT INTO smppgate.smsc_jms_mt_mappings (id, jms_mt_conn_id, smsc_id, short_numbers) VALUES "
                + "(211, 201, 100, '2222'), (213, 200, 100, '4444')");
        sql("UPDATE smppgate.smsc_jms_mt_conns SET active = 0 WHERE id = 202");
        // After this, MOs for connection 301 must be read from GS_MO_REQ_B, which the MO sent
        // there below checks.
        sql("UPDATE smppgate.smsc_jms_mo_conns SET request_queue = 'GS_MO_REQ_B' WHERE id = 301");
        awaitStatus("2222", 0);
        awaitStatus("4444", 0);
        awaitStatus("3333", 8);
        MORequest after = moRequest(79150000005L, "5555", "to connection 301 on its second queue");
        send("GS_MO_REQ_B", after);
        delivered(after, 1, 0);
    }

    @Test(timeout = 150000)
    public void clientClosedStopsTheGateServerSendersItStarted() throws Exception {
        SmscClient second = new SmscClient(new Smsc(101, "client2", true, "cl2", "pw2", 10, true), SMSC_PORT);
        // Counted now, since another test changes which MT connections are active in this shared
        // gateway.
        long senders = rows("SELECT id FROM smppgate.smsc_jms_mt_conns WHERE active = 1").size();
        // the first client's senders start at its first round, which may come at the same time as the second's
        long started = Math.max(logged("SmscMtSender starts."), senders);
        long stopped;
        try {
            // With 2 active connections, started is at least 2 and the wait ends at 4 starts; if
            // the first client's senders had not started yet, max still makes started 2, so the
            // first client's 2 starts cannot pass for the second's.
            await("the gate-server senders of the second client", 75000,
                    () -> logged("SmscMtSender starts.") >= started + senders);
            // Stops are counted before the second client closes, so the final check sees exactly
            // the stops its close caused, one per sender.
            stopped = logged("SmscMtSender stops.");
        } finally {
            second.stop();
        }
        assertEquals(stopped + senders, logged("SmscMtSender stops."));
    }

    @Test(timeout = 240000)
    public void mappingsOutliveAFailedRefresh() throws Exception {
        awaitStatus("1111", 0);
        // With both functions renamed, the next mapping refresh fails; the finally block renames
        // them back whatever happens.
        sql("ALTER FUNCTION smppgate_pkg.select_smsc_jms_mt_mappings(bigint) RENAME TO mt_mappings_away");
        sql("ALTER FUNCTION smppgate_pkg.select_smsc_jms_mo_mappings(bigint) RENAME TO mo_mappings_away");
        try {
            Thread.sleep(61000); // each gate-server service refreshes its mappings once a minute: here, with an error
            // An MT from 1111 still accepted and an MO to 8888 still delivered after the failed
            // refresh show the mappings loaded earlier were kept.
            assertEquals(0, answer(client, client.submit("1111", 0, 0, "kept".getBytes("ASCII"))).getCommandStatus());
            MORequest kept = moRequest(79150000006L, "8888", "kept");
            send("GS_MO_REQ", kept);
            delivered(kept, 1, 0);
        } finally {
            sql("ALTER FUNCTION smppgate_pkg.mt_mappings_away(bigint) RENAME TO select_smsc_jms_mt_mappings");
            sql("ALTER FUNCTION smppgate_pkg.mo_mappings_away(bigint) RENAME TO select_smsc_jms_mo_mappings");
        }
    }

    /**
     * How many gate-server log lines start with prefix, such as the "SmscMtSender starts." lines.
     */
    private static long logged(String prefix) {
        return gateServerReceived.stream().filter(m -> m.startsWith(prefix)).count();
    }

    /** Submits from source, every 2 s, until the gateway answers with that status: within an update round. */
    private static void awaitStatus(String source, long status) throws Exception {
        await("status " + status + " for MTs from " + source, 75000, () -> {
            // Each probe is a new submit_sm; a wrong status sleeps 2 s and returns false so the
            // wait goes on, up to 75 s in all.
            if (answer(client, client.submit(source, 0, 0, "probe".getBytes("ASCII"))).getCommandStatus() == status) {
                return true;
            }
            Thread.sleep(2000);
            return false;
        });
    }

    /** A part of a long ASCII text: concatenation header (reference 99) and the text. */
    private static byte[] part(int total, int index, String text) {
        // Header length 5, element 0 of length 3, reference 99, total parts and this part's index.
        byte[] udh = {5, 0, 3, 99, (byte) total, (byte) index};
        byte[] part = Arrays.copyOf(udh, udh.length + text.length());
        // text.length() bytes follow the 6-byte header: for part(2, 1, "This is the first part, ")
        // that is 6 + 24 = 30 bytes.
        System.arraycopy(text.getBytes(), 0, part, udh.length, text.length());
        return part;
    }

    private static MORequest moRequest(long msisdn, String shortNumber, String text) {
        return new MORequest(msisdn, "orderChannel", shortNumber, text, null, null, null, null, 1L);
    }

    /**
     * Waits for the deliver_sms of an MO at the client (one part: no header; more: each with a concatenation
     * header and esm_class 0x40), checks their data coding and returns the text they carry.
     */
    private static String delivered(MORequest moRequest, int parts, int dataCoding) throws Exception {
        // Waits until exactly that many deliver_sms match the MO's subscriber and short number,
        // then reads them in the order they arrived.
        await(parts + " deliver_sm of " + moRequest.getText(), 75000, () -> deliverSms(moRequest).size() == parts);
        List<DeliverSm> deliverSms = deliverSms(moRequest);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts; i++) {
            byte[] sm = deliverSms.get(i).getShortMessage();
            int header = 0;
            if (parts > 1) {
                assertEquals(0x40, deliverSms.get(i).getEsmClass());
                // Byte 3, the reference the gateway chose, is not checked; part i must carry
                // number i + 1, so the parts have to arrive in order.
                assertEquals(Arrays.asList(5, 0, 3, parts, i + 1),
                        Arrays.asList((int) sm[0], (int) sm[1], (int) sm[2], (int) sm[4], (int) sm[5]));
                header = 6;
            }
            assertEquals(dataCoding, deliverSms.get(i).getDataCoding());
            // For several parts the 6 header bytes are skipped; data coding 8 is read as UTF-16BE,
            // anything else as ASCII.
            text.append(new String(sm, header, sm.length - header, dataCoding == 8 ? "UTF-16BE" : "ASCII"));
        }
        return text.toString();
    }

    private static List<DeliverSm> deliverSms(MORequest moRequest) {
        // Each MO in these tests has its own msisdn, so matching on source and destination picks
        // out only its parts.
        return client.received.stream().filter(pdu -> pdu instanceof DeliverSm).map(pdu -> (DeliverSm) pdu)
                .filter(sm -> String.valueOf(moRequest.getMsisdn()).equals(sm.getSourceAddr())
                        && moRequest.getShortNumber().equals(sm.getDestinationAddr()))
                .collect(Collectors.toList());
    }

    private static void awaitMoResponse(MORequest moRequest, String status) throws Exception {
        // Polls the MoSender log for an MOResponse line to that guid followed by the given status
        // text, for 15 s at most.
        await("the MOResponse to " + moRequest.getGuid(), 15000, () -> gateServerReceived.stream().anyMatch(
                m -> m.startsWith("MOResponse(guid=" + moRequest.getGuid() + ", " + status)));
    }
}
