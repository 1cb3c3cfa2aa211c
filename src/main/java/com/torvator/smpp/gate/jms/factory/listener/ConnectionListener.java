/*
 * Declares two no-argument callbacks, one for connecting and one for disconnecting.
 */
package com.torvator.smpp.gate.jms.factory.listener;

public interface ConnectionListener {

	void onConnected();

	void onDisconnected();
}
