package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;
import com.dorbevel.transaction.MarshallingXAException;
import com.dorbevel.util.SystemUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 *  An implementation of javax.sql.XAConnection that is also its own XAResource.
 *
 * @see javax.sql.XAConnection
 */
public class DriverManagerXAConnection extends DriverManagerPooledConnection
	implements XAConnection, XAResource {
	/**
	 * This is read once when the class loads and defaults to true when the property is absent.
	 */
	public static final boolean NON_TX_AUTOCOMMIT_DEFAULT =
	    SystemUtils.getSystemBoolean("jdbc.nontx.autocommit", true);

	public static final boolean SHARE_ROOT = false;
	/**
	 * This is read once when the class loads; changing the property later has no effect.
	 */
	public static final boolean DEBUG =
	    System.getProperty("transaction.debug", "false").equalsIgnoreCase("true");

	// Instance / instantiation variables.
	protected DriverManagerXADataSource source;
	protected int timeout;
	protected String username;
	protected String password;
	public boolean connectionClosed = false;
	private Connection currentPhysicalConnection;
	protected Connection nonTransactionalConnection;
	private boolean statusCommitted = false;

	/**
	 * Create a new connection.
	 *
	 * @param source the XA Data source that created this connection.
	 * @param shared only written to the debug output.
	 * @exception SQLException thrown if a database error occurs
	 */
	 public DriverManagerXAConnection(DriverManagerXADataSource source,
		boolean shared) throws SQLException {
		this(source, null, null, shared);
	 }

	/**
	 * Create a new connection.
	 *
	 * @param source the XA Data source that created this connection.
	 * @param username the username this connection is created with. Can be null.
	 * @param password the password for this connection.
	 * @param shared only written to the debug output.
	 * @exception SQLException thrown if a database error occurs
	 */
	public DriverManagerXAConnection(DriverManagerXADataSource source,
          String username,
          String password,
          boolean shared) throws SQLException {
          // The parent gets no connection; physical connections come from the source in start.
          super(null);
          this.source = source;
          this.username = username;
          this.password = password;
		if (DEBUG) {
			debug("Constructor(source, username, password, sharde): begin");
			debug("Constructor(source, username, password, sharde): begin---source=" + source);
			debug("Constructor(source, username, password, sharde): begin---username=" + username);
			debug("Constructor(source, username, password, sharde): begin---shared=" + shared);
		}

		if (DEBUG) {
			debug("Constructor(source, username, password, sharde): end---Created:: " + this);
			debug("Constructor(source, username, password, sharde): end");
		}
	}

	/**
	 * Open this Xid for this session.
	 *<p>
	 * A known Xid must be joined with TMJOIN; an unknown Xid gets a new physical
	 * connection with autocommit turned off.
	 *
	 * @param xid the global transaction id used exclusively for this transaction.
	 * @param flags TMJOIN to join a known transaction, otherwise a new one is started.
	 * @exception XAException if a database error occurs or the flag does not fit the Xid
	 */
	public void start(Xid xid, int flags) throws XAException {
		try {
			if (DEBUG) {
				debug("start(xid, flag): begin");
				debug("start(xid, flag): begin---xid=" + xid);
				debug("start(xid, flag): begin---flag=" + DriverManagerXAConnection.getFlagName(flags));
			}

			// Mark the open connection.
			this.connectionClosed = false;
			this.statusCommitted = false;

			// Now do the actual start.
			try {
				// Check if we are already aware of the transaction
				Connection connection = null;
				synchronized(this.source) {
					// See if we happen to recognize this xid..
					connection = (Connection) this.source.sharedTransactions.get(xid);
				}
				if (DEBUG) {
					debug("start(xid, flag)---connection = source.sharedTransactions.get(xid) =" + connection);
				}

				if (connection != null) {
					// A join shares the physical connection already registered; sharedTransactions
					// is not changed.
					if (flags == TMJOIN) {
						// OK, fine seems like we already know about this Xid
						this.currentPhysicalConnection = connection;
						return;
					}
					// A second start without TMJOIN for an xid that already holds a connection is
					// refused.
					throw new XAException("Was already aware of the transaction and did not get a TMJOIN flag in the .start(...) call");
				}

				// Joining an unknown transaction is an error
				if (flags == TMJOIN) {
					throw new XAException("Attempt to join unknown (unesistant for this resource) transaction: " + xid);
				}

				// Unknown Xid without TMJOIN: start a new transaction.
				try {
					// Create a new connection to start the transaction
					this.currentPhysicalConnection = this.source.getNonAutoCommitConnection(this.username, this.password);

					// Autocommit is turned off here even if getNonAutoCommitConnection returned a
					// connection with it still on.
					if (this.currentPhysicalConnection.getAutoCommit()) {
						this.currentPhysicalConnection.setAutoCommit(false);
					}

					// Sure, we want to react on this one.
					synchronized (this.source) {
						// The xid is registered only after autocommit is off, so a TMJOIN from
						// another connection of this source always shares a non-autocommit
						// connection.
						this.source.sharedTransactions.put(xid, this.currentPhysicalConnection);
					}
				} catch (SQLException ex) {
					// If setAutoCommit fails, currentPhysicalConnection is already set but the xid
					// is not registered.
					throw new MarshallingXAException("SQL Error: " + ex.getMessage(), ex);
				}
			} finally {
				// This runs on every path: after a TMJOIN, after a new start, and also when start
				// throws. The connection is then listed for the xid, so a later commit or rollback
				// through another connection can force its cleanup.
				this.addThisToXidXAConnections(xid);

				if (DEBUG) {
					debug("start(xid, flag): end---this.currentPhysicalConnection = " + this.currentPhysicalConnection);
					debug("start(xid, flag): end---this.nonTransactionalConnection = " + this.nonTransactionalConnection);
					debug("start(xid, flag): end---connection = " + this.connection);
					debug("start(xid, flag): end");
				}
			}
		} catch (Throwable thr) {
			// Every Throwable, including the XAExceptions thrown above, reaches the caller as it
			// was thrown.
			throw rethrow(thr);
		}
	}

	/**
	 * Commit a transaction.
	 *
	 * @param xid the global transaction id used exclusively for this transaction.
	 * @param onePhase Iff true then a one-phase commit must be used.
	 * @exception XAException if a database error occurs
	 */
	public void commit(Xid xid,
		boolean onePhase) throws XAException {
		if (DEBUG) {
			debug("commit(xid, onePhase): begin");
			debug("commit(xid, onePhase): begin---xid=" + xid);
			debug("commit(xid, onePhase): begin---onePhase=" + onePhase);
		}
		Connection connection = null;

		try {
			// Do the actual commit
			synchronized (this.source) {
				// See if we happen to recognize this xid..
				connection = (Connection) this.source.sharedTransactions.remove(xid);
			}
			if (DEBUG) {
				debug("commit(xid, onePhase)---connection = source.sharedTransactions.remove(xid) =" + connection);
			}

			if (connection == null) {
				throw new XAException("Unknown Xid: " + xid);
			}

			try {
				connection.commit();
				// This tells closeCurrentConnection that the transaction is finished and the
				// physical connection may be closed.
				this.statusCommitted = true;
			} catch (SQLException ex) {
				throw new XAException(XAException.XAER_RMFAIL);
			}
		} finally {
			// Nothing to clean up for an unknown xid
			if (connection != null) {

			// The entry was removed before the commit, so cleanup runs even when the commit
			// failed. The RMFAIL exception then propagates, unless cleanup throws and replaces it.
			try {
				this.doCleanup(xid, connection);
			} catch (SQLException ex) {
				throw new MarshallingXAException("Error closing connection for this TX: " + ex.getMessage(), ex);
			}
			if (DEBUG) {
				debug("commit(xid, onePhase): end---this.currentPhysicalConnection = " + this.currentPhysicalConnection);
				debug("commit(xid, onePhase): end---this.nonTransactionalConnection = " + this.nonTransactionalConnection);
				debug("commit(xid, onePhase): end---connection = " + connection);
				debug("commit(xid, onePhase): end");
			}
			}
		}
	}

	/**
	 * Rollback a transaction.
	 *
	 * @param xid the global transaction id used exclusively for this transaction.
	 * @exception XAException if a database error occurs
	 */
	public void rollback(Xid xid) throws XAException {
		if (DEBUG) {
			debug("rollback(xid): begin");
			debug("rollback(xid)---xid=" + xid);
		}
		Connection connection = null;

		try {
			synchronized(this.source.sharedTransactions) {
				connection = (Connection) this.source.sharedTransactions.remove(xid);
			}
			if (DEBUG) {
				debug("rollback(xid)---connection = source.sharedTransactions.remove(xid) =" + connection);
			}

			if (connection == null) {
				throw new XAException(XAException.XAER_INVAL);
			}

			try {
				connection.rollback();
				// This is set on rollback too, since it only marks the transaction as finished.
				this.statusCommitted = true;
			} catch (SQLException ex) {
				throw new MarshallingXAException(XAException.XAER_RMFAIL, ex);
			}
		} finally {
			// Nothing to clean up for an unknown xid; returning here also discards the exception above
			if (connection == null) {
				return;
			}

			// The entry was removed before the rollback, so cleanup runs even when the rollback
			// failed. A cleanup error replaces the RMFAIL exception.
			try {
				this.doCleanup(xid, connection);
			} catch (SQLException ex) {
				throw new MarshallingXAException("Error closing connection for this TX: " + ex.getMessage(), ex);
			}
			if (DEBUG) {
				debug("rollback(xid): end---this.currentPhysicalConnection = " + this.currentPhysicalConnection);
				debug("rollback(xid): end---this.nonTransactionalConnection = " + this.nonTransactionalConnection);
				debug("rollback(xid): end---connection = " + connection);
				debug("rollback(xid): end");
			}
		}
	}

	/**
	 * Finished with the current Xid.
	 *<p>
	 * Called by the transaction manager to inform this resource that the particular Xid
	 * is now finished. flag can contain TM{FAIL,SUCCESS,SUSPEND}.
	 * This implementation ignores this.
	 *
	 * @param xid the global transaction id used exclusively for this transaction.
	 * @param flags a flag to tell the resource manager what is happening with this Xid.
	 *         This implementation ignores this value.
	 * @exception XAException will never happen, since this implementation ignores this request.
	 */
	public void end(Xid xid,
		int flags) throws XAException {
		if (DEBUG) {
			debug("end(xid, flag): begin");
			debug("end(xid, flag)---xid=" + xid);
			debug("end(xid, flag)---flag=" + DriverManagerXAConnection.getFlagName(flags));
			debug("end(xid, flag): end");
		}
	}

	/**
	 * Forget the current Xid.
	 *<p>
	 * Called by the transaction manager to inform this resource that you
	 * never heard anything about this xid.
	 *<p>
	 * This implementation ignores this.
	 *
	 * @param xid the global transaction id used exclusively for this transaction.
	 */
	public void forget(Xid xid) {
		if (DEBUG) {
			debug("forget(xid): begin");
			debug("forget(xid)---xid=" + xid);
			debug("forget(xid): end");
		}
	}

	/**
	 * Prepare a transaction.
	 *
	 * @param xid the global transaction id used exclusively for this transaction.
	 * @return always returns XA_OK.
	 * @exception XAException when the xid is unknown or the connection is closed or an error occurs
	 */
	public int prepare(Xid xid) throws XAException {
		// Only XA_OK is returned, never XA_RDONLY, so the transaction manager always follows up
		// with commit or rollback.
		int returncode = this.XA_OK;
		if (DEBUG) {
			debug("prepare(xid): begin");
			debug("prepare(xid)---xid=" + xid);
		}
		try {
			Connection connection = null;
			synchronized(this.source) {
				// See if we happen to recognize this xid..
				connection = (Connection) this.source.sharedTransactions.get(xid);
			}
			if (DEBUG) {
				debug("prepare(xid)---connection = source.sharedTransactions.get(xid) =" + connection);
			}

			if (connection == null) {
				throw new XAException(XAException.XAER_INVAL);
			}

			// Right now, we can't do much of a prepare.
			// We can only make sure the connection is still ok...
			try {
				// Prepare only checks that the shared connection is still open; nothing is written
				// to a log.
				if (connection.isClosed()) {
					if (connection instanceof DebugConnection) {
						System.err.println("Accessing closed XA-sub connection, closed at:");
						if (((DebugConnection) connection).closedTrace != null) {
							((DebugConnection) connection).closedTrace.printStackTrace();
						}
					}
					throw new XAException("The connection was closed: " + connection);
				}
			} catch (SQLException ex) {
				throw new MarshallingXAException("SQL Error: " + ex.getMessage(), ex);
			}
		} finally {
			if (DEBUG) {
				debug("prepare(xid): end");
			}
		}
		return returncode;
	}

	/**
	 * Do recovery.
	 *<p>
	 * This implementation does not recover any connections.
	 * This implementation always returns 0 Xid's.
	 *
	 * @param flags the flag is ignored by this implementation.
	 */
	public Xid[] recover(int flags) {
		 if (DEBUG) {
			 debug("recover(flag): begin/end---flag=" + DriverManagerXAConnection.getFlagName(flags));
		 }
		 // No in-doubt transactions are ever reported.
		 return new Xid[0];
 	}

	/**
	 * Set the timeout that is used for this transaction.
	 *
	 * @param seconds the number of seconds after this transaction is timed out.
	 * @return always true
	 */
	public boolean setTransactionTimeout(int seconds) {
		this.timeout = seconds;
		return true;
	}

	/**
	 * See if the current resource is shared.
	 *<p>
	 * This method checks to see if the proposed resource is the same as the current.
	 * This implementation checks to see that the proposed resource has the same
	 * DataSource.
	 *
	 * @param xar the proposed XAResource
	 */
	public boolean isSameRM(XAResource xar) {
		if (!(xar instanceof DriverManagerXAConnection)) {
			return false;
		}

		// Connections from an equal data source count as the same resource manager, so the
		// transaction manager may join them with TMJOIN and they share one physical connection.
		return (((DriverManagerXAConnection) xar).source.equals(this.source));
	}

	/**
	 * Get the transaction timeout for this current session.
	 *
	 * @return timeout in seconds.
	 */
	public int getTransactionTimeout() {
		return this.timeout;
	}

	/**
	 * Get the XAResource used internally to enlist this connection
	 * with a transactional system.
	 *
	 * @return the XAResource specific to this connection.
	 */
	public XAResource getXAResource() {
		return this;
	}

////////////////////////////////////////////////////////////////////

	/**
	 * Closes this connection.
	 *
	 * @exception SQLException if problems occur when closing the connection.
	 */
	public synchronized void close() throws SQLException {
		if (DEBUG) {
			debug("close(): begin");
		}
		// A second close returns at once.
		if (this.closed && this.nonTransactionalConnection == null) {
			if (DEBUG) {
				debug("close(): end---Already Closed::" + this);
			}
			return;
		}


		// Close the logical connection.
		try {
			// The try makes sure closed is set and the non-transactional connection is released
			// even if the parent close throws.
			super.close();
		} finally {
			// Mark this physical connection as closed
			this.closed = true;

			// Close the non-transactional physical connection.
			if (this.nonTransactionalConnection != null) {
				try {
					// Just close the connection
					if (this.nonTransactionalConnection != null) {
						this.nonTransactionalConnection.close();
					}
				} finally {
					// The field is cleared even when close throws, so a failed close is not
					// retried.
					this.nonTransactionalConnection = null;
				}
			}
			if (DEBUG) {
				debug("close(): end---this.currentPhysicalConnection = " + this.currentPhysicalConnection);
				debug("close(): end---this.nonTransactionalConnection = " + this.nonTransactionalConnection);
				debug("close(): end---connection = " + this.connection);
				debug("close(): end---Closed::" + this);
				debug("close(): end");
			}
		}
		}

	/**
	 * Closes the current logical connection.
	 * While a transaction of this thread is not yet committed or rolled back,
	 * the physical connections are kept open.
	 * @exception SQLException If there is a database error.
	 */
	synchronized void closeCurrentConnection() throws SQLException {
		if (DEBUG) {
			debug("closeCurrentConnection(): begin");
			debug("closeCurrentConnection(): begin---this.currentPhysicalConnection = " + this.currentPhysicalConnection);
			debug("closeCurrentConnection(): begin---this.nonTransactionalConnection = " + this.nonTransactionalConnection);
			debug("closeCurrentConnection(): begin---connection = " + this.connection);
		}
		// This is set first, so that a commit or rollback still pending for the thread closes the
		// physical connection in doCleanup instead of keeping it.
		this.connectionClosed = true;

		// A transaction is still running, so commit or rollback will do the cleanup
		if ((!this.statusCommitted) && (ThreadState.getCurrentState().transaction != null)) {
			if (DEBUG) {
				debug("closeCurrentConnection(): end---waiting to commit (rollback), hence NOT Closed::" + this);
				debug("closeCurrentConnection(): end");
			}
			return;
		}

		try {
			// Make sure the Physical Connection is closed
			try {
				// The isClosed check avoids closing a connection that doCleanup already closed.
				if ( (this.currentPhysicalConnection != null) && (!this.currentPhysicalConnection.isClosed()) ) {
					this.currentPhysicalConnection.close();
				}
			} finally {
				this.currentPhysicalConnection = null;

				// Only close the nonTransactionalConnection if it was made..
				if (this.nonTransactionalConnection != null) {
					try {
						// Just close the connection
						if (this.nonTransactionalConnection != null) {
							this.nonTransactionalConnection.close();
						}
					} finally {
						this.nonTransactionalConnection = null;
						this.currentPhysicalConnection = null;
					}
				}
			}
		} finally {
			// Update the logical state of this connection
			this.statusCommitted = false;
			// This runs even when closing the physical connections threw.
			super.closeCurrentConnection();
			if (DEBUG) {
				debug("closeCurrentConnection(): end---this.currentPhysicalConnection = " + this.currentPhysicalConnection);
				debug("closeCurrentConnection(): end---this.nonTransactionalConnection = " + this.nonTransactionalConnection);
				debug("closeCurrentConnection(): end---connection = " + this.connection);
				debug("closeCurrentConnection(): end---closeCurrentConnection:: " + this);
				debug("closeCurrentConnection(): end");
			}
		}
	}

	/**
	 * Creates a new logical connection.
	 * @param number the number passed on to the logical connection
	 */
	 protected Connection getNewLogicalConnection(int number) {
		// Each logical connection keeps a reference back to this XAConnection.
		return new LogicalDriverManagerXAConnection(this, number);
	 }

	/**
	 * Writes debug information to stdout, prefixed with the current thread state.
	 */
	 protected void debug(String string) {
		System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-DriverManagerXAConnection." + string);
	 }

	/**
	 * Gets a text representation of a flag.
	 * This is to debug.
	 * @param flag the integer value of the flag
	 * @return the flagname in english for the flag
	 */
	 public static String getFlagName(int flag) {
	 	String flagName = null;
		// Combined flags and flags not listed here, such as TMSUSPEND, come out as UNKNOWN
		// followed by their number.
		switch (flag) {
			case TMJOIN:		flagName = "Join"; break;
			case TMFAIL:		flagName = "Fail"; break;
			case TMSUCCESS:		flagName = "Success"; break;
			case XA_RDONLY:		flagName = "Read Only"; break;
			case TMNOFLAGS:		flagName = "NOFLAGS"; break;
			default:			flagName = "UNKNOWN: " + flag; break;
		}
		return(flagName);
	}

	/**
	 * Adds this XAConnection to the DriverManagerXADataSource.xidXAConnections for this xid
	 * when it isn't registered there yet. Errors are ignored.
	 */
	private void addThisToXidXAConnections(Xid xid) {
		if (DEBUG) {
			debug("addThisToXidXAConnections(xid): begin");
			debug("addThisToXidXAConnections(xid): begin---xid=" + xid);
		}
		synchronized(this.source) {
			Vector current = null;
			try {
				// The list is removed and put back under the source lock. The contains check keeps
				// each connection in it once, so doCleanup forces each one only once.
				current = (Vector) this.source.xidXAConnections.remove(xid);
				if (current == null) {
					current = new Vector();
				}

				if (!current.contains(this)) {
					current.add(this);
				}

				this.source.xidXAConnections.put(xid, current);

			} catch (Throwable thrExc) {
			} finally {
				if (DEBUG) {
					debug("addThisToXidXAConnections(xid): end---source.xidXAConnections.size =" + this.source.xidXAConnections.size());
					debug("addThisToXidXAConnections(xid): end");
				}
			}
		}
	}

	/**
	 * Cleans up this connection for the xid after another connection registered
	 * for the same xid did the XA commit/rollback.
	 */
	public void doForceCleanup(Xid xid) throws SQLException {
		if (DEBUG) {
			debug("doForceCleanup(xid): begin");
		}
		// This must be set before doCleanup. Otherwise closeCurrentConnection, reached through
		// doCleanup, would return early while the thread still has a transaction.
		this.statusCommitted = true;
		// The physical connection belongs to the connection that did the commit or rollback, which
		// closes or resets it itself. Here only this object's fields are cleared.
		this.doCleanup(xid, null);
		if (DEBUG) {
			debug("doForceCleanup(xid): end");
		}
	}

	/**
	 * Cleans up the global registers.
	 * Removes the xid entry from xidXAConnections, forces the cleanup of this xid on the other
	 * registered connections, and closes or resets the given connection.
	 */
	private void doCleanup(Xid xid,
						   Connection connection) throws SQLException {
		if (DEBUG) {
			debug("doCleanup(): begin");
			debug("doCleanup(): begin---xid=" + xid);
			debug("doCleanup(): begin---this.connectionClosed=" + this.connectionClosed);
			debug("doCleanup(): begin---this.statusCommitted=" + this.statusCommitted);
		}
		Vector vector = null;

		// Tell the other DriverManagerXAConnections to finish off their business on this ONE..
		synchronized(this.source) {
			// The entry is removed under the lock before the loop. When doForceCleanup runs
			// doCleanup on the other connections, they find no entry for the xid, so the calls
			// never loop back here.
			vector = (Vector) this.source.xidXAConnections.remove(xid);
			if (DEBUG && vector != null) {
				debug("doCleanup(): begin---source.xidXAConnections.remove(xid).size()=" + vector.size());
			}
		}

		for (int i = 0; vector != null && i < vector.size(); i++) {
			DriverManagerXAConnection dmxac = (DriverManagerXAConnection) vector.elementAt(i);
			if (dmxac == this) {
				continue;
			}
			dmxac.doForceCleanup(xid);
		}

		// The logical connection was closed during the transaction, so the physical one is closed
		// now instead of being reused.
		if (this.connectionClosed) {
			if (connection != null) {
				connection.close();
			}
			connection = null;
			this.nonTransactionalConnection = null;
			this.currentPhysicalConnection = null;
			this.closeCurrentConnection();
		} else {
			if (connection != null) {
				// Turn autocommit back on for non-transactional use
				connection.setAutoCommit(true);
			}
			// The same physical connection now serves non-transactional work, with autocommit back
			// on.
			this.nonTransactionalConnection = connection;
			this.currentPhysicalConnection = connection;
		}
		if (DEBUG) {
			debug("doCleanup(): end---this.connectionClosed=" + this.connectionClosed);
			debug("doCleanup(): end---this.statusCommitted=" + this.statusCommitted);
			debug("doCleanup(): end");
		}
	}

	/**
	 * Gets the current underlying SQL connection.
	 */
	 Connection getCurrentPhysicalConnection() {
		return this.currentPhysicalConnection;
	 }

	/**
	 * Sets the current underlying SQL connection to a new value.
	 */
	 void setCurrentPhysicalConnection(Connection connection) {
		this.currentPhysicalConnection = connection;
	 }

	 @SuppressWarnings("unchecked")
	 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any Throwable, checked or not, leaves unchanged
		// and unwrapped. The RuntimeException return type only lets callers write "throw
		// rethrow(...)"; this method never returns.
		throw (T) thrown;
	 }
}
