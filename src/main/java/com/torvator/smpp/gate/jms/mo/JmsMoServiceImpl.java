/*
 * Bridges an SMPP service's mobile-originated messages to a JMS broker. Each MO request goes as an
 * ObjectMessage to a request queue and, when its mapping waits for a response, is also cached by
 * sequence number. Responses arrive on a route-filtered consumer and are matched to the cached or
 * stored request. The code then answers the SMPP peer with deliver_sm_resp, optionally publishes a
 * response ack, and passes the item to a final queue. start builds the shared connection,
 * transacted sessions and producers under the lock and schedules a one-minute refresh of mappings
 * from the database. The SMPP service's state changes drive start, stop and close through a
 * listener registered in start, while a config task keeps the timeouts and tx mode current.
 */
package com.torvator.smpp.gate.jms.mo;

import com.torvator.common.util.jms.JMSUtils;
import com.torvator.data.MORequest;
import com.torvator.data.MOResponse;
import com.torvator.data.MOResponseAck;
import com.torvator.dependencedb.annotation.Integration;
import com.torvator.dependencedb.annotation.IntegrationMethod;
import com.torvator.dependencedb.annotation.IntegrationName;
import com.torvator.dependencedb.annotation.IntegrationType;
import com.torvator.dependencedb.annotation.ModuleName;
import com.torvator.smpp.gate.ServiceState;
import com.torvator.smpp.gate.ServiceStateListener;
import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.db.dao.JmsMoMappingDao;
import com.torvator.smpp.gate.db.dao.MoDao;
import com.torvator.smpp.gate.jms.JmsMoServiceManager;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.jms.factory.MQConnectionFactory;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionHandler;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionListener;
import com.torvator.smpp.gate.jms.impl.CommonJMSService;
import com.torvator.smpp.gate.jms.impl.JmsMoConnection;
import com.torvator.smpp.gate.jms.impl.JmsMtService;
import com.torvator.smpp.gate.jms.mt.MtService;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.util.Cache;
import com.torvator.smpp.gate.util.CacheListener;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of MO service. Used to send MoRequest's to MO queues, and process
 * responses and acks for delivered MO requests.
 */
public class JmsMoServiceImpl extends CommonJMSService implements JmsMoService {

	/**
	 * Error text put on acks whose response came after mo.tx-ttl in tx mode 2 and in the default
	 * mode.
	 */
	public static String ETEXT_TIMEOUTED = "TIMEOUTED";
	protected static final int JMS_CONNECTION_START_TIMEOUT = 5000;
	protected static final int JMS_CONNECTION_STOP_TIMEOUT = 5000;

	private final static Logger logger = LoggerFactory.getLogger(JmsMoServiceImpl.class);
	
	private final JmsMoServiceManager jmsServiceManager;
	private final JmsMtServiceManager jmsMtServiceManager;
	private final JmsMoConnection jmsMoConnection;
	private final SmppService smppService;
	private final JmsMoMappingDao mappingDao;
	/**
	 * Keyed by mapping id and rebuilt by updateMappings; a concurrent map because the scheduled
	 * refresh thread writes it while JMS listener threads read it in processAck.
	 */
	private final Map<Long, JmsMoMapping> mappings = new ConcurrentHashMap<Long, JmsMoMapping>();

	/**
	 * One connection carries all three sessions below; each session is transacted, so nothing sent
	 * or consumed takes effect until commit.
	 */
	private Connection commonConnection;
	private MessageProducer producerRequest;
	private MessageProducer producerAck;
	private MessageConsumer consumer;
	
	private Session producerSession;
	private Session producerAckSession;
	private Session consumerSession;

	/**
	 * Registered with the SMPP service at the end of start and removed in close.
	 */
	private final ServiceStateListener serviceStateListener = new ServiceStateListenerImpl();
	
	/**
	 * Logging context tag, for example connection id 7 gives "jms_MO7"; every entry point puts it
	 * into MDC and removes it again.
	 */
	private final String TAG_NAME;
	private final MoDao moDao;
	/**
	 * Read by start and sendJmsMoRequest, which refuse to work while it is set.
	 */
	private final AtomicBoolean stopping = new AtomicBoolean();
	
