package com.torvator.smpp.gate.jms.factory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OpenMQ destination, written as {@code mq://host:port/queue}.
 */
public class OpenMQParams {

	private static final Pattern PATTERN = Pattern.compile("^mq://([^:/]+):(\\d+)/([^?]+)(\\?.*)?$");

	private final String host;
	private final int port;
	private final String queue;

	public OpenMQParams(String dest) {
		Matcher m = PATTERN.matcher(dest);
		if (!m.matches()) {
			throw new IllegalArgumentException("Not an OpenMQ destination (mq://host:port/queue): " + dest);
		}
		host = m.group(1);
		// Digits too many for an int make parseInt throw NumberFormatException instead of the
		// message above.
		port = Integer.parseInt(m.group(2));
		queue = m.group(3);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getQueue() {
		return queue;
	}

	@Override
	public String toString() {
		return "OpenMQParams [mq://" + host + ":" + port + "/" + queue + "]";
	}
}
