package com.torvator.smpp.gate.jms.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvator.data.ChargeMTRequest;
import com.torvator.data.ChargeMTResponse;
import com.torvator.data.SmppGateStatuses;
import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.jms.mt.MtServiceTest;
import com.torvator.smpp.gate.test.smpp.SimulatorLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.bulatnig.smpp.pdu.impl.QuerySm;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.junit.BeforeClass;
import org.junit.Test;

/** Charges from JMS through the gateway to the operator simulator and back (jobs.md G4, G5, G6). */
public class ChargeServiceTest extends GatewayTestBase {

    @BeforeClass
    public static void startGatewayWithChargeServices() throws Exception {
        SimulatorLog.listen();
        resetDatabase();
        config("mt.receipt-timeout", 3000);
        config("mt.tx-ttl", 30000);
        operator(1, OPERATOR_PORT);
        for (Object[] jms : new Object[][]{{20, "CHG"}, {21, "CQRY"}, {22, "CRSD"}}) {
            sql("INSERT INTO smppgate.jms_connections (id, conn_id, charge, request_dest, response_dest) VALUES ("
                    + jms[0] + ", 1, 1, '" + BROKER + jms[1] + "_REQ', '" + BROKER + jms[1] + "_RESP')");
        }
        startGateway();
    }

    @Test(timeout = 60000)
    public void chargesAndReturnsTheFinalStates() throws Exception {
        for (int i = 0; i < 12; i++) {
            send("CHG_REQ", charge("chg-" + i, "1212"));
            if (i == 5) {
                send("CHG_REQ", charge("chg-0", "1212")); // a repeated guid, skipped: the charges after it still go
            }
        }
        // rows with a sequence number ending in 3 get no receipt (queriesChargesWithoutReceipt)
        String finished = "FROM smppgate.charges WHERE source = '1212' AND seq_num % 10 <> 3";
        await("the charges to end", 20000, () -> rows("SELECT id " + finished + " AND state IS NULL").isEmpty()
                && rows("SELECT id FROM smppgate.charges WHERE source = '1212'").size() == 12);

        List<Object[]> rows = rows("SELECT guid, seq_num, message_id, state, error_text " + finished);
        List<String> guids = new ArrayList<>();
        for (Object[] row : rows) {
            guids.add((String) row[0]);
        }
        Map<String, Message> responses = responses("CHG_RESP", guids);
        boolean noMoney = false;
        for (Object[] row : rows) {
            long seq = (Long) row[1];
            Object[] expected = seq % 10 == 1 ? new Object[]{SmppGateStatuses.BLACKLISTED, "1580"}
                    : seq % 10 == 2 ? new Object[]{SmppGateStatuses.NOT_ENOUGH_MONEY, "1603"}
                    : MtServiceTest.byReceipt((String) row[2]);
            noMoney |= seq % 10 == 2;
            assertArrayEquals(row[0] + " " + row[2], expected, new Object[]{row[3], row[4]});
            Message message = responses.get(row[0]);
            ChargeMTResponse response = (ChargeMTResponse) ((ObjectMessage) message).getObject();
            assertEquals(row[3], response.getCpaStatus());
            assertEquals(Long.valueOf(881000300L), response.getChargeLevel());
            assertEquals("1212", response.getShortNumber());
            assertEquals("svc", message.getStringProperty("ServiceName"));
            assertEquals(77L, message.getLongProperty("PartnerId"));
        }
        assertTrue("no sequence number ended in 2", noMoney);

        List<Long> submitted = new ArrayList<>();
        for (SubmitSm submitSm : SimulatorLog.received(SubmitSm.class, 1)) {
            if ("1212".equals(submitSm.getSourceAddr()) && submitSm.getProtocolId() == 0x40
                    && submitSm.getRegisteredDelivery() == 1
                    && "881000300".equals(new String(submitSm.tlvs.get(0x0202).getValue(), "US-ASCII"))) {
                submitted.add(submitSm.getSequenceNumber());
            }
        }
        List<Long> seqNums = new ArrayList<>();
        for (Object[] row : rows("SELECT seq_num FROM smppgate.charges WHERE source = '1212' ORDER BY id")) {
            seqNums.add((Long) row[0]);
        }
        assertEquals(seqNums, submitted);
    }

