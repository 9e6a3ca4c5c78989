package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tracing wrapper used when -Djdbc.debug=true. It prints when the connection is opened and closed
 * and, with trace set, every call made on it. closedTrace keeps where it was closed, so a later
 * use of the closed connection can show that place.
 */
public class DebugConnection extends FilterConnection {
	private static int instances;

	public Throwable closedTrace;
	protected boolean trace;
	protected int id;

	public DebugConnection(Connection connection, boolean trace) {
		super(connection);
		this.trace = trace;
		synchronized (DebugConnection.class) {
			id = ++instances;
		}
		System.out.println(this + ": opened on " + connection);
	}

	public void intercept() throws SQLException {
		if (connection == null) {
			System.err.println(this + ": accessing a closed connection, closed at:");
			if (closedTrace != null)
				closedTrace.printStackTrace();
			throw new SQLException("Connection was closed");
		}
		if (trace)
			System.out.println(this + ": " + StackWalker.getInstance().walk(s -> s
					.map(StackWalker.StackFrame::getMethodName)
					.filter(n -> !n.equals("intercept") && !n.equals("call") && !n.startsWith("lambda$"))
					.findFirst().orElse("?")));
	}

	public void commit() throws SQLException {
		intercept();
		super.commit();
	}

	public void rollback() throws SQLException {
		intercept();
		super.rollback();
	}

	public void close() throws SQLException {
		if (connection == null)
			return;
		closedTrace = new Throwable(this + " closed");
		System.out.println(this + ": closed");
		super.close();
	}

	public String toString() {
		return "DebugConnection[" + id + "]";
	}
}
