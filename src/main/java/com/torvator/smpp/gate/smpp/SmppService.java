package com.torvator.smpp.gate.smpp;

import com.torvator.smpp.gate.ServiceStateListener;
import com.torvator.smpp.gate.smpp.impl.Connection;
import com.torvator.smpp.gate.smpp.impl.cache.MtCachedItem;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.QuerySm;

/**
 * Interface to work with smpp endpoints.
 */
public interface SmppService {
	
	public final static long DEFAULT_MT_RESPONSE_TIMEOUT  = 10*60*1000l;
	public final static long COMMAND_STATUS_ERROR = 0x600l;
	
	public final static int EC_DELIVERY_REP = 4;
	public final static int EC_UDH = 64;
	public final static int DEFAULT_MO_RESPONSE_TIMEOUT = 60000;
	
	/**
	 * Adds serviceStateListener that receive notification of service state changes.
	 * @param listener the listener to add
	 */
	public void addServiceStateListener(ServiceStateListener listener);
	
	/**
	 * Removes serviceStateListener that receive notification of service state changes.
	 * @param listener the listener to remove
	 */
	public void removeServiceStateListener(ServiceStateListener listener);
	
	/**
	 * Returns next sequence number.
	 * @return the sequence number
	 */
	public long nextSequenceNumber();
	
	/**
	 * Sends pdu using related channel.
	 * @param pdu pdu to send
	 * @param listener pdu response listener
	 * @return true if pdu has been sent
	 * @throws PduException
	 */
	public boolean send(Pdu pdu, SmppServiceListener listener) throws PduException;
	
	/**
	 * @return connection parameters
	 */
	public Connection getSettings();
	/**
	 * Sends QuerySm
	 * @param querySm the query to send
	 * @throws PduException
	 */
	public void sendQuery(QuerySm querySm) throws PduException;
	
	public boolean sendSubmitSm(MtCachedItem mtItem) throws PduException;
}
