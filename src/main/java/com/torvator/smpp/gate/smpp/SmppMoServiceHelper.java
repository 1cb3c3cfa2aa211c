/*
 * Moves incoming DeliverSm PDUs through a per-connection JMS queue and turns each dequeued one
 * into an MoRequest. init must run before start: it opens a direct connection, a producer and a
 * consumer on the queue, and start and stop then switch that connection on and off. The listener
 * parses the addresses, the concatenation UDH, the text and the optional TLVs, and uses a
 * MultiMoMerger to hold multipart messages until they are complete. Each finished request goes
 * first to the SMSC manager, and to the JMS MO manager only when no SmscService takes it. On
 * failure, every PDU involved is passed to CommonJMSService.handleException.
 */
package com.torvator.smpp.gate.smpp;

import com.torvator.smpp.gate.jms.JmsMoServiceManager;
import com.torvator.smpp.gate.jms.JmsWrapper;
import com.torvator.smpp.gate.jms.impl.CommonJMSService;
import com.torvator.smpp.gate.jms.impl.JmsMtService;
import com.torvator.smpp.gate.jms.mo.MoRequest;
import com.torvator.smpp.gate.jms.mo.MoRequestPart;
import com.torvator.smpp.gate.jms.mo.MultiMoMerger;
import com.torvator.smpp.gate.smpp.impl.WrongFormatException;
import com.torvator.smpp.gate.smsc.SmscServiceManager;
import com.torvator.smpp.gate.smsc.impl.SmscService;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.XmlConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.tlv.Tlv;
import org.bulatnig.smpp.util.ByteBuffer;
import org.jsmpp.util.HexUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmppMoServiceHelper {
	private Logger logger = LoggerFactory.getLogger(getClass().getName());
	
	private final JmsMoServiceManager moManager;
	private final SmscServiceManager smscManager;
	private final SmppService smppService;

	private final String moQueue;

	private final JmsWrapper broker;
	private final DbConfig dbConfig;
	/**
	 * Guards start and stop so that a repeated call only logs a warning instead of starting or
	 * stopping the connection twice.
	 */
	private final AtomicBoolean running = new AtomicBoolean();

	private static final String ASCII_CHARSET_NAME = "ASCII";
	private static final String UCS2_CHARSET_NAME = "UTF-16BE";

	private final String connectionName;

	private final MoQueueMessageListener listener;
	
	public SmppMoServiceHelper(final DbConfig dbConfig,
			final XmlConfig config, 
			final SmppService smppService, 
			final JmsMoServiceManager manager, 
			final SmscServiceManager smscManager, 
			final JmsWrapper broker) throws JMSException {

		this.dbConfig = dbConfig;
		this.broker = broker;
		this.smppService = smppService;
		this.moManager = manager;
		this.smscManager = smscManager;
		// For a settings name "abc" the queue is "smpp_abc_mo" and the connection is "abc_mo";
		// producer and consumer both use this one queue.
		this.moQueue = "smpp_" + this.smppService.getSettings().getName() + "_mo";
		this.connectionName = this.smppService.getSettings().getName() + "_mo";

		// Built in the constructor, so the listener and its merger exist before init registers it
		// as the consumer.
		this.listener = new MoQueueMessageListener();
	}
	
	/**
	 * Call once before start; all three objects share the connection named by connectionName.
	 */
	public void init() throws JMSException {
		this.broker.createDirectConnection(connectionName);
		this.broker.createProducer(connectionName, moQueue);
		this.broker.createConsumer(connectionName, moQueue, this.listener);
	}
	
	public void start() throws JMSException {
		// compareAndSet lets only one of several concurrent start calls reach startConnection.
		if (this.running.compareAndSet(false, true)) {
			this.broker.startConnection(this.connectionName);
		} else {
			logger.warn("{} {}, already started", getClass().getSimpleName(), this.connectionName);
		}		
	}
	
	public void stop() throws JMSException {
		if (this.running.compareAndSet(true, false)) {
			this.broker.stopConnection(this.connectionName);
		} else {
			logger.warn("{} {}, already stopped", getClass().getSimpleName(), this.connectionName);
		}		
	}

	public void close() {
		try {
			// Errors are logged and not rethrown, so the close message below is always logged.
			this.broker.closeConnection(connectionName);
		} catch (Exception e) {
			logger.error("error occured", e);
		}
		
		logger.info("SmppMoServiceHelper for {} closed.", this.smppService);
	}
	
	public void sendToMoQueue(final DeliverSm deliverSm) throws JMSException {
		// The PDU is consumed asynchronously by MoQueueMessageListener once the connection is
		// started.
		this.broker.sendJms(this.moQueue, deliverSm);
	}
	
	/**
	 * Inner class so it can read the outer services; its merger keeps message parts between
	 * onMessage calls.
	 */
	public class MoQueueMessageListener implements MessageListener {
		private final MultiMoMerger merger;
		
		public MoQueueMessageListener() {
			this.merger = new MultiMoMerger(dbConfig);
		}

		public void onMessage(Message msg) {
			// Non-object messages, and payloads that are not DeliverSm, are dropped without
			// logging an error.
			if (msg instanceof ObjectMessage) {
				DeliverSm deliverSm = null;
				MoRequest moRequest = null;
				try {
					MDC.put("MOML-" + smppService.getSettings().getName());
					
					ObjectMessage objectMessage = ObjectMessage.class.cast(msg);
					final Object payload = objectMessage.getObject();
					logger.debug("{} dequeued.", payload);
					if (payload instanceof DeliverSm) {
						deliverSm = (DeliverSm) payload;
						long createTime = broker.getMessageDate(msg);
						moRequest = toMoRequest(deliverSm, createTime);
						// A null result means a multipart part is still waiting for its siblings,
						// so nothing is dispatched yet.
						if (moRequest != null) {
							final SmscService service = smscManager.process(moRequest, smppService);
							// The JMS MO manager is the fallback, used only when no SmscService
							// claimed the request.
							if (service == null) {
								moManager.process(moRequest, createTime, smppService);
							}
						}
					}
				} catch (JMSException | PduException | IOException | WrongFormatException | RuntimeException e) {
					// WrongFormatException is logged without a stack trace; every other failure is
					// logged with one.
					if (e instanceof WrongFormatException) {
						logger.error(e.getMessage());
					} else
						logger.error("error occured", e);
					// moRequest is set only after toMoRequest returns, so a parse failure handles
					// just the dequeued PDU, while a later failure handles every part collected in
					// deliverSms, including merged ones.
					if (moRequest != null) {
						for (DeliverSm part : moRequest.deliverSms) {
							CommonJMSService.handleException(part, smppService);
						}
					} else if (deliverSm != null) {
						CommonJMSService.handleException(deliverSm, smppService);
					}
				}
			}
		}

		private MoRequest toMoRequest(final DeliverSm deliverSm, long createTime) throws PduException, WrongFormatException {
			// Delivery reports raise IllegalArgumentException, which onMessage catches as a
			// RuntimeException.
			if (SmppService.EC_DELIVERY_REP == deliverSm.getEsmClass()) {
				// delivery reports are not handled as MO requests
				throw new IllegalArgumentException("Wrong esmClass received: " + deliverSm);
			} else {
				// A "#" separates an optional TID. With dest "12345#77" the destination is "12345"
				// and tid "77" (TID_IN_DEST); if source is also "555#88", the source wins: tid
				// "88", TID_IN_SOURCE.
				String[] destAddr = deliverSm.getDestinationAddr().split("#");
				String[] sourceAddr = deliverSm.getSourceAddr().split("#");
				String destination;
				String tid = null;
				int tidPosition = JmsMtService.TID_IN_DEST;
				long source;
				if (destAddr.length > 1) { // destination has format PHONENUM#TID, extracting PHONENUM
					destination = destAddr[0];
					tid = destAddr[1];
					tidPosition = JmsMtService.TID_IN_DEST;
				} else {
					destination = destAddr[0];
				}
				if (sourceAddr.length > 1) {
					// A non-numeric source throws NumberFormatException, which reaches onMessage's
					// RuntimeException handler.
					source = Long.parseLong(sourceAddr[0]);
					tid = sourceAddr[1];
					tidPosition = JmsMtService.TID_IN_SOURCE;
				} else {
					source = Long.parseLong(sourceAddr[0]);
				}
				// source is a long, destination is a string
				Date receivedDate = new Date(createTime);
				MoRequest moRequest;
				
				String callbackNum = null;
				String text = null;
				Integer moSequenceId = null;
				Byte moTotalCount = null;
				Byte moIndex = null;
				
				try {
					ByteBuffer bb = new ByteBuffer(deliverSm.getShortMessage());
					// An exact comparison with EC_UDH, so an esm_class with other bits set as well
					// is not parsed as UDH.
					if(deliverSm.getEsmClass() == SmppService.EC_UDH) {
						int len = bb.removeByte();
						// Only the SMS concatenation header is accepted: header length 5, IEI 0,
						// IEI length 3, then reference, total and index. For example, 05 00 03 2A
						// 02 01 gives sequence id 42, total 2 and index 1.
						if((len != 5) || (bb.removeByte() != 0) || (bb.removeByte() != 3)) {
							throw new WrongFormatException("UDH contains not concatable message." + deliverSm + " IGNORED!!!");	
						}
						moSequenceId = bb.removeByte();
						moTotalCount = (byte) bb.removeByte();
						if(moTotalCount < 1) {
							throw new PduException("Wrong total count=" + moTotalCount + " of parted messages received. IGNORED!!!");
						}
						moIndex = (byte)bb.removeByte();
						logger.debug("Parted MoRequest detected seq_num={}, mo_seq_id={}, total_count={}, index={}.", 
								deliverSm.getSequenceNumber(), moSequenceId, moTotalCount, moIndex);
					}
					
					// Data coding 8 is decoded as UTF-16BE and every other value as ASCII. TLV
					// 1060 (message_payload) takes precedence over short_message.
					if(deliverSm.getDataCoding() == 8) {
						Tlv tlv; 
						if((deliverSm.tlvs != null) && ((tlv = deliverSm.tlvs.get(1060)) != null)) {
							text = new String(tlv.getValue(), UCS2_CHARSET_NAME);
						}
						else {
							text = new String(bb.array(), UCS2_CHARSET_NAME);
						}
					}
					else {
						Tlv tlv; 
						if((deliverSm.tlvs != null) && ((tlv = deliverSm.tlvs.get(1060)) != null)) {
							text = new String(tlv.getValue(), ASCII_CHARSET_NAME);
						}
						else {
							text = new String(bb.array(), ASCII_CHARSET_NAME);
						}
					}
				} catch (UnsupportedEncodingException e) {
					// Reports the raw short_message in hex, so the undecodable bytes appear in the
					// log.
					throw new WrongFormatException("Cannot convert short_message=" 
							+ HexUtil.conventBytesToHexString(deliverSm.getShortMessage()) 
							+ " to text, seq_num=" + deliverSm.getSequenceNumber());
				}
				
				Tlv tlv;
				// Each optional TLV (897 callback_num, 515 dest_subaddress, 514 source_subaddress,
				// 522 source_port) is decoded on its own. A bad value logs an error and leaves
				// only that field null.
				if((deliverSm.tlvs != null) && ((tlv = deliverSm.tlvs.get(897)) != null)) {
					ByteBuffer bb = new ByteBuffer(tlv.getValue());
					try {
						logger.trace("callback_num={} defined for seq_num={}", logger.isTraceEnabled() ? HexUtil.conventBytesToHexString(tlv.getValue()) : "", deliverSm.getSequenceNumber());
						callbackNum = bb.removeString(tlv.getValue().length);
					} catch (Exception e) {
						logger.error("Invalid defenition for callback_num tvl value={}.", HexUtil.conventBytesToHexString(tlv.getValue()), e);
					}
				} else {
					logger.trace("callback_num tlv not found");
				}
				
				String destSubaddress = null;
				Tlv destSubaddrTlv;
				if((deliverSm.tlvs != null) && ((destSubaddrTlv = deliverSm.tlvs.get(515)) != null)) {
					ByteBuffer bb = new ByteBuffer(destSubaddrTlv.getValue());
					try {
						logger.trace("dest_subaddr={} for seq_num={}", logger.isTraceEnabled() ? HexUtil.conventBytesToHexString(destSubaddrTlv.getValue()) : "", deliverSm.getSequenceNumber());
						destSubaddress = bb.removeString(destSubaddrTlv.getValue().length);
					} catch (Exception e) {
						logger.error("Invalid defenition for dest_subaddress tvl value={}.", HexUtil.conventBytesToHexString(destSubaddrTlv.getValue()), e);
					}
				} else {
					logger.trace("dest_subaddress tlv not found");
				}
				
				String sourceSubaddress = null;
				Tlv sourceSubaddrTlv;
				if((deliverSm.tlvs != null) && ((sourceSubaddrTlv = deliverSm.tlvs.get(514)) != null)) {
					ByteBuffer bb = new ByteBuffer(sourceSubaddrTlv.getValue());
					try {
						logger.trace("source_subaddress={} for seq_num={}", logger.isTraceEnabled() ? HexUtil.conventBytesToHexString(sourceSubaddrTlv.getValue()) : "", deliverSm.getSequenceNumber());
						sourceSubaddress = bb.removeString(sourceSubaddrTlv.getValue().length);
					} catch (Exception e) {
						logger.error("Invalid defenition for source_subaddress tvl value={}.", HexUtil.conventBytesToHexString(sourceSubaddrTlv.getValue()), e);
					}
				} else {
					logger.trace("source_subaddress tlv not found");
				}
				
				Integer sourcePort = null;
				Tlv sourcePortTlv;
				if((deliverSm.tlvs != null) && ((sourcePortTlv = deliverSm.tlvs.get(522)) != null)) {
					ByteBuffer bb = new ByteBuffer(sourcePortTlv.getValue());
					try {
						logger.trace("source_port={} for seq_num={}", logger.isTraceEnabled() ? HexUtil.conventBytesToHexString(sourcePortTlv.getValue()) : "", deliverSm.getSequenceNumber());
						// source_port is read as a two-byte short and boxed into the Integer.
						sourcePort = bb.removeShort();
					} catch (Exception e) {
						logger.error("Invalid defenition for source_port tvl value={}.", HexUtil.conventBytesToHexString(sourcePortTlv.getValue()), e);
					}
				} else {
					logger.trace("source_subaddress tlv not found");
				}
				
				logger.debug("DeliverSm received: source_addr={}, dest_addr={}, short_message={}, source_addr_npi={}, callback_num={}, source_subaddress={}, dest_subaddress={}, seq_num={}",
						deliverSm.getSourceAddr(), deliverSm.getDestinationAddr(), HexUtil.conventBytesToHexString(deliverSm.getShortMessage()), 
						deliverSm.getSourceAddrNpi(), callbackNum, sourceSubaddress, destSubaddress, deliverSm.getSequenceNumber());
				
				moRequest = new MoRequest(source, destination, text, tid, tidPosition, receivedDate);
				moRequest.setCallbackNum(callbackNum);
				moRequest.setDestSubAddress(destSubaddress);
				moRequest.setSourceSubAddress(sourceSubaddress);
				moRequest.setSourcePort(sourcePort);
				// An insertion-ordered set that starts with this PDU; merging gathers every part's
				// PDUs here for error handling.
				moRequest.deliverSms = new  LinkedHashSet<>();
				moRequest.deliverSms.add(deliverSm);
				// Only UDH messages set moSequenceId, so single-part messages bypass the merger.
				if(moSequenceId != null) {
					MoRequestPart moRequestPart = new MoRequestPart(moRequest, moSequenceId, moIndex, moTotalCount);
					// Returns false until every index of this sequence id is registered; the call
					// that completes the set merges all parts into one request.
					if(!merger.registerMoRequestPart(moRequestPart)) {
						logger.debug("MoRequest with sequenceNumber={} is a part of sequence, but not all parts available yet.", 
								moRequest.getSequenceNumber());
						return null;
					} else {
						moRequest = merger.mergeMoRequests(moSequenceId);
						
						logger.debug("MoRequest with sequenceNumber={} merged successefully with other parted MoRequests.", 
								moRequest.getSequenceNumber());
					}
				}
				return moRequest;
			}
		}
	}
}
