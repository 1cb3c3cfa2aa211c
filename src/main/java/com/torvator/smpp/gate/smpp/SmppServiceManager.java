/*
 * Starts and stops SMPP services and looks each one up by connection id.
 */
package com.torvator.smpp.gate.smpp;

public interface SmppServiceManager {
	public void start() throws Exception;
	public void stop();
	public SmppService get(long connId);
}
