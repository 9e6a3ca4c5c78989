package com.dorbevel.sql;

import java.sql.SQLException;

/**
 * Logical handle over the physical connection of a DriverManagerPooledConnection. It stays usable
 * only while its number equals pooled.currentConnectionNumber; closing it hands the physical
 * connection back through pooled.closeCurrentConnection() and sets number to -10.
 */
public class DriverManagerConnectionPoolConnection extends FilterConnection {
	private DriverManagerPooledConnection pooled;
	protected int number;

	public DriverManagerConnectionPoolConnection(DriverManagerPooledConnection pooled, int number) {
		super(pooled.connection);
		this.pooled = pooled;
		this.number = number;
	}

	public void intercept() throws SQLException {
		if (number != pooled.currentConnectionNumber)
			throw new SQLException("Connection was closed");
		connection = pooled.connection;
	}

	/**
	 * A fatal error closes the pooled connection, so the pool drops it.
	 */
	public void handleSQLException(SQLException e) throws SQLException {
		if (number == pooled.currentConnectionNumber)
			pooled.fatalError(e);
		throw e;
	}

	public void commit() throws SQLException {
		intercept();
		super.commit();
	}

	public void rollback() throws SQLException {
		intercept();
		super.rollback();
	}

	/**
	 * Only the current handle gives the physical connection back; the physical connection itself
	 * stays open for the next user of the pool.
	 */
	public void close() throws SQLException {
		try {
			if (number == pooled.currentConnectionNumber)
				pooled.closeCurrentConnection();
		} finally {
			number = -10;
		}
	}

	public boolean isClosed() {
		return number != pooled.currentConnectionNumber;
	}
}
