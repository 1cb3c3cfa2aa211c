package com.torvator.smpp.gate.starter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.jms.factory.MQConnectionFactory;
import com.torvator.smpp.gate.smpp.impl.QuerySender;
import com.torvator.smpp.gate.smpp.impl.cache.MtCachedItem;
import com.torvator.smpp.gate.test.smpp.SimulatorLog;
import com.torvator.smpp.gate.util.conf.impl.XmlConfigImpl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.jms.Connection;

import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stop during a query pass last: a stop that hangs keeps its gateway's broker in this JVM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest extends GatewayTestBase {

    @Test(timeout = 120000)
    public void startsAndStopsTheGateway() throws Exception {
        resetDatabase();
        startGateway();

        new Socket("127.0.0.1", SMSC_PORT).close();
        Connection conn = new MQConnectionFactory("127.0.0.1", 7678, "MAIN_TEST").getConnection();
        conn.start();
        conn.close();

        stopGateway();
        await("the SMSC port to be free", 10000, () -> isFree(SMSC_PORT));
        await("the broker port to be free", 10000, () -> isFree(7678));
    }

    /** A stop that comes while a query pass waits for the database: the pass ends and so does the stop. */
    @Test(timeout = 120000)
    public void stopsDuringAQueryPass() throws Exception {
        resetDatabase();
        config("mt.receipt-timeout", 0); // the pass saves the message id of every cached MT
        operator(1, OPERATOR_PORT);
        sql("INSERT INTO smppgate.mts (id, jms_id, conn_id, guid, destination, response_required, seq_num) "
                + "VALUES (1, 10, 1, 'stop-1', 79000000001, 1, 1)");
        startGateway();
        List<String> log = SimulatorLog.messages(QuerySender.class);
        // A cached MT under message id 000000001 for operator 1, so that the query pass updates
        // row 1, the row locked below.
        MtCachedItem item = new MtCachedItem(1L, new SubmitSm(), false);
        SubmitSmResp resp = new SubmitSmResp();
        resp.setMessageId("000000001");
        item.setSubmitSmResp(resp);
        Thread stop = new Thread(gateway::stopApplication);
        // With the field cleared, the base class does not stop the gateway a second time.
        gateway = null; // stopped here, not by stopGateway
        try (java.sql.Connection lock = dataSource.getConnection()) {
            lock.setAutoCommit(false); // the MT's row held, so that the pass waits in mtDao.updateMessageId
            lock.createStatement().execute("SELECT id FROM smppgate.mts WHERE id = 1 FOR UPDATE");
            DbWrapper cache = new DbWrapper(new XmlConfigImpl(CONFIG)); // a second handle on the gateway's files
            cache.createDatabase("deliverSm-op1.db");
            cache.putEntry("deliverSm-op1.db", "000000001", item);
            cache.close();
            // A backend waiting on a lock shows that the pass is blocked on the locked row.
            await("the query pass to wait for the row", 30000, () -> !rows(
                    "SELECT pid FROM pg_stat_activity WHERE wait_event_type = 'Lock'").isEmpty());
            stop.start();
            await("the query sender to stop", 10000, () -> log.contains("QuerySender stopped."));
            lock.setAutoCommit(true); // commits: the row released
        }
        // The stop should end once the row is released. If it is still alive after 30 s, the stop
        // hangs.
        stop.join(30000);
        assertFalse("the stop hangs", stop.isAlive());
    }

    /** LoggerInit as Main calls it from a distribution folder whose path has a space and a dollar sign. */
    @Test(timeout = 60000)
    public void pointsTheLoggingConfigAtTheLogFolderOfTheDistribution() throws Exception {
        Path dist = Paths.get("target", "dist $1 x").toAbsolutePath();
        Files.createDirectories(dist.resolve("log"));
        Path conf = Files.createDirectories(dist.resolve("conf")).resolve("logging.xml");
        Files.copy(Paths.get("src/main/dist/conf/logging.xml"), conf, StandardCopyOption.REPLACE_EXISTING);
        Path jar = Files.createDirectories(dist.resolve("lib")).resolve("smppgate.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("realpath.properties"));
        }
        List<URL> urls = new ArrayList<>();
        urls.add(jar.toUri().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // the program's classes and the jar's realpath.properties, as the distribution's lib/ gives them
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> loggerInit = loader.loadClass("com.torvator.smpp.gate.util.LoggerInit");
            // LoggerInit's only enum constant is used as the receiver.
            loggerInit.getMethod("initialize", String.class).invoke(loggerInit.getEnumConstants()[0],
                    "conf" + File.separator + "logging.xml");
        }
        // After initialization the copied config names the distribution's log folder, which has a
        // space and a dollar sign in its path.
        assertTrue(new String(Files.readAllBytes(conf), "UTF-8").contains(dist.resolve("log") + "/smppgate.log"));
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
