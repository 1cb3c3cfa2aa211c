/*
 * Checks that the DAOs read and write the smppgate tables through the SMPPGATE_PKG routines, using
 * one shared DataSource. seed first deletes leftovers, then inserts one fixed set of routing rows
 * with ids from ID upward, and cleanUp deletes them again after the class.
 * configurationAndRoutingReads only reads those seeded rows. The MT, charge and MO tests create
 * their own traffic rows with run-unique guids or sequence numbers, move them through their
 * states, and watch them enter and leave the resend cursors through unsent.
 */
package com.torvator.smpp.gate.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvator.data.SmppGateStatuses;
import com.torvator.smpp.gate.jms.ResponsePair;
import com.torvator.smpp.gate.jms.charge.ChargeRequest;
import com.torvator.smpp.gate.jms.charge.ChargeResponse;
import com.torvator.smpp.gate.jms.impl.JmsInfo;
import com.torvator.smpp.gate.jms.impl.JmsMoConnection;
import com.torvator.smpp.gate.jms.mo.JmsMoMapping;
import com.torvator.smpp.gate.jms.mo.MoRequest;
import com.torvator.smpp.gate.jms.mo.MoResponse;
import com.torvator.smpp.gate.jms.mo.MoResponseAck;
import com.torvator.smpp.gate.jms.mt.MtRequest;
import com.torvator.smpp.gate.jms.mt.MtResponse;
import com.torvator.smpp.gate.jms.spi.OracleChargeDao;
import com.torvator.smpp.gate.jms.spi.OracleJmsInfoDao;
import com.torvator.smpp.gate.jms.spi.OracleJmsMoConnectionsDao;
import com.torvator.smpp.gate.jms.spi.OracleJmsMoMappingDao;
import com.torvator.smpp.gate.jms.spi.OracleMoDao;
import com.torvator.smpp.gate.jms.spi.OracleMtDao;
import com.torvator.smpp.gate.smpp.impl.Connection;
import com.torvator.smpp.gate.smpp.spi.OracleConnectionDao;
import com.torvator.smpp.gate.smsc.impl.Smsc;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMoConn;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMtConn;
import com.torvator.smpp.gate.smsc.impl.SmscMoMapping;
import com.torvator.smpp.gate.smsc.spi.OracleSmscDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMoConnDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMoDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMoMappingDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMtConnDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMtDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMtMappingDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscMoDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscMoMappingDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscMtDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscMtMappingDao;
import com.torvator.smpp.gate.util.conf.impl.ConfigItem;
import com.torvator.smpp.gate.util.conf.impl.XmlConfigImpl;
import com.torvator.smpp.gate.util.conf.impl.db.OracleConfigDao;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Round trips through the DAOs to the SMPPGATE_PKG routines on the PostgreSQL stand-in (stubs/postgres.sh),
 * with the DataSource Main builds. Its rows use ids (or connection ids) from 900001 and are deleted afterwards.
 */
public class OracleDaoTest {

    /**
     * Base for every seeded id and connection id; cleanUp deletes with ">= ID", so the second rows
     * seeded at 900002 go too.
     */
    private static final long ID = 900001;
    /**
     * Tables cleanUp empties of test rows, deleted in this order.
     */
    private static final String[] TABLES = {"smpp_connections", "jms_connections", "jms_mo_connections",
            "jms_mo_mappings", "smsc_accounts", "smsc_mo_mappings", "smsc_mt_mappings", "smsc_jms_mo_conns",
            "smsc_jms_mt_conns", "smsc_jms_mo_mappings", "smsc_jms_mt_mappings", "mts", "charges", "mos"};

    /**
     * Built once in seed and shared by all tests and helpers.
     */
    private static DataSource ds;

