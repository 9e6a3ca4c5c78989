package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.Flag;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.sql.OrclCMTConnection;
import com.dorbevel.sql.OrionCMTConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Container wrapper to manage connections drawn from a datasource.
 * This provides optimized handling of multiple statements;
 * also handles transaction stuff and provides for commit() and rollback() calls on the original transaction.
 */
public class DataSourceConnection implements ConnectionEventListener
{
    /**
     * The data source connection container this connection belongs to.
     */
    private DataSourceConnectionContainer container;

    private PooledConnection pooledConnection;
    private XAResource xaResource;

    private Connection connection;
    private Map customStatements = new HashMap();

    /**
     * Whether this connection is closed or not
     */
    private boolean closed;
    private long lastCloseCheck;

    /**
     * Whether this is currently in use.
     */
    public boolean used;

    /**
     * The last used SQL name.
     */
    private String lastUsedName;

    /**
     * The last used statement.
     */
    private PreparedStatement lastUsedStatement;

    /**
     * The transaction this connection was opened for, if any.
     */
    private ApplicationServerTransaction transaction;

    protected Throwable trace;

    public static final int ISOLATION_DEFAULT = -7;

    /**
     * The isolation level to restore on close, and whether it has to be restored
     */
    int oldLevel;
    boolean resetIsolation = false;

    boolean JTADebug = false;


    public DataSourceConnection(DataSourceConnectionContainer container, ApplicationServerTransaction transaction) throws SQLException
    {
        if (JTADebug) {
            debug("Constructor(container, transaction): begin");
        }
        try {
            // Debug output is enabled when the system property transaction.debug equals "true",
            // ignoring case; the property is read once per instance.
            if ("true".equalsIgnoreCase(System.getProperty("transaction.debug"))) {
                JTADebug = true;
            }

            this.container = container;
            this.transaction = transaction;
            this.connection = container.source.getConnection();
            if (container.isOracleDatabase()) {
                ((OrclCMTConnection)connection).intercept();
            }  else {
                ((OrionCMTConnection)connection).intercept();
            }
            if (this.connection == null) {
                throw new InternalError("Received null connection from " + this.pooledConnection);
            }
            // Isolation is changed only for a connection opened for a transaction and only when
            // the container has a level configured. The old level is kept so close can restore it.
            if ((transaction != null) && (container.getIsolationSet())) {
                int level = container.getIsolationLevel();
                if (dbEntityDebug | JTADebug) {
                    debug("Constructor--Setting the transaction isolation level on the connection " + this.connection + ", to level " + level);
                }
                this.oldLevel = this.connection.getTransactionIsolation();
                // resetIsolation stays false when the level already matches, so close leaves the
                // isolation untouched.
                if (level != this.oldLevel) {
                    this.connection.setTransactionIsolation(level);
                    this.resetIsolation = true;
                }
            }
            this.used = true;
        }  catch (SQLException e) {
            // A failed open still runs close, which copes with a null connection; the original
            // exception is rethrown after that.
            try {
                close(true);
            } catch (Throwable throwable) {
                if (container.server != null) {
                    container.server.log("Error closing connection after SQLException", throwable);
                }
            }
            throw e;
        }  catch (Error error) {
            try {
                close(true);
            } catch (Throwable throwable) {
                this.container.server.log("Error closing connection after " + error.getClass(), throwable);
            }
            throw error;
        } finally {
            if (JTADebug) {
                debug("Constructor(container, transaction): end--transaction = " + transaction);
                debug("Constructor(container, transaction): end--connection = " + this.connection);
                debug("Constructor(container, transaction): end--this.resetIsolation = " + this.resetIsolation);
                debug("Constructor(container, transaction): end--this.used = " + this.used);
                debug("Constructor(container, transaction): end--this.closed = " + this.closed);
                debug("Constructor(container, transaction): end");
            }
        }

    }


