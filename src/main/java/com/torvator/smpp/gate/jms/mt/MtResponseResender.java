/*
 * Once a minute, on one background thread, asks the database for MT responses not yet delivered
 * for each active non-charging JMS service, sends each to JMS and marks it sent through MtDao.
 * start schedules this pass and stop cancels it and shuts the executor down. One connection is
 * opened per pass and shared by all services in it. Because stop shuts the executor down, start
 * cannot schedule again on the same instance.
 */
package com.torvator.smpp.gate.jms.mt;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.MtDao;
import com.torvator.smpp.gate.jms.impl.JmsMtService;
import com.torvator.smpp.gate.jms.impl.JmsMtServiceManagerImpl;
import com.torvator.smpp.gate.util.MDC;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtResponseResender {
    private static final Logger logger = LoggerFactory.getLogger(MtResponseResender.class);
    private static final String SELECT_UNRESPONDED_MTS = "{? = call SMPPGATE_PKG.SELECT_UNSENT_MT_RESP(?)}";

    /**
     * A single thread means passes never overlap; a pass that overruns the minute delays the next
     * one.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Null until start runs, which is why stop checks it.
     */
    private Future resendTask;
    private final DataSource dataSource;
    private final MtDao mtDao;

    public MtResponseResender(DataSource dataSource, MtDao mtDao) {
        this.dataSource = dataSource;
        this.mtDao = mtDao;
    }

    /**
     * First pass runs one minute after the call, then every minute.
     */
    public void start(final JmsMtServiceManagerImpl jmsServiceManager){
        resendTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                MDC.put("MtResponseResender");
                logger.trace("MtResponseResender started.");
                // Declared outside the try so the finally block can close it.
                Connection conn = null;
                try {
                    conn = dataSource.getConnection();
                    for (JmsMtService jmsService : jmsServiceManager.getAllActive()) {
                        // Charging services are skipped entirely.
                        if(jmsService.getSettings().isCharge()){
                            continue;
                        }
                        CallableStatement stmt = null;
                        ResultSet rs = null;
                        try{
                            // A non-MtService here throws ClassCastException, which the
                            // SQLException catch does not take, so it ends the whole pass for the
                            // remaining services.
                            MtService mtService = (MtService) jmsService;
                            stmt = conn.prepareCall(SELECT_UNRESPONDED_MTS);
                            // Parameter 1 returns a ref cursor of unsent responses; parameter 2
                            // selects the service by id.
                            stmt.registerOutParameter(1, OracleTypes.CURSOR);
                            stmt.setLong(2, mtService.getSettings().getId());
                            stmt.execute();
                            rs = (ResultSet) stmt.getObject(1);
                            while (rs.next()){
                                MtResponse response = new MtResponse(rs.getLong("id"), rs.getString("guid"), rs.getString("source"),
                                        rs.getLong("destination"), rs.getString("text"),  rs.getString("service"), true, rs.getLong("state"),
                                        new Date(rs.getTimestamp("done").getTime()), rs.getString("error_text"));
                                // responseSent runs only after a successful send, so on
                                // JMSException the row stays unsent and is retried next minute.
                                try {
                                    mtService.sendResponseToJms(response);
                                    mtDao.responseSent(response.getId());
                                } catch (JMSException e) {
                                    logger.error("error occured", e);
                                }
                            }
                        } catch (SQLException e) {
                            // An SQL error stops only this service's rows; later services are
                            // still processed.
                            logger.error("error occured", e);
                        }finally {
                            DBUtils.closeResultSet(rs);
                            DBUtils.closeStatement(stmt);
                        }
                    }
                    logger.trace("MtResponseResender successfully done.");
                } catch (Exception e) {
                    logger.error("MtResponseResender execution failed.", e);
                }finally {
                    // The pool thread is reused, so the logging context is cleared after each
                    // pass.
                    MDC.remove();
                    DBUtils.closeConnection(conn);
                }
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    public void stop(){
        if(resendTask != null) {
            // shutdownNow below still interrupts a running pass even though cancel is called with
            // false.
            resendTask.cancel(false);
        }
        executor.shutdownNow();
    }

}
