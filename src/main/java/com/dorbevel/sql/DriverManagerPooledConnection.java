package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import oracle.jdbc.driver.OracleConnection;

/**
 * Wraps one physical connection and hands out at most one logical connection at a time.
 * currentConnectionNumber is 0 before first use, positive while a logical connection is out, -1
 * after that one was closed, and -2 once this pooled connection itself is closed.
 */
public class DriverManagerPooledConnection implements PooledConnection {
	protected List connectionEventListeners;
	protected ConnectionEventListener defaultListener;
	protected Connection connection;
	protected boolean closed;
	protected int currentConnectionNumber;
	protected int nextConnectionNumber;

	private boolean JTADebug = false;

	public DriverManagerPooledConnection(Connection connection) {
		this.connection = connection;

		String activate = System.getProperty("transaction.debug");
		if ("true".equalsIgnoreCase(activate))
			JTADebug = true;
		if (JTADebug) {
			debug("Constructor(connection): begin");

			String text = "Constructor(connection): begin---";
			text += "connection=" + connection;
			debug(text);

			text = "Constructor(connection): begin---";
			text += "this.currentConnectionNumber="+this.currentConnectionNumber;
			debug(text);

			text = "Constructor(connection): begin---";
			text += "this.nextConnectionNumber="+this.nextConnectionNumber;
			debug(text);

			text = "Constructor(connection): end---Created:: ";
			text += this;
			debug(text);

			debug("Constructor(connection): end");
		}

	}

	public synchronized void addConnectionEventListener(
			ConnectionEventListener listener) {
		if (JTADebug) {
			debug("addConnectionEventListener(listener): begin");

			String text = "addConnectionEventListener(listener): begin---";
			text += "listener=" + listener;
			debug(text);
		}

		// The first listener becomes defaultListener and is always notified first; later ones go
		// into the list. Adding the same listener again is ignored.
		if (defaultListener == null) {
			defaultListener = listener;
		} else {
			if (defaultListener == listener)
				return;

			if (connectionEventListeners == null) {
				connectionEventListeners = new ArrayList();
			} else if (connectionEventListeners.contains(listener))
				return;

			connectionEventListeners.add(listener);
		}

		if (JTADebug) {
			debug("addConnectionEventListener(listener): end");
		}

	}

	public synchronized void removeConnectionEventListener(
			ConnectionEventListener listener) {
		// If the default listener is removed, the first listed listener takes its place, which
		// keeps the notification order.
		if (defaultListener != null && defaultListener.equals(listener)) {
			if (connectionEventListeners == null
					|| connectionEventListeners.isEmpty()) {
				defaultListener = null;
			} else {
				defaultListener = (ConnectionEventListener) connectionEventListeners
						.remove(0);
			}
		}

		if (connectionEventListeners == null)
			return;
		connectionEventListeners.remove(listener);
	}

	public synchronized Connection getConnection() throws SQLException {
		if (JTADebug) {
			debug("getConnection(): begin");

			String text = "getConnection(): begin---";
			text += "this.currentConnectionNumber="+this.currentConnectionNumber;
			debug(text);

			text = "getConnection(): begin---";
			text += "this.nextConnectionNumber="+this.nextConnectionNumber;
			debug(text);

			text = "getConnection(): begin---";
			text += "this.closed="+this.closed;
			debug(text);
		}

		try {
			// This is checked before closed. A closed pooled connection holds -2, so it still
			// reaches the closed check below.
			if (currentConnectionNumber > 0) {
				if (JTADebug) {
					String text = "getConnection()---";
					text += "this:: " + this;
					debug(text);
				}

				throw new InternalError("getConnection() called twice");
			}

			if (closed) {
				if (JTADebug) {
					debug("getConnection()---this.closed is TRUE throwing SQLException...");
				}

				throw new SQLException("Connection was closed");
			}

			// Numbers rise with each hand-out. The first call gives 1; after
			// closeCurrentConnection sets -1, the next call gives 2.
			currentConnectionNumber = ++nextConnectionNumber;
			Connection ret = getNewLogicalConnection(currentConnectionNumber);
			if (DriverManagerDataSource.DEBUG)
				ret = new DebugConnection(ret, true);
			return ret;
		} finally {
			if (JTADebug) {
				String text = "getConnection(): end---";
				text += "this.currentConnectionNumber="+this.currentConnectionNumber;
				debug(text);

				text = "getConnection(): end---";
				text += "this.nextConnectionNumber="+this.nextConnectionNumber;
				debug(text);

				text = "getConnection(): end---";
				text += "this.closed="+this.closed;
				debug(text);

				debug("getConnection(): end");
			}
		}
	}