    @BeforeClass
    public static void seed() throws SQLException {
        ds = new TomcatDataSource().provide(new XmlConfigImpl("src/test/resources/config.xml"));
        // Clears rows a run that stopped before @AfterClass may have left, so the fixed-id inserts
        // below do not collide with them.
        cleanUp();
        // Positional VALUES, so each statement depends on the table's column order. Worked cases
        // the reads test relies on: the MO short numbers '111,"2 2"' must come back as the set
        // {111, 2 2}, the second smsc account is inactive, and of the two smsc MO mappings the
        // test expects only one back.
        sql("INSERT INTO smppgate.smpp_connections VALUES (900001, 'dbtest', 1, '127.0.0.1', 2775, 'sys', 'pw', 10, 'Y')",
            "INSERT INTO smppgate.jms_connections VALUES (900001, 1, 900001, 1, NULL, 'req', 'resp')",
            "INSERT INTO smppgate.jms_mo_connections VALUES (900001, 1, 900001, '127.0.0.1', 7676, 'moreq', NULL, NULL, 'R')",
            "INSERT INTO smppgate.jms_mo_mappings VALUES (900001, 900001, '111,\"2 2\"', NULL, 2, 'svc', NULL, NULL)",
            "INSERT INTO smppgate.smsc_accounts VALUES (900001, 'dbtest', 1, 'dbsys', 'dbpw', 5, 'N'),"
                + " (900002, 'off', 0, 'offsys', 'pw', 5, 'N')",
            "INSERT INTO smppgate.smsc_mo_mappings VALUES (900001, 900001, 900001, NULL, 'stop', '1,2', 1),"
                + " (900002, 900001, 900001, NULL, NULL, NULL, 0)",
            "INSERT INTO smppgate.smsc_mt_mappings VALUES (900001, 900001, 900001, '444', 1)",
            "INSERT INTO smppgate.smsc_jms_mo_conns VALUES (900001, 1, '127.0.0.1', 7676, 'smoreq', 'smoresp')",
            "INSERT INTO smppgate.smsc_jms_mt_conns VALUES (900001, 0, '127.0.0.1', 7676, 'smtreq', 'smtresp')",
            "INSERT INTO smppgate.smsc_jms_mo_mappings VALUES (900001, 900001, 900001, '555')",
            "INSERT INTO smppgate.smsc_jms_mt_mappings VALUES (900001, 900001, 900001, NULL)");
    }

    @AfterClass
    public static void cleanUp() throws SQLException {
        for (String table : TABLES) {
            // Picks the column that holds the test id: mos by smpp_conn_id, mts and charges by
            // jms_id, the rest by id. String.matches needs a whole match, so "mts" matches but a
            // name like "smsc_mts" would not.
            String key = table.equals("mos") ? "smpp_conn_id" : table.matches("mts|charges") ? "jms_id" : "id";
            sql("DELETE FROM smppgate." + table + " WHERE " + key + " >= " + ID);
        }
    }

    /**
     * Each DAO must map the seeded row to the expected object: 1 and 'Y' read as true, 0 and 'N'
     * as false.
     */
    @Test
    public void configurationAndRoutingReads() throws SQLException {
        Map<String, ConfigItem> items = new OracleConfigDao(ds).getConfigItems();
        assertTrue(items.keySet().containsAll(Arrays.asList("mt.response-timeout", "mt.tx-ttl", "mt.receipt-timeout",
                "mt.early-receipt-ttl", "smsc.mt.tx-ttl", "smsc.mt.response-timeout", "smsc.mo.tx-ttl",
                "smsc.mo.response-timeout", "mo.response-timeout", "mo.tx-ttl", "mo.tx-mode", "mo.lost-multipart-ttl")));
        // The value comes back as the stored text, not a number.
        assertEquals("2", items.get("mo.tx-mode").getValue());

        // contains, not equals, because the tables may hold rows other than the seeded ones.
        assertTrue(new OracleConnectionDao(ds).getConnections().contains(
                new Connection(ID, "dbtest", true, "127.0.0.1", 2775, "sys", "pw", 10, true)));
        assertTrue(new OracleJmsInfoDao(ds).getAll().contains(new JmsInfo(ID, true, ID, true, null, "req", "resp")));
        assertTrue(new OracleJmsMoConnectionsDao(ds).getAll().contains(
                new JmsMoConnection(ID, true, ID, "127.0.0.1", 7676, "moreq", null, null, "R")));
        JmsMoMapping moMapping = new OracleJmsMoMappingDao(ds).getMappings(ID).get(0);
        // The quoted entry must be split out whole, with its quotes dropped and its inner space
        // kept.
        assertEquals(new HashSet<>(Arrays.asList("111", "2 2")), moMapping.getShortNumbers());
        assertNull(moMapping.getServiceId());

        OracleSmscDao smscDao = new OracleSmscDao(ds);
        Smsc smsc = new Smsc(ID, "dbtest", true, "dbsys", "dbpw", 5, false);
        assertEquals(smsc, smscDao.get("dbsys", "dbpw"));
        // A wrong password gives null, not an exception.
        assertNull(smscDao.get("dbsys", "wrong"));
        // Lookup by login still returns the inactive account, flagged inactive.
        assertFalse(smscDao.get("offsys", "pw").isActive());
        assertTrue(smscDao.getSmscs().contains(smsc));
        // Two accounts are seeded at or above ID, yet getSmscs must list just one, so the inactive
        // 900002 is left out.
        assertEquals(1, smscDao.getSmscs().stream().filter(s -> s.getId() >= ID).count());
        List<SmscMoMapping> smscMoMappings = new OracleSmscMoMappingDao(ds).getMappings(ID);
        assertEquals(1, smscMoMappings.size());
        // The '1,2' text must become the Long set {1, 2}.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), smscMoMappings.get(0).getComverseIds());
        assertEquals(Collections.singleton("444"), new OracleSmscMtMappingDao(ds).getMappings(ID).get(0).getShortNumbers());
        assertTrue(new OracleSmscJmsMoConnDao(ds).getSettings().contains(
                new SmscJmsMoConn(ID, true, "127.0.0.1", 7676, "smoreq", "smoresp")));
        assertTrue(new OracleSmscJmsMtConnDao(ds).getSettings().contains(
                new SmscJmsMtConn(ID, false, "127.0.0.1", 7676, "smtreq", "smtresp")));
        assertEquals(ID, new OracleSmscJmsMoMappingDao(ds).getMappings(ID).get(0).getSmscId());
        // A NULL short-number column must stay null rather than become an empty set.
        assertNull(new OracleSmscJmsMtMappingDao(ds).getMappings(ID).get(0).getShortNumbers());
    }

