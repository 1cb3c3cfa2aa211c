/*
 * Runs the gateway with an MT tx TTL of 8 s and a receipt timeout of 600 s. The single test seeds
 * the operator 1 submitSm cache with an entry that never got a response, then sends 12 MTs. It
 * checks that the rows numbered ...3 end with ERROR and NO_RECEIPT, that their MT_RESP responses
 * say ERROR, and that no query_sm reached operator 1. Finally it waits for both operator 1 caches
 * to empty.
 */
package com.torvator.smpp.gate.jms.mt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvator.data.MTResponse;
import com.torvator.data.SmppGateStatuses;
import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.smpp.impl.cache.MtCachedItem;
import com.torvator.smpp.gate.test.smpp.SimulatorLog;
import com.torvator.smpp.gate.util.conf.impl.XmlConfigImpl;

import java.util.List;
import java.util.Map;

import javax.jms.Message;

import org.bulatnig.smpp.pdu.impl.QuerySm;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.junit.BeforeClass;
import org.junit.Test;

/** MTs that get no final state in time: mt.tx-ttl shorter than mt.receipt-timeout. */
public class MtNoReceiptTest extends GatewayTestBase {

    @BeforeClass
    public static void startGatewayWithMtService() throws Exception {
        SimulatorLog.listen();
        resetDatabase();
        config("mt.receipt-timeout", 600000);
        config("mt.tx-ttl", 8000); // receipts come within 4 s
        config("mt.response-timeout", 5000);
        operator(1, OPERATOR_PORT);
        // A single MT connection, with charge 0, links operator 1 to MT_REQ and MT_RESP on the
        // broker.
        sql("INSERT INTO smppgate.jms_connections (id, conn_id, charge, request_dest, response_dest) VALUES (10, 1, 0, '"
                + BROKER + "MT_REQ', '" + BROKER + "MT_RESP')");
        startGateway();
    }

    @Test(timeout = 60000)
    public void endsMtsWithoutReceiptAndCleansTheCache() throws Exception {
        DbWrapper cache = new DbWrapper(new XmlConfigImpl(CONFIG)); // a second handle on the gateway's Berkeley files
        try {
            // Both cache files are created or opened before the entry is put, under the names the
            // final wait checks.
            cache.createDatabase("submitSm-op1.db");
            cache.createDatabase("deliverSm-op1.db");
            // an MT whose submit_sm_resp never came
            cache.putEntry("submitSm-op1.db", 999L, new MtCachedItem(999L, new SubmitSm(), false));
            for (int i = 0; i < 12; i++) {
                send("MT_REQ", MtServiceTest.mt("mt-" + i, "1414"));
            }
            // Rows whose sequence number ends in 3 are the ones the simulator sends no receipt
            // for.
            String unknown = "FROM smppgate.mts WHERE seq_num % 10 = 3";
            // The wait ends once all 12 rows exist and every ...3 row has a state.
            await("the MTs without receipt to end", 30000, () -> rows("SELECT id " + unknown + " AND state IS NULL")
                    .isEmpty() && rows("SELECT id FROM smppgate.mts").size() == 12);

            List<Object[]> rows = rows("SELECT guid, state, error_text " + unknown);
            // This keeps the loop below from passing with no rows to check.
            assertFalse("no sequence number ended in 3", rows.isEmpty());
            Map<String, Message> responses = MtServiceTest.responses("MT_RESP", MtServiceTest.guids(rows),
                    MTResponse::getGuid);
            for (Object[] row : rows) {
                assertArrayEquals(new Object[]{SmppGateStatuses.ERROR, "NO_RECEIPT"}, new Object[]{row[1], row[2]});
                assertEquals(SmppGateStatuses.ERROR,
                        ((MTResponse) MtServiceTest.object(responses.get(row[0]))).getCpaStatus());
            }
            // With no query_sm at all for operator 1, no state here came from a query.
            assertTrue(SimulatorLog.received(QuerySm.class, 1).isEmpty());
            // Up to 20 s is allowed for both caches, including the seeded entry 999, to be
            // emptied.
            await("the caches to empty", 20000, () -> cache.isEmpty("deliverSm-op1.db")
                    && cache.isEmpty("submitSm-op1.db"));
        } finally {
            // The second handle is closed even when an assertion fails.
            cache.close();
        }
    }
}
