package com.torvator.smpp.gate.db.dao;

import com.torvator.smpp.gate.jms.mo.MoCachedItem;
import com.torvator.smpp.gate.jms.mo.MoRequest;
import com.torvator.smpp.gate.jms.mo.MoResponse;
import com.torvator.smpp.gate.jms.mo.MoResponseAck;

import java.sql.SQLException;

/**
 * The insert methods cover each stage an MO can stop at: not mapped, send failed, response lost,
 * immediate, full. Each returns the new record id.
 */
public interface MoDao {

    /**
     * Saves <code>MoRequest</code> when we have not received <code>MoResponse</code> from JMS MO service.
     *
     * @param request
     * @param smppConnectionId
     * @return id of record
     *
     * @throws java.sql.SQLException
     */
    Long insertResponseLost(MoRequest request, long smppConnectionId, long moMappingId) throws SQLException;

    /**
     * Saves <code>MoRequest</code> when we failed to send request to JMS (while we have <code>moMappingId</code>).
     *
     * @param request
     * @param smppConnectionId
     * @return id of record
     *
     * @throws java.sql.SQLException
     */
    Long insertSendFailed(MoRequest request, long smppConnectionId, long moMappingId) throws SQLException;

    /**
     * Works on an existing record id instead of a request.
     */
    Long updateMoResponseAckSent(long id) throws SQLException;

    /**
     * Сохранение полной информации по MO.
     *
     * @param request
     * @param smppConnectionId
     * @param moMappingId
     * @return id of new record
     *
     * @throws java.sql.SQLException
     */
    Long insertFull(MoRequest request, MoResponse response, MoResponseAck ack, long smppConnectionId,
            long moMappingId, boolean resendAck) throws SQLException;

    /**
     * Takes moMappingId, so it applies only to mapped MOs, unlike insertNotMapped.
     */
    Long insertImmediate(MoRequest request, long smppConnectionId, long moMappingId) throws SQLException;

    /**
     * Сохранение информации по MO.
     *
     * @param request
     * @param smppConnectionId
     * @return id of new record
     *
     * @throws java.sql.SQLException
     */
    Long insertNotMapped(MoRequest request, long smppConnectionId) throws SQLException;

    /**
     * Возвращает из БД кэшированный MO по id.
     *
     * @param id идентификатор записи
     *
     * @return {@link com.torvator.smpp.gate.jms.mo.MoCachedItem}
     *
     * @throws SQLException
     */
    MoCachedItem getDelayed(long id) throws SQLException;

    /**
     * Обновляет БД данными полученными от JMS,
     * либо признаками неудачной отправки сообщения.
     *
     * @param id
     * @param response
     * @param ack
     * @param resendAck
     * @throws SQLException
     */
    void updateDelayed(long id, MoResponse response, MoResponseAck ack, boolean resendAck) throws SQLException;

}