    @Test
    public void mtRoundTrip() throws SQLException {
        OracleMtDao dao = new OracleMtDao(ds);
        // nanoTime makes the guid unique per run, so the duplicate check below trips only on this
        // test's own insert.
        MtRequest mt = new MtRequest("dbtest-mt-" + System.nanoTime(), "111", 79001112233L, "hi", "svc", true);
        mt.setUdh(new byte[] {5, 0, 3, 1, 2, 1});
        long id = dao.insert(ID, ID, mt, 7);
        // Reusing the guid must fail with SQL error code 1.
        try {
            dao.insert(ID, ID, mt, 8);
            fail("duplicate guid accepted");
        } catch (SQLException e) {
            assertEquals(1, e.getErrorCode());
        }
        dao.updateMessageId(id, "M1");
        // With only a message id set, the MT still counts as being in unknown state.
        assertTrue(dao.selectUnknownStateIds(ID).contains(id));

        // Setting a final status returns the JMS connection id and the response to send back
        // there, and takes the MT out of the unknown-state list.
        ResponsePair pair = dao.updateMt(id, null, SmppGateStatuses.OK, null, new Date(), true, new Date());
        MtResponse response = (MtResponse) pair.getResponse();
        assertEquals(ID, pair.getJmsId());
        assertEquals(mt.getGuid(), response.getGuid());
        assertEquals(Long.valueOf(79001112233L), response.getDestination());
        assertFalse(dao.selectUnknownStateIds(ID).contains(id));

        // The cursor is empty until the send is marked failed, lists the id after that, and
        // empties again once it is marked sent.
        assertEquals(Collections.emptyList(), unsent("{? = call SMPPGATE_PKG.SELECT_UNSENT_MT_RESP(?)}"));
        dao.responseSentFailed(id);
        assertEquals(Collections.singletonList(id), unsent("{? = call SMPPGATE_PKG.SELECT_UNSENT_MT_RESP(?)}"));
        dao.responseSent(id);
        assertEquals(Collections.emptyList(), unsent("{? = call SMPPGATE_PKG.SELECT_UNSENT_MT_RESP(?)}"));
    }

    @Test
    public void chargeRoundTrip() throws SQLException {
        OracleChargeDao dao = new OracleChargeDao(ds);
        ChargeRequest charge = new ChargeRequest("dbtest-ch-" + System.nanoTime(), "111", 79001112233L, 150, "svc", null);
        long id = dao.insert(ID, ID, charge, 9);
        try {
            // The same duplicate-guid rule holds for charges as for MTs.
            dao.insert(ID, ID, charge, 10);
            fail("duplicate guid accepted");
        } catch (SQLException e) {
            assertEquals(1, e.getErrorCode());
        }
        dao.updateMessageId(id, "M2");
        assertTrue(dao.selectUnknownStateIds(ID).contains(id));

        // An error status with its text closes the charge; the partner id passed as null at insert
        // must come back as null.
        ResponsePair pair = dao.updateCharge(id, "M2", SmppGateStatuses.ERROR, "UNDELIV", new Date(), null);
        ChargeResponse response = (ChargeResponse) pair.getResponse();
        assertEquals(ID, pair.getJmsId());
        assertEquals(Long.valueOf(150), response.getChargeLevel());
        assertNull(response.getPartnerId());
        assertFalse(dao.selectUnknownStateIds(ID).contains(id));

        dao.responseSentFailed(id);
        assertEquals(Collections.singletonList(id), unsent("{? = call SMPPGATE_PKG.SELECT_UNSENT_CHARGE_RESP(?)}"));
        dao.responseSent(id);
        assertEquals(Collections.emptyList(), unsent("{? = call SMPPGATE_PKG.SELECT_UNSENT_CHARGE_RESP(?)}"));
    }

