package com.torvator.smpp.gate.test.smpp;

import com.torvator.smpp.gate.smpp.impl.Connection;
import com.torvator.smpp.gate.smpp.spi.OracleConnectionDao;
import com.torvator.smpp.gate.test.trash.SingletonDataSource;
import com.torvator.smpp.gate.test.util.NetUtils;
import com.torvator.smpp.gate.thread.ThreadPool;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one SmppServer per active Connection whose host is an address of this machine. The list is
 * reloaded from the database every minute, the first time immediately.
 */
public class SmppServerManager {

	private Logger logger = LoggerFactory.getLogger(SmppServerManager.class);
	private final Map<Long, SmppServer> servers;
	private final Future updateTask;

	public SmppServerManager() {
		servers = new ConcurrentHashMap<Long, SmppServer>();
		logger.info("Cpa server started.");

		updateTask = ThreadPool.getPool().scheduleAtFixedRate(new Runnable() {

			private void checkRemoved(Collection<Connection> conns) {
				// ConcurrentHashMap allows removing entries while iterating over its values.
				for (SmppServer server : servers.values()) {
					boolean exists = false;
					for (Connection conn : conns) {
						// The match is on full equality, so a connection whose settings changed is
						// stopped here too and then recreated by checkExisting.
						if (server.getConnection().equals(conn)) {
							exists = true;
							break;
						}
					}

					if (!exists) {
						// Stopping closes the listening socket, which frees the port before a
						// server for the same connection is built again.
						server.stop();
						servers.remove(server.getConnection().getId());
					}
				}
			}

			private void checkExisting(Collection<Connection> conns, String host) {
				for (Connection conn : conns) {
					if (conn.getHost().equals(host)) {
						SmppServer server = servers.get(conn.getId());
						if (conn.isActive()) {
							if (server == null) {
								try {
									server = new SmppServer(conn);
									servers.put(conn.getId(), server);
								} catch (Exception e) {
									// No map entry is left on failure, so creation is retried on
									// the next pass.
									logger.error("error occured", e);
								}
							} else if (!server.getConnection().equals(conn)) {
								server.stop();
								servers.remove(server.getConnection().getId());
								try {
									server = new SmppServer(conn);
									servers.put(conn.getId(), server);
								} catch (Exception e) {
									logger.error("error occured", e);
								}
							} else {
								// A server that stopped itself after an I/O error is replaced by a
								// new one.
								if (!server.isRunning()) {
									try {
										server = new SmppServer(conn);
										servers.put(conn.getId(), server);
									} catch (Exception e) {
										logger.error("error occured", e);
									}
								}
							}
						} else {
							if (server != null) {
								server.stop();
								servers.remove(server.getConnection().getId());
							}
						}
					}
				}
			}

			@Override
			public void run() {
				OracleConnectionDao dao = new OracleConnectionDao(SingletonDataSource.getInstance());
				try {
					Collection<Connection> connections = dao.getConnections();

					// Removal runs first, so servers for deleted or changed connections are gone
					// before new ones bind.
					checkRemoved(connections);

					for (String host : NetUtils.getLocalhostIP()) {
						checkExisting(connections, host);
					}
				} catch (Exception e) {
					logger.error("error occured", e);
				}
			}
		}, 0, 1, TimeUnit.MINUTES);
	}

	public void stop() {
		if (updateTask != null) {
			updateTask.cancel(false);
		}

		for (Map.Entry<Long, SmppServer> e : servers.entrySet()) {
			e.getValue().stop();
		}
		logger.info("Cpa server stopped.");
	}

	public static void main(String... args) throws URISyntaxException {
		final SmppServerManager sc = new SmppServerManager();
		// The hook stops the servers before shutting down the pool, so their scheduled tasks are
		// cancelled first.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				sc.stop();
				ThreadPool.getPool().shutdown();
			}
		});
	}

}
