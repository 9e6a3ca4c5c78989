package com.dorbevel.sql;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Emulated XA over a plain DataSource. Each global transaction (Xid) gets one physical connection
 * with auto-commit off, kept in sharedTransactions so every DriverManagerXAConnection of this
 * source that joins the Xid works on it. There is no real prepare: commit and rollback act on that
 * one connection. Two connections are the same resource manager only if they come from this very
 * instance, since the Xid map lives here.
 */
public class DriverManagerXADataSource implements XADataSource, Serializable {
	/**
	 * Xid to physical Connection. A Hashtable, since rollback locks the map itself while the other
	 * users lock this source.
	 */
	protected transient Map sharedTransactions = new Hashtable();

	/**
	 * Xid to the Vector of DriverManagerXAConnections that took part in it.
	 */
	protected transient Map xidXAConnections = new Hashtable();

	protected DataSource source;

	public DriverManagerXADataSource(DataSource source) {
		this.source = source;
	}

	public XAConnection getXAConnection() throws SQLException {
		return new DriverManagerXAConnection(this, DriverManagerXAConnection.SHARE_ROOT);
	}

	public XAConnection getXAConnection(String username, String password) throws SQLException {
		return new DriverManagerXAConnection(this, username, password, DriverManagerXAConnection.SHARE_ROOT);
	}

	/**
	 * A new physical connection for a transaction, with auto-commit off.
	 */
	public Connection getNonAutoCommitConnection(String username, String password) throws SQLException {
		Connection connection = getPhysicalConnection(username, password);
		if (connection.getAutoCommit())
			connection.setAutoCommit(false);
		return connection;
	}

	/**
	 * A new physical connection for work outside transactions; its auto-commit mode is
	 * DriverManagerXAConnection.NON_TX_AUTOCOMMIT_DEFAULT (-Djdbc.nontx.autocommit, default true).
	 */
	public Connection getAutoCommitConnection(String username, String password) throws SQLException {
		Connection connection = getPhysicalConnection(username, password);
		if (connection.getAutoCommit() != DriverManagerXAConnection.NON_TX_AUTOCOMMIT_DEFAULT)
			connection.setAutoCommit(DriverManagerXAConnection.NON_TX_AUTOCOMMIT_DEFAULT);
		return connection;
	}

	protected Connection getPhysicalConnection(String username, String password) throws SQLException {
		if (username == null)
			return source.getConnection();
		return source.getConnection(username, password);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return source.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		source.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		source.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return source.getLoginTimeout();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		sharedTransactions = new Hashtable();
		xidXAConnections = new Hashtable();
	}

	public String toString() {
		return "DriverManagerXADataSource[" + source + "]";
	}
}
