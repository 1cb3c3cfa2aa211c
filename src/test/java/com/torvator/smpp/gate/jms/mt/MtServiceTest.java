package com.torvator.smpp.gate.jms.mt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvator.data.MTRequest;
import com.torvator.data.MTResponse;
import com.torvator.data.SmppGateStatuses;
import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.jms.factory.MQConnectionFactory;
import com.torvator.smpp.gate.jms.impl.CommonJMSService;
import com.torvator.smpp.gate.test.smpp.SimulatorLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.bulatnig.smpp.pdu.impl.QuerySm;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.junit.BeforeClass;
import org.junit.Test;

/** MT from JMS through the gateway to the operator simulator and back. */
public class MtServiceTest extends GatewayTestBase {

    @BeforeClass
    public static void startGatewayWithMtServices() throws Exception {
        // This sets up connections 10, 11 and 12 with the queue prefixes MT, QRY and RSD, each
        // used by a different test.
        startGatewayWith(0, new Object[][]{{10, "MT"}, {11, "QRY"}, {12, "RSD"}});
    }

    /** Starts the gateway with operator 1 and its JMS connections {id, queue prefix}, for charges (1) or MTs (0). */
    public static void startGatewayWith(int charge, Object[][] jmsConnections) throws Exception {
        SimulatorLog.listen();
        resetDatabase();
        // The 3 s receipt timeout is far below the 30 s tx-ttl, so MTs without a receipt are
        // queried before they expire.
        config("mt.receipt-timeout", 3000);
        config("mt.tx-ttl", 30000);
        operator(1, OPERATOR_PORT);
        for (Object[] jms : jmsConnections) {
            // Queues are named BROKER + prefix + "_REQ" or "_RESP", for example MT_REQ and
            // MT_RESP.
            sql("INSERT INTO smppgate.jms_connections (id, conn_id, charge, request_dest, response_dest) VALUES ("
                    + jms[0] + ", 1, " + charge + ", '" + BROKER + jms[1] + "_REQ', '" + BROKER + jms[1] + "_RESP')");
        }
        startGateway();
    }

    @Test(timeout = 60000)
    public void sendsMtsAndReturnsTheirFinalStates() throws Exception {
        // This sends 14 requests, but only 12 rows are expected: the repeated guid and the
        // text-less MT get none.
        for (int i = 0; i < 12; i++) {
            send("MT_REQ", mt("mt-" + i, "1212"));
            if (i == 5) {
                send("MT_REQ", mt("mt-0", "1212")); // a repeated guid, skipped: the MTs after it still go
            }
        }
        MTRequest noText = mt("mt-null", "1212");
        // An MT with no text is answered with ERROR and gets no row.
        noText.setText(null);
        send("MT_REQ", noText);
        // rows with a sequence number ending in 3 get no receipt (queriesMtsWithoutReceipt)
        String finished = "FROM smppgate.mts WHERE source = '1212' AND seq_num % 10 <> 3";
        await("the MTs to end", 20000, () -> rows("SELECT id " + finished + " AND state IS NULL").isEmpty()
                && rows("SELECT id FROM smppgate.mts WHERE source = '1212'").size() == 12);

        List<Object[]> rows = rows("SELECT guid, seq_num, message_id, state, error_text " + finished);
        List<String> guids = new ArrayList<>(guids(rows));
        guids.add("mt-null");
        Map<String, Message> responses = responses("MT_RESP", guids, MTResponse::getGuid);
        boolean blacklisted = false;
        int receipts = 0;
        for (Object[] row : rows) {
            // Sequence numbers ending in 1 are blacklisted with error text 1580. The rest take the
            // state of their receipt.
            Object[] expected = (Long) row[1] % 10 == 1 ? new Object[]{SmppGateStatuses.BLACKLISTED, "1580"}
                    : byReceipt((String) row[2]);
            blacklisted |= (Long) row[1] % 10 == 1;
            // This counts the rows that got a receipt, each of which needs a deliver_sm_resp with
            // status 0.
            receipts += (Long) row[1] % 10 == 1 ? 0 : 1;
            assertArrayEquals(row[0] + " " + row[2], expected, new Object[]{row[3], row[4]});
            assertEquals(row[3], ((MTResponse) object(responses.get(row[0]))).getCpaStatus());
        }
        // This guards that the blacklist branch ran at least once.
        assertTrue("no sequence number ended in 1", blacklisted);
        assertEquals(SmppGateStatuses.ERROR, ((MTResponse) object(responses.get("mt-null"))).getCpaStatus());
        assertTrue(rows("SELECT id FROM smppgate.mts WHERE guid = 'mt-null'").isEmpty());

        // Every row from 1212 must appear as a submit_sm with registered delivery, in the same
        // order.
        assertSubmitted("mts", submitSm -> true);
        int acknowledged = 0; // deliver_sm_resp 0 answers receipts only: MOs have no MO service here
        for (DeliverSmResp deliverSmResp : SimulatorLog.received(DeliverSmResp.class, 1)) {
            acknowledged += deliverSmResp.getCommandStatus() == 0 ? 1 : 0;
        }
        // The check is at least, not equal, because the simulator log keeps deliver_sm_resps from
        // other tests of the class too.
        assertTrue(acknowledged >= receipts);
    }

