package com.torvator.smpp.gate;

import static org.junit.Assert.fail;

import com.torvator.smpp.gate.db.TomcatDataSource;
import com.torvator.smpp.gate.jms.factory.MQConnectionFactory;
import com.torvator.smpp.gate.smpp.impl.Connection;
import com.torvator.smpp.gate.starter.Main;
import com.torvator.smpp.gate.test.smpp.SmppServer;
import com.torvator.smpp.gate.util.conf.impl.XmlConfigImpl;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.sql.DataSource;

import org.junit.AfterClass;

/**
 * The gateway as Main starts it in test mode (src/test/resources/config.xml), against the database of
 * stubs/postgres.sh and the embedded broker, with the program's own SMSC simulator as the operator.
 * Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
public abstract class GatewayTestBase {

    /**
     * The same file feeds the data source below and Main, so the tests and the gateway use one
     * database.
     */
    protected static final String CONFIG = "src/test/resources/config.xml";
    protected static final String BROKER = "mq://127.0.0.1:7678/";
    protected static final int SMSC_PORT = 2776;
    protected static final int OPERATOR_PORT = 2775;

    protected static final DataSource dataSource = new TomcatDataSource().provide(new XmlConfigImpl(CONFIG));

    protected static Main gateway;
    protected static final List<SmppServer> operators = new ArrayList<>();

    /**
     * The tables resetDatabase empties, deleted in this order before the config rows are seeded
     * again.
     */
    private static final String[] TABLES = {"smpp_connections", "jms_connections", "jms_mo_connections",
            "jms_mo_mappings", "smsc_accounts", "smsc_mo_mappings", "smsc_mt_mappings", "smsc_jms_mo_conns",
            "smsc_jms_mt_conns", "smsc_jms_mo_mappings", "smsc_jms_mt_mappings", "mts", "charges", "mos",
            "smsc_mos", "smsc_mts", "smsc_jms_mos", "smsc_jms_mts"};

    /** Empties the routing and traffic tables and restores the config rows that smppgate.sql seeds. */
    protected static void resetDatabase() throws IOException {
        for (String table : TABLES) {
            sql("DELETE FROM smppgate." + table);
        }
        // The seed is the text from the first "INSERT INTO smppgate.configs" up to the next ';',
        // so that statement must hold no ';' in its values. Without such an INSERT in the file,
        // indexOf gives -1 and substring throws.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/smppgate.sql")), "UTF-8");
        int seed = schema.indexOf("INSERT INTO smppgate.configs");
        // Cleared first so the seed replaces values changed by config() instead of clashing with
        // them.
        sql("DELETE FROM smppgate.configs");
        sql(schema.substring(seed, schema.indexOf(';', seed)));
    }

    /**
     * The value is inserted through toString inside single quotes, so it must contain no quote. A
     * name with no seeded row changes nothing.
     */
    protected static void config(String name, Object value) {
        sql("UPDATE smppgate.configs SET value = '" + value + "' WHERE name = '" + name + "'");
    }

    protected static void sql(String statement) {
        try (java.sql.Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
            st.execute(statement);
        } catch (SQLException e) {
            throw new IllegalStateException(statement, e);
        }
    }

    /** The rows of a query, each as an array of its column values. */
    protected static List<Object[]> rows(String query) {
        List<Object[]> rows = new ArrayList<>();
        try (java.sql.Connection conn = dataSource.getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(query, e);
        }
        return rows;
    }

    /** An operator connection row (id, name "op" + id) on 127.0.0.1 and the simulator that serves it. */
    protected static Connection operator(long id, int port) throws IOException {
        // The same values as the row inserted below, so the simulator accepts the gateway's bind
        // for this connection.
        Connection conn = new Connection(id, "op" + id, true, "127.0.0.1", port, "gw" + id, "pw", 100, true);
        sql("INSERT INTO smppgate.smpp_connections (id, name, active, host, port, system_id, password, "
                + "max_msg_per_second, send_enquire_link) VALUES (" + id + ", 'op" + id + "', 1, '127.0.0.1', "
                + port + ", 'gw" + id + "', 'pw', 100, 'Y')");
        // Kept so that stopGateway stops every simulator a test started.
        operators.add(new SmppServer(conn));
        return conn;
    }

    /** Starts the gateway in test mode, with an empty Berkeley cache and broker store. */
    protected static void startGateway() throws IOException {
        // Both directories are removed so nothing cached or queued by an earlier run reaches this
        // gateway. Only the cache directory is created again.
        delete(new File("target/cache"));
        delete(new File("target/mqvar"));
        new File("target/cache").mkdirs();
        // Set before Main is built, so the test config is in place when it starts.
        System.setProperty("config", CONFIG);
        gateway = new Main();
        gateway.startApplication();
    }

    private static void delete(File dir) throws IOException {
        if (dir.exists()) {
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                // Reverse order deletes the deepest paths first, so each directory is already
                // empty when its own delete runs. Failed deletes are ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @AfterClass
    public static void stopGateway() {
        // The null check lets this run after a start that never happened. The reset to null keeps
        // a second call from stopping it again.
        if (gateway != null) {
            gateway.stopApplication();
            gateway = null;
        }
        for (SmppServer server : operators) {
            server.stop();
        }
        operators.clear();
    }

    /** Waits up to timeoutMs for the condition to hold, and fails with the description if it never does. */
    protected static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Boolean.TRUE.equals counts a null result as false. The condition is checked before the
        // deadline, so it runs at least once, and the failure can come up to one 200 ms pause
        // late.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    /** Sends an object message to a queue of the embedded broker. */
    protected static void send(String queue, Serializable object) throws JMSException {
        MQConnectionFactory factory = new MQConnectionFactory("127.0.0.1", 7678, queue);
        javax.jms.Connection conn = factory.getConnection();
        try {
            Session session = factory.getSession();
            session.createProducer(factory.getQueue()).send(session.createObjectMessage(object));
            // The session is transacted, so the message reaches the queue only with this commit.
            session.commit();
        } finally {
            conn.close();
        }
    }

    /** The next message of a queue of the embedded broker, or null after timeoutMs. */
    protected static Message receive(String queue, long timeoutMs) throws JMSException {
        MQConnectionFactory factory = new MQConnectionFactory("127.0.0.1", 7678, queue);
        javax.jms.Connection conn = factory.getConnection();
        try {
            Session session = factory.getSession();
            MessageConsumer consumer = session.createConsumer(factory.getQueue());
            // Without start the connection delivers nothing and receive waits out the whole
            // timeout.
            conn.start();
            Message message = consumer.receive(timeoutMs);
            // The commit takes the message off the queue. It also runs when nothing arrived and
            // message is null.
            session.commit();
            return message;
        } finally {
            conn.close();
        }
    }

    /** The object of the next object message of a queue, or null after timeoutMs. */
    @SuppressWarnings("unchecked")
    protected static <T> T receiveObject(String queue, long timeoutMs) throws JMSException {
        Message message = receive(queue, timeoutMs);
        // A message that is not an ObjectMessage throws ClassCastException here.
        return message == null ? null : (T) ((ObjectMessage) message).getObject();
    }
}
