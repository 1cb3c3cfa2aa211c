package com.torvator.smpp.gate.jms.factory;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DestinationParamsTest {

	@Test
	public void parsesBothDestinationFormats() {
		OpenMQParams mq = new OpenMQParams("mq://127.0.0.1:7677/MT_REQUEST");
		assertEquals("127.0.0.1", mq.getHost());
		assertEquals(7677, mq.getPort());
		assertEquals("MT_REQUEST", mq.getQueue());

		OracleAQParams aq = new OracleAQParams("aq://app_user:secret@db.example:1522/orcl/charge_queue");
		assertEquals("app_user", aq.getLogin());
		assertEquals("secret", aq.getPassword());
		assertEquals("db.example", aq.getHost());
		assertEquals(1522, aq.getPort());
		assertEquals("orcl", aq.getSid());
		assertEquals("charge_queue", aq.getQueue());

		// With no port after the host, the port falls back to 1521.
		aq = new OracleAQParams("aq://user:password@10.0.0.16/oradev/response_queue");
		assertEquals("10.0.0.16", aq.getHost());
		assertEquals(1521, aq.getPort());
		assertEquals("oradev", aq.getSid());
		assertEquals("response_queue", aq.getQueue());
	}
}
