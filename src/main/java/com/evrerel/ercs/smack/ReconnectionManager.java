package com.evrerel.ercs.smack;

import com.evrerel.ercs.util.MyLogger;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionListener;

/**
 * Reconnects the app's connection after it closed on an error: after 5 s for the first 7
 * attempts, then 30 s up to the 13th, then 150 s. {@link #resetAttempts()} starts over at once
 * (e.g. when the network comes back); {@link #stopReconnection()} stops until the next connection
 * is made.
 */
public class ReconnectionManager extends AbstractConnectionListener {

	private static final MyLogger logger = MyLogger.getLogger("ReconnectionManager");
	private static ReconnectionManager current;

	private final ErcsXMPPConnection connection;
	private volatile boolean done = false;
	private volatile int attempts = 0;
	private Thread thread;

	ReconnectionManager(ErcsXMPPConnection connection) {
		this.connection = connection;
		synchronized (ReconnectionManager.class) {
			if (current != null) {
				current.done = true;
			}
			current = this;
		}
		connection.addConnectionListener(this);
	}

	/** Watches a new connection (the one XmppConnectionManager makes); the earlier one is let go. */
	public static void watch(ErcsXMPPConnection connection) {
		new ReconnectionManager(connection);
	}

	public static synchronized void resetAttempts() {
		if (current != null) {
			current.attempts = 0;
			current.reconnect();
		}
	}

	public static synchronized void stopReconnection() {
		if (current != null) {
			current.done = true;
			if (current.thread != null) {
				current.thread.interrupt();
			}
		}
	}

	private boolean allowed() {
		return !done && !connection.isConnected() && connection.hasBeenAuthenticated();
	}

	private int delay() {
		attempts++;
		return attempts > 13 ? 150 : attempts > 7 ? 30 : 5;
	}

	synchronized void reconnect() {
		if (!allowed()) {
			return;
		}
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			return;
		}
		thread = new Thread("ReconnectionManager") {
			@Override
			public void run() {
				while (allowed()) {
					int seconds = attempts == 0 ? 0 : delay();
					if (attempts == 0) {
						attempts++;
					}
					try {
						while (seconds > 0 && allowed()) {
							for (ConnectionListener l : connection.listeners()) {
								l.reconnectingIn(seconds);
							}
							Thread.sleep(1000);
							seconds--;
						}
					} catch (InterruptedException e) {
						// resetAttempts: try at once
					}
					if (!allowed()) {
						break;
					}
					try {
						connection.connect();
					} catch (Exception e) {
						logger.e("reconnect failed", e);
						for (ConnectionListener l : connection.listeners()) {
							l.reconnectionFailed(e);
						}
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		attempts = 0;
		reconnect();
	}

	@Override
	public void connectionClosed() {
		done = true;
	}
}
