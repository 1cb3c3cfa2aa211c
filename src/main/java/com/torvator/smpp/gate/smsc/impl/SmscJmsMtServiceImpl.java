/*
 * Bridges SMPP submit requests from an SMSC service to a JMS request queue and turns JMS responses
 * back into submit_sm_resp replies. forwardFrom tags each outgoing MTRequest with a random GUID
 * and records the calling SmscService and sequence number under that GUID in a time-limited cache,
 * plus the individual SubmitSm parts when there are several. The response listener looks the GUID
 * up, removes both entries, and replies once per part or once for the single request. A DB config
 * task adjusts the cache lifetime, and the mapping list is reloaded and read under a shared mutex.
 */
package com.torvator.smpp.gate.smsc.impl;

import com.torvator.data.MTRequest;
import com.torvator.data.MTResponse;
import com.torvator.smpp.gate.jms.mt.MtRequest;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smsc.SmscServiceManager;
import com.torvator.smpp.gate.util.Cache;
import com.torvator.smpp.gate.util.CacheListener;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;

import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmscJmsMtServiceImpl extends SmscJmsService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final MessageListener messageListener = new SmscJmsMtServiceResponseMessageListener();

	//(key=guid,val=smsc service and src seqnumber)
	private final Cache<String, SmscJmsMtParams> jmsToPartnerMapping;
	/**
	 * Keyed by the same GUID as jmsToPartnerMapping; the cache listener below drops an entry here
	 * whenever the cache removes that key, so stored parts do not outlive their pending mapping.
	 */
	private final Map<String, Set<SubmitSm>> multiParts;

    private final SmscJmsMtMappingDao mappingDao;
	/**
	 * Guarded by mutex: updateMappings replaces its contents and getMappings hands out copies.
	 */
	private final List<SmscJmsMtMapping> mappings = new ArrayList<SmscJmsMtMapping>();	
	private final DbConfig dbConfig;
	private final Object mutex = new Object();
	
	private final ConfigUpdateTask configUpdateTask;

	public SmscJmsMtServiceImpl(DbConfig dbConfig, SmscServiceManager smscServiceManager, SmscJmsConn settings, SmscJmsMtMappingDao mappingDao) {
		super(smscServiceManager, settings);
		
		// Initial lifetime of pending GUID mappings, used until the config task sets the
		// configured value.
		this.jmsToPartnerMapping = new Cache<String, SmscJmsMtParams>(600000);//10m
	    this.multiParts = new ConcurrentHashMap<String, Set<SubmitSm>>();
	    this.mappingDao = mappingDao;
	    this.dbConfig = dbConfig;
	    
	    this.configUpdateTask = new ConfigUpdateTask() {
			@Override
			public void onUpdate(DbConfig dbConfig) {
				// Long.valueOf throws NumberFormatException if the configured value is not
				// numeric, leaving the previous lifetime in place.
				jmsToPartnerMapping.setMaxTimeToLive(Long.valueOf(dbConfig.getItem("smsc.mt.tx-ttl").getValue()));
			}
		};
	    
	    this.jmsToPartnerMapping.setCacheListener(new CacheListener<String, SmscJmsMtParams>() {
			@Override
			public boolean beforeRemove(String key, SmscJmsMtParams value) {
				// Returning true lets the cache removal go ahead after the matching multipart set
				// is discarded.
				Set<SubmitSm> removed = multiParts.remove(key);
				logger.debug("{} removed from cache {}", key, removed);
				return true;
			}
		});
	    // Registered so config changes reach this instance; close deregisters it.
	    dbConfig.addTask(configUpdateTask);
	}

	/**
	 * Synchronized because producerSession is a single transacted session, and interleaved sends
	 * from several threads would share one commit or rollback. A failed send is rolled back and
	 * retried after one second; attempts 1 to 3 retry, and the fourth failure (i = 4, so i > 3)
	 * rethrows, giving at most four sends. Returns the GUID used as the correlation key.
	 */
	public synchronized String forwardFrom(MtRequest mtRequest, long seqNumber, SmscService smscService) throws JMSException {
		MDC.put(getClass().getSimpleName() + settings.getId());
		
		String uuid = UUID.randomUUID().toString();
		// Stored before sending so a response that arrives immediately after the commit can
		// already be matched.
		jmsToPartnerMapping.put(uuid, new SmscJmsMtParams(smscService, seqNumber));

        // Only requests with more than one part are kept; a single-part request is answered from
        // the stored seqNumber.
        if (mtRequest.submitSms != null && mtRequest.submitSms.size() > 1) {
            logger.trace("multipart request {}, {} will be stored in cache", uuid, mtRequest.submitSms);
            multiParts.put(uuid, mtRequest.submitSms);
        }

		for (int i = 1; true; i++) {
			// Set again on each attempt because the finally block removes it after every try.
			MDC.put(getClass().getSimpleName() + settings.getId());
			try {
				MTRequest request = new MTRequest(
						mtRequest.getDestination(), 
						mtRequest.getSource(), 
						mtRequest.getText(), 
						null);
				request.setGuid(uuid);

				ObjectMessage msg = producerSession.createObjectMessage(request);
				producer.send(msg);
				// The session is transacted, so the message is only delivered on commit.
				producerSession.commit();

				logger.trace("{} sent.", request);

				return uuid;
			}
			catch (JMSException e) {
				logger.error("Error occured. {}", mtRequest, e);
				try { producerSession.rollback(); } catch (JMSException e1) { logger.error("Error occured. {}", mtRequest, e1); }
				if (i > 3) throw e;
				else try { Thread.sleep(1000); } catch (InterruptedException e1) { logger.warn("Thread interrupted"); }
			}
			finally {
				MDC.remove();
			}
		}
	}

	@Override
	protected MessageListener getMessageListener() {
		return messageListener;
	}

	@Override
	public void setupQueues() throws JMSException {
		Queue requestQueue = producerSession.createQueue(settings.getRequestQueue());
		Queue responseQueue = consumerSession.createQueue(settings.getResponseQueue());
		producer = producerSession.createProducer(requestQueue);
		consumer = consumerSession.createConsumer(responseQueue);
	}

	/**
	 * Returns a copy so callers can iterate without holding the mutex.
	 */
	public List<SmscJmsMtMapping> getMappings() {
		synchronized (mutex) {
			return new ArrayList<SmscJmsMtMapping>(mappings);
		}
	}
	
	@Override
	protected void updateMappings() {
		try {
			synchronized (mutex) {
				// Loaded before clearing, so an SQLException leaves the previous mappings intact.
				List<SmscJmsMtMapping> loaded = mappingDao.getMappings(settings.getId());
				mappings.clear();
				mappings.addAll(loaded);
			}
		}
		catch (SQLException e) {
			logger.error("error occured", e);
		}
	}
	
	/**
	 * Deregisters the config task before the base class closes the JMS resources.
	 */
	public void close() {
		dbConfig.removeTask(configUpdateTask);
		super.close();
	}

	private class SmscJmsMtServiceResponseMessageListener implements MessageListener {
		
		/**
		 * Holds only the last successfully matched message id, so only an immediate redelivery of
		 * that message is detected as a duplicate.
		 */
		private String prevMessageId;
		
		@Override
		public void onMessage(Message msg) {
			MDC.put(getClass().getSimpleName() + settings.getId());
			
			if (msg instanceof ObjectMessage) {
				try {
					String messageId = msg.getJMSMessageID();
					// A null message id is never treated as a duplicate.
					if (messageId == null || !messageId.equals(prevMessageId )) {
						Object obj = ObjectMessage.class.cast(msg).getObject();
						if (obj instanceof MTResponse) {
							MTResponse mtResp = MTResponse.class.cast(obj);
							logger.trace("{} received.", mtResp);
							String guid = mtResp.getGuid();
							// Removing the mapping means a second response with the same GUID
							// finds nothing and only logs a warning.
							SmscJmsMtParams params = jmsToPartnerMapping.remove(guid);
							if (params != null) {
								SmscService smscService =  params.smscService;
								Set<SubmitSm> set;
								if ((set = multiParts.remove(guid)) != null) {
	                                logger.trace("multipart response {}", set);
									for (SubmitSm submitSm : set) {
										SubmitSmResp resp = new SubmitSmResp();
										resp.setSequenceNumber(submitSm.getSequenceNumber());
										// A CPA status of 0 maps to SMPP status 0; any other
										// value, e.g. 5, maps to COMMAND_STATUS_ERROR.
										resp.setCommandStatus(mtResp.getCpaStatus() == 0L ? 0L : SmppService.COMMAND_STATUS_ERROR);
										smscService.replyFrom(resp, SmscJmsMtServiceImpl.this);
									}
								} 
								else {
									logger.trace("single response detected, seqNumber={}", params.seqNumber);

									SubmitSmResp resp = new SubmitSmResp();
									resp.setSequenceNumber(params.seqNumber);
									resp.setCommandStatus(mtResp.getCpaStatus() == 0L ? 0L : SmppService.COMMAND_STATUS_ERROR);
									smscService.replyFrom(resp, SmscJmsMtServiceImpl.this);
								}
								prevMessageId = messageId;
							}
							else logger.warn("No SmscMtJmsParams params exists. Guid={}", guid);
						}
						// Committed even when the payload is not an MTResponse or the GUID is
						// unknown, so such messages are not redelivered.
						consumerSession.commit();//to remove JMS from queue
					}
					else {
						logger.warn("JMS id={} was already processed before", prevMessageId);
						consumerSession.commit();//to remove JMS from queue
					}
				}
				catch (Exception e) {
					// Only a JMSException rolls back the consumer transaction; other exceptions
					// are just logged.
					if (e instanceof JMSException) {
						try {
							consumerSession.rollback();
						}
						catch (JMSException e1) {
							logger.error("Error occured", e1);
						}
					}
					logger.error("Error occured getting MTResponse", e);
				}
			}
			else {
				logger.error("Unexpected class of JMS message {}", msg);
			}
		}
	}
}