    /**
     * Closes this connection, rolling back first if requested.
     */
    public void close(boolean rollback)
    {
        if ((JTADebug) || (dbEntityDebug)) {
            debug("close(rollback): begin--rollback = " + rollback);
            debug("close(rollback): begin--connection = " + this.connection);
            debug("close(rollback): begin--this.resetIsolation = " + this.resetIsolation);
            debug("close(rollback): begin--this.used = " + this.used);
            debug("close(rollback): begin--this.closed = " + this.closed);

        }
        if(closed) {
            if ((JTADebug) || (dbEntityDebug)) {
                debug("close(rollback): end--Already closed");
            }
            return;
        }
        // Marked closed before any other work, so a re-entrant call, such as a connectionClosed
        // event raised while the driver connection is being closed, returns at the check above
        // instead of closing twice.
        closed = true;
        if(pooledConnection != null) {
            pooledConnection.removeConnectionEventListener(this);
        }

        used = false;

        flushStatements();

        try
        {
            // Rolls back only for a DriverManagerXADataSource and only on a connection that is
            // present and still open; any other source is closed without a rollback.
            if(rollback && container.source.getXADataSource() instanceof DriverManagerXADataSource && connection != null && !connection.isClosed())
                connection.rollback();
        }
        catch(SQLException sqlException)
        {
            container.server.log("Error rolling back DataSource connection", sqlException);
            // The finally block below still runs on this return, so isolation is restored and the
            // connection closed even when the rollback fails.
            return;
        }
        finally
        {
            try {
                if (this.resetIsolation)
                    this.connection.setTransactionIsolation(this.oldLevel);
            }
            catch(Throwable throwable)
            {
                container.server.log("Error restoring isolation level on DataSource connection", throwable);
            }
            try {
                if(connection != null) {
                    connection.close();
                }
            }
            catch(Throwable throwable)
            {
                container.server.log("Error closing DataSource connection", throwable);
            }

            // Both references are dropped even when closing failed; a closed instance is never
            // reused.
            container = null;
            connection = null;
        if ((JTADebug) || (dbEntityDebug)) {
            debug("close(rollback): end--connection = " + this.connection);
            debug("close(rollback): end--this.resetIsolation = " + this.resetIsolation);
            debug("close(rollback): end--this.used = " + this.used);
            debug("close(rollback): end--this.closed = " + this.closed);
            debug("close(rollback): end");
        }
        }

    }

    /**
     * Internal method, closes and forgets all cached statements.
     */
    public void flushStatements()
    {
        lastUsedName = null;
        lastUsedStatement = null;
        try
        {
            if(customStatements != null)
            {
                PreparedStatement statement;
                // Each statement is closed in the loop's update step, after it is fetched. A
                // failing close ends the loop, and the finally block still empties the map.
                for(Iterator iterator = customStatements.values().iterator(); iterator.hasNext(); statement.close())
                    statement = (PreparedStatement)iterator.next();

            }
        }
        catch(SQLException sqlException)
        {
            container.server.log("Error closing DataSource connection", sqlException);
            return;
        }
        finally
        {
            if(customStatements != null)
                customStatements.clear();

        }
    }

    /**
     * Returns the prepared statement. The result of this method will be cached internally,
     * thus it should NOT be modified in any way. Especially, it must NOT be closed.
     * cached is set to true if the statement came from the cache, false if it was newly prepared.
     */
    public PreparedStatement getCustomStatement(Flag cached, String syntax) throws SQLException
    {
        if(closed)
            throw new InternalError("Attempt to use closed connection");

        // Assume a cache hit; the flag turns false only when a statement has to be prepared below.
        cached.set(true);
        // Compares references, not contents: the shortcut only hits for the same String instance
        // as the last call. An equal but distinct string falls through to the map, which is keyed
        // by equals.
        if(lastUsedName == syntax)
            return lastUsedStatement;

        PreparedStatement statement = (PreparedStatement)customStatements.get(syntax);
        if(statement == null)
        {
            statement = connection.prepareStatement(syntax);
            customStatements.put(syntax, statement);
            cached.set(false);
        }

        lastUsedName = syntax;
        lastUsedStatement = statement;
        return statement;
    }

    /**
     * Returns the prepared statement. The result of this method will be cached internally,
     * thus it should NOT be modified in any way. Especially, it must NOT be closed.
     */
    public PreparedStatement getCustomStatement(String syntax) throws SQLException
    {
        Flag free = new Flag(false);
        PreparedStatement t = getCustomStatement(free, syntax);
        return t;
    }

    /**
     * Returns the internal XA connection.
     */
    public XAConnection _getXAConnection()
    {
        return (XAConnection)pooledConnection;
    }

