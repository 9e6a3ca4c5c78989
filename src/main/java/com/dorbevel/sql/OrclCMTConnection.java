package com.dorbevel.sql;

import java.sql.SQLException;

/**
 * Wrapper that OrionCMTDataSource hands out for Oracle XA sources. Every call is passed to the
 * wrapped OrionCMTConnection, which picks the transactional or non-transactional connection.
 */
public class OrclCMTConnection extends FilterConnection {
	private OrionCMTConnection cmtConnection;

	public OrclCMTConnection(OrionCMTConnection cmtConnection) {
		super(cmtConnection);
		this.cmtConnection = cmtConnection;
	}

	public void intercept() throws SQLException {
		cmtConnection.intercept();
	}

	public boolean isClosed() {
		return cmtConnection.isClosed();
	}

	public void close() throws SQLException {
		cmtConnection.close();
	}
}
