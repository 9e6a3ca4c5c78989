package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * Adapts a plain DataSource to ConnectionPoolDataSource. Each pooled connection wraps one physical
 * connection taken from source.
 */
public class DriverManagerConnectionPoolDataSource implements
		ConnectionPoolDataSource, Serializable {

	private DataSource source;
	private boolean JTADebug = false;

	public DriverManagerConnectionPoolDataSource(DataSource source) {
		this.source = source;
		// Debug output is chosen per instance from the transaction.debug system property at
		// construction. Later changes to the property have no effect.
		String activate = System.getProperty("transaction.debug");
		if ("true".equalsIgnoreCase(activate))
			JTADebug = true;

		if (JTADebug) {
			debug("Constructor(source): begin");

			String text = "Constructor(source): begin---";
			text += "this.source="+this.source;
			debug(text);

			debug("Constructor(source): end");
		}

	}

	public PooledConnection getPooledConnection() throws SQLException {
		// Needs a non-null source, or this throws NullPointerException.
		return new DriverManagerPooledConnection(source.getConnection());
	}

	public PooledConnection getPooledConnection(String username,
			String password) throws SQLException {
		return new DriverManagerPooledConnection(source.getConnection(username,
				password));
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		if (source != null)
			source.setLogWriter(out);
	}

	public PrintWriter getLogWriter() throws SQLException {
		if (source != null)
			return source.getLogWriter();
		else
			return null;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		if (source != null)
			source.setLoginTimeout(seconds);
	}

	/**
	 * Returns -1 when no source is set.
	 */
	public int getLoginTimeout() throws SQLException {
		if (source != null)
			return source.getLoginTimeout();
		else
			return -1;
	}

	public void setDataSource(DataSource source) {
		this.source = source;
	}

	protected void debug(String msg) {
		System.out.println("Thr[" + ThreadState.getCurrentState().toString()+"]-DriverManagerConnectionPoolDataSource." + msg);
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		if (source != null)
			return source.getParentLogger();
		throw new java.sql.SQLFeatureNotSupportedException("No data source set");
	}
}