	/**
	 * Holds the SMPP default until the config task runs; the cache below is built with this
	 * initial value and later adjusted through setMaxTimeToLive.
	 */
	private long moResponseTimeout = SmppService.DEFAULT_MO_RESPONSE_TIMEOUT;
	/**
	 * Requests waiting for a JMS response, keyed by the SMPP sequence number of the MO request; a
	 * second put with the same number replaces the first item.
	 */
	private final Cache<Long, MoCachedItem> cache = new Cache<Long, MoCachedItem>(moResponseTimeout);
	private final DbConfig dbConfig;
	/**
	 * Compared with millisecond differences, so it is in milliseconds; while it is 0, no elapsed
	 * time is below it, so every response counts as late.
	 */
	private long moTxTimeout;
	/**
	 * Selects the branch in TxModeHelper: 1, 2, or any other value for the default rules.
	 */
	private int tx_mode;
	private final ConfigUpdateTask configUpdateTask;
	
	private final MQConnectionFactory mqConnectionFactory;
	private Future updaterTask;
	/**
	 * Single thread that runs the mapping refresh; close shuts it down, after which start cannot
	 * schedule the refresh again, because a shut-down executor rejects new tasks.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	

	/**
	 * Does no JMS work; it only wires the tag, the config task, the cache listener and the
	 * connection factory, with the tag in MDC so construction logs carry it.
	 */
	public JmsMoServiceImpl(DbConfig dbConfig, JmsMoServiceManager jmsServiceManager, 
			JmsMtServiceManager jmsMtServiceManager, JmsMoConnection jmsMoConnection, 
	        SmppService smppService, MoDao moDao, JmsMoMappingDao serviceMappingDao, DbWrapper dbCache) {
		TAG_NAME = "jms_MO" + jmsMoConnection.getId();
		MDC.put(TAG_NAME);
		this.jmsServiceManager = jmsServiceManager;
		this.jmsMtServiceManager = jmsMtServiceManager;
		this.jmsMoConnection = jmsMoConnection;
		this.smppService = smppService;
		mappingDao = serviceMappingDao;
		this.moDao = moDao;
		this.dbConfig = dbConfig;
        configUpdateTask = new ConfigUpdateTask() {
            @Override
            public void onUpdate(DbConfig dbConfig) {
                // Long.valueOf and Integer.valueOf throw NumberFormatException on non-numeric
                // config values, which leaves the later fields in this method unchanged.
                moResponseTimeout = Long.valueOf(dbConfig.getItem("mo.response-timeout").getValue());
                // Keeps the cache's time-to-live equal to mo.response-timeout, so a request waits
                // for its response at most that long.
                cache.setMaxTimeToLive(moResponseTimeout);
                moTxTimeout = Long.valueOf(dbConfig.getItem("mo.tx-ttl").getValue());
                tx_mode = Integer.valueOf(dbConfig.getItem("mo.tx-mode").getValue());
            }
        };
        dbConfig.addTask(configUpdateTask);
        cache.setCacheListener(new CacheListener<Long, MoCachedItem>() {
            @Override
            public boolean beforeRemove(Long key, MoCachedItem value) {
                try {
                    moDao.insertResponseLost(value.getMoRequest(), 
                            value.getSmppServiceId(), value.getMoMappingId());
                    return true;
                } catch (Exception e) {
                    logger.error("error occured", e);
                    return false;
                }
            }
        });

		mqConnectionFactory = new MQConnectionFactory(jmsMoConnection.getHost(), jmsMoConnection.getPort(), null);
		MDC.remove();
	}

