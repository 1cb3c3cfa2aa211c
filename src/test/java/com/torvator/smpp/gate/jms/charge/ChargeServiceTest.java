/*
 * Drives charge requests end to end through the gateway. Each test puts ChargeMTRequest objects on
 * a JMS request queue and waits for the rows in smppgate.charges to reach a final state. It then
 * checks those rows against how the operator simulator answers, and against the ChargeMTResponse
 * messages on the matching response queue. One gateway is started for the class, and each test
 * filters the rows by its own short number (1212, 1313, 1515 or 1414). Expected states come from
 * MtServiceTest helpers, keyed on the sequence number or message id that the simulator assigns.
 */
package com.torvator.smpp.gate.jms.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.torvator.data.ChargeMTRequest;
import com.torvator.data.ChargeMTResponse;
import com.torvator.data.SmppGateStatuses;
import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.jms.mt.MtServiceTest;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Message;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/** Charges from JMS through the gateway to the operator simulator and back. */
public class ChargeServiceTest extends GatewayTestBase {

    @BeforeClass
    public static void startGatewayWithChargeServices() throws Exception {
        // Charge flag 1 marks every connection as a charge connection, and each {id, prefix} pair
        // becomes the queues PREFIX_REQ and PREFIX_RESP on the broker. CHG, CQRY, CRSD and CNUL
        // therefore each get their own queue pair.
        MtServiceTest.startGatewayWith(1, new Object[][]{{20, "CHG"}, {21, "CQRY"}, {22, "CRSD"}, {23, "CNUL"}});
    }

    @Test(timeout = 60000)
    public void chargesAndReturnsTheFinalStates() throws Exception {
        // Thirteen requests go out (twelve guids plus the repeat of chg-0 at i == 5), but the wait
        // below expects exactly 12 rows. That proves the repeat was not stored.
        for (int i = 0; i < 12; i++) {
            send("CHG_REQ", charge("chg-" + i, "1212"));
            if (i == 5) {
                send("CHG_REQ", charge("chg-0", "1212")); // a repeated guid, skipped: the charges after it still go
            }
        }
        // rows with a sequence number ending in 3 get no receipt (queriesChargesWithoutReceipt)
        String finished = "FROM smppgate.charges WHERE source = '1212' AND seq_num % 10 <> 3";
        // The wait ends only when all 12 rows exist and every row outside the no-receipt set has a
        // state. The rows ending in 3 are left out because they end later, through a query.
        await("the charges to end", 20000, () -> rows("SELECT id " + finished + " AND state IS NULL").isEmpty()
                && rows("SELECT id FROM smppgate.charges WHERE source = '1212'").size() == 12);

        List<Object[]> rows = rows("SELECT guid, seq_num, message_id, state, error_text " + finished);
        Map<String, Message> responses = MtServiceTest.responses("CHG_RESP", MtServiceTest.guids(rows),
                ChargeMTResponse::getGuid);
        boolean noMoney = false;
        for (Object[] row : rows) {
            long seq = (Long) row[1];
            // The last digit of seq_num picks the expected pair. For example, seq 41 gives
            // BLACKLISTED with "1580", seq 42 gives NOT_ENOUGH_MONEY with "1603", and seq 44 falls
            // through to byReceipt on the row's message id.
            Object[] expected = seq % 10 == 1 ? new Object[]{SmppGateStatuses.BLACKLISTED, "1580"}
                    : seq % 10 == 2 ? new Object[]{SmppGateStatuses.NOT_ENOUGH_MONEY, "1603"}
                    : MtServiceTest.byReceipt((String) row[2]);
            // This flag records that the not-enough-money branch was hit at least once; the
            // assertion after the loop fails if no row took it.
            noMoney |= seq % 10 == 2;
            assertArrayEquals(row[0] + " " + row[2], expected, new Object[]{row[3], row[4]});
            Message message = responses.get(row[0]);
            ChargeMTResponse response = MtServiceTest.object(message);
            assertEquals(row[3], response.getCpaStatus());
            // The response must echo the request's charge level and short number, and the
            // ServiceName and PartnerId JMS properties must carry the serviceName and partnerId
            // sent in charge().
            assertEquals(Long.valueOf(881000300L), response.getChargeLevel());
            assertEquals("1212", response.getShortNumber());
            assertEquals("svc", message.getStringProperty("ServiceName"));
            assertEquals(77L, message.getLongProperty("PartnerId"));
        }
        assertTrue("no sequence number ended in 2", noMoney);

        // Every submit_sm for a 1212 charge must carry protocol id 0x40 and TLV 0x0202 holding the
        // charge level as ASCII text. assertSubmitted compares the sequence numbers of the
        // submit_sms that pass with the rows' seq_num in id order, so a charge submitted without
        // these fields makes the two lists differ.
        MtServiceTest.assertSubmitted("charges", submitSm -> submitSm.getProtocolId() == 0x40
                && "881000300".equals(new String(submitSm.tlvs.get(0x0202).getValue(), StandardCharsets.US_ASCII)));
    }