    @Test(timeout = 90000)
    public void queriesMtsWithoutReceipt() throws Exception {
        for (int i = 0; i < 12; i++) {
            send("QRY_REQ", mt("qry-" + i, "1313"));
        }
        List<Object[]> rows = endedWithoutReceipt("mts");
        Map<String, Message> responses = responses("QRY_RESP", guids(rows), MTResponse::getGuid);
        for (Object[] row : rows) {
            assertArrayEquals(row[0] + " " + row[1], byQuery((String) row[1]), new Object[]{row[2], row[3]});
            assertEquals(row[2], ((MTResponse) object(responses.get(row[0]))).getCpaStatus());
            assertQueried((String) row[1]);
        }
    }

    @Test(timeout = 90000)
    public void resendsResponsesThatFailed() throws Exception {
        // a final MT whose response could not be sent (UPDATE_MT_RESP_FAILED: resp_state 2)
        sql("INSERT INTO smppgate.mts (jms_id, conn_id, guid, source, destination, text, service, "
                + "response_required, seq_num, message_id, state, done, resp_state) VALUES (12, 1, 'rsd-1', '1515', "
                + "79000000001, 'Text', 'svc', 1, 7, '000000007', " + SmppGateStatuses.OK + ", now(), 2)");
        MTResponse response = receiveObject("RSD_RESP", 75000); // the resender runs once a minute
        assertEquals("rsd-1", response.getGuid());
        assertEquals(SmppGateStatuses.OK, response.getCpaStatus());
        // Once resent, the row goes to resp_state 1 with a sent date.
        await("the response to be marked sent", 5000, () -> rows("SELECT id FROM smppgate.mts WHERE guid = 'rsd-1' "
                + "AND resp_state = 1 AND resp_sent_date IS NOT NULL").size() == 1);
    }

    @Test(timeout = 120000)
    public void storesFinalStatesOnceTheDatabaseUpdateWorksAgain() throws Exception {
        sql("ALTER FUNCTION smppgate_pkg.update_mt RENAME TO update_mt_away"); // UPDATE_MT fails with an SQL error
        try {
            for (int i = 0; i < 4; i++) {
                send("MT_REQ", mt("away-" + i, "1717"));
            }
            await("the MTs to be submitted", 20000, () -> SimulatorLog.received(SubmitSm.class, 1).stream()
                    .filter(submitSm -> "1717".equals(submitSm.getSourceAddr())).count() == 4);
            Thread.sleep(6000); // receipts come within 4 s
        } finally {
            // Restoring in the finally keeps update_mt in place for later tests and runs.
            sql("ALTER FUNCTION smppgate_pkg.update_mt_away RENAME TO update_mt");
        }
        String finished = "FROM smppgate.mts WHERE source = '1717' AND seq_num % 10 <> 3";
        // The final states reached while update_mt was gone must still be stored afterwards. The
        // wait allows 90 s.
        await("the final states to be stored", 90000, () -> rows("SELECT id " + finished + " AND state IS NULL")
                .isEmpty());
        // Every finished MT still has to get its response.
        responses("MT_RESP", guids(rows("SELECT guid " + finished)), MTResponse::getGuid);
    }

    @Test(timeout = 30000)
    public void sessionRecoveryEndsWhenTheSessionIsClosed() throws Exception {
        MQConnectionFactory factory = new MQConnectionFactory("127.0.0.1", 7678, "MT_RESP");
        javax.jms.Connection conn = factory.getConnection();
        Session session = factory.getSession();
        // The connection is closed before the recovery starts, so its session is closed.
        conn.close();
        // The recovery thread is built inside a CommonJMSService subclass, where
        // JmsSessionRecovery is reachable.
        new CommonJMSService() {{
            Thread recovery = new JmsSessionRecovery(session);
            recovery.start();
            // The thread gets 5 s to end on its own before the assertion.
            recovery.join(5000);
            assertFalse("the recovery of a closed session still runs", recovery.isAlive());
        }};
    }

