/*
 * Starts each simulator of the program as a JVM process of its own against a gateway running in
 * the test JVM, then waits for database rows that show its traffic went through the gateway. setUp
 * seeds one operator link, one JMS link, one client account and its MT mapping, starts the
 * operator simulator, waits for its startup line in its log file, and only then starts the
 * gateway, so the gateway's link finds the simulator already listening. Every launched process
 * goes into a shared static list, so stopTools ends them all after the last test, including any a
 * test leaves running.
 */
package com.torvator.smpp.gate.test;

import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.test.smpp.JmsServerManager;
import com.torvator.smpp.gate.test.smpp.SmppServerManager;
import com.torvator.smpp.gate.test.smsc.SmscClientManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The simulators of the program, each started as its user starts it (its main in a JVM of its own, with
 * -Dconfig), against the gateway. The test command's loopback-only namespace keeps their look-up of this
 * machine's addresses on 127.0.0.1. Tool output goes to target/tools/*.log.
 */
public class ToolsTest extends GatewayTestBase {

    private static final List<Process> tools = new ArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        resetDatabase();
        // Row 1 is the gateway's link to the operator simulator on OPERATOR_PORT; the values
        // follow the table's column order, since no column names are given.
        sql("INSERT INTO smppgate.smpp_connections VALUES (1, 'op1', 1, '127.0.0.1', " + OPERATOR_PORT
                + ", 'gw1', 'pw', 100, 'Y')");
        // JMS connection 10 on link 1, with request and response queues under the BROKER prefix;
        // jmsApplicationSendsMts waits for mts rows with jms_id 10.
        sql("INSERT INTO smppgate.jms_connections VALUES (10, 1, 1, 0, NULL, '" + BROKER + "MT_REQ', '" + BROKER
                + "MT_RESP')");
        sql("INSERT INTO smppgate.smsc_accounts VALUES (100, 'client1', 1, 'cl1', 'pw', 100, 'Y')");
        // Mapping 110 of account 100; smppClientBindsAndSubmits waits for smsc_mts rows with
        // mapping_id 110.
        sql("INSERT INTO smppgate.smsc_mt_mappings VALUES (110, 100, 1, NULL, 1)");
        tool(SmppServerManager.class);
        await("the operator simulator of row 1", 30000,
                () -> log(SmppServerManager.class).contains("CPA Emulator started"));
        startGateway();
    }

    @AfterClass
    public static void stopTools() throws InterruptedException {
        for (Process tool : tools) {
            stop(tool);
        }
    }

    @Test(timeout = 60000)
    public void operatorSimulatorServesTheGatewayLink() throws Exception {
        await("MOs from the simulator over the gateway's link", 30000,
                () -> !rows("SELECT id FROM smppgate.mos WHERE smpp_conn_id = 1").isEmpty());
    }

    @Test(timeout = 60000)
    public void jmsApplicationSendsMts() throws Exception {
        Process tool = tool(JmsServerManager.class);
        try {
            await("MTRequests of the MtSender in the gateway", 30000,
                    () -> !rows("SELECT id FROM smppgate.mts WHERE jms_id = 10").isEmpty());
        } finally {
            // Ends the JMS application even when the await fails; stopTools later calls stop on it
            // again, and that call returns at once for a process that has already ended.
            stop(tool);
        }
    }

    @Test(timeout = 60000)
    public void smppClientBindsAndSubmits() throws Exception {
        tool(SmscClientManager.class);
        await("submit_sm of the client forwarded to the operator", 45000,
                () -> !rows("SELECT id FROM smppgate.smsc_mts WHERE mapping_id = 110").isEmpty());
    }

    private static Process tool(Class<?> main) throws IOException {
        // The directory must exist before the output redirect, or start() cannot open the log
        // file.
        new File("target/tools").mkdirs();
        // Uses the test's own java binary and classpath, and the gateway's config through
        // -Dconfig; stdout and stderr are merged into target/tools/<simple name>.log, the file
        // that log() reads.
        Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/sun.security.action=ALL-UNNAMED", "-Dconfig=" + CONFIG,
                "-cp", System.getProperty("java.class.path"), main.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/tools/" + main.getSimpleName() + ".log"))
                .start();
        tools.add(tool);
        return tool;
    }

    private static void stop(Process tool) throws InterruptedException {
        // Asks the process to end, and if it is still running after 10 s, kills it forcibly and
        // waits up to 10 s more; either way the method returns without reporting.
        tool.destroy();
        if (!tool.waitFor(10, TimeUnit.SECONDS)) {
            tool.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static String log(Class<?> main) throws IOException {
        return new String(Files.readAllBytes(Paths.get("target/tools/" + main.getSimpleName() + ".log")), "UTF-8");
    }
}
