package com.torvator.smpp.gate.db.dao;

import com.torvator.smpp.gate.jms.ResponsePair;
import com.torvator.smpp.gate.jms.mt.MtRequest;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

/**
 * Same record flow as ChargeDao, but updateMt also takes responseRequired.
 */
public interface MtDao {

    /**
     * Inserting mt sms request from jms to DB.
     *
     * @param smppConnectionId
     * @param request
     * @return id of new record
     *
     * @throws SQLException
     */
    Long insert(long jmsConnectionId, long smppConnectionId, MtRequest request, long seqNum) throws SQLException;

    /**
     * Processing status from delivery SM for an mt request.
     *
     * @param submitSmId
     * @param messageId
     * @param finalState final state from deliver_sm.
     * @param jsmppState jsmpp state in capitals.
     * @param doneTime   done time from deliver_sm in smpp 3.4 specification.
     * @param responseRequired whether the MT asked for a response
     * @param txEnd      end of the SMPP transaction.
     * @return response pair
     *
     * @throws SQLException
     */
    ResponsePair updateMt(long submitSmId, String messageId, Long finalState, String jsmppState, Date doneTime,
            boolean responseRequired, Date txEnd) throws SQLException;

    /**
     * The argument is named id while responseSent takes submitSmId.
     */
    void responseSentFailed(long id) throws SQLException;

    void responseSent(long submitSmId) throws SQLException;

    void updateMessageId(long submitSmId, String messageId) throws SQLException;

    /**
     * Scoped to one SMPP connection instead of one record.
     */
    Collection<Long> selectUnknownStateIds(long smppConnectionId) throws SQLException;

    /**
     * Deletes mt record from database by <code>id</code>.
     *
     * @param id        mt id
     * @param errorCode error code from answer of submit sm phase
     *
     * @throws SQLException
     */
    void deleteMt(long id, String errorCode) throws SQLException;

}