    /**
     * Commit.
     */
    public void commit() throws SQLException
    {
        // A no-op unless the connection is present, open and the source is a
        // DriverManagerXADataSource.
        if(connection != null && !connection.isClosed() && container.source.getXADataSource() instanceof DriverManagerXADataSource)
           connection.commit();
    }

    /**
     * Rollback.
     */
    public void rollback() throws SQLException
    {
        // Same conditions as commit; otherwise nothing is rolled back.
        if(connection != null && !connection.isClosed() && container.source.getXADataSource() instanceof DriverManagerXADataSource)
            connection.rollback();
    }

    /**
     * Releases this connection (at the container)
     */
    public void release()
    {
        // Used and open: hand back to the container. Used but closed: nothing happens. Not used:
        // InternalError, whether closed or not.
        if(!used || closed)
        {
            if(!used)
                throw new InternalError("Was not in used mode");
        }
        else
        {
             used = false;
             container.releaseConnection(this);
        }
    }

    /**
     * Whether the connection is closed or not
     */
    public boolean isClosed() throws SQLException
    {
        if(connection == null)
            return true;

        long now = HttpDateFormat.currentTimeMillis();
        // lastCloseCheck starts at 0, so the first call always asks the driver. After that the
        // driver is asked at most once per closedCheckInterval: checked at t=50000 with the
        // default 10000, the next real check comes after t=60000.
        if(lastCloseCheck < now)
        {
            if(connection.isClosed())
            {
                // Cleared before close(true), so close neither rolls back nor closes the driver
                // connection that already reports itself closed.
                connection = null;
                close(true);
                return true;
            }

            lastCloseCheck = now + container.closedCheckInterval;
        }

        return false;
    }

    /**
     * Returns a describing string
     */
    public String toString()
    {
        return "[DataSourceConnection " + connection + "]";
    }

    /**
     * Called when a connection error occurs
     */
    public void connectionErrorOccurred(ConnectionEvent event)
    {
        if(DriverManagerDataSource.DEBUG)
            System.out.println("*** DATASOURCECONNECTION ERROR SIGNALLED: " + event.getSource() + " ***");

        ((PooledConnection)event.getSource()).removeConnectionEventListener(this);
        close(false);
    }

    /**
     * Called when a connection is closed.
     */
    public void connectionClosed(ConnectionEvent event)
    {
        if(DriverManagerDataSource.DEBUG)
            System.out.println("*** DATASOURCECONNECTION CLOSE SIGNALLED: " + event.getSource() + " ***");

        // Closes without rollback; a second signal returns early because closed is already set.
        close(false);
    }

    /**
     * Returns a connection object which is valid or will be valid until the close method is called.
     * Don't modify this object. Please don't close it.
     */
    public Connection getConnection()
    {
        return connection;
    }

    /**
     * Returns the XA resource inside this
     */
    public XAResource getXAResource()
    {
        return xaResource;
    }

    /**
     * Finalizes this class.
     */
    protected void finalize()
    {
        // Runs only for instances never closed; the creation stack is printed only when
        // DataSourceConnectionContainer.DEBUG is on and a trace was recorded.
        if(!closed)
        {
            System.err.println("DataSourceConnection was not closed!");
            if(DataSourceConnectionContainer.DEBUG)
            {
                System.err.println("Debug output enabled...");
                if(trace != null)
                    trace.printStackTrace();
            }
            close(true);
        }
    }


    protected void debug(String msg) {
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-DataSourceConnection." + msg);
    }

    /**
     * Sets the container's isolation level on the connection if a transaction is present and an isolation level is configured
     */
    public void setIsolationModeIfAny() throws SQLException
    {
        if ((transaction != null) && container.getIsolationSet()) {
            int level = container.getIsolationLevel();
            // Same rule as in the constructor: the old level is recorded unless one is already
            // kept for restoring, and a change is flagged only when the level differs.
            if (dbEntityDebug | JTADebug)
                debug("Setting the transaction isolation level on the connection " + this.connection + ", to level " + level);
            int current = connection.getTransactionIsolation();
            if (!resetIsolation)
                oldLevel = current;
            if (level != current) {
                this.connection.setTransactionIsolation(level);
                resetIsolation = true;
            }
        }
    }


    private static boolean dbEntityDebug;


    static
    {
        // True only when the system property DBEntityDebug equals "true", ignoring case.
        dbEntityDebug = Boolean.getBoolean("DBEntityDebug");
    }

}
