/*
 * Once a minute, on one background thread, sends again the MO response acknowledgements that are
 * stored but not yet sent. For each JMS MO service from the manager, a stored function returns a
 * cursor of unsent rows for that service's connection id. Each row becomes a MoResponseAck and a
 * JmsMoMapping, is sent through the service, and only after a successful send is marked sent
 * through MoDao. start begins the schedule and stop ends it.
 */
package com.torvator.smpp.gate.jms.mo.recovery;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.MoDao;
import com.torvator.smpp.gate.jms.mo.JmsMoMapping;
import com.torvator.smpp.gate.jms.mo.JmsMoService;
import com.torvator.smpp.gate.jms.mo.JmsMoServiceManagerImpl;
import com.torvator.smpp.gate.jms.mo.MoResponseAck;
import com.torvator.smpp.gate.util.MDC;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoResponseAckResender {
	private static final Logger logger = LoggerFactory.getLogger(MoResponseAckResender.class);
	
	private final DataSource datasource;
	private MoDao moDao;
	private Future resendTask;

	/**
	 * Parameter 1 is the returned cursor, parameter 2 the JMS connection id.
	 */
	private final String select = "{ ? = call SMPPGATE_PKG.SELECT_UNSENT_MOACK(?)}";
	
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	public MoResponseAckResender(DataSource datasource, MoDao moDao) {
		this.datasource = datasource;
		this.moDao = moDao;
	}

	public void start(final JmsMoServiceManagerImpl jmsServiceManager) {
		// The first run is one minute after start, then every minute; the single-thread executor
		// never runs two passes at once.
		resendTask = executor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				// Paired with MDC.remove in the finally block, so the executor thread keeps no
				// logging context between runs.
				MDC.put("MoResponseAckResender");
				logger.trace("MoResponseAckResender started.");
				Connection conn = null;
				CallableStatement stat = null;
				ResultSet rs = null;
				try {
					// One connection serves every service in a run and is closed only at the end.
					conn = datasource.getConnection();
					for(JmsMoService jmsMoService : jmsServiceManager.getAll()) {
						// An SQL error for one service is logged and the loop goes on with the
						// next service.
						try {
							stat = conn.prepareCall(select);
							stat.registerOutParameter(1, OracleTypes.CURSOR);
							stat.setLong(2, jmsMoService.getJmsMoConnection().getId());
							stat.execute();
							rs = (ResultSet) stat.getObject(1);
							while (rs.next()) {
								Long id = rs.getLong("id");
								MoResponseAck ack = new MoResponseAck(rs.getString("guid"), rs.getTimestamp("received_ack_date"));
								ack.setStatus(rs.getInt("status"));
								ack.setErrorText(rs.getString("error_text"));
								
								Long serviceId = rs.getLong("service_id");
								// getLong returns 0 for SQL NULL, so wasNull turns a missing
								// service id back into null.
								if(rs.wasNull()) {
									serviceId = null;
								}
								String orderingChannel = rs.getString("ordering_channel");
								if(rs.wasNull()) {
									orderingChannel = null;
								}
								JmsMoMapping mapping = new JmsMoMapping(rs.getLong("mapping_id"), rs.getLong("jms_conn_id"), null, null,
									rs.getInt("response_mode"), rs.getString("service_name"), serviceId, orderingChannel);
								try {
									jmsMoService.sendJmsMoResponseAck(ack, mapping);
									// Marked sent only after the JMS send succeeds; on
									// JMSException the row stays unmarked so a later run can
									// return it again.
									moDao.updateMoResponseAckSent(id);
								} catch(JMSException e) {
									logger.error("error occured", e);
								}
							}
						} catch (SQLException e) {
							logger.error("error occured", e);
						} finally {
							// stat and rs are reassigned for each service, so they are closed here
							// on every pass rather than once at the end.
							DBUtils.closeResultSet(rs);
							DBUtils.closeStatement(stat);
						}
					}
					logger.trace("MoResponseAckResender successfully done.");
				} catch (Exception e) {
					logger.error("MoResponseAckResender execution failed.", e);
				} finally {
					MDC.remove();
					DBUtils.closeConnection(conn);
				}
			}
			
		}, 1, 1, TimeUnit.MINUTES);
	}

	public void stop() {
		if(resendTask != null) {
			// cancel(false) lets a running pass continue, but shutdownNow then interrupts the
			// executor thread.
			resendTask.cancel(false);
		}
		executor.shutdownNow();
	}
}