	/**
	 * Takes no lock, so it can run while another thread holds this object's monitor, for example
	 * inside a synchronized call.
	 */
	public void forceCancel() throws SQLException {
		if (JTADebug) {
			debug("forceCancel(): begin");

			String text = "forceCancel(): begin---";
			text += "this.currentConnectionNumber="+this.currentConnectionNumber;
			debug(text);

			text = "forceCancel(): begin---";
			text += "this.nextConnectionNumber="+this.nextConnectionNumber;
			debug(text);

			text = "forceCancel(): begin---";
			text += "this.closed="+this.closed;
			debug(text);
		}

		try {
			if (connection != null) {
				try {
					((OracleConnection) connection).cancel();
				} catch (ClassCastException ex) {
					// Not an Oracle connection: nothing to cancel
				}
			}
		} finally {
			if (JTADebug) {
				String text = "forceCancel(): end---";
				text += "this.currentConnectionNumber="+this.currentConnectionNumber;
				debug(text);

				text = "forceCancel(): end---";
				text += "this.nextConnectionNumber="+this.nextConnectionNumber;
				debug(text);

				text = "forceCancel(): end---";
				text += "this.closed="+this.closed;
				debug(text);

				debug("forceCancel(): end");
			}
		}
	}

	/**
	 * Does the same as close() but without the lock, for the same reason as forceCancel.
	 */
	public void forceClose() throws SQLException {
		if (JTADebug) {
			debug("forceClose(): begin");

			String text = "forceClose(): begin---";
			text += "this.currentConnectionNumber="+this.currentConnectionNumber;
			debug(text);

			text = "forceClose(): begin---";
			text += "this.nextConnectionNumber="+this.nextConnectionNumber;
			debug(text);

			text = "forceClose(): begin---";
			text += "this.closed="+this.closed;
			debug(text);
		}

		if (closed && connection == null) {
			if (JTADebug) {
				String text = "forceClose(): end---Already Closed:: "; 
				text += this;
				debug(text);

				debug("forceClose(): end");
			}

			return;
		}

		try {
			// Marked closed before the physical close, so a failing close still leaves this object
			// closed and a repeat call returns early.
			closed = true;
			currentConnectionNumber = -2;

			if (connection != null)
				connection.close();
		} finally {
			// Cleared even if close throws, so the physical connection is never closed twice from
			// here.
			connection = null;

			if (JTADebug) {
				String text = "forceClose(): end---";
				text += "this.currentConnectionNumber="+this.currentConnectionNumber;
				debug(text);

				text = "forceClose(): end---";
				text += "this.nextConnectionNumber="+this.nextConnectionNumber;
				debug(text);

				text = "forceClose(): end---";
				text += "this.closed="+this.closed;
				debug(text);

				text = "forceClose(): end---";
				text += "Closed:: "+this;
				debug(text);

				debug("forceClose(): end");
			}
		}
	}

