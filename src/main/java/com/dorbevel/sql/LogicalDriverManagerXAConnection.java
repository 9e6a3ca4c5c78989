/*
 * Wraps one logical JDBC handle issued by a DriverManagerXAConnection owner, and keeps the
 * inherited connection field pointed at the owner's current physical connection. Before work,
 * intercept() checks that this handle's number still equals the owner's currentConnectionNumber.
 * It then reuses the owner's physical connection, or fetches an auto-commit or non-auto-commit one
 * from the owner's source and registers it with the owner. close() and finalize() release the
 * owner's connection only while this handle is still current, then mark it closed with the number
 * -10. setAutoCommit and commit act on the connection this handle fetched itself.
 */
package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;
import com.dorbevel.util.SystemUtils;

import java.sql.Connection;
import java.sql.SQLException;

public class LogicalDriverManagerXAConnection extends FilterConnection {

	/**
	 * Read once at class load; when true, each instance keeps a Throwable from construction so
	 * finalize() can print where a leaked handle was created.
	 */
	public final static boolean CONNECTION_DEBUG = SystemUtils.getSystemBoolean("jdbc.connection.debug", false);

	private DriverManagerXAConnection xaConnection;

	protected boolean autoCommit = true;
	protected Connection nonTransactionalConnection;
	/**
	 * Matches the owner's currentConnectionNumber only while this handle is current; close() sets
	 * it to -10, which isClosed() tests.
	 */
	protected int number;
	protected Throwable stackTrace;

	private boolean JTADebug = false;

	public LogicalDriverManagerXAConnection(
			DriverManagerXAConnection xaConnection, int number) {

		// Starts with no physical connection; intercept() fills the inherited field on first use.
		super(null);
		this.xaConnection = xaConnection;
		this.number = number;
		if (CONNECTION_DEBUG)
			stackTrace = new Throwable("LogicalDriverManagerXAConnection created");

		// Checked per instance, so each handle decides its own debug output when built.
		if ("true".equalsIgnoreCase(System.getProperty("transaction.debug"))) {
			JTADebug = true;
		}

		if (JTADebug) {
			debug("Constructor(): begin");
			debug(
				"Constructor(): begin---nonTransactionalConnection= "
					+ nonTransactionalConnection);
			debug("Constructor(): begin---xaConnection= " + xaConnection);
			debug("Constructor(): begin---connection= " + connection);
			debug("Constructor(): end---Created::" + this);
			debug(
				"Constructor(): end---this.number=" + this.number
					+ "   this.autoCommit =" + this.autoCommit);
		}

	}

	public void close() throws SQLException {
		if (JTADebug) {
			debug("close(): begin");
			debug(
				"close(): begin---xaConnection.currentConnectionNumber="
					+ xaConnection.currentConnectionNumber);
			debug(
				"close(): begin---this.number=" + this.number
					+ "   this.autoCommit=" + this.autoCommit);
			debug(
				"close(): begin---nonTransactionalConnection= "
					+ nonTransactionalConnection);
			debug("close(): begin---xaConnection= " + xaConnection);
			debug("close(): begin---connection= " + connection);
		}

		try {
			// A superseded handle must not close the connection that another, newer handle now
			// uses.
			if (xaConnection.currentConnectionNumber == number)
				xaConnection.closeCurrentConnection();
		} finally {
			// Done in finally so the handle counts as closed even if closeCurrentConnection
			// throws; later intercept() calls then fail unless the owner's number is also -10.
			number = -10;
			if (JTADebug) {
				debug(
					"close(): end---xaConnection.currentConnectionNumber="
						+ xaConnection.currentConnectionNumber);
				debug(
					"close(): end---this.number=" + this.number
						+ "   this.autoCommit=" + this.autoCommit);
				debug("close(): end---closed::" + this);
				debug("close(): end");
			}
		}

	}

	protected void finalize() {
		// Only a handle that is still current counts as leaked; closed or superseded handles are
		// ignored.
		if (xaConnection.currentConnectionNumber == number) {
			if (JTADebug) {
				debug("finalize(): begin");
				debug("finalize(): begin---" + this + "  is NOT Closed");
				debug(
					"finalize(): begin---xaConnection.currentConnectionNumber="
						+ xaConnection.currentConnectionNumber);
				debug("finalize(): begin---this.number=" + this.number);
				debug("finalize(): begin---xaConnection= " + xaConnection);
			}
			System.err.println(
				"LogicalDriverManagerXAConnection not closed, check your code!");
			if (stackTrace == null)
				System.err.println(
					"(Use -Djdbc.connection.debug=true to find out where the leaked connection was created)");
			else {
				System.err.println("Created at: ");
				stackTrace.printStackTrace();
			}

			// Any SQLException is swallowed, since finalize() has no caller to report it to.
			try {
				close();
			} catch (SQLException e) {
			}

			if (JTADebug)
				debug("finalize(): end");

		}
	}

