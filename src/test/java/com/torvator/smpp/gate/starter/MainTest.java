package com.torvator.smpp.gate.starter;

import static org.junit.Assert.assertTrue;

import com.torvator.smpp.gate.GatewayTestBase;
import com.torvator.smpp.gate.jms.factory.MQConnectionFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jms.Connection;

import org.junit.Test;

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

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
