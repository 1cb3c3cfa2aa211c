/*
 * Follows each outgoing SMPP submit from the SMSC's answers to a stored final status and a JMS
 * response. Answers arrive on a per-connection response queue and are matched by sequence number
 * or messageId. Matching looks first in two in-memory caches and then in two persistent databases
 * (submitSmCache, deliverSmCache). A finished item goes to the final queue, where
 * handle(MtCachedItem) derives state, error text and done date, updates the MT or charge row and
 * replies through the owning JmsMtService. Receipts with no match, and items whose database update
 * failed, are parked on a delayed queue that a scheduled task replays until earlyReceiptTtl runs
 * out. Call init before start, and close at the end.
 */
package com.torvator.smpp.gate.smpp;

import com.torvator.data.SmppGateStatuses;
import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.db.dao.ChargeDao;
import com.torvator.smpp.gate.db.dao.MtDao;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.jms.JmsWrapper;
import com.torvator.smpp.gate.jms.ResponsePair;
import com.torvator.smpp.gate.jms.charge.ChargeResponse;
import com.torvator.smpp.gate.jms.impl.JmsMtService;
import com.torvator.smpp.gate.jms.mt.MtResponse;
import com.torvator.smpp.gate.smpp.impl.CachedRequest;
import com.torvator.smpp.gate.smpp.impl.QuerySender;
import com.torvator.smpp.gate.smpp.impl.SmppServiceImpl;
import com.torvator.smpp.gate.smpp.impl.cache.MtCacheCleaner;
import com.torvator.smpp.gate.smpp.impl.cache.MtCachedItem;
import com.torvator.smpp.gate.util.Cache;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.XmlConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.AbstractPdu;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.bulatnig.smpp.pdu.impl.QuerySmResp;
import org.bulatnig.smpp.pdu.impl.SmscDeliveryReceipt;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;
import org.bulatnig.smpp.pdu.tlv.Tlv;
import org.bulatnig.smpp.util.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmppMtServiceHelper {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final MtDao mtDao;
	private final ChargeDao chargeDao;
	private final SmppServiceImpl smppService;
	private final JmsMtServiceManager jmsServiceManager;
	/**
	 * SimpleDateFormat is not thread-safe, so handle(MtCachedItem) parses under a lock on this
	 * instance; the pattern is the minute-precision done date in a text receipt.
	 */
	private final SimpleDateFormat doneDateFormat = new SimpleDateFormat("yyMMddHHmm");
	/**
	 * Used on only the first 12 characters of a QuerySmResp final date, which is the
	 * seconds-precision part.
	 */
	private final SimpleDateFormat finalDateFormat = new SimpleDateFormat("yyMMddHHmmss");
	private final String submitSmCache;
	private final String deliverSmCache;
	private final String responseQueue;
	private final String delayedQueue;
	private final String finalQueue;
	private final JmsWrapper broker;
	private final DbWrapper cache;
	/**
	 * Sequence number to pending request for submits tracked in memory; it starts at 600000 (ten
	 * minutes in ms) and onUpdate resets it from smsc.mt.response-timeout.
	 */
	private final Cache<Long, CachedRequest> smscRequests = new Cache<Long, CachedRequest>(600000L);
	/**
	 * SMSC messageId to listener, filled by handle(SubmitSmResp) only when a receipt is wanted;
	 * receipts and query responses are matched here before the databases.
	 */
	private final Cache<String, SmppServiceListener> smscReceipts = new Cache<String, SmppServiceListener>(600000L);
	private Future qsFuture;
	private Future clrFuture;
	/**
	 * Keyed by sequence number, so adding a PDU with the same number replaces the older one;
	 * concurrent because ResendTask iterates on the executor thread while other threads add.
	 */
	private final Map<Long, AbstractPdu> resends = new ConcurrentHashMap<Long, AbstractPdu>();
	/**
	 * Lets start and stop act only on a real state change; ResendTask also reads it and skips work
	 * while stopped.
	 */
	private final AtomicBoolean running = new AtomicBoolean();
	private final String connectionName;
	/**
	 * Volatile because the config update callback writes it and DelayedQueueTask reads it on
	 * another thread.
	 */
	private volatile long earlyReceiptTtl = 600000;
	private final DbConfig dbConfig;
	private final ConfigUpdateTask configUpdateTask;
	private final XmlConfig config;
	private final QuerySender sender;
	private final MtCacheCleaner cleaner;
	private Future resendTask;
	private Future delayedTask;

	/**
	 * One thread runs both ResendTask and DelayedQueueTask, so the two never overlap.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	public SmppMtServiceHelper(DbConfig dbConfig, XmlConfig config, MtDao mtDao, ChargeDao chargeDao, 
			JmsMtServiceManager jmsServiceManager, SmppServiceImpl smppService, JmsWrapper broker, DbWrapper cache, QuerySender sender,
			MtCacheCleaner cleaner) throws JMSException {
		this.mtDao = mtDao;
		this.chargeDao = chargeDao;
		this.smppService = smppService;
		this.jmsServiceManager = jmsServiceManager;
		// Every name comes from the settings name; for a connection named abc this gives
		// submitSm-abc.db, deliverSm-abc.db, smpp_abc_in, smpp_abc_out and smpp_abc_delayed.
		this.submitSmCache = "submitSm-" + smppService.getSettings().getName() + ".db";
		this.deliverSmCache = "deliverSm-" + smppService.getSettings().getName() + ".db";
		this.responseQueue = "smpp_" + smppService.getSettings().getName() + "_in";
		this.finalQueue = "smpp_" + smppService.getSettings().getName() + "_out";
		this.delayedQueue = "smpp_" + smppService.getSettings().getName() + "_delayed";
		this.broker = broker;
		this.cache = cache;
		this.dbConfig = dbConfig;
		connectionName = smppService.getSettings().getName() + "_mt";
	    // Registered with dbConfig and removed in close; reads the three timeouts as long
	    // millisecond values.
	    configUpdateTask = new ConfigUpdateTask() {
            @Override public void onUpdate(DbConfig dbConfig) {
                earlyReceiptTtl = Long.parseLong(dbConfig.getItem("mt.early-receipt-ttl").getValue());
                smscReceipts.setMaxTimeToLive(Long.parseLong(dbConfig.getItem("smsc.mt.tx-ttl").getValue()));
                smscRequests.setMaxTimeToLive(Long.parseLong(dbConfig.getItem("smsc.mt.response-timeout").getValue()));
            }
        };
        dbConfig.addTask(configUpdateTask);
        this.config = config;
        this.sender = sender;
        this.cleaner = cleaner;
	}

	/**
	 * Must run once before start: the databases, producers and consumers have to exist before the
	 * tasks that use them. The delayed queue consumer has no listener because DelayedQueueTask
	 * polls it. Both scheduled tasks first run after 60000 ms.
	 */
	public void init() throws JMSException {
		cache.createDatabase(submitSmCache);
		cache.createDatabase(deliverSmCache);
		broker.createDirectConnection(connectionName);
		broker.createProducer(connectionName, delayedQueue);
		broker.createProducer(connectionName, responseQueue);
		broker.createProducer(connectionName, finalQueue);
		broker.createConsumer(connectionName, delayedQueue);
		broker.createConsumer(connectionName, responseQueue, new ResponseQueueMessageListener());
		broker.createConsumer(connectionName, finalQueue, new FinalQueueMessageListener());
		qsFuture = sender.start(sender.new QuerySenderTask(smppService, deliverSmCache));
		clrFuture = cleaner.start(cleaner.new MtCacheCleanerTask(smppService, submitSmCache));
		resendTask = executor.scheduleAtFixedRate(new ResendTask(), 60000, config.getLong("mt.resend-period"), TimeUnit.MILLISECONDS);
		delayedTask = executor.scheduleAtFixedRate(new DelayedQueueTask(), 60000, config.getLong("mt.early-receipt-retry-period"), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Only starts JMS delivery on the connection; a second call without a stop just logs a
	 * warning.
	 */
	public void start() throws JMSException {
		if (running.compareAndSet(false, true)) {
			broker.startConnection(connectionName);
		} else {
			logger.warn("{} {}, already started", getClass().getSimpleName(), connectionName);
		}
	}

	public void stop() throws JMSException {
		if (running.compareAndSet(true, false)) {
			broker.stopConnection(connectionName);
		} else {
			logger.warn("{} {}, already stopped", getClass().getSimpleName(), connectionName);
		}
	}

	/**
	 * Drains the delayed queue on each run. An entry older than earlyReceiptTtl, counted from its
	 * broker message date, is dropped. Otherwise an MtCachedItem goes back to the final queue and
	 * anything else back to the response queue. For example, with a ttl of 600000 a message dated
	 * eleven minutes ago is dropped.
	 */
	public class DelayedQueueTask implements Runnable {
		@Override public void run() {
			MDC.put("SmppMtServiceHelper_" + smppService.getSettings().getId());
			try {
				logger.trace("Delayed queue task started.");
				int count = 0;
				try {
					Message msg;
					// Runs until consumeNext returns null; count includes only ObjectMessages.
					while((msg = broker.consumeNext(delayedQueue)) != null) {
						if (msg instanceof ObjectMessage) {
							count++;
							Serializable o = ObjectMessage.class.cast(msg).getObject();
							long date = broker.getMessageDate(msg);
							if (System.currentTimeMillis() - date > earlyReceiptTtl) {
								logger.warn("{} is received but no SubmitSmResp in cache within {} ms. Ignored.", o, earlyReceiptTtl);
							} else {
								// The original date is passed on, so the message's age keeps
								// growing across round trips and the ttl check finally ends the
								// retries.
								broker.resendJms(o instanceof MtCachedItem ? finalQueue : responseQueue, o, date);
							}
						}
					}
				} catch (JMSException | RuntimeException e) {
					logger.error("error occured", e);
				}
				logger.trace("Delayed queue task finished with count={}.", count);
			} finally {
				MDC.remove();
			}
		}
	}

	/**
	 * Retries every parked PDU while running. An entry is removed only when send returns true, so
	 * failures stay for the next period. A PduException from one PDU stops the loop for the rest
	 * of this run.
	 */
	public class ResendTask implements Runnable {
		@Override public void run() {
			MDC.put("SmppMtServiceHelper_" + smppService.getSettings().getId());
			try {
				if (running.get()) {
					logger.trace("Resend task started.");
					for(Iterator<Map.Entry<Long, AbstractPdu>> it = resends.entrySet().iterator(); it.hasNext();) {
						AbstractPdu pdu = it.next().getValue();
						if (smppService.send(pdu, null)) {
							it.remove();
							logger.info("{} successfully resended.", pdu);
						}
					}
					logger.trace("Resend task finished with size={}.", resends.size());
				} else {
					logger.trace("Resend task stopped.");
				}
			} catch (PduException | RuntimeException e) {
				logger.error("error occured", e);
			} finally {
				MDC.remove();
			}
		}
	}

	/**
	 * Checks the in-memory requests first, then the persisted submitSmCache. A match in memory
	 * registers its listener for the receipt and then always notifies it. A persisted item with an
	 * ok status, a real messageId and a wanted receipt moves to deliverSmCache under that
	 * messageId; every other persisted case ends the transaction at once.
	 */
	public void handle(SubmitSmResp submitSmResp) throws JMSException {
		// Removing on lookup means a second response with the same sequence number falls through
		// to the database path.
		CachedRequest cachedRequest = smscRequests.remove(submitSmResp.getSequenceNumber());
		if (cachedRequest != null) {
			logger.trace("{} for {} is cached.", submitSmResp, cachedRequest);
			if (submitSmResp.getCommandStatus() == 0) {	//ok
				String messageId = submitSmResp.getMessageId();
				if (!"0".equals(messageId)) {
					if (cachedRequest.isResponseRequired()) {
						logger.trace("MTResponse is required for {}.", submitSmResp);
						smscReceipts.put(messageId, cachedRequest.getListener());
					} else {
						logger.trace("MTResponse NOT required for {}.", submitSmResp);
					}
				} else {
					logger.debug("messageId=0 for {}", submitSmResp);
				}
			}
			// Reached for error statuses too, so the listener also learns of failed submits.
			if (cachedRequest.getListener() != null) {
				cachedRequest.getListener().process(submitSmResp, smppService);
			}
		} else {
			MtCachedItem item = (MtCachedItem)cache.removeEntry(submitSmCache, submitSmResp.getSequenceNumber());
			if (item != null) {
				logger.trace("{} for {} is persisted.", submitSmResp, item);
				item.setSubmitSmResp(submitSmResp);
				if (submitSmResp.getCommandStatus() == 0) {	//ok
					String messageId = submitSmResp.getMessageId();
					if (!"0".equals(messageId)) {
						if (item.isResponseRequired()) {
							logger.trace("MTResponse is required for {}.", submitSmResp);
							cache.putEntry(deliverSmCache, messageId, item);
						} else {
							logger.trace("MTResponse is NOT required for {}.", submitSmResp);
							endTx(item);
						}
					} else {
						logger.trace("{} has messageId==0.", submitSmResp);
						endTx(item);
					}
				} else {	//sumbitSm error!
					logger.trace("{} has CommandStatus<>0", submitSmResp);
					endTx(item);
				}
			} else {
				// Neither store knows the sequence number, so the response is only logged.
				logger.error("No SubmitSm registered in cache {} for {}", submitSmCache, submitSmResp);
			}
		}
	}

	/**
	 * The time stamp is read later as the transaction end in the database update; the item comes
	 * back through FinalQueueMessageListener.
	 */
	public void endTx(MtCachedItem item) throws JMSException {
		item.setTxEnd(new Date());
		broker.sendJms(finalQueue, item);
	}

	/**
	 * Accepts only delivery receipts. A memory listener wins over the persisted item. With
	 * neither, the receipt is parked on the delayed queue with its original date, so
	 * DelayedQueueTask retries it until earlyReceiptTtl.
	 */
	public void handle(DeliverSm deliverSm, Message msg) throws JMSException {
		if (SmppService.EC_DELIVERY_REP == deliverSm.getEsmClass()) {	//deliver receipt
			SmppServiceListener listener = smscReceipts.remove(deliverSm.getMessageId());
			if (listener != null) {
				logger.trace("{} for {} is cached.", deliverSm, listener);
				listener.process(deliverSm, smppService);
			} else {
				MtCachedItem item = (MtCachedItem)cache.removeEntry(deliverSmCache, deliverSm.getMessageId());
				if (item == null) {
					logger.info(" {} for messageId={}. Sent back to {}. {}", deliverSmCache, deliverSm.getMessageId(), delayedQueue, deliverSm);
					long date = broker.getMessageDate(msg);
					broker.resendJms(delayedQueue, deliverSm, date);
				} else {
					logger.trace("{} for {} is persisted.", deliverSm, item);
					item.setDeliverSm(deliverSm);
					endTx(item);
					// The DeliverSmResp is sent only on the persisted path and reuses the
					// receipt's sequence number.
					DeliverSmResp deliverSmResp = new DeliverSmResp();
					deliverSmResp.setSequenceNumber(deliverSm.getSequenceNumber());
					try {
						smppService.send(deliverSmResp, null);
					} catch (PduException e) {
						logger.error("error occured.", e);
					}
				}
			}
		} else {
			logger.error("wrong type {} of DeliverSm detected in queue {}", deliverSm, responseQueue);
		}
	}

	/**
	 * A state of 1 counts as still en route and changes nothing; any other state finishes the
	 * persisted item. Unlike a receipt, a response with no persisted item is only logged, not
	 * parked.
	 */
	public void handle(QuerySmResp querySmResp) throws JMSException {
		SmppServiceListener listener = smscReceipts.remove(querySmResp.getMessageId());
		if (listener != null) {
			logger.trace("{} for {} is cached.", querySmResp, listener);
			listener.process(querySmResp, smppService);
		} else {
			if (querySmResp.getMessageState() != 1) {	//not en route: final state
				String messageId = querySmResp.getMessageId();
				MtCachedItem item = (MtCachedItem)cache.removeEntry(deliverSmCache, messageId);
				if (item == null) {
					logger.info("No SubmitSmResp registered in persistance {} for messageId={}. Turn it back.", deliverSmCache, messageId);
				} else {
					logger.trace("{} for {} is persisted.", querySmResp, item);
					item.setQuerySmResp(querySmResp);
					endTx(item);
				}
			} else {
				logger.trace("messageId={} is still ENROUTE.", querySmResp.getMessageId());
			}
		}
	}

	/**
	 * Receipt data is used in this order: text DeliverSm, then the DeliverSm TLV, then
	 * QuerySmResp, and otherwise ERROR with NO_RECEIPT. The result then goes to the charge or MT
	 * row.
	 */
	public void handle(MtCachedItem item) {
		String messageId;
		Long state;
		String errorText;
		// Stays the current time whenever a date is absent or fails to parse.
		Date doneDate = new Date();

		if (item.getSubmitSmResp() != null) {
			long commandStatus = item.getSubmitSmResp().getCommandStatus();
			if (0 == commandStatus) {	//submit not null and ok
				if (!"0".equals(item.getSubmitSmResp().getMessageId())) {	//messageId -- ok!
					messageId = item.getSubmitSmResp().getMessageId();
					if (item.isResponseRequired()) {
						if (item.getDeliverSm() != null) {	//receipt was received
							byte[] shortMessage = item.getDeliverSm().getShortMessage();
							if (shortMessage != null && shortMessage.length != 0) {		//text receipt
								SmscDeliveryReceipt sdr = new SmscDeliveryReceipt(shortMessage);
								state = JmsMtService.statusToState(sdr.getStat());
								// Error text is the raw stat string only when it does not map to
								// OK.
								errorText = (!SmppGateStatuses.OK.equals(state)) ? sdr.getStat() : null;
								try {
									synchronized (doneDateFormat) {
										doneDate = doneDateFormat.parse(sdr.getDoneDate());
									}
								} catch (Exception e) {
									logger.error("error occured. {}", item.getDeliverSm(), e);
								}
							} else {	//no text receipt: figure out status from the message_state TLV
								try {
									// Takes the first byte of the TLV with tag 0x0427; a missing
									// TLV throws inside the try and gives ERROR with "receipt
									// wrong format".
									Tlv tlv = item.getDeliverSm().tlvs.get(0x0427);
									ByteBuffer bb = new ByteBuffer(tlv.getValue());
									int messageState = bb.removeByte();
									Object[] res = JmsMtService.retriveStatus(messageState);
									state = (Long)res[0];	//figure out status
									errorText = (String)res[1];
									doneDate = new Date();
								} catch (Exception e) {
									state = SmppGateStatuses.ERROR;
									errorText = "receipt wrong format";
									logger.error("error occured. {}", item.getDeliverSm(), e);
								}
							}
						} else if (item.getQuerySmResp() != null) {
							Object[] res = JmsMtService.retriveStatus(item.getQuerySmResp().getMessageState());
							state = (Long)res[0];	//figure out status
							errorText = (String)res[1];
							String finalDate = item.getQuerySmResp().getFinalDate();
							try {
								synchronized (finalDateFormat) {
									// Only 12 characters are parsed; a final date shorter than
									// that throws, is logged, and leaves doneDate at now.
									doneDate = (finalDate != null) ? finalDateFormat.parse(finalDate.substring(0, 12)) : new Date();
								}
							} catch (Exception e) {
								logger.error("error occured", e);
							}
						} else {
							state = SmppGateStatuses.ERROR;
							errorText = "NO_RECEIPT";
							logger.warn("{} contains no DeliverSm or QuerySmResp", item);
						}
					} else {
						state = SmppGateStatuses.OK;
						errorText = null;
					}
				} else {	//messageId==0 and status==0
					// A zero messageId with an ok status is stored as a null messageId.
					messageId = null;
					state = JmsMtService.submitSmErrorToState(commandStatus);
					errorText = "messageId=0";
					logger.debug("messageId=0 detected. {}", item.getSubmitSmResp());
				}
			} else {	//no ok status
				logger.debug("CommandStatus<>0 detected. {}", item.getSubmitSmResp());
				messageId = item.getSubmitSmResp().getMessageId();
				state = JmsMtService.submitSmErrorToState(commandStatus);
				// The numeric status itself becomes the error text; a status of 8 gives "8".
				errorText = String.valueOf(commandStatus);
			}
		} else {	//no response
			logger.error("{} contains no SubmitSmResp.", item);
			// Without a SubmitSmResp the item is dropped with no database update.
			return;
		}

		try {
			// Charges reply only when a response is required; MT rows always try to reply, and
			// updateMt gets the flag instead. A failed lookup or send marks the row with
			// responseSentFailed.
			if (item.isCharge()) {
				ResponsePair resp = chargeDao.updateCharge(item.getId(), messageId, state, errorText, doneDate, item.getTxEnd());
				logger.trace("Charge id={} updated. messageId={}, {}", item.getId(), messageId, resp.getResponse());
				if (item.isResponseRequired()) {
					try {
						JmsMtService service = jmsServiceManager.get(resp.getJmsId());
						if (service == null) {
							throw new IllegalStateException("no active jms service found for jms_id=" + resp.getJmsId());
						}
						service.sendResponseToJms((ChargeResponse)resp.getResponse());
					} catch (Exception e) {
						logger.warn("error occured. {}, {}", item, resp, e);
						chargeDao.responseSentFailed(item.getId());
					}
				}
			} else {
				ResponsePair resp = mtDao.updateMt(item.getId(), messageId, state, errorText, doneDate, item.isResponseRequired(), item.getTxEnd());
				logger.trace("Mts id={} updated. messageId={}, {}, respReq={}", item.getId(), messageId, resp.getResponse(), item.isResponseRequired());
				try {
					JmsMtService service = jmsServiceManager.get(resp.getJmsId());
					if (service == null) {
						throw new IllegalStateException("no active jms service found for jms_id=" + resp.getJmsId());
					}
					service.sendResponseToJms((MtResponse)resp.getResponse());
				} catch (Exception e) {
					logger.warn("error occured. {}, {}", item, resp, e);
					mtDao.responseSentFailed(item.getId());
				}
			}
		} catch (SQLException e) {
			logger.error("error occured. {}", item, e);
			try {
				broker.sendJms(delayedQueue, item);	//back to the final queue at the next delayed queue task
			} catch (JMSException e1) {
				logger.error("error occured", e1);
			}
		}
	}
	
	/**
	 * The sender and cleaner futures are cancelled without interruption and the scheduled tasks
	 * with it. A JMS close error is logged, and the config task and both databases are still
	 * released.
	 */
	public void close() {
		if (qsFuture != null) qsFuture.cancel(false);
		if (clrFuture != null) clrFuture.cancel(false);
		if (resendTask != null) resendTask.cancel(true);
		if (delayedTask != null) delayedTask.cancel(true);
		executor.shutdownNow();
		try {
			broker.closeConnection(connectionName);
		} catch (JMSException e) {
			logger.error("error occured", e);
		}
		dbConfig.removeTask(configUpdateTask);
		cache.closeDatabase(submitSmCache);
		cache.closeDatabase(deliverSmCache);
		logger.info("SmppMtServiceHelper for {} closed.", smppService);
	}
	
	/**
	 * Returns true when every MtCachedItem in submitSmCache was created no later than the
	 * database's creation date, which includes an empty cache. The handler throws
	 * InterruptedException to stop at the first newer item.
	 */
	private boolean isSubmitSmCacheEmpty() {
		final AtomicBoolean isReady = new AtomicBoolean(true);
		try {
			final long startDate = cache.getCreatedDate(submitSmCache).getTime();
			logger.trace("Checking all cache items in {} are older than date={}", submitSmCache, new Date(startDate));
			cache.iterate(submitSmCache, new DbWrapper.IterationHandler() {
				@Override public Object nextValue(Object value, AtomicBoolean replace) throws InterruptedException {
					if (value instanceof MtCachedItem) {
						if (((MtCachedItem)value).getCreated().getTime() > startDate) {
							isReady.set(false);
							throw new InterruptedException(value.toString() + " created after " + new Date(startDate));
						}
					}
					return value;
				}
			});
		} catch (InterruptedException | RuntimeException e) {
			logger.trace("submitSm cache iteration interrupted", e);
		}
		return isReady.get();
	}

	public void sendToResponseQueue(AbstractPdu pdu) throws JMSException {
		broker.sendJms(responseQueue, pdu);
	}

	public void putToSubmitSmCache(MtCachedItem cachedItem) {
		// Keyed by the submit_sm sequence number, the same key handle(SubmitSmResp) removes by.
		cache.putEntry(submitSmCache, cachedItem.getSubmitSm().getSequenceNumber(), cachedItem);
	}

	public void removeFromSubmitSmCache(MtCachedItem cachedItem) {
		cache.removeEntry(submitSmCache, cachedItem.getSubmitSm().getSequenceNumber());
	}

	public boolean isAlive() {
		// True while requests are pending in memory or the persisted cache holds items newer than
		// its creation date.
		return (!smscRequests.isEmpty()) || (!isSubmitSmCacheEmpty());
	}

	public void putToSmscCache(Pdu pdu, CachedRequest cachedRequest) {
		smscRequests.put(pdu.getSequenceNumber(), cachedRequest);
	}

	public void removeFromSmscCache(Pdu pdu) {
		smscRequests.remove(pdu.getSequenceNumber());
	}

	public void addToResend(AbstractPdu pdu) {
		// Only ResendTask takes entries out, once a send succeeds.
		resends.put(pdu.getSequenceNumber(), pdu);
		logger.info("{} added to resend later.", pdu);
	}

	/**
	 * Sends each response-queue object to the handle overload for its type; non-object messages
	 * are skipped.
	 */
	public class ResponseQueueMessageListener implements MessageListener {
		@Override public void onMessage(Message msg) {
			MDC.put("RQML-" + smppService.getSettings().getName());
			if (msg instanceof ObjectMessage) {
				try {
					Object o = ObjectMessage.class.cast(msg).getObject();
					logger.debug("{} dequeued.", o);
					if (o instanceof SubmitSmResp) {
						SubmitSmResp submitSmResp = SubmitSmResp.class.cast(o);
						handle(submitSmResp);
					} else if (o instanceof DeliverSm) {
						DeliverSm deliverSm = (DeliverSm)o;
						handle(deliverSm, msg);
					} else if (o instanceof QuerySmResp) {
						QuerySmResp querySmResp = QuerySmResp.class.cast(o);
						handle(querySmResp);
					} else {
						logger.error("wrong type {} of Object detected in queue {}", o, responseQueue);
					}
				} catch (JMSException e) {
					logger.error("error occured for {}", msg, e);
				}
			}
			MDC.remove();
		}
	}

	/**
	 * Passes each MtCachedItem from the final queue to handle(MtCachedItem); any other object is
	 * logged as an error.
	 */
	public class FinalQueueMessageListener implements MessageListener {
		@Override public void onMessage(Message msg) {
			MDC.put("FQML-" + smppService.getSettings().getName());
			if (msg instanceof ObjectMessage) {
				try {
					Object o = ObjectMessage.class.cast(msg).getObject();
					logger.debug("{} dequeued.", o);
					if (o instanceof MtCachedItem) {
						MtCachedItem item = MtCachedItem.class.cast(o);
						handle(item);
					} else {
						logger.error("Object {} is not CachedItem.", o);
					}
				} catch (JMSException e) {
					logger.error("error occured. {}", msg, e);
				}
			}
			MDC.remove();
		}
	}
}