    @Test(timeout = 90000)
    public void queriesChargesWithoutReceipt() throws Exception {
        for (int i = 0; i < 12; i++) {
            send("CQRY_REQ", charge("cqry-" + i, "1313"));
        }
        String unknown = "FROM smppgate.charges WHERE source = '1313' AND seq_num % 10 = 3";
        // mt.tx-ttl 30 s: a message id ending in 0 stays ENROUTE, then ends NO_RECEIPT
        await("the charges without receipt to end", 60000, () -> rows("SELECT id " + unknown + " AND state IS NULL")
                .isEmpty() && rows("SELECT id FROM smppgate.charges WHERE source = '1313'").size() == 12);

        List<Object[]> rows = rows("SELECT guid, message_id, state, error_text " + unknown);
        assertFalse("no sequence number ended in 3", rows.isEmpty());
        List<String> guids = new ArrayList<>();
        for (Object[] row : rows) {
            guids.add((String) row[0]);
        }
        Map<String, Message> responses = responses("CQRY_RESP", guids);
        for (Object[] row : rows) {
            assertArrayEquals(row[0] + " " + row[1], MtServiceTest.byQuery((String) row[1]),
                    new Object[]{row[2], row[3]});
            ChargeMTResponse response = (ChargeMTResponse) ((ObjectMessage) responses.get(row[0])).getObject();
            assertEquals(row[2], response.getCpaStatus());
            boolean queried = false;
            for (QuerySm querySm : SimulatorLog.received(QuerySm.class, 1)) {
                queried |= row[1].equals(querySm.getMessageId());
            }
            assertTrue(row[1] + " not queried", queried);
        }
    }

    @Test(timeout = 90000)
    public void resendsResponsesThatFailed() throws Exception {
        // a final charge whose response could not be sent (UPDATE_CHARGE_RESP_FAILED: resp_state 2)
        sql("INSERT INTO smppgate.charges (jms_id, conn_id, guid, source, destination, charge_level, service, "
                + "partner_id, seq_num, message_id, state, done, tx_ended, resp_state) VALUES (22, 1, 'crsd-1', '1515', "
                + "79000000001, 881000300, 'svc', 77, 7, '000000007', " + SmppGateStatuses.OK + ", now(), now(), 2)");
        Message message = receive("CRSD_RESP", 75000); // the resender runs once a minute
        ChargeMTResponse response = (ChargeMTResponse) ((ObjectMessage) message).getObject();
        assertEquals("crsd-1", response.getGuid());
        assertEquals(SmppGateStatuses.OK, response.getCpaStatus());
        assertEquals(77L, message.getLongProperty("PartnerId"));
        await("the response to be marked sent", 5000, () -> rows("SELECT id FROM smppgate.charges WHERE guid = "
                + "'crsd-1' AND resp_state = 1 AND resp_sent_date IS NOT NULL").size() == 1);
    }

    /** A charge request for 79000000001 at charge level 881000300, from partner 77. */
    private static ChargeMTRequest charge(String guid, String shortNumber) {
        return ChargeMTRequest.deserializeFromString("msisdn=79000000001&chargeLevel=881000300&guid=" + guid
                + "&serviceName=svc&shortNumber=" + shortNumber + "&partnerId=77&sendResponse=true");
    }

    /** The response messages of a queue by the guid of their ChargeMTResponse, read until all came (20 s at most). */
    private static Map<String, Message> responses(String queue, Collection<String> guids) throws Exception {
        Map<String, Message> responses = new HashMap<>();
        long end = System.currentTimeMillis() + 20000;
        while (!responses.keySet().containsAll(guids) && System.currentTimeMillis() < end) {
            Message message = receive(queue, 1000);
            if (message != null) {
                responses.put(((ChargeMTResponse) ((ObjectMessage) message).getObject()).getGuid(), message);
            }
        }
        assertTrue("responses missing: " + guids + " " + responses.keySet(), responses.keySet().containsAll(guids));
        return responses;
    }
}