	public synchronized void close() throws SQLException {
		if (JTADebug) {
			debug("close(): begin");

			String text = "close(): begin---";
			text += "this.currentConnectionNumber="+this.currentConnectionNumber;
			debug(text);

			text = "close(): begin---";
			text += "this.nextConnectionNumber="+this.nextConnectionNumber;
			debug(text);

			text = "close(): begin---";
			text += "this.closed=" + this.closed;
			debug(text);
		}

		if (closed && connection == null) {
			if (JTADebug) {
				String text = "close(): end---";
				text += "Already closed::" + this;
				debug(text);

				debug("close(): end");
			}

			return;
		}

		try {
			closed = true;
			currentConnectionNumber = -2;
			if (connection != null)
				connection.close();
		} finally {
			connection = null;

			if (JTADebug) {
				String text = "close(): end---";
				text += "this.currentConnectionNumber="+this.currentConnectionNumber;
				debug(text);

				text = "close(): end---";
				text += "this.nextConnectionNumber="+this.nextConnectionNumber;
				debug(text);

				text = "close(): end---";
				text += "this.closed="+this.closed;
				debug(text);

				text = "close(): end---";
				text += "Closed:: "+this;
				debug(text);

				debug("close(): end");
			}
		}
	}

	synchronized void closeCurrentConnection() throws SQLException {
		if (JTADebug) {
			debug("closeCurrentConnection(): begin");

			String text = "closeCurrentConnection(): begin---";
			text += "this.currentConnectionNumber="+this.currentConnectionNumber;
			debug(text);

			text = "closeCurrentConnection(): begin---";
			text += "this.nextConnectionNumber="+this.nextConnectionNumber;
			debug(text);

			text = "closeCurrentConnection(): begin---";
			text += "this.closed="+this.closed;
			debug(text);
		}

		// Skips when the logical connection is already closed or this object is closed. A value of
		// 0 (never handed out) still goes on and sends a closed event.
		if (currentConnectionNumber < 0)
			return;

		currentConnectionNumber = -1;
		sendClosedEvent();

		if (JTADebug) {
			String text = "closeCurrentConnection(): end---";
			text += "this.currentConnectionNumber="+this.currentConnectionNumber;
			debug(text);

			text = "closeCurrentConnection(): end---";
			text += "this.nextConnectionNumber="+this.nextConnectionNumber;
			debug(text);

			text = "closeCurrentConnection(): end---";
			text += "this.closed="+this.closed;
			debug(text);

			text = "closeCurrentConnection(): end---";
			text += "Closed:: "+this;
			debug(text);

			debug("closeCurrentConnection(): end");
		}
	}

	synchronized void fatalError(SQLException e) throws SQLException {
		// remember whether a logical connection was handed out before marking closed
		int number = currentConnectionNumber;
		closed = true;
		currentConnectionNumber = -2;
		// Listeners hear about the error only if a logical connection was out when it happened.
		// Either way, getConnection fails from now on.
		if (number > 0)
			sendError(e);
	}

	public synchronized void sendClosedEvent() {
		if (defaultListener != null) {
			defaultListener.connectionClosed(new ConnectionEvent(this));
		}
		if (connectionEventListeners != null) {
			// Iterates a copy, so listeners may remove themselves from inside the callback.
			for (Iterator i = new ArrayList(connectionEventListeners)
					.iterator(); i.hasNext(); ((ConnectionEventListener) i
					.next()).connectionClosed(new ConnectionEvent(this)))
				;
		}
	}

	/**
	 * Not synchronized itself; fatalError calls it while holding this object's lock.
	 */
	public void sendError(SQLException e) {
		if (defaultListener != null) {
			defaultListener.connectionErrorOccurred(new ConnectionEvent(this, e));
		}
		if (connectionEventListeners != null) {
			for (Iterator i = new ArrayList(connectionEventListeners).iterator(); i
					.hasNext(); ((ConnectionEventListener) i.next())
					.connectionErrorOccurred(new ConnectionEvent(this, e)))
				;
		}
	}

	protected Connection getNewLogicalConnection(int number) {
		return new DriverManagerConnectionPoolConnection(this, number);
	}

	public void closeAll() {
	}
	
	protected void debug(String msg)
	{
		System.out.println("Thr[" + ThreadState.getCurrentState().toString()+"]-DriverManagerPooledConnection." + msg);
	}

	// No statement pooling is done here, so no statement events are ever sent.
	public void addStatementEventListener(javax.sql.StatementEventListener listener) {
	}

	public void removeStatementEventListener(javax.sql.StatementEventListener listener) {
	}
}
