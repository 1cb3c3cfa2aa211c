/*
 * Runs one gateway with a single MO connection whose MoSender answers every MO; with mo.tx-ttl at
 * 1 ms, each answer arrives late. Test methods run in name order. The first expects, under tx-mode
 * 0, a row with command_status 0 acked with status 1 and TIMEOUTED. The second switches tx-mode to
 * 1 while the gateway runs and waits for an ack with status 0 and no error text. Rows are read
 * only where response_state is 3.
 */
package com.torvator.smpp.gate.jms.mo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.jms.impl.JmsMoConnection;
import com.torvator.smpp.gate.test.smpp.jms.MoSender;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tx modes other than 2, with every MO response late (mo.tx-ttl 1 ms): the default mode
 * first, then mode 1. The row's command_status is the status of every deliver_sm_resp of the MO (MoToJmsTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoTxModeTest extends GatewayTestBase {

    /**
     * The column indexes used by the tests are 0 command_status, 1 ack_status and 2
     * ack_error_text.
     */
    private static final String MO = "SELECT command_status, ack_status, ack_error_text FROM smppgate.mos "
            + "WHERE response_state = 3 AND ";
    private static MoSender moService;

    @BeforeClass
    public static void setUp() throws Exception {
        resetDatabase();
        config("mo.tx-mode", 0);
        config("mo.tx-ttl", 1);
        operator(1, OPERATOR_PORT);
        sql("INSERT INTO smppgate.jms_mo_connections (id, smpp_conn_id, host, port, request_dest, response_dest, "
                + "response_ack_dest, route) VALUES (20, 1, '127.0.0.1', 7678, 'MO_REQ', 'MO_RESP', 'MO_ACK', 'R1')");
        sql("INSERT INTO smppgate.jms_mo_mappings (id, jms_conn_id, short_numbers, response_mode, service_name) "
                + "VALUES (30, 20, '2121,3131,4141', 2, 'svc')");
        startGateway();
        moService = new MoSender(new JmsMoConnection(20, true, 1, "127.0.0.1", 7678, "MO_REQ", "MO_RESP", "MO_ACK", "R1"));
        moService.start();
    }

    @AfterClass
    public static void stopMoService() {
        moService.stop();
    }

    @Test(timeout = 40000)
    public void defaultModePassesAnOkLateResponseOnAndAcksItAsTimedOut() throws Exception {
        Object[] mo = await("command_status = 0", 30000);
        assertEquals(1L, mo[1]);
        assertEquals("TIMEOUTED", mo[2]);
    }

    @Test(timeout = 90000)
    public void mode1IgnoresLateness() throws Exception {
        // The mode is changed while the gateway runs, and the test then waits up to 75 s for any
        // row acked with status 0.
        config("mo.tx-mode", 1);
        Object[] mo = await("ack_status = 0", 75000);
        assertNull(mo[2]);
    }

    private static Object[] await(String condition, long timeoutMs) throws Exception {
        // The query has no ORDER BY, so this returns any row that matches, not necessarily the
        // oldest.
        await("an MO where " + condition, timeoutMs, () -> !rows(MO + condition).isEmpty());
        return rows(MO + condition).get(0);
    }
}
