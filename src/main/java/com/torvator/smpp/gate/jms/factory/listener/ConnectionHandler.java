/*
 * Runs a JMS connection's start or stop call on its own daemon thread, so the caller waits at most
 * five seconds for it. Each method sets an atomic flag only if the call returns normally. It then
 * joins the thread with a timeout and throws JMSException when the flag is still unset, whether
 * the call failed (and was logged) or is still running.
 */
package com.torvator.smpp.gate.jms.factory.listener;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and stops a JMS connection in a separate daemon thread, waiting at most 5 seconds for it to finish.
 */
public class ConnectionHandler {

	private static final Logger logger = LoggerFactory.getLogger(ConnectionHandler.class);

	public static void stop(final Connection conn) throws JMSException {
		final AtomicBoolean stopped = new AtomicBoolean(false);
		final Thread th = new Thread() {
			@Override
			public void run() {
				try {
					conn.stop();
					stopped.set(true);
				} catch (Exception e) {
					logger.error("error occured", e);
				}
			}
		};
		// Marking the thread as a daemon keeps a hung connection call from holding the JVM open at
		// exit.
		th.setDaemon(true);
		th.start();
		try {
			th.join(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (!stopped.get()) {
			throw new JMSException("Connection not stopped");
		}
	}

	public static void start(final Connection conn) throws JMSException {
		final AtomicBoolean started = new AtomicBoolean(false);
		final Thread th = new Thread() {
			@Override
			public void run() {
				try {
					conn.start();
					started.set(true);
				} catch (Exception e) {
					logger.error("error occured", e);
				}
			}
		};
		// Same pattern as stop: the flag is set only after conn.start() returns.
		th.setDaemon(true);
		th.start();
		try {
			th.join(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (!started.get()) {
			throw new JMSException("Connection not started");
		}
	}
}