    static MTRequest mt(String guid, String shortNumber) {
        // Every MT goes to the same destination, and its text includes the guid. A response is
        // requested, so each MT gets one on the _RESP queue.
        MTRequest mt = new MTRequest(79000000001L, shortNumber, "Text " + guid, "svc");
        mt.setGuid(guid);
        mt.setSendResponse(true);
        return mt;
    }

    /**
     * The 12 rows of the table (mts or charges) from 1313 once they ended, those the operator numbered ..3 (no
     * receipt) as {guid, message_id, state, error_text}.
     */
    public static List<Object[]> endedWithoutReceipt(String table) throws Exception {
        // 1313 is the source the query tests use. Rows with a sequence number ending in 3 get no
        // receipt.
        String unknown = "FROM smppgate." + table + " WHERE source = '1313' AND seq_num % 10 = 3";
        // mt.tx-ttl 30 s: a message id ending in 0 stays ENROUTE, then ends NO_RECEIPT
        await(table + " without receipt to end", 60000, () -> rows("SELECT id " + unknown + " AND state IS NULL")
                .isEmpty() && rows("SELECT id FROM smppgate." + table + " WHERE source = '1313'").size() == 12);
        List<Object[]> rows = rows("SELECT guid, message_id, state, error_text " + unknown);
        assertFalse("no sequence number ended in 3", rows.isEmpty());
        return rows;
    }

    /** The guids in the first column of the rows. */
    public static List<String> guids(List<Object[]> rows) {
        return rows.stream().map(row -> (String) row[0]).collect(Collectors.toList());
    }

    /**
     * The response messages of a queue by the guid of their object (MTResponse or ChargeMTResponse), read until
     * those of all the guids came (20 s at most).
     */
    public static <T> Map<String, Message> responses(String queue, Collection<String> guids, Function<T, String> guid)
            throws Exception {
        Map<String, Message> responses = new HashMap<>();
        long end = System.currentTimeMillis() + 20000;
        // The loop stops once all guids are in, or after 20 s. Messages for other guids are kept
        // too, and a repeated guid keeps its last message.
        while (!responses.keySet().containsAll(guids) && System.currentTimeMillis() < end) {
            Message message = receive(queue, 1000);
            if (message != null) {
                responses.put(guid.apply(object(message)), message);
            }
        }
        // This fails with both the wanted and the received guids, so the missing ones can be seen.
        assertTrue("responses missing: " + guids + " " + responses.keySet(), responses.keySet().containsAll(guids));
        return responses;
    }

    /** The object of an object message. */
    @SuppressWarnings("unchecked")
    public static <T> T object(Message message) throws JMSException {
        // The cast is unchecked here, so a wrong type fails only where the caller uses the result.
        return (T) ((ObjectMessage) message).getObject();
    }

    /** The submit_sms from 1212 with registered delivery that pass the filter carry the table's rows from 1212. */
    public static void assertSubmitted(String table, Predicate<SubmitSm> filter) {
        // Both lists are sequence numbers in order: rows by id, submit_sms as the simulator got
        // them.
        assertEquals(rows("SELECT seq_num FROM smppgate." + table + " WHERE source = '1212' ORDER BY id").stream()
                .map(row -> row[0]).collect(Collectors.toList()), SimulatorLog.received(SubmitSm.class, 1).stream()
                .filter(submitSm -> "1212".equals(submitSm.getSourceAddr()) && submitSm.getRegisteredDelivery() == 1
                        && filter.test(submitSm)).map(SubmitSm::getSequenceNumber).collect(Collectors.toList()));
    }

    /** The operator got a query_sm for the message id. */
    public static void assertQueried(String messageId) {
        assertTrue(messageId + " not queried", SimulatorLog.received(QuerySm.class, 1).stream()
                .anyMatch(querySm -> messageId.equals(querySm.getMessageId())));
    }

    /** State and error text from the simulator's receipt: EXPIRED for message ids ending in 1, else DELIVRD. */
    public static Object[] byReceipt(String messageId) {
        return messageId.endsWith("1") ? new Object[]{SmppGateStatuses.EXPIRED, "EXPIRED"}
                : new Object[]{SmppGateStatuses.OK, null};
    }

    /** State and error text from the simulator's query_sm_resp: ENROUTE (then NO_RECEIPT) for ids ending in 0. */
    public static Object[] byQuery(String messageId) {
        // An id ending in 0 stays ENROUTE on query and ends NO_RECEIPT. Other ids end as their
        // receipt would.
        return messageId.endsWith("0") ? new Object[]{SmppGateStatuses.ERROR, "NO_RECEIPT"} : byReceipt(messageId);
    }
}
