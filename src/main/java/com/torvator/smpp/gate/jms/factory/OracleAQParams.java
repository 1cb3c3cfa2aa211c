package com.torvator.smpp.gate.jms.factory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Oracle AQ destination, written as {@code aq://login:password@host[:port]/sid/queue}; the port is 1521 when absent.
 */
public class OracleAQParams {

	private static final Pattern PATTERN = Pattern.compile("^aq://([^:]+):([^@]+)@([^:/]+)(?::(\\d+))?/([^/]+)/([^?]+)(\\?.*)?$");

	private final String login;
	private final String password;
	private final String host;
	private final int port;
	private final String sid;
	private final String queue;

	public OracleAQParams(String dest) {
		Matcher m = PATTERN.matcher(dest);
		if (!m.matches()) {
			// The message leaves out the input string, so the password it holds is not written to
			// logs.
			throw new IllegalArgumentException("Not an Oracle AQ destination (aq://login:password@host[:port]/sid/queue)");
		}
		login = m.group(1);
		password = m.group(2);
		host = m.group(3);
		port = m.group(4) != null ? Integer.parseInt(m.group(4)) : 1521;
		sid = m.group(5);
		queue = m.group(6);
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getSid() {
		return sid;
	}

	public String getQueue() {
		return queue;
	}

	@Override
	public String toString() {
		// Masks the password with *** so the object can be logged.
		return "OracleAQParams [aq://" + login + ":***@" + host + ":" + port + "/" + sid + "/" + queue + "]";
	}
}
