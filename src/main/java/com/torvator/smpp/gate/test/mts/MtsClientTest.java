/*
 * Connects over TCP to an SMPP gate, binds as a transceiver, sends one SubmitSm that asks for a
 * delivery receipt, and closes the session twenty seconds later. All of this runs in the
 * constructor. The message listener acknowledges each DeliverSm it is given, so receipts that
 * arrive during the waits are answered.
 */
package com.torvator.smpp.gate.test.mts;

import java.net.InetSocketAddress;

import org.bulatnig.smpp.net.impl.TcpConnection;
import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.BindTransceiver;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.session.MessageListener;
import org.bulatnig.smpp.session.State;
import org.bulatnig.smpp.session.StateListener;
import org.bulatnig.smpp.session.impl.BasicSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtsClientTest {
	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	/**
	 * The host comes from the system property mts.host, with a fixed default.
	 */
	private static final String GATE_HOST_NAME = System.getProperty("mts.host", "192.168.37.1");

	private static final int GATE_PORT = 41114;
	private static final String GATE_ID = "esme_user";
	private static final String GATE_PASSWORD = "PASSWORD";

	public MtsClientTest() {
		BasicSession bs = new BasicSession(new TcpConnection(new InetSocketAddress(GATE_HOST_NAME, GATE_PORT)));

		BindTransceiver bindRequest = new BindTransceiver();
		bindRequest.setSystemId(GATE_ID);
		bindRequest.setPassword(GATE_PASSWORD);
		bindRequest.setAddrTon(1);
		bindRequest.setAddrNpi(1);

		bs.setMessageListener(new MessageListener() {
			@Override
			public void received(Pdu pdu) {
				logger.info("{} received.", pdu);
				if(pdu instanceof DeliverSm) {
					DeliverSmResp deliverSmResp = new DeliverSmResp();
					// The response reuses the DeliverSm's sequence number so the gate can match it
					// to its request.
					deliverSmResp.setSequenceNumber(pdu.getSequenceNumber());
					try {
						bs.send(deliverSmResp);
						logger.info("{} sent.", deliverSmResp);
					} catch(PduException e) {
						logger.error("error", e);
					}
				}
			}
		});

		bs.setStateListener(new StateListener() {
			@Override
			public void changed(State state, Exception e) {
				if(state == State.DISCONNECTED) {
					logger.info("disconnected");
				}
			}
		});

		try {
			Pdu pdu = bs.open(bindRequest);

			logger.info("connected to SmscServer");

			// A non-zero status means the bind was refused. The exception thrown here lands in the
			// outer catch, which logs it and calls close a second time.
			if(pdu.getCommandStatus() != 0) {
				bs.close();
				throw new IllegalStateException("CommandStatus=" + pdu.getCommandStatus());
			}

			Thread.sleep(5000);

			SubmitSm sms = new SubmitSm();
			sms.setSequenceNumber(bs.nextSequenceNumber());
			sms.setSourceAddrNpi(1);
			sms.setSourceAddr("6661");
			sms.setDestAddrTon(1);
			sms.setDestAddrNpi(1);
			sms.setDestinationAddr("79000000000");
			// Asks for a receipt, which comes back as a DeliverSm handled by the listener above.
			sms.setRegisteredDelivery(1);
			String text = "smsc";

			// getBytes with no charset uses the platform's default encoding.
			sms.setShortMessage(text.getBytes());
			try {
				bs.send(sms);
				logger.info("{} sent.", "SubmitSm");
			} catch(Exception e) {
				logger.error("error occured", e);
			}

			// Keeps the session open long enough for the receipt to arrive before closing.
			Thread.sleep(20000);
			bs.close();
		} catch(Exception e) {
			logger.error("error occured connecting", e);
			bs.close();
		}
	}

	public static void main(String... args) {
		new MtsClientTest();
	}

}
