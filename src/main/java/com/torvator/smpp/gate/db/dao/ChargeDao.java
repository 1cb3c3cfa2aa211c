package com.torvator.smpp.gate.db.dao;

import com.torvator.smpp.gate.jms.ResponsePair;
import com.torvator.smpp.gate.jms.charge.ChargeRequest;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

/**
 * Record ids are passed as submitSmId to the update and response methods and as id to
 * deleteCharge.
 */
public interface ChargeDao {

    /**
     * Returns a primitive long, whereas MtDao.insert returns a boxed Long.
     */
    long insert(long jmsConnectionId, long smppConnectionId, ChargeRequest request,
            long seqNum) throws SQLException;

    /**
     * Processing status from delivery SM for a charge request.
     *
     * @param submitSmId
     * @param messageId
     * @param finalState final state from deliver_sm.
     * @param jsmppState jsmpp state in capitals.
     * @param doneTime   done time from deliver_sm in smpp 3.4 specification.
     * @param txEnd      end of the SMPP transaction.
     * @return response pair
     *
     * @throws SQLException
     */
    ResponsePair updateCharge(long submitSmId, String messageId, Long finalState,
            String jsmppState, Date doneTime, Date txEnd) throws SQLException;

    void responseSentFailed(long submitSmId) throws SQLException;

    void responseSent(long submitSmId) throws SQLException;

    void updateMessageId(long submitSmId, String messageId) throws SQLException;

    /**
     * Scoped to one SMPP connection instead of one record.
     */
    Collection<Long> selectUnknownStateIds(long smppConnectionId) throws SQLException;

    /**
     * Deletes charge record from database by <code>id</code>.
     *
     * @param id        charge id
     * @param errorCode error code from answer of submit sm phase
     * @throws SQLException
     */
    void deleteCharge(long id, String errorCode) throws SQLException;

}