	@Override
	public void start() throws JMSException, SQLException {
		// Refuses to start while a stop is in progress, and the exception tells the caller why.
		if (stopping.get()) {
			throw new JMSException("Cannot start JMS MO service when stopping. id="+jmsMoConnection.getId());
		}
		logger.info("Starting JMS MO service. id={}", jmsMoConnection.getId()); 
		// The inherited lock serialises start, stop and close, so JMS objects are never built and
		// closed at the same time.
		lock.lock();
		try {
			MDC.put(TAG_NAME);
			// Mappings are loaded before anything can be sent, so sendJmsMoRequest callers and
			// processAck find their entries.
			updateMappings();
			commonConnection = mqConnectionFactory.getConnection();
			
			producerSession = commonConnection.createSession(true, Session.AUTO_ACKNOWLEDGE);
			
			Queue reqQueue = producerSession.createQueue(jmsMoConnection.getRequestDest());
			producerRequest = producerSession.createProducer(reqQueue);
			
			// A consumer exists only when a response destination is configured; in that case the
			// reconnect hook also restarts the connection, because a JMS connection delivers to
			// consumers only after start, while producing needs no start.
			if (jmsMoConnection.getResponseDest() != null) {
				mqConnectionFactory.setupMQHook(commonConnection, new ConnectionListener() {
					@Override
					public void onConnected() {
						try {
							ConnectionHandler.start(commonConnection);
							jmsConnected = true;
						} catch (JMSException e) {
							logger.error("Error start connnection", e);
						}
						logger.debug("Common connection reconnected. id={}", jmsMoConnection.getId());
					}

					@Override
					public void onDisconnected() {
						jmsConnected = false;
						logger.debug("Common connection disconnected. id={}", jmsMoConnection.getId());
					}
				});
				consumerSession = commonConnection.createSession(true, Session.AUTO_ACKNOWLEDGE);
				Queue respQueue = consumerSession.createQueue(jmsMoConnection.getResponseDest());
				// Message selector on the Route property, so only responses for this route are
				// received; for example route A1 gives Route = 'A1'.
				consumer = consumerSession.createConsumer(respQueue, "Route = '"+jmsMoConnection.getRoute()+"'");
				consumer.setMessageListener(new MoResponseMessageListener());
			} else {
				mqConnectionFactory.setupMQHook(commonConnection, new ConnectionListener() {
					@Override
					public void onConnected() {
						jmsConnected = true;
						logger.debug("Common connection reconnected. id={}", jmsMoConnection.getId());
					}

					@Override
					public void onDisconnected() {
						jmsConnected = false;
						logger.debug("Common connection disconnected. id={}", jmsMoConnection.getId());
					}
				});
			}
			
			// Without an ack destination, producerAck and producerAckSession stay unset.
			if (jmsMoConnection.getResponseAckDest() != null) {
				producerAckSession = commonConnection.createSession(true, Session.AUTO_ACKNOWLEDGE);
				Queue respAckQueue = producerAckSession.createQueue(jmsMoConnection.getResponseAckDest());
				producerAck = producerAckSession.createProducer(respAckQueue);
			}
			
			// First run after one minute, then every minute; run catches its exceptions because an
			// exception escaping a fixed-rate task cancels all later runs.
			updaterTask = executor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
					    MDC.put(TAG_NAME);
						logger.trace("update mappings started.");
						updateMappings();
						logger.trace("update mappings finished.");
					} catch (SQLException | RuntimeException e) {
						logger.error("error occured", e);
					} finally {
					    MDC.remove();
					}
				}
			}, 1, 1, TimeUnit.MINUTES);
			
			smppService.addServiceStateListener(serviceStateListener);
			
			// The flags are cleared only after every JMS object exists, so senders cannot use
			// half-built state.
			producerSessionBlocked = false;
			jmsConnected = true;
			if (jmsMoConnection.getResponseDest() != null) {
				// Delivery starts last, so the response listener cannot fire before the sessions,
				// producers and listener registration are in place.
				ConnectionHandler.start(commonConnection);
			}

			logger.info("JMS MO Service successfully started.");
			MDC.remove();
		} finally {
			lock.unlock();
		}
	}

    @SuppressWarnings("resource")
    @Override
    @Integration(method = IntegrationMethod.MOREQUEST_QUEUE, moduleName = ModuleName.SMPP_GATE,
    name = IntegrationName.MOS, type = IntegrationType.JMS_SEND)
    public void sendJmsMoRequest(MoRequest moRequest, JmsMoMapping mapping) throws JMSException {
	    // Sends one MO request and, for waiting mappings, caches it first; the three guards below
	    // each throw JMSException before anything is cached or sent.
	    MDC.put(TAG_NAME);
		if (!jmsConnected) {
			throw new JMSException("JMS connection not available.");
		}
		if (producerSessionBlocked) {
			throw new JMSException("JMS connection not available.");
		}
		if (stopping.get()) {
			throw new JMSException("JMS MO service stopping now. id="+jmsMoConnection.getId());
		}

		// response mode 2: wait for the MO response and cache the request until it arrives
		if (mapping.getResponseMode() == JmsMoMapping.WAIT_FOR_RESPONSE) {
			MoCachedItem item = new MoCachedItem();
			item.setMoRequest(moRequest);
			item.setMoMappingId(mapping.getId());
			item.setSmppServiceId(smppService.getSettings().getId());
			item.setWaitForResponse(true);
			// Cached before sending, so a response that arrives quickly still finds its request.
			cache.put(moRequest.getSequenceNumber(), item);
		}
		
		// The destination subaddress becomes a Double divided by 100, for example "150" gives 1.5;
		// non-numeric text throws NumberFormatException before anything is sent.
		MORequest mORequest = new MORequest(
				moRequest.getSource(), 
				mapping.getOrderingChannel(), 
				moRequest.getDestination(), 
				moRequest.getText(), 
				mapping.getServiceId(), 
				moRequest.getSourceSubaddress(), 
				(moRequest.getDestSubaddress() != null ? (Double.valueOf(moRequest.getDestSubaddress()) / 100) : null), 
				moRequest.getCallbackNum(), 
				moRequest.getSequenceNumber());
		mORequest.setSourcePort(moRequest.getSourcePort());
		try {
			mORequest.setReceivedDate(moRequest.getReceivedDate());
			mORequest.setRoute(jmsMoConnection.getRoute());
		    // JMS sessions are single-threaded, so callers from different threads are serialised
		    // on this object; commit is needed because the session is transacted.
		    synchronized (this) {
    			Message msg = producerSession.createObjectMessage(mORequest);
    			msg.setStringProperty("Route", jmsMoConnection.getRoute());
    			msg.setStringProperty("ServiceName", mapping.getServiceName());
    			
    			producerRequest.send(msg);
    			producerSession.commit();
		    }

			logger.info("MoRequest sent: seq_num={}, msisdn={}, short_num={}, text={}, ref_short_number={}, ref_price={}, unique_id={}, received_date={}, service_id={}, serviceName={}", 
					mORequest.getSequenceNumber(),
					mORequest.getMsisdn(),
					mORequest.getShortNumber(),
					mORequest.getText(),
					mORequest.getRefererShortNumber(),
					mORequest.getRefererPrice(),
					mORequest.getUniqueId(),
					moRequest.getReceivedDate(),
					mORequest.getServiceId(),
					mapping.getServiceName()
					);
		} catch (JMSException e) {
			logger.error("Error occured sending {}.", moRequest, e);
			cache.remove(moRequest.getSequenceNumber()); // logged as send failed, not as a lost response
			// Blocks both MO requests and acks on this service until JmsSessionRecovery has dealt
			// with the failed session; the exception is rethrown to the caller.
			producerSessionBlocked = true;
			new JmsSessionRecovery(producerSession).start();
			throw e;
		} finally {
	        MDC.remove();
		}
    }

	/**
	 * Logs whether the response came within mo.tx-ttl of the original receipt, stores the ack,
	 * sends it if the response asked for one, and always hands the item to the final queue. For
	 * example, receipt at 10000 ms, ack at 40000 ms and a timeout of 20000 give an offset of
	 * 30000, which is logged as too late.
	 */
	private void processAck(MoCachedItem item, MoResponseAck moResponseAck) throws JMSException {
        MDC.put(TAG_NAME);
		Date ackReceived = Calendar.getInstance().getTime();

		if (ackReceived.getTime() - item.getMoRequest().getReceivedDate().getTime() > moTxTimeout) {
			logger.warn("DeliverSmResp seq_num={}, commandStatus={} for MoRequest [source={}, dest={}, text={}] sent TOO LATE. Offset={} millisec.", 
					item.getMoResponse().getSequenceNumber(),
					item.getMoResponse().getCommandStatus(),
					item.getMoRequest().getSource(),
					item.getMoRequest().getDestination(),
					item.getMoRequest().getText(),
					ackReceived.getTime() - item.getMoRequest().getReceivedDate().getTime()
					);
		} else {
			logger.info("DeliverSmResp seq_num={}, commandStatus={} for MoRequest [source={}, dest={}, text={}] sent on time.", 
					item.getMoResponse().getSequenceNumber(),
					item.getMoResponse().getCommandStatus(),
					item.getMoRequest().getSource(),
					item.getMoRequest().getDestination(),
					item.getMoRequest().getText()
					);
		}

		item.setMoResponseAck(moResponseAck);
		if (item.getMoResponse().isSendAck()) {
			try {
				sendJmsMoResponseAck(moResponseAck, mappings.get(item.getMoMappingId()));
			} catch (JMSException e) {
				logger.warn("MoResponseAck for sequenceNumber={} not sent.", item.getMoResponse().getSequenceNumber(), e);
				// A failed ack send does not stop processing; the item is marked for resend and
				// still goes to the final queue.
				item.setResendAck(true);
			}
		} else {
			logger.debug("No need to send MoResponseAck for sequenceNumber={}, isSendAck==false.", item.getMoRequest().getSequenceNumber());
		}

		// Runs whether or not an ack was sent.
		jmsServiceManager.sendToFinalQueue(item);
		MDC.remove();
	}
	
	@Override
    public void sendDeliverySmResp(MoResponse response) throws SQLException, JMSException, PduException {
	    MDC.put(TAG_NAME);
	    MoCachedItem item = cache.remove(response.getSequenceNumber());
	    if (item != null) {
        	TxModeHelper txModeHelper = null;
    	    item.setMoResponse(response);
            // A multipart message gets one deliver_sm_resp per part; for example parts with
            // sequence numbers 11, 12 and 13 get three responses, all with the status computed
            // once on the first part.
            for (DeliverSm deliverSm : item.getMoRequest().deliverSms) {
                DeliverSmResp deliverSmResp = new DeliverSmResp();
                deliverSmResp.setSequenceNumber(deliverSm.getSequenceNumber());
                if (txModeHelper == null) {
                	txModeHelper = new TxModeHelper(item.getMoRequest(), response);
                }
                deliverSmResp.setCommandStatus(txModeHelper.commandStatus);
                smppService.send(deliverSmResp, null);
                // The response's own status is overwritten with the status actually sent, so
                // processAck logs it and the final queue records it.
                response.setCommandStatus(txModeHelper.commandStatus);
            }
	        processAck(item, txModeHelper.moResponseAck);
	    } else {
    	    // Fallback when the cache no longer holds the request; a single deliver_sm_resp is
    	    // sent under the response's own sequence number.
    	    item = moDao.getDelayed(response.getSequenceNumber()); 
    	    if (item != null) {
        	    item.setMoResponse(response);

                DeliverSmResp deliverSmResp = new DeliverSmResp();
                deliverSmResp.setSequenceNumber(response.getSequenceNumber());
                TxModeHelper txModeHelper = new TxModeHelper(item.getMoRequest(), response);
                deliverSmResp.setCommandStatus(txModeHelper.commandStatus);
                smppService.send(deliverSmResp, null);
                response.setCommandStatus(txModeHelper.commandStatus);
    
                processAck(item, txModeHelper.moResponseAck);
    	    } else {
                logger.warn("Mos for sequenceNumber={} not found in database. MoResponse not needed. IGNORED!", 
                        response.getSequenceNumber());
    	    }
	    }
        MDC.remove();
    }

	/** Computes the deliver_sm_resp command status and the response ack according to the configured tx mode. */
	private class TxModeHelper {
		private long commandStatus;
		private MoResponseAck moResponseAck;

		public TxModeHelper(MoRequest request, MoResponse response) {
			// Elapsed time is measured from the request's receipt to now with a strict less-than,
			// so an elapsed time equal to mo.tx-ttl counts as late.
			switch (tx_mode) {
                // Mode 1 ignores elapsed time: the command status follows the response (OK stays
                // OK, anything else becomes the error status) and the ack is always STATUS_OK.
                case 1:
                    moResponseAck = new MoResponseAck(response.getGuid(), new Date());
                    if (response.getCommandStatus() == MoResponse.COMMAND_STATUS_OK) {
                        commandStatus = MoResponse.COMMAND_STATUS_OK;
                        moResponseAck.setStatus(MoResponseAck.STATUS_OK);
                    } else {
                        commandStatus = SmppService.COMMAND_STATUS_ERROR;
                        moResponseAck.setStatus(MoResponseAck.STATUS_OK);
                    }
                    break;
                // Mode 2 behaves like mode 1 while on time; once late, both OK and failed
                // responses get the error status and a TIMEOUTED ack, for example a request
                // received 1000 ms ago with a timeout of 500.
                case 2:
                    moResponseAck = new MoResponseAck(response.getGuid(), new Date());

                    if ((System.currentTimeMillis() - request.getReceivedDate().getTime()) < moTxTimeout) {
                        if (response.getCommandStatus() == MoResponse.COMMAND_STATUS_OK) {
                            commandStatus = MoResponse.COMMAND_STATUS_OK;
                            moResponseAck.setStatus(MoResponseAck.STATUS_OK);
                        } else {
                            commandStatus = SmppService.COMMAND_STATUS_ERROR;
                            moResponseAck.setStatus(MoResponseAck.STATUS_OK);
                        }
                    } else {
                        if (response.getCommandStatus() == MoResponse.COMMAND_STATUS_OK) {
                            commandStatus = SmppService.COMMAND_STATUS_ERROR;
                            moResponseAck.setStatus(MoResponseAck.STATUS_TIMEOUTED);
                            moResponseAck.setErrorText(ETEXT_TIMEOUTED);
                        } else {
                            commandStatus = SmppService.COMMAND_STATUS_ERROR;
                            moResponseAck.setStatus(MoResponseAck.STATUS_TIMEOUTED);
                            moResponseAck.setErrorText(ETEXT_TIMEOUTED);
                        }
                    }
                    break;
                // The default mode keeps the response's outcome for the SMPP status even when
                // late, and only the ack turns TIMEOUTED.
                default:
                    moResponseAck = new MoResponseAck(response.getGuid(), new Date());

                    if ((System.currentTimeMillis() - request.getReceivedDate().getTime()) < moTxTimeout) {
                        if (response.getCommandStatus() == MoResponse.COMMAND_STATUS_OK) {
                            commandStatus = MoResponse.COMMAND_STATUS_OK;
                            moResponseAck.setStatus(MoResponseAck.STATUS_OK);
                        } else {
                            commandStatus = SmppService.COMMAND_STATUS_ERROR;
                            moResponseAck.setStatus(MoResponseAck.STATUS_OK);
                        }
                    } else {
                        if (response.getCommandStatus() == MoResponse.COMMAND_STATUS_OK) {
                            commandStatus = MoResponse.COMMAND_STATUS_OK;
                            moResponseAck.setStatus(MoResponseAck.STATUS_TIMEOUTED);
                            moResponseAck.setErrorText(ETEXT_TIMEOUTED);
                        } else {
                            commandStatus = SmppService.COMMAND_STATUS_ERROR;
                            moResponseAck.setStatus(MoResponseAck.STATUS_TIMEOUTED);
                            moResponseAck.setErrorText(ETEXT_TIMEOUTED);
                        }
                    }
                    break;
            }
		}
	}
	
    @SuppressWarnings("resource")
    @Override
    public void sendJmsMoResponseAck(MoResponseAck moResponseAck, JmsMoMapping mapping) throws JMSException {
        MDC.put(TAG_NAME);
		if (!jmsConnected) {
			throw new JMSException("JMS connection not available.");
		}
		if (producerSessionBlocked) {
			throw new JMSException("JMS connection not available.");
		}

		MOResponseAck mOResponseAck = new MOResponseAck(moResponseAck.getGuid(), moResponseAck.getStatus(), moResponseAck.getErrorText());
		
		try {
		    synchronized (this) {
        		Message msg = producerAckSession.createObjectMessage(mOResponseAck);
            	msg.setStringProperty("Route", jmsMoConnection.getRoute());
    			msg.setStringProperty("ServiceName", mapping.getServiceName());
    			
        		producerAck.send(msg);
        		producerAckSession.commit();
		    }

			logger.info("MoResponseAck sent: guid={}, status={}, error_text={}, received_ack_date={}", 
					mOResponseAck.getGuid(),
					mOResponseAck.getStatus(),
					mOResponseAck.getErrorText(),
					moResponseAck.getReceivedDate()
					);
		} catch (JMSException e) {
			logger.error("Error occured sending {} to {}.", moResponseAck, mapping, e);
			// Sets the same flag as a failed MO send, so MO requests are also refused until the
			// ack session is recovered.
			producerSessionBlocked = true;
			new JmsSessionRecovery(producerAckSession).start();
			throw e;
		} finally {
	        MDC.remove();
		}
    }

	@Override
	public void stop() {
		logger.info("Stopping JMS MO service. id={}", jmsMoConnection.getId()); 
		lock.lock();
		try {
			MDC.put(TAG_NAME);

			if (updaterTask != null) {
				// Cancels the refresh without interrupting a run already in progress.
				updaterTask.cancel(false);
			}
			// Blocked first, so concurrent senders get a JMSException instead of using objects
			// that are being closed.
			producerSessionBlocked = true;
			jmsConnected = false;
			
			if (jmsMoConnection.getResponseDest() != null) {
				try {
					// Stops delivery before the consumer is closed, so the listener receives no
					// more messages during shutdown.
					ConnectionHandler.stop(commonConnection);
				} catch (Exception e) {
					logger.error("Error occured", e);
				}
			}

			JMSUtils.closeMessageConsumer(consumer);
			JMSUtils.closeMessageProducer(producerAck);
			JMSUtils.closeMessageProducer(producerRequest);
			JMSUtils.closeSession(producerSession);
			JMSUtils.closeSession(producerAckSession);
			JMSUtils.closeSession(consumerSession);
			JMSUtils.closeConnection(commonConnection);

			logger.info("JMS MO service successfully stopped. id={}", jmsMoConnection.getId()); 
			MDC.remove();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public JmsMoConnection getJmsMoConnection() {
		return jmsMoConnection;
	}
	
	@Override
    public Collection<JmsMoMapping> getMappings() {
        // Read-only view over the concurrent map, so it reflects later refreshes.
        return Collections.unmodifiableCollection(mappings.values());
    }

    /**
     * Drops every current mapping whose id is missing from the database list; removing through the
     * iterator is supported by ConcurrentHashMap.
     */
    private void checkRemoved(Collection<JmsMoMapping> newMappings) {
        for (Iterator<Map.Entry<Long, JmsMoMapping>> it = mappings.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, JmsMoMapping> entry = it.next();
            boolean exist = false;
            for (JmsMoMapping newMapping : newMappings) {
                if (entry.getKey().equals(newMapping.getId())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                it.remove();
            }
        }
    }
    
    /**
     * Adds new mappings and replaces changed ones by equals; unchanged ids keep their existing
     * instance.
     */
    private void checkExisting(Collection<JmsMoMapping> newMappings) {
        for (JmsMoMapping newMapping : newMappings) {
            JmsMoMapping oldMapping = mappings.get(newMapping.getId());
            if (oldMapping != null) {
                if (!newMapping.equals(oldMapping)) {
                    mappings.put(newMapping.getId(), newMapping);
                }
            } else {
                mappings.put(newMapping.getId(), newMapping);
            }
        }
    }

    /**
     * Removal runs before insert and update; for example current {1,2} and database {2',3} remove
     * 1, replace 2 if 2' differs, and add 3. An empty result clears all mappings.
     */
    private void updateMappings() throws SQLException {
        List<JmsMoMapping> dbmappings = mappingDao.getMappings(jmsMoConnection.getId());
        checkRemoved(dbmappings);
        checkExisting(dbmappings);
    }
    
    /** Close both for start error and JMS service closing event. */
    @Override
	public void close() {
		lock.lock();
		try {
		    MDC.put(TAG_NAME);
		    if (updaterTask != null && !updaterTask.isCancelled()) {
                updaterTask.cancel(false);
            }
            // shutdownNow also interrupts a refresh that is running.
            executor.shutdownNow();
		    logger.info("Closing JMS MO Service. id={}", jmsMoConnection.getId());
		    producerSessionBlocked = true;
		    jmsConnected = false;
		    
		    dbConfig.removeTask(configUpdateTask);
		    cache.close();

			smppService.removeServiceStateListener(serviceStateListener);
			
			// Closing the connection also closes its sessions, producers and consumers under the
			// JMS rules.
			JMSUtils.closeConnection(commonConnection);
			
			// The manager is told last, once every resource has been released.
			jmsServiceManager.onServiceClosed(this);
			logger.info("JMS MO service closed successfully.");
		} finally {
            MDC.remove();
			lock.unlock();
		}
	}

	/**
	 * Handles each response: sends attached MT requests when the status is OK, then answers the
	 * SMPP peer. Known exceptions are logged and the message is still committed, so it is not
	 * redelivered; any other exception, such as a failing commit, rolls back for redelivery.
	 */
	private class MoResponseMessageListener implements MessageListener {
		@Override
        public void onMessage(Message msg) {
		    try {
		        MDC.put(TAG_NAME);
    			logger.trace("MoResponse received.");

    			MOResponse mOResponse = null;
    			try {
    				if (!(msg instanceof ObjectMessage)) {
    					logger.error("Wrong type {} of JMS message received in {}", msg.getClass().getName(), this.getClass().getName());
    					// Committing the transacted session consumes and discards a message of the
    					// wrong type.
    					consumerSession.commit();
    					return;
    				}
    				// A payload that is not an MOResponse throws ClassCastException, which the
    				// inner catch logs before the message is committed.
    				mOResponse = MOResponse.class.cast(ObjectMessage.class.cast(msg).getObject());
    				MoResponse response = new MoResponse(mOResponse);
    				if (response.getCommandStatus() == MoResponse.COMMAND_STATUS_OK) {
    					logger.info("MoResponse sequenceNumber={} has commandStatus=OK", response.getSequenceNumber());
    					sendAttachedMtRequests(response);
    				} else {
    					logger.debug("MoResponse sequenceNumber={} has commandStatus=ERROR", response.getSequenceNumber());
    				}

    				// Without a sequence number the response cannot be matched, so no
    				// deliver_sm_resp is sent.
    				if (response.getSequenceNumber() != null) {
    					sendDeliverySmResp(response);
    				} else {
    					logger.warn("MoResponse has sequenceNumber=null", response.getSequenceNumber());
    				}
    			} catch (JMSException | SQLException | PduException | RuntimeException e) {
    				logger.error("error occured", e);
    			}

    			consumerSession.commit();
		    } catch (Exception ex) {
		        logger.error("error occured", ex);
                try {
                    consumerSession.rollback();
                } catch (Exception e) {
                    logger.error("error occured", e);
                }
		    } finally {
		        MDC.remove();
		    }
        }
	}

	/**
	 * Passes attached MT requests to the first active MT service whose connection id equals this
	 * SMPP service's id and that does not charge; only the first match is used.
	 */
	private void sendAttachedMtRequests(MoResponse response) throws JMSException {
		if (response.getMTRequests() != null && !response.getMTRequests().isEmpty()) {			
			boolean found = false;
			for (JmsMtService mtService : jmsMtServiceManager.getAllActive()) {
				if (mtService.getSettings().getConnId() == smppService.getSettings().getId() &&
						!mtService.getSettings().isCharge() && 
						mtService.getSettings().isActive()) {
					found = true;
					MtService.class.cast(mtService).sendMtRequestsBackdoor(response.getMTRequests(), null, 0);
					break;
				}
			}
			if (!found) {
				logger.warn("No active MT connections found for smppConn id={} to send attached {}", smppService.getSettings().getId(), response.getMTRequests());
			}
		} else {
			logger.debug("No MtRequests attached to {}", response);			
		}			
	}	

	/**
	 * Mirrors the SMPP service's state: STARTED runs start, STOPPED runs stop, any other state
	 * closes. If start or stop throws, the service is closed.
	 */
	private class ServiceStateListenerImpl implements ServiceStateListener {
		@Override
        public void changed(ServiceState newState, Exception reason) {
			switch (newState) {
			case STARTED:
				try {
					start();
				} catch (Exception e) {
					logger.error("error occured", e);
	                close();
				}
				break;
            case STOPPED:
                try {
                    stop();
                } catch (Exception e) {
                    logger.error("error occured", e);
                    close();
                }
                break;
			default:
				close();
				break;
			}
        }
	}

}
