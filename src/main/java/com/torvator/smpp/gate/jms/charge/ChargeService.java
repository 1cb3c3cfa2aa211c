/*
 * Bridges a JMS request queue and an SMPP link for charge operations. Each queued charge request
 * is read, checked for required fields, stored through the DAO under a fresh SMPP sequence number,
 * and sent to the SMSC as a submit_sm that carries the charge level in a TLV. Charge responses are
 * published to a response queue. The constructor chooses, separately for the request and response
 * destinations, an Oracle AQ or an OpenMQ factory. start builds the connections, sessions,
 * consumer and producer, and stop closes them, both under the shared lock. The flags jmsConnected
 * and producerSessionBlocked, which start, stop, the reconnect listeners and the send-failure path
 * all set, decide whether sendResponseToJms may use the producer.
 */
package com.torvator.smpp.gate.jms.charge;

import com.torvator.common.util.jms.JMSUtils;
import com.torvator.data.ChargeMTRequest;
import com.torvator.data.ChargeMTResponse;
import com.torvator.data.SmppGateStatuses;
import com.torvator.dependencedb.annotation.Integration;
import com.torvator.dependencedb.annotation.IntegrationMethod;
import com.torvator.dependencedb.annotation.IntegrationName;
import com.torvator.dependencedb.annotation.IntegrationType;
import com.torvator.dependencedb.annotation.ModuleName;
import com.torvator.smpp.gate.db.dao.ChargeDao;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.jms.factory.AQConnectionFactory;
import com.torvator.smpp.gate.jms.factory.MQConnectionFactory;
import com.torvator.smpp.gate.jms.factory.OpenMQParams;
import com.torvator.smpp.gate.jms.factory.OracleAQParams;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionHandler;
import com.torvator.smpp.gate.jms.factory.listener.ConnectionListener;
import com.torvator.smpp.gate.jms.impl.CommonJMSService;
import com.torvator.smpp.gate.jms.impl.JmsInfo;
import com.torvator.smpp.gate.jms.impl.JmsMtService;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.impl.cache.MtCachedItem;
import com.torvator.smpp.gate.util.MDC;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.pdu.tlv.Tlv;
import org.bulatnig.smpp.pdu.tlv.impl.TlvImpl;
import org.bulatnig.smpp.util.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChargeService extends JmsMtService {

  @SuppressWarnings("UnusedDeclaration")
  private static final Logger logger = LoggerFactory.getLogger(ChargeService.class);

  private final ChargeDao chargeDao;
  /**
   * Both are created in start and closed in stop, so they are null until start runs.
   */
  private MessageProducer producer;
  private MessageConsumer consumer;

  /**
   * The constructor sets exactly one factory of each request/response pair. Which one is non-null
   * selects the branch taken in start and the message format used in sendResponseToJms.
   */
  private AQConnectionFactory aqReqConnectionFactory;
  private AQConnectionFactory aqRespConnectionFactory;
  private MQConnectionFactory mqReqConnectionFactory;
  private MQConnectionFactory mqRespConnectionFactory;

  /**
   * The request and response URLs are parsed independently, so one side can be Oracle AQ while the
   * other is OpenMQ.
   */
  public ChargeService(JmsMtServiceManager jmsServiceManager,
                       SmppService smppService,
                       ChargeDao chargeDao,
                       JmsInfo jmsInfo) {

    super(jmsServiceManager, jmsInfo, smppService);

    this.chargeDao = chargeDao;

    if (jmsInfo.getRequestDest().startsWith("aq://")) {
      OracleAQParams aqParams = new OracleAQParams(jmsInfo.getRequestDest());
      aqReqConnectionFactory = new AQConnectionFactory(aqParams.getHost(),
          aqParams.getPort(), aqParams.getSid(), aqParams.getLogin(), aqParams.getPassword(), aqParams.getQueue());
    } else {
      OpenMQParams mqParams = new OpenMQParams(jmsInfo.getRequestDest());
      mqReqConnectionFactory = new MQConnectionFactory(mqParams.getHost(), mqParams.getPort(), mqParams.getQueue());
    }

    if (jmsInfo.getResponseDest().startsWith("aq://")) {
      OracleAQParams aqParams = new OracleAQParams(jmsInfo.getResponseDest());
      aqRespConnectionFactory = new AQConnectionFactory(aqParams.getHost(),
          aqParams.getPort(), aqParams.getSid(), aqParams.getLogin(), aqParams.getPassword(), aqParams.getQueue());
    } else {
      OpenMQParams mqParams = new OpenMQParams(jmsInfo.getResponseDest());
      mqRespConnectionFactory = new MQConnectionFactory(mqParams.getHost(), mqParams.getPort(), mqParams.getQueue());
    }

  }

  @Override
  public void start() throws JMSException {
    // stop takes the same lock, so a start and a stop cannot interleave their setup and teardown
    // of the shared connections and sessions.
    lock.lock();
    try {
      MDC.put(TAG_NAME);

      logger.info("Starting Charge JMS service...");

      Destination requestDest = null, responseDest = null;
      if (aqReqConnectionFactory != null) {
        requestConnection = aqReqConnectionFactory.getConnection();
        reqSession = aqReqConnectionFactory.getSession();
        requestDest = aqReqConnectionFactory.getQueue();
        // On reconnect the request connection is started again, so message delivery to the
        // consumer resumes without a full restart.
        aqReqConnectionFactory.setConnectionListener(new ConnectionListener() {
          @Override
          public void onConnected() {
            try {
              ConnectionHandler.start(requestConnection);
            } catch (JMSException e) {
              logger.error("Error start connnection", e);
            }
            logger.debug("Request connection reconnected. id={}", jmsInfo.getId());
          }

          @Override
          public void onDisconnected() {
            logger.debug("Request connection disconnected. id={}", jmsInfo.getId());
          }
        });
        logger.info("Connection to Request queue OracleAQ established");
      } else {
        requestConnection = mqReqConnectionFactory.getConnection();
        // In the OpenMQ branch the hook is installed on the connection before the session and
        // queue are fetched; the AQ branch fetches them first.
        mqReqConnectionFactory.setupMQHook(requestConnection, new ConnectionListener() {
          @Override
          public void onConnected() {
            try {
              ConnectionHandler.start(requestConnection);
            } catch (JMSException e) {
              logger.error("Error start connnection", e);
            }
            logger.debug("Request connection reconnected. id={}", jmsInfo.getId());
          }

          @Override
          public void onDisconnected() {
            logger.debug("Request connection disconnected. id={}", jmsInfo.getId());
          }
        });
        reqSession = mqReqConnectionFactory.getSession();
        requestDest = mqReqConnectionFactory.getQueue();
        logger.info("Connection to Request queue Glassfish established");
      }

      if (aqRespConnectionFactory != null) {
        responseConnection = aqRespConnectionFactory.getConnection();
        respSession = aqRespConnectionFactory.getSession();
        responseDest = aqRespConnectionFactory.getQueue();
        // These listeners only toggle jmsConnected, which sendResponseToJms checks before sending,
        // so responses fail fast while the response link is down.
        aqRespConnectionFactory.setConnectionListener(new ConnectionListener() {
          @Override
          public void onConnected() {
            jmsConnected = true;
            logger.debug("Response connection reconnected. id={}", jmsInfo.getId());
          }

          @Override
          public void onDisconnected() {
            jmsConnected = false;
            logger.debug("Response connection disconnected. id={}", jmsInfo.getId());
          }
        });
        logger.info("Connection to Response queue OracleAQ established");
      } else {
        responseConnection = mqRespConnectionFactory.getConnection();
        mqRespConnectionFactory.setupMQHook(responseConnection, new ConnectionListener() {
          @Override
          public void onConnected() {
            jmsConnected = true;
            logger.debug("Response connection reconnected. id={}", jmsInfo.getId());
          }

          @Override
          public void onDisconnected() {
            jmsConnected = false;
            logger.debug("Response connection disconnected. id={}", jmsInfo.getId());
          }
        });
        respSession = mqRespConnectionFactory.getSession();
        responseDest = mqRespConnectionFactory.getQueue();
        logger.info("Connection to Response queue Glassfish established");
      }

      // With a selector, only messages whose Route property equals the configured value are
      // delivered; with none, every message on the queue is consumed.
      if (jmsInfo.getSelector() != null) {
        consumer = reqSession.createConsumer(requestDest, "Route = '" + jmsInfo.getSelector() + "'");
      } else {
        consumer = reqSession.createConsumer(requestDest);
      }

      // The listener is attached before the request connection is started, so no message can
      // arrive before a handler exists.
      consumer.setMessageListener(new ChargeMessageListener());
      producer = respSession.createProducer(responseDest);

      // Only the request connection is started: JMS start controls delivery to consumers, and the
      // producer on the response session can send without it.
      ConnectionHandler.start(requestConnection);

      smppService.addServiceStateListener(serviceStateListener);
      // Clears any block left by stop or an earlier send failure so responses can flow again.
      jmsConnected = true;
      producerSessionBlocked = false;

      logger.info("Charge JMS service successfully started. id={}", jmsInfo.getId());

    } finally {
      lock.unlock();
    }
  }

  @Override
  public void stop() {
    logger.info("Stopping Charge JMS service. id={}", jmsInfo.getId());
    lock.lock();
    try {
      // The flags are changed before anything is closed, so a concurrent sendResponseToJms throws
      // rather than touching a producer that is being closed.
      jmsConnected = false;
      producerSessionBlocked = true;
      // Teardown runs from consumers and producers to sessions to connections, the reverse of the
      // order start creates them in.
      JMSUtils.closeMessageConsumer(consumer);
      JMSUtils.closeMessageProducer(producer);
      JMSUtils.closeSession(respSession);
      JMSUtils.closeSession(reqSession);
      JMSUtils.closeConnection(requestConnection);
      JMSUtils.closeConnection(responseConnection);
      logger.info("Charge JMS service successfully stopped. id={}", jmsInfo.getId());
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void stopJms() {
    try {
      ConnectionHandler.stop(requestConnection);
    } catch (Exception e) {
      logger.debug("error occured", e);
    }
  }

  @Override
  public void close() {
    logger.info("Closing Charge JMS service. id={}", jmsInfo.getId());
    // stop does not remove the service-state listener, so close removes it and then tells the
    // manager this service is gone.
    stop();
    smppService.removeServiceStateListener(serviceStateListener);
    jmsServiceManager.onServiceClosed(this);
    logger.info("Charge JMS service closed successfully. id={}", jmsInfo.getId());
  }

  /**
   * Builds a submit_sm for one charge and hands it to the SMPP service, returning that service's
   * result. seqNum must be the same number the caller stored with the charge record.
   */
  public boolean sendRequestToSmsc(long chargeId, ChargeRequest request, long seqNum) throws PduException {

    SubmitSm submitSm = new SubmitSm();
    // An all-digit source keeps the default TON with NPI 1; any other source is sent as TON 5
    // (alphanumeric) with NPI 0.
    if (digitsOnlyPattern.matcher(request.getSource()).matches()) {
      submitSm.setSourceAddrNpi(1);
    } else {
      submitSm.setSourceAddrTon(5);
      submitSm.setSourceAddrNpi(0);
    }
    submitSm.setSourceAddr(request.getSource());
    submitSm.setDestAddrTon(1);
    submitSm.setDestAddrNpi(1);
    // The destination is a number and is written as its decimal text.
    submitSm.setDestinationAddr(Long.toString(request.getDestination()));
    // Value 1 asks the SMSC for a delivery receipt.
    submitSm.setRegisteredDelivery(1);
    submitSm.setProtocolId(64);

    // set TLVs
    Map<Integer, Tlv> tlvs = new HashMap<>(2, 1.0f);
    Tlv chargeLevelTlv = new TlvImpl(514);
    // The charge level goes in as decimal text, so a level of 150 becomes the characters "150".
    chargeLevelTlv.setValue(new ByteBuffer().appendString(Long.toString(request.getChargeLevel())).array());
    tlvs.put(514, chargeLevelTlv);
    Tlv hideTlv = new TlvImpl(1062);
    hideTlv.setValue(new byte[]{0});
    tlvs.put(1062, hideTlv);
    submitSm.tlvs = tlvs;

    // The sequence number is set explicitly rather than left to the SMPP layer, so the PDU and the
    // stored row share it.
    submitSm.setSequenceNumber(seqNum);

    return smppService.sendSubmitSm(new MtCachedItem(chargeId, submitSm, true));
  }

  @Override
  @Integration(
      method = IntegrationMethod.MTRESPONSE_QUEUE,
      moduleName = ModuleName.SMPP_GATE,
      name = IntegrationName.MTS,
      type = IntegrationType.JMS_SEND
  )
  public void sendResponseToJms(Object obj) throws JMSException {
    ChargeResponse resp = (ChargeResponse) obj;
    if (!jmsConnected || producerSessionBlocked) {
      throw new JMSException("JMS connection not available.");
    }

    ChargeMTResponse chargeMTResponse = new ChargeMTResponse(
        resp.getDestination(), resp.getGuid(), resp.getService(), resp.getChargeLevel(), false,
        resp.getState(),
        resp.getError_text()
    );
    chargeMTResponse.setShortNumber(resp.getSource());
    chargeMTResponse.setPartnerId(resp.getPartnerId());
    // The end time is optional and is passed on as epoch milliseconds only when present.
    if (resp.getTxEnded() != null) {
      chargeMTResponse.setTxEnded(resp.getTxEnded().getTime());
    }

    try {
      // send response
      synchronized (this) {
        Message message;
        // Oracle AQ responses travel as serialized text; OpenMQ responses travel as the object
        // itself, with PartnerId also exposed as a message property.
        if (aqRespConnectionFactory != null) {
          message = respSession.createTextMessage();
          ((TextMessage) message).setText(chargeMTResponse.serializeToString());
        } else {
          message = respSession.createObjectMessage();
          ((ObjectMessage) message).setObject(chargeMTResponse);
          if (resp.getPartnerId() != null) {
            message.setLongProperty("PartnerId", resp.getPartnerId());
          }
        }
        if (chargeMTResponse.getServiceName() != null) {
          message.setStringProperty("ServiceName", chargeMTResponse.getServiceName());
        }
        producer.send(message);
        // The response session is committed, so the message becomes visible to consumers only at
        // this commit.
        respSession.commit();
      }
      logger.info("Charge response sent: guid={}, from={}, to={}, state={}, chargeLevel={}, service={}, partnerId={}.",
          chargeMTResponse.getGuid(), chargeMTResponse.getShortNumber(), chargeMTResponse.getMsisdn(),
          chargeMTResponse.getCpaStatus(), chargeMTResponse.getChargeLevel(), resp.getService(), resp.getPartnerId());
    } catch (JMSException e) {
      // After a failure, later sends are refused until producerSessionBlocked is cleared; start
      // clears it. Session recovery runs on its own thread, and the original exception still
      // reaches the caller.
      producerSessionBlocked = true;
      new CommonJMSService.JmsSessionRecovery(respSession).start();
      throw e;
    }
  }

  private class ChargeMessageListener implements MessageListener {

    /**
     * Checks the fields in a fixed order and throws on the first one that is null, so the message
     * names only that field.
     */
    private void checkNulls(ChargeMTRequest mtReq) throws IllegalArgumentException {

      if (mtReq.getChargeLevel() == null)
        throw new IllegalArgumentException("The chargeLevel IS NULL for chargeMT: guid=" + mtReq.getGuid() +
            ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());

      if (mtReq.getServiceName() == null)
        throw new IllegalArgumentException("The serviceName IS NULL for chargeMT: guid=" + mtReq.getGuid() +
            ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());

      if (mtReq.getGuid() == null)
        throw new IllegalArgumentException("The guid IS NULL for chargeMT: guid=" + mtReq.getGuid() +
            ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());

      if (mtReq.getShortNumber() == null)
        throw new IllegalArgumentException("The shortNumber IS NULL for chargeMT: guid=" + mtReq.getGuid() +
            ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());

      if (mtReq.getMsisdn() == null)
        throw new IllegalArgumentException("The msisdn IS NULL for chargeMT: guid=" + mtReq.getGuid() +
            ", from=" + mtReq.getShortNumber() + ", to=" + mtReq.getMsisdn());

  }

    @Override
    @Integration(
        moduleName = ModuleName.SMPP_GATE,
        name = IntegrationName.CHARGES,
        type = IntegrationType.JMS_RECEIVE,
        method = IntegrationMethod.MTREQUEST_QUEUE
    )
    public void onMessage(Message message) {
      logger.trace("Charge request received.");

      ChargeMTRequest chargeMTRequest;
      try {
        // Object and text messages are both accepted; any other type is treated like an unreadable
        // payload.
        if (message instanceof ObjectMessage) {
          chargeMTRequest = (ChargeMTRequest) ((ObjectMessage) message).getObject();
        } else if (message instanceof TextMessage) {
          chargeMTRequest = ChargeMTRequest.deserializeFromString(((TextMessage) message).getText());
        } else {
          throw new IllegalArgumentException("wrong incomming message type");
        }
      } catch (JMSException | RuntimeException e) {
        logger.error("ChargeMTRequest reading error.", e);
        try {
          // An unreadable message is committed, so it is dropped rather than redelivered over and
          // over.
          reqSession.commit();
        } catch (JMSException ignore) {
          logger.warn("Charge JMS session commit failed.", ignore);
        }
        return;
      }

      try {
        checkNulls(chargeMTRequest);
      } catch (IllegalArgumentException e) {
        logger.error("ChargeMTRequest IGNORED.", e);
        try {
          // A request with missing fields is dropped by committing. The finally block still runs
          // after this return, so a failed response is sent whether the commit worked or not.
          reqSession.commit();
          return;
        } catch (JMSException e2) {
          logger.error("ChargeMTRequest ignore failed.", e2);
          try {
            // If the drop could not be committed, rolling back returns the message to the queue.
            reqSession.rollback();
          } catch (JMSException ignore) {
            logger.warn("Charge JMS session rollback failed.", ignore);
          }
        } finally {
          try {
            // The failed response is built from the incomplete request, so some of its fields may
            // be null.
            sendResponseToJms(createFailedChargeMtResponse(chargeMTRequest));
          } catch (JMSException ignore) {
            logger.warn("Charge response sent failed.", ignore);
          }
        }
        // Reached only when the commit above failed.
        return;
      }

      ChargeRequest chargeRequest = new ChargeRequest(
          chargeMTRequest.getGuid(),
          chargeMTRequest.getShortNumber(),
          chargeMTRequest.getMsisdn(),
          chargeMTRequest.getChargeLevel(),
          chargeMTRequest.getServiceName(),
          chargeMTRequest.getPartnerId()
      );

      logger.info("Charge request: guid={}, from={}, to={}, chargeLevel={}, service={}, partnerId={}.",
          chargeRequest.getGuid(), chargeRequest.getSource(),
          chargeRequest.getDestination(), chargeRequest.getChargeLevel(),
          chargeRequest.getService(), chargeRequest.getPartnerId());

      Long chargeId = null;
      try {

        // The sequence number is taken before the insert so that the stored row and the submit_sm
        // carry the same value.
        long seqNum = smppService.nextSequenceNumber();

        try {
          chargeId = chargeDao.insert(
              jmsInfo.getId(),
              jmsInfo.getConnId(),
              chargeRequest,
              seqNum
          );
        } catch (SQLException e) {
          // A unique-constraint error means a request with this guid was already stored;
          // committing drops the duplicate without sending it again.
          if (SQL_UNIQUE_CONSTRAINT_VIOLATED == e.getErrorCode()) {
            logger.warn("Charge request guid={} already processed. Ignored.", chargeRequest.getGuid());
            reqSession.commit();
            return;
          }
          // Any other SQL error reaches the outer catch and causes a rollback.
          throw e;
        }

        sendRequestToSmsc(chargeId, chargeRequest, seqNum);

        // The request message is committed only after the submit_sm has been handed to the SMPP
        // service.
        reqSession.commit();

      } catch (PduException | SQLException | JMSException e) {
        logger.error("Charge request failed.", e);
        try {
          // Rolling back puts the request back on the queue for another delivery attempt.
          reqSession.rollback();
        } catch (JMSException ignore) {
          logger.warn("Charge JMS session rollback failed.", ignore);
        }

      }
      logger.trace("Charge request processing done.");
    }

    /**
     * Builds the ERROR response sent for requests that fail validation, using id 0 and the current
     * time. It copies the request fields as they are, including any nulls.
     */
    private ChargeResponse createFailedChargeMtResponse(ChargeMTRequest mtReq) {
      return new ChargeResponse(
          0,
          mtReq.getGuid(),
          mtReq.getShortNumber(),
          mtReq.getMsisdn(),
          mtReq.getChargeLevel(),
          mtReq.getServiceName(),
          mtReq.getPartnerId(),
          SmppGateStatuses.ERROR,
          new Date(),
          "8",
          null
      );
    }
  }

}