	public void handleSQLException(SQLException e) throws SQLException {
		// Only the current handle reports the error to the owner through fatalError; either way
		// the exception is rethrown.
		if (number == xaConnection.currentConnectionNumber)
			xaConnection.fatalError(e);
		throw e;
	}

	public void intercept() throws SQLException {
		if (JTADebug) {
			debug(
				"intercept(): begin---this.autoCommit=" + this.autoCommit);
			debug(
				"intercept(): begin---nonTransactionalConnection="
					+ nonTransactionalConnection);
			debug(
				"intercept(): begin---xaConnection=" + xaConnection);
			debug("intercept(): begin---connection=" + this.connection);
			debug("intercept(): begin---this.number=" + this.number);
			debug(
				"intercept(): begin---xaConnection.currentConnectionNumber="
					+ xaConnection.currentConnectionNumber);
		}
		try {
			if (number != xaConnection.currentConnectionNumber)
				throw new SQLException("Connection was closed");

			connection = xaConnection.getCurrentPhysicalConnection();

			// The owner has no physical connection yet, so one is fetched to match autoCommit and
			// also kept in nonTransactionalConnection so setAutoCommit and commit can act on it.
			if (connection == null) {
				if (JTADebug)
					debug("intercept(): begin---this.connection = this.xaConnection.getCurrentPhysicalConnection() = NULL");
				connection = nonTransactionalConnection =
					autoCommit
						? xaConnection.source.getAutoCommitConnection(
							xaConnection.username,
							xaConnection.password)
						: xaConnection.source.getNonAutoCommitConnection(
							xaConnection.username,
							xaConnection.password);
				xaConnection.setCurrentPhysicalConnection(connection);
			}
		} finally {
			if (JTADebug) {
				debug(
					"intercept(): end---nonTransactionalConnection = "
						+ this.nonTransactionalConnection);
				debug(
					"intercept(): end---xaConnection = " + this.xaConnection);
				debug("intercept(): end---connection = " + this.connection);
				debug(
					"intercept(): end---this.number ="
						+ this.number
						+ "   this.autoCommit ="
						+ this.autoCommit);
			}
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (JTADebug)
				debug("setAutoCommit(autoCommit): begin---this.autoCommit="
		+ this.autoCommit);

		// Switching mode closes the held connection, so the next intercept() fetches one in the
		// new mode. The reference is cleared even if close fails.
		if (autoCommit != this.autoCommit
			&& nonTransactionalConnection != null) {
				try {
					nonTransactionalConnection.close();
				} finally {
					// Clears the owner's reference only if it is this closed connection, so the
					// owner never keeps a closed one.
					if (xaConnection.getCurrentPhysicalConnection() == nonTransactionalConnection)
						xaConnection.setCurrentPhysicalConnection(null);
					nonTransactionalConnection = null;
				}
			}
		// Stored after any close, so the next intercept() fetches a connection in the new mode.
		this.autoCommit = autoCommit;

		if (JTADebug) 
			debug("setAutoCommit(autoCommit): end---this.autoCommit="
			+ this.autoCommit);

	}

	public boolean getAutoCommit() {
		return autoCommit;
	}

	public void commit() throws SQLException {
		if (JTADebug) 
			debug("commit(): begin");

		// Checks that the handle is current first; commit is sent only to a connection this handle
		// fetched, and one supplied by the owner is left alone.
		intercept();
		if (nonTransactionalConnection != null)
			nonTransactionalConnection.commit();

		if (JTADebug) 
			debug("commit(): end");

	}

	public boolean isClosed() {
		return number == -10;
	}

	protected void debug(String msg) {

		// Prefixes each message with the current thread state, so interleaved output from several
		// threads can be told apart.
		System.out.println(
			"Thr["
				+ ThreadState.getCurrentState().toString()
				+ "]-LogicalDriverManagerXAConnection."
				+ msg);

	}

}