    @Test(timeout = 90000)
    public void queriesChargesWithoutReceipt() throws Exception {
        // Short number 1313 keeps these rows apart from the other tests. endedWithoutReceipt then
        // waits for the rows numbered ...3, whose state comes from query_sm.
        for (int i = 0; i < 12; i++) {
            send("CQRY_REQ", charge("cqry-" + i, "1313"));
        }
        List<Object[]> rows = MtServiceTest.endedWithoutReceipt("charges");
        Map<String, Message> responses = MtServiceTest.responses("CQRY_RESP", MtServiceTest.guids(rows),
                ChargeMTResponse::getGuid);
        for (Object[] row : rows) {
            // byQuery expects ERROR with NO_RECEIPT for a message id ending in 0, and otherwise
            // the same pair that byReceipt gives.
            assertArrayEquals(row[0] + " " + row[1], MtServiceTest.byQuery((String) row[1]),
                    new Object[]{row[2], row[3]});
            assertEquals(row[2], ((ChargeMTResponse) MtServiceTest.object(responses.get(row[0]))).getCpaStatus());
            MtServiceTest.assertQueried((String) row[1]);
        }
    }

    @Test(timeout = 90000)
    public void resendsResponsesThatFailed() throws Exception {
        // a final charge whose response could not be sent (UPDATE_CHARGE_RESP_FAILED: resp_state 2)
        sql("INSERT INTO smppgate.charges (jms_id, conn_id, guid, source, destination, charge_level, service, "
                + "partner_id, seq_num, message_id, state, done, tx_ended, resp_state) VALUES (22, 1, 'crsd-1', '1515', "
                + "79000000001, 881000300, 'svc', 77, 7, '000000007', " + SmppGateStatuses.OK + ", now(), now(), 2)");
        // The receive waits up to 75 s, which leaves room within the 90 s test timeout for the 5 s
        // wait that follows.
        Message message = receive("CRSD_RESP", 75000); // the resender runs once a minute
        ChargeMTResponse response = MtServiceTest.object(message);
        assertEquals("crsd-1", response.getGuid());
        assertEquals(SmppGateStatuses.OK, response.getCpaStatus());
        assertEquals(77L, message.getLongProperty("PartnerId"));
        // After the resend, the row itself must show resp_state 1 and a resp_sent_date.
        await("the response to be marked sent", 5000, () -> rows("SELECT id FROM smppgate.charges WHERE guid = "
                + "'crsd-1' AND resp_state = 1 AND resp_sent_date IS NOT NULL").size() == 1);
    }

    @Test(timeout = 60000)
    public void refusesAChargeWithoutServiceNameWhenTheRefusalFailsToCommit() throws Exception {
        // the broker drops the request connection once, while the charge is refused: that commit fails
        AtomicBoolean drop = new AtomicBoolean(true);
        // This appender reacts to the first "ChargeMTRequest IGNORED." logged by ChargeService.
        // Through the broker's JMX monitor it finds the consumer on CNUL_REQ and destroys that
        // consumer's connection. getAndSet(false) makes this happen only once, and every later
        // event passes through untouched.
        AppenderBase<ILoggingEvent> dropper = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                if ("ChargeMTRequest IGNORED.".equals(event.getMessage()) && drop.getAndSet(false)) {
                    try {
                        MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
                        for (CompositeData consumer : (CompositeData[]) jmx.invoke(new ObjectName("com.sun.messaging"
                                + ".jms.server:type=ConsumerManager,subtype=Monitor"), "getConsumerInfo", new Object[0],
                                new String[0])) {
                            if ("CNUL_REQ".equals(consumer.get("DestinationName"))) {
                                jmx.invoke(new ObjectName("com.sun.messaging.jms.server:type=ConnectionManager,"
                                        + "subtype=Config"), "destroy", new Object[]{consumer.get("ConnectionID")},
                                        new String[]{String.class.getName()});
                            }
                        }
                    } catch (Exception e) {
                        // append cannot throw checked exceptions, so JMX failures are rethrown
                        // unchecked.
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
        // A logback AppenderBase ignores events until it is started, so it is started before being
        // attached.
        dropper.start();
        ((Logger) LoggerFactory.getLogger(ChargeService.class)).addAppender(dropper);
        // The request has no serviceName, which is the case ChargeService refuses.
        // sendResponse=true still asks for a response.
        send("CNUL_REQ", ChargeMTRequest.deserializeFromString("msisdn=79000000001&chargeLevel=881000300&guid=cnul-1"
                + "&shortNumber=1414&partnerId=77&sendResponse=true"));
        ChargeMTResponse response = receiveObject("CNUL_RESP", 20000);
        assertEquals("cnul-1", response.getGuid());
        // The refusal is answered with ERROR even though its commit failed.
        assertEquals(SmppGateStatuses.ERROR, response.getCpaStatus());
        // The pause gives any further handling of the request time to show up as a row before the
        // table is checked for cnul-1.
        Thread.sleep(3000);
        assertTrue("the refused charge went on", rows("SELECT id FROM smppgate.charges WHERE guid = 'cnul-1'")
                .isEmpty());
    }

    /** A charge request for 79000000001 at charge level 881000300, from partner 77. */
    private static ChargeMTRequest charge(String guid, String shortNumber) {
        // The request is built from name=value pairs joined by '&'. The guid and short number
        // vary; msisdn, charge level, service name and partner stay fixed.
        return ChargeMTRequest.deserializeFromString("msisdn=79000000001&chargeLevel=881000300&guid=" + guid
                + "&serviceName=svc&shortNumber=" + shortNumber + "&partnerId=77&sendResponse=true");
    }
}
