package com.torvator.smpp.gate.jms.charge;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.ChargeDao;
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

public class ChargeResponseResender {

    private static final Logger logger = LoggerFactory.getLogger(ChargeResponseResender.class);
    private static final String SELECT_UNRESPONDED_CHARGES = "{? = call SMPPGATE_PKG.SELECT_UNSENT_CHARGE_RESP(?)}";

    private final DataSource dataSource;
    private final ChargeDao chargeDao;
    private Future resendTask;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public ChargeResponseResender(DataSource dataSource, ChargeDao chargeDao) {
        this.dataSource = dataSource;
        this.chargeDao = chargeDao;
    }

    public void start(final JmsMtServiceManagerImpl jmsServiceManager) {
        // The first pass runs one minute after start, then every minute. Passes never overlap on
        // the single thread, and a pass that overran is followed at once by the next.
        resendTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                MDC.put("ChargeResponseResender");
                logger.trace("ChargeResponseResender started.");
                Connection conn = null;
                try {
                    conn = dataSource.getConnection();
                    for (JmsMtService jmsService : jmsServiceManager.getAllActive()) {
                        CallableStatement stmt = null;
                        ResultSet rs = null;
                        try {
                            if (jmsService.getSettings().isCharge()) {
                                // Charge-enabled services must be ChargeService. A failed cast
                                // aborts the whole pass.
                                ChargeService chargeService = (ChargeService) jmsService;
                                stmt = conn.prepareCall(SELECT_UNRESPONDED_CHARGES);
                                // Parameter 1 is a REF CURSOR returned as a ResultSet.
                                stmt.registerOutParameter(1, OracleTypes.CURSOR);
                                stmt.setLong(2, chargeService.getSettings().getId());
                                stmt.execute();
                                rs = (ResultSet) stmt.getObject(1);
                                while (rs.next()) {
                                    ChargeResponse response = new ChargeResponse(
                                            rs.getLong("id")
                                            , rs.getString("guid")
                                            , rs.getString("source")
                                            , rs.getLong("destination")
                                            , rs.getLong("charge_level")
                                            , rs.getString("service")
                                            , rs.getObject("partner_id") != null ? rs.getLong("partner_id") : null
                                            , rs.getLong("state")
                                            , new Date(rs.getTimestamp("done").getTime())
                                            , rs.getString("error_text")
                                            , rs.getTimestamp("tx_ended"));
                                    // A row is marked sent only after the JMS send succeeds. On
                                    // JMSException it stays unsent and is retried next pass. If
                                    // marking fails after a send, the response goes out again.
                                    try {
                                        chargeService.sendResponseToJms(response);
                                        chargeDao.responseSent(response.getId());
                                    } catch (JMSException e) {
                                        logger.error("error occured", e);
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            logger.error("error occured", e);
                        } finally {
                            // Closing per service keeps cursors from piling up on the one shared
                            // connection.
                            DBUtils.closeResultSet(rs);
                            DBUtils.closeStatement(stmt);
                        }
                    }
                    logger.trace("ChargeResponseResender successfully done.");
                } catch (Exception e) {
                    logger.error("ChargeResponseResender execution failed.", e);
                } finally {
                    MDC.remove();
                    DBUtils.closeConnection(conn);
                }
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    public void stop() {
        if (resendTask != null) {
            // cancel(false) would let a pass finish, but shutdownNow interrupts it, and start
            // cannot be called again after stop.
            resendTask.cancel(false);
        }
        executor.shutdownNow();
    }
}
