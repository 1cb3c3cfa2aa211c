/*
 * Emulates the SMPP server side of a link for tests, with one client bound at a time. The
 * constructor binds a listening socket to the connection's host and port and schedules two
 * periodic senders. It then starts a thread running `run`, which accepts sockets and answers each
 * one's first PDU. A successful bind_transceiver makes that socket's session the shared `client`.
 * Both senders then push enquire_link and deliver_sm through `client`, which also hands out every
 * sequence number. `stop` cancels the senders and closes the client and the socket, which ends the
 * accept loop.
 */
package com.torvator.smpp.gate.test.smpp;

import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.impl.Connection;
import com.torvator.smpp.gate.thread.ThreadPool;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.impl.BindTransceiver;
import org.bulatnig.smpp.pdu.impl.BindTransceiverResp;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.EnquireLink;
import org.bulatnig.smpp.pdu.impl.GenericNack;
import org.bulatnig.smpp.pdu.tlv.Tlv;
import org.bulatnig.smpp.pdu.tlv.impl.TlvImpl;
import org.bulatnig.smpp.util.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmppServer implements Runnable {

	/**
	 * Set by `run` when the loop starts and cleared only by the first `stop` call that wins the
	 * compareAndSet.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);
	private final ServerSocket socket;
	private final Connection conn;
	/**
	 * Volatile because the accept thread writes it while the scheduled sender threads read it.
	 */
	private volatile ConnectedSmppClientSession client;
	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	private Future enqLinkTask;
	private Future deliverSmTask;

	public SmppServer(Connection conn) throws UnknownHostException, IOException {
		this.conn = conn;
		socket = new ServerSocket(conn.getPort(), 50, Inet4Address.getByName(conn.getHost()));
		// A 30-second accept timeout wakes the loop regularly, so it re-checks `running` even when
		// nobody connects.
		socket.setSoTimeout(30000);

		Runnable enqLinkSender = new Runnable() {

			@Override
			public void run() {
				// Ticks that come before a bind, or after the client disconnects, send nothing and
				// draw no sequence number.
				if (isClientConnected()) {
					EnquireLink enqLink = new EnquireLink();
					enqLink.setSequenceNumber(nextSeq());
					send(enqLink);
				}
			}
		};

		Runnable deliverSmSender = new Runnable() {
			private final String[] destinations = new String[] { "2121", "3131", "4141" };
			private final String[] sources = new String[] { "79000000001", "79000000002", "79000000003", "79000000004",
					"79000000005", "79000000006", "79000000007", "79000000008", "79000000009", "79000000010",
					"79000000011", "79000000012", "79000000013", "79000000014", "79000000015" };
			private final Random rand = new Random();
			private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

			@Override
			public void run() {
				if (isClientConnected()) {
					try {
						int seqNum = nextSeq();
						String source = sources[rand.nextInt(sources.length)];
						String destination = destinations[rand.nextInt(destinations.length)];

						// Decides between a multi-part and a single message by the last decimal
						// digit: seqNum 40 takes the concatenated branch, 41 sends one plain
						// deliver_sm.
						if (String.valueOf(seqNum).endsWith("0")) {
							int seqId = rand.nextInt(256);
							// The message has 2 or 3 parts, and they all share one random
							// reference in 0..255.
							int totalCount = 2 + rand.nextInt(2);

							for (int i = 0; i < totalCount; i++) {
								String text = "MO[" + sdf.format(new Date()) + "]";

								DeliverSm deliverSm = new DeliverSm();
								deliverSm.setEsmClass(SmppService.EC_UDH);
								deliverSm.setSourceAddrNpi(1);
								deliverSm.setSourceAddr(source);
								deliverSm.setDestAddrNpi(1);
								deliverSm.setDestinationAddr(destination);
								// concatenated message header: reference, total parts, part number
								ByteBuffer bb = new ByteBuffer();
								// These are user data header bytes: 5 is the length of the rest of
								// the header, and element 0 with its 3-byte body is the
								// 8-bit-reference concatenation element.
								bb.appendByte(5).appendByte(0).appendByte(3);
								bb.appendByte(seqId).appendByte(totalCount).appendByte(i + 1);
								bb.appendBytes((text + "{" + i + "}" + ((i < totalCount - 1) ? ", " : "")).getBytes());
								deliverSm.setShortMessage(bb.array());
								// The first part reuses the number already drawn, and later parts
								// each draw a fresh one, so no two PDUs share a sequence number.
								deliverSm.setSequenceNumber(i == 0 ? seqNum : nextSeq());
								send(deliverSm);
							}
						} else {
							String text = "MO[" + sdf.format(new Date()) + "]";
							DeliverSm deliverSm = new DeliverSm();
							deliverSm.setSourceAddrNpi(1);
							deliverSm.setSourceAddr(source);
							deliverSm.setDestAddrNpi(1);
							deliverSm.setDestinationAddr(destination);
							deliverSm.setShortMessage(text.getBytes());
							deliverSm.setSequenceNumber(seqNum);

							// Of 0..99, only 0, 13, 26, 39, 52, 65, 78 and 91 pass, so about 8 in
							// 100 single messages carry the TLV.
							if (rand.nextInt(100) % 13 == 0) {
								Tlv tlvSP = new TlvImpl(0x20a);
								// The TLV value is a 2-byte short in the range 1..30.
								tlvSP.setValue(new ByteBuffer().appendShort(rand.nextInt(30) + 1).array());
								deliverSm.tlvs = new HashMap<>();
								deliverSm.tlvs.put(tlvSP.getTag(), tlvSP);
							}
							send(deliverSm);
						}
					} catch (Exception e) {
						// The exception is logged inside the task rather than thrown out of the
						// periodic run.
						logger.error("error occured", e);
					}
				}
			}
		};

		// enquire_link goes out every 20 s after a 20 s delay, and deliver_sm goes out every
		// second after a 1 s delay.
		enqLinkTask = ThreadPool.getPool().scheduleAtFixedRate(enqLinkSender, 20, 20, TimeUnit.SECONDS);
		deliverSmTask = ThreadPool.getPool().scheduleAtFixedRate(deliverSmSender, 1, 1, TimeUnit.SECONDS);

		new Thread(this, "SmppServer.id=" + conn.getId()).start();
		logger.info("CPA Emulator started");
	}

	private int nextSeq() {
		return client.nextSeq(); // one sequence for all the session sends: MOs, receipts, enquire_links
	}

	@Override
	public void run() {
		logger.info(getClass().getSimpleName() + " with {} started.", conn);
		running.set(true);

		while (running.get()) {
			try {
				// Throws SocketTimeoutException after 30 s with no connection; the empty catch
				// below just loops again.
				Socket accepted = socket.accept();
				ConnectedSmppClientSession session = new ConnectedSmppClientSession(conn, accepted);
				logger.info("new connection accepted {}", session);

				// Only the first PDU is read here; after a successful bind, later traffic belongs
				// to the session's own thread.
				Pdu pdu = session.receive();

				if (pdu instanceof BindTransceiver) {
					BindTransceiver bindReq = (BindTransceiver) pdu;
					BindTransceiverResp resp = new BindTransceiverResp();
					resp.setSequenceNumber(bindReq.getSequenceNumber());

					if (conn.getSystemId().equals(bindReq.getSystemId())
							&& conn.getPassword().equals(bindReq.getPassword())) {
						// A second bind while the first client is still connected gets status 5;
						// wrong credentials get status 13.
						if (!isClientConnected()) {
							resp.setCommandStatus(0L);
							client = session;
							logger.info("Client is now connected", client);
							new Thread(session, "Client id=" + conn.getId()).start();
						} else {
							logger.info("Client is already connected", client);
							resp.setCommandStatus(5L);
						}
					} else {
						logger.info("Wrong password={} or systemid={}", bindReq.getPassword(), bindReq.getSystemId());
						resp.setCommandStatus(13L);
					}
					session.send(resp);
				} else if (pdu != null) {
					logger.info("Wrong request {}, {}", pdu, session);
					GenericNack resp = new GenericNack();
					resp.setSequenceNumber(pdu.getSequenceNumber());
					session.send(resp);
				}
				// Any socket that did not become the client is closed, whether it was rejected,
				// nacked or sent nothing. The bound socket stays open for its session.
				if (client != session) {
					accepted.close();
				}
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				logger.error("error occured", e);
				// Stopping here ends the loop. When `stop` closes the socket, the blocked accept
				// also fails into this path, but that second `stop` does nothing because `running`
				// is already false.
				stop();
			}
		}
	}

	public void stop() {
		// compareAndSet lets the shutdown run only once, even though both callers and the accept
		// loop's catch may invoke it.
		if (running.compareAndSet(true, false)) {
			if (enqLinkTask != null) {
				// cancel(false) lets a send already in progress finish rather than interrupting
				// it.
				enqLinkTask.cancel(false);
			}

			if (deliverSmTask != null) {
				deliverSmTask.cancel(false);
			}
			if (client != null) {
				client.close();
			}
			try {
				socket.close();
			} catch (Exception e) {
				logger.error("error occured", e);
			}
			logger.info("{} with {} stopped.", getClass().getSimpleName(), conn);
		}
	}

	public void send(Pdu pdu) {
		// Requires a non-null `client`; the scheduled callers check `isClientConnected` first.
		client.send(pdu);
	}

	public boolean isClientConnected() {
		return client != null && client.isConnected();
	}

	public Connection getConnection() {
		return conn;
	}

	public boolean isRunning() {
		return running.get();
	}

}
