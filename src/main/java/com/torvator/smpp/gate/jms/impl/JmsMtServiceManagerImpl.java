/*
 * Keeps a map from JMS link id to a running JmsMtService in step with the rows returned by
 * JmsInfoDao. start syncs once, starts the two response resenders, then re-syncs every minute on
 * one scheduler thread. Each sync closes services whose id is gone from the database, starts
 * services for new active rows, and closes services whose row became inactive or changed.
 * setSmppServiceManager must be called before start, because creating a service looks up its
 * SmppService there.
 */
package com.torvator.smpp.gate.jms.impl;

import com.torvator.smpp.gate.db.dao.ChargeDao;
import com.torvator.smpp.gate.db.dao.JmsInfoDao;
import com.torvator.smpp.gate.db.dao.MtDao;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.jms.charge.ChargeResponseResender;
import com.torvator.smpp.gate.jms.charge.ChargeService;
import com.torvator.smpp.gate.jms.mt.MtResponseResender;
import com.torvator.smpp.gate.jms.mt.MtService;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.SmppServiceManager;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.conf.DbConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsMtServiceManagerImpl implements JmsMtServiceManager {

	private static final Logger logger = LoggerFactory.getLogger(JmsMtServiceManagerImpl.class);

	private SmppServiceManager smppServiceManager;

	private final JmsInfoDao jmsInfoDao;
	private final ChargeDao chargeDao;
	private final MtDao mtDao;
	private final ChargeResponseResender chargeResponseResender;
	private final MtResponseResender mtResponseResender;

	private Future updateTask;
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	private final DbConfig dbConfig;

	/**
	 * Holds only services that started successfully, keyed by JmsInfo id; it is read from other
	 * threads through get and getAllActive.
	 */
	private final Map<Long, JmsMtService> services = new ConcurrentHashMap<>();

	public JmsMtServiceManagerImpl(JmsInfoDao jmsInfoDao, ChargeDao chargeDao, MtDao mtDao, ChargeResponseResender
			chargeResponseResender, MtResponseResender mtResponseResender, DbConfig dbConfig) {
		this.jmsInfoDao = jmsInfoDao;
		this.chargeDao = chargeDao;
		this.mtDao = mtDao;
		this.chargeResponseResender = chargeResponseResender;
		this.mtResponseResender = mtResponseResender;
		this.dbConfig = dbConfig;
	}

	@Override
	public void setSmppServiceManager(SmppServiceManager smppServiceManager) {
		this.smppServiceManager = smppServiceManager;
	}

	@Override
	public void start() throws Exception {
		logger.info("Starting JMS service manager...");

		// This first sync runs on the caller's thread, so its exceptions leave start before the
		// resenders or the schedule begin.
		startOrUpdateJmsServices();

		MDC.put("jms");
		chargeResponseResender.start(this);
		mtResponseResender.start(this);

		updateTask = executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					MDC.put("jms");
					logger.trace("startOrUpdateJmsServices started");
					startOrUpdateJmsServices();
					logger.trace("startOrUpdateJmsServices finished");
				} catch (Exception e) {
					logger.error("error occured", e);
				} finally {
					MDC.remove();
				}
			}
		}, 1, 1, TimeUnit.MINUTES);

		logger.info("JMS service manager successfully started.");
	}

	@Override
	public Collection<JmsMtService> getAllActive() {
		// Returns a copy, so callers can iterate while the sync adds or removes entries.
		return new ArrayList<JmsMtService>(services.values());
	}

	@Override
	public void stop() {
		MDC.put("jms");
		logger.info("Stopping JMS services.");

		if (updateTask != null) {
			// cancel(false) lets a sync already running finish; stopping the scheduler before the
			// services means no further sync is scheduled.
			updateTask.cancel(false);
		}
		executor.shutdownNow();

		mtResponseResender.stop();
		chargeResponseResender.stop();

		for (JmsMtService jmsService : services.values()) {
			jmsService.stopJms();
		}

		MDC.remove();
	}

	@Override
	public void onServiceClosed(final JmsMtService jmsService) {
		// Removes the entry only if it is still this instance, so closing an old service cannot
		// drop a newer one registered under the same id.
		if (jmsService == services.get(jmsService.getSettings().getId())) {
			services.remove(jmsService.getSettings().getId());
		}
	}

	/**
	 * closes and forgets services whose JMS connections are no longer present in the database.
	 */
	private void checkRemoved(final Collection<JmsInfo> dbJmsInfo) {
		final Iterator<Map.Entry<Long, JmsMtService>> it = services.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<Long, JmsMtService> entry = it.next();
			boolean exist = false;
			for (final JmsInfo jmsInfo : dbJmsInfo) {
				// Example: map keys {1, 2} and database ids {2, 3} leave only key 1 without a
				// match, so service 1 is closed and removed.
				if (entry.getKey().equals(jmsInfo.getId())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				entry.getValue().close();
				// Removing through the iterator is supported by the ConcurrentHashMap entry view.
				it.remove();
			}
		}
	}

	private void checkExisting(Collection<JmsInfo> dbJmsInfo) {
		for (final JmsInfo connection : dbJmsInfo) {
			final JmsMtService jmsService = services.get(connection.getId());
			if (connection.isActive()) {
				if (jmsService == null) {
					createAndStartService(connection);
				}
				else if (!connection.equals(jmsService.getSettings())) {
					// Only closes the changed service; createAndStartService runs for this id only
					// on a sync where no service is mapped to it.
					jmsService.close();
				}
			}
			else {
				if (jmsService != null) {
					jmsService.close();
				}
			}
		}
	}

	/**
	 * Removals run before the other checks; synchronized keeps two syncs from running at once.
	 */
	private synchronized void startOrUpdateJmsServices() throws Exception {
		final Collection<JmsInfo> dbJmsInfo = jmsInfoDao.getAll();
		checkRemoved(dbJmsInfo);
		checkExisting(dbJmsInfo);
	}

	private void createAndStartService(JmsInfo jmsInfo) {
		// With no SmppService for the link, nothing is created and the next sync, a minute later,
		// tries again.
		final SmppService smppService = smppServiceManager.get(jmsInfo.getConnId());
		if (smppService != null) {
			final JmsMtService jmsService;
			if (jmsInfo.isCharge()) {
				jmsService = new ChargeService(this, smppService, chargeDao, jmsInfo);
			}
			else {
				jmsService = new MtService(this, smppService, mtDao, jmsInfo, dbConfig);
			}
			try {
				jmsService.start();
				// The service is stored only after start succeeds, so a failed one is never mapped
				// and the next sync retries it.
				services.put(jmsInfo.getId(), jmsService);
			} catch (Exception e) {
				logger.error("JMS service startup failed: {}", jmsInfo, e);
				jmsService.close();
			}
		}
		else {
			logger.warn("{} for {} not created because SmppService unavailable. Please set up ACTIVE SmppConnection",
					getClass().getSimpleName(), jmsInfo);
		}
	}

	@Override
	public JmsMtService get(long id) {
		// Returns null when no started service has this id.
		return services.get(id);
	}
}
