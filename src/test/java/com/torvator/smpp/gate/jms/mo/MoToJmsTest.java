/*
 * Test methods run in name order because later jobs depend on state left by earlier ones.
 * Connection 21 has no MoSender until job4 starts one, and job3 and job6 change queue limits and
 * restore them in finally blocks. MO rows are polled from smppgate.mos through the MO query
 * prefix. For each part of an MO, the simulator log is checked for the status of its
 * deliver_sm_resp. The queue limits set through the broker's JMX config make sends to that queue
 * fail while a limit is in place.
 */
package com.torvator.smpp.gate.jms.mo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.torvator.data.MOResponseAck;
import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.jms.impl.JmsMoConnection;
import com.torvator.smpp.gate.test.smpp.SimulatorLog;
import com.torvator.smpp.gate.test.smpp.jms.MoSender;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Operator MOs to the JMS MO service (played by MoSender) on the embedded broker. Operator 1:
 * 2121 and 3131 wait for the response (MO connection 20, answered; its acks stay on MO_ACK for the tests), 4141 is
 * not mapped, MT JMS row 10 takes the attached MTs. Operator 2: 2121 and 3131 are answered at once, 4141 waits for
 * a response on MO connection 21, which nobody answers until the lost-response test. A response after mo.tx-ttl
 * (2 s) is late, and one after mo.response-timeout (3 s, then up to a minute for the cache cleaner) finds its MO
 * logged as lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoToJmsTest extends GatewayTestBase {

    /**
     * The column order fixes the indexes used below: 0 id, 1 seq_num, 2 text, 3 command_status, 4
     * guid, 5 ack_status, 6 ack_error_text.
     */
    private static final String MO = "SELECT id, seq_num, text, command_status, guid, ack_status, ack_error_text "
            + "FROM smppgate.mos WHERE ";

    /**
     * Every MoSender started is kept here, including the one job4 adds, so that stopMoServices
     * stops them all.
     */
    private static final List<MoSender> moServices = new ArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        SimulatorLog.listen();
        resetDatabase();
        // Both timeouts are written before startGateway, so the gateway starts with them.
        config("mo.response-timeout", 3000);
        config("mo.tx-ttl", 2000);
        operator(1, OPERATOR_PORT);
        operator(2, 2777);
        sql("INSERT INTO smppgate.jms_mo_connections (id, smpp_conn_id, host, port, request_dest, response_dest, "
                + "response_ack_dest, route) VALUES (20, 1, '127.0.0.1', 7678, 'MO_REQ', 'MO_RESP', 'MO_ACK', 'R1'), "
                + "(21, 2, '127.0.0.1', 7678, 'MO_REQ2', 'MO_RESP2', 'MO_ACK2', 'R2')");
        sql("INSERT INTO smppgate.jms_mo_mappings (id, jms_conn_id, short_numbers, response_mode, service_name, "
                + "service_id, ordering_channel) VALUES (30, 20, '2121,3131', 2, 'svc', 1, 'ch'), "
                + "(31, 21, '2121,3131', 1, 'svc2', 2, 'ch'), (32, 21, '4141', 2, 'svc2', 2, 'ch')");
        sql("INSERT INTO smppgate.jms_connections (id, conn_id, charge, request_dest, response_dest) "
                + "VALUES (10, 1, 0, 'mq://127.0.0.1:7678/MT_REQ', 'mq://127.0.0.1:7678/MT_RESP')");
        startGateway();
        // Only connection 20 gets a MoSender here, with no ack destination. Connection 21's
        // requests stay unanswered until job4.
        moService(new JmsMoConnection(20, true, 1, "127.0.0.1", 7678, "MO_REQ", "MO_RESP", null, "R1"));
    }

    @AfterClass
    public static void stopMoServices() {
        for (MoSender moService : moServices) {
            moService.stop();
        }
    }

    @Test(timeout = 100000)
    public void job1WaitModeAnswersEveryPartWithTheResponseStatusAndAcks() throws Exception {
        Object[] mo = multipart("smpp_conn_id = 1 AND response_state = 3");
        // mo[3] is the row's command_status, and every part must have received that same status.
        assertEachPart(1, mo, (Long) mo[3]);
        assertEquals(0L, mo[5]);
        MOResponseAck ack = ack("MO_ACK", (String) mo[4]);
        assertEquals(0, ack.getStatus());
        assertNull(ack.getErrorText());
    }

    @Test(timeout = 100000)
    public void job2ImmediateModeAnswersEveryPartAtOnce() throws Exception {
        Object[] mo = multipart("smpp_conn_id = 2 AND mapping_id = 31 AND response_state = 1");
        assertEachPart(2, mo, 0L);
    }

    @Test(timeout = 60000)
    public void job3UnmappedAndUnsendableMosAreRefusedAndLogged() throws Exception {
        // Operator 1 MOs with no mapping (4141) must get 1536 on every part.
        assertEachPart(1, await("smpp_conn_id = 1 AND mapping_id IS NULL"), 1536L);
        // A 1-byte limit makes the broker refuse every request on MO_REQ2, so the 4141 MOs under
        // mapping 32 cannot be sent. finally removes the limit again for job4.
        limit("MO_REQ2", 1);
        try {
            assertEachPart(2, await("mapping_id = 32 AND response_state IS NULL"), 1536L);
        } finally {
            limit("MO_REQ2", -1);
        }
    }

    @Test(timeout = 150000)
    public void job4LostResponseIsLoggedAndALateOneAnswersAndUpdatesTheRow() throws Exception {
        // Up to 75 s is allowed, which covers the 3 s response timeout plus up to a minute for the
        // cache cleaner.
        await("mapping_id = 32 AND response_state = 2", 75000);
        String lost = rows(MO + "mapping_id = 32 AND response_state = 2").stream().map(row -> row[0].toString())
                .collect(Collectors.joining(","));
        // A service for connection 21 starts only now, so its answers reach MOs that were already
        // logged as lost.
        moService(new JmsMoConnection(21, true, 2, "127.0.0.1", 7678, "MO_REQ2", "MO_RESP2", null, "R2"));
        // Only rows that were logged as lost before the service started count here.
        Object[] mo = await("response_state = 3 AND id IN (" + lost + ")");
        assertEquals(1536L, mo[3]);
        assertResp(2, (Long) mo[1], 1536L);
        assertEquals(1L, mo[5]);
        assertEquals("TIMEOUTED", mo[6]);
        assertEquals(1, ack("MO_ACK2", (String) mo[4]).getStatus());
    }

    @Test(timeout = 60000)
    public void job5AttachedMtsOfAnOkResponseReachTheOperator() throws Exception {
        // MT rows are joined to the MO they answer by the text 'MOResponse seqNum=' followed by
        // the MO's seq_num, and by destination matching the MO's source. The wait passes once such
        // an MT, answering an operator 1 MO with command_status 0, has a state.
        await("an MT reply that reached the operator", 45000, () -> !rows("SELECT t.id FROM smppgate.mts t "
                + "JOIN smppgate.mos m ON t.text = 'MOResponse seqNum=' || m.seq_num AND t.destination = m.source "
                + "WHERE m.smpp_conn_id = 1 AND m.command_status = 0 AND t.state IS NOT NULL").isEmpty());
    }

    @Test(timeout = 160000)
    public void job6UnsentAckIsResentAndMarkedSent() throws Exception {
        // This is the highest id before the test, so only MOs that arrive later count. coalesce
        // gives 0 when the table is empty.
        long last = (Long) rows("SELECT coalesce(max(id), 0) FROM smppgate.mos").get(0)[0];
        // The limit blocks acks on MO_ACK until a new mapping 30 row is marked resend_ack 1. After
        // the limit is lifted, that ack must be resent and the row marked within 75 s.
        limit("MO_ACK", 1);
        Object[] mo;
        try {
            mo = await("id > " + last + " AND mapping_id = 30 AND resend_ack = 1");
        } finally {
            limit("MO_ACK", -1);
        }
        await("id = " + mo[0] + " AND resend_ack = 0 AND ack_sent_date IS NOT NULL", 75000);
        // mo[5] is a Long, and the ack's int status is widened so the two compare equal.
        assertEquals(mo[5], (long) ack("MO_ACK", (String) mo[4]).getStatus());
    }

    private static void moService(JmsMoConnection connection) {
        MoSender moService = new MoSender(connection);
        moService.start();
        moServices.add(moService);
    }

    /** A multipart MO (its text holds "{1}") logged with the condition. */
    private static Object[] multipart(String condition) throws Exception {
        // A "{1}" in the text marks a multipart MO. Up to 90 s is allowed for one to be logged.
        return await(condition + " AND text LIKE '%{1}%'", 90000);
    }

    private static Object[] await(String condition) throws Exception {
        return await(condition, 30000);
    }

    private static Object[] await(String condition, long timeoutMs) throws Exception {
        String query = MO + condition + " ORDER BY id";
        // Polls until at least one row matches, then returns the matching row with the lowest id.
        await("an MO where " + condition, timeoutMs, () -> !rows(query).isEmpty());
        return rows(query).get(0);
    }

    /** Each part of the MO (one per "{") got a deliver_sm_resp with the status. */
    private static void assertEachPart(int operator, Object[] mo, long status) throws Exception {
        // The count of "{" gives the part count. For example, "a{1}b{2}" splits into 3 pieces,
        // giving 2 parts; text with no "{" gives 1 piece, and max lifts the resulting 0 to 1.
        int parts = Math.max(1, ((String) mo[2]).split("\\{").length - 1);
        for (int i = 0; i < parts; i++) {
            // The parts are expected to have consecutive sequence numbers starting from the row's
            // seq_num.
            assertResp(operator, (Long) mo[1] + i, status);
        }
    }

    private static void assertResp(int operator, long seq, long status) throws Exception {
        await("deliver_sm_resp " + operator + ":" + seq, 5000,
                () -> SimulatorLog.received(DeliverSmResp.class, operator, seq) != null);
        assertEquals(operator + ":" + seq, status, SimulatorLog.received(DeliverSmResp.class, operator, seq)
                .getCommandStatus());
    }

    /** The ack with the guid, among the acks on the queue. */
    private static MOResponseAck ack(String queue, String guid) throws Exception {
        // Reads acks for up to 20 s and drops those with other guids. If time runs out, the last
        // ack read, or null, fails the asserts below.
        long end = System.currentTimeMillis() + 20000;
        MOResponseAck ack;
        do {
            ack = receiveObject(queue, 1000);
        } while ((ack == null || !ack.getGuid().equals(guid)) && System.currentTimeMillis() < end);
        assertNotNull("ack " + guid, ack);
        assertEquals(guid, ack.getGuid());
        return ack;
    }

    /** Sets the largest message the queue of the embedded broker accepts (-1: no limit). */
    private static void limit(String queue, long maxBytesPerMsg) throws Exception {
        // MaxBytesPerMsg is set on the queue's destination config MBean on the platform MBean
        // server.
        ManagementFactory.getPlatformMBeanServer().setAttribute(new ObjectName("com.sun.messaging.jms.server:"
                + "type=Destination,subtype=Config,desttype=q,name=\"" + queue + "\""),
                new Attribute("MaxBytesPerMsg", maxBytesPerMsg));
    }
}