    @Test
    public void moRoundTrip() throws SQLException {
        OracleMoDao dao = new OracleMoDao(ds);
        // Keeps the sequence number below one billion and different on each run, since getDelayed
        // finds rows by it.
        long seq = System.nanoTime() % 1000000000L;
        MoRequest mo = mo(seq);
        assertNotNull(dao.insertNotMapped(mo, ID));
        assertNotNull(dao.insertSendFailed(mo, ID, ID));
        // None of these three kinds of row counts as delayed, so getDelayed still finds nothing.
        assertNotNull(dao.insertImmediate(mo, ID, ID));
        assertNull(dao.getDelayed(seq));

        // Only the lost-response row is found by getDelayed, until updateDelayed stores the
        // response and ack.
        long lost = dao.insertResponseLost(mo, ID, ID);
        assertEquals(Long.valueOf(lost), dao.getDelayed(seq).getId());
        MoResponseAck ack = new MoResponseAck("dbtest-ack", new Date());
        dao.updateDelayed(lost, new MoResponse("dbtest-resp", seq, 0, true, null), ack, true);
        assertNull(dao.getDelayed(seq));
        // Storing the ack leaves it waiting in the unsent-ack cursor.
        assertEquals(Collections.singletonList(lost), unsent("{ ? = call SMPPGATE_PKG.SELECT_UNSENT_MOACK(?)}"));

        dao.updateMoResponseAckSent(lost);
        // The lost row is marked sent first, so the cursor then holds only this one-step row at
        // seq + 1.
        long full = dao.insertFull(mo(seq + 1), new MoResponse("dbtest-resp2", seq + 1, 0, true, null), ack, ID, ID, true);
        assertEquals(Collections.singletonList(full), unsent("{ ? = call SMPPGATE_PKG.SELECT_UNSENT_MOACK(?)}"));
        dao.updateMoResponseAckSent(full);
        assertEquals(Collections.emptyList(), unsent("{ ? = call SMPPGATE_PKG.SELECT_UNSENT_MOACK(?)}"));
    }

    @Test
    public void smscLogInserts() throws SQLException {
        // Each log insert must return a positive id or a non-null id.
        assertTrue(new OracleSmscMoDao(ds).insertSmscMo(ID, 1, 79001112233L, "333", null, 2) > 0);
        OracleSmscMtDao mtDao = new OracleSmscMtDao(ds);
        assertTrue(mtDao.insertSmscMts(ID, 3, "444", 79001112233L, "t", true, 4, 0, "OP1", "000000001") > 0);
        assertTrue(mtDao.insertSmscMtsRespLost(ID, 5, "444", 79001112233L, null, false, 6) > 0);
        assertNotNull(new OracleSmscJmsMoDao(ds).insertJmsMo(null, "t", 79001112233L, "555", null, "g"));
        assertNotNull(new OracleSmscJmsMtDao(ds).insertJmsMt(null, null, "666", 79001112233L, 7, null));
    }

    /**
     * The sequence number that getDelayed later looks up reaches the DAO only through this single
     * DeliverSm.
     */
    private static MoRequest mo(long seq) {
        DeliverSm deliverSm = new DeliverSm();
        deliverSm.setSequenceNumber(seq);
        MoRequest mo = new MoRequest(79001112233L, "111", "text", null, 0, new Date());
        mo.deliverSms = Collections.singleton(deliverSm);
        return mo;
    }

    /** The ids a resender's cursor routine returns for the connection ID, read as the resender reads them. */
    private static List<Long> unsent(String call) throws SQLException {
        // The routine returns a cursor as out parameter 1 and takes the connection id as parameter
        // 2; the cursor is read as a ResultSet by its "id" column.
        try (java.sql.Connection conn = ds.getConnection(); CallableStatement stmt = conn.prepareCall(call)) {
            stmt.registerOutParameter(1, OracleTypes.CURSOR);
            stmt.setLong(2, ID);
            stmt.execute();
            List<Long> ids = new ArrayList<>();
            try (ResultSet rs = (ResultSet) stmt.getObject(1)) {
                while (rs.next()) {
                    ids.add(rs.getLong("id"));
                }
            }
            return ids;
        }
    }

    /**
     * Runs all statements on one connection and statement object, stopping at the first one that
     * throws.
     */
    private static void sql(String... statements) throws SQLException {
        try (java.sql.Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }
}
