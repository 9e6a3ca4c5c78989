/*
 * Pools idle DataSourceConnection wrappers over one OrionCMTDataSource, keeping them in an array
 * used as a stack. getLocalConnection pops the most recently released wrapper, marks it used and
 * discards any whose driver connection reports closed; when the stack runs empty it opens a new
 * wrapper. A wrapper's release method pushes it back through releaseConnection. removeUnusedCache
 * trims the pool using a low-water mark that getLocalConnection lowers as the stack shrinks.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.SystemUtils;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBException;

/**
 * Container to manage and pool data source connections.
 */
public class DataSourceConnectionContainer
{
    /**
     * Debug the containers
     */
    public static final boolean DEBUG = SystemUtils.getSystemBoolean("DataSourceConnection.debug", false);

    /**
     * The container name
     */
    private String name;

    /**
     * The data source
     */
    public OrionCMTDataSource source;

    /**
     * The cached connections
     */
    private DataSourceConnection[] connections;
    /**
     * Number of pooled wrappers; entries below this index are the idle connections and the top one
     * is handed out next.
     */
    private int connectionsCount;
    /**
     * Lowest stack size reached since the last removeUnusedCache call, so that many wrappers sat
     * idle the whole time.
     */
    private int minimumConnections;
    /**
     * The logger
     */
    private Logger logger;

    /**
     * Only applied by DataSourceConnection when isolationSet is true and the wrapper was opened
     * for a transaction.
     */
    private int isolationLevel;

    /**
     * Milliseconds a wrapper waits before asking the driver again whether its connection is
     * closed, which keeps isClosed from calling the driver on every checkout.
     */
    protected long closedCheckInterval;

    /**
     * Used by DataSourceConnection to log failures while rolling back and closing.
     */
    protected ApplicationServer server;

    private DatabaseSchema schema;

    private boolean isolationSet = false;

    private boolean JTADebug = false;

    /**
     * Constructor
     */
    public DataSourceConnectionContainer(ApplicationServer server, String name, int isolationLevel, OrionCMTDataSource source, Logger eventwriter)
    {
        // Starts with room for ten wrappers; releaseConnection doubles the array when it fills.
        connections = new DataSourceConnection[10];
        connectionsCount = 0;
        minimumConnections = 0;
        closedCheckInterval = 10000L;
        if ("true".equalsIgnoreCase(System.getProperty("transaction.debug"))) {
            JTADebug = true;
        }
        if (JTADebug) {
            debug("Constructor(): begin");
        }
        this.name = name;
        this.server = server;
        this.isolationLevel = isolationLevel;
        this.source = source;
        this.logger = eventwriter;
        if (JTADebug) {
            debug("Constructor(): end--this.name = " + this.name);
            debug("Constructor(): end--this.isolationLevel = " + this.isolationLevel);
            debug("Constructor(): end--this.source = " + this.source);
            debug("Constructor(): end");
        }

    }

    public int getIsolationLevel() {
        return this.isolationLevel;
    }

    public boolean isOracleDatabase() {
        return source.isOracleDriver();
    }

    public String getName() {
        return name;
    }

    /**
     * Removes connections that stayed unused since the last call from the cache. No other threads should be active
     * along with this to prevent them from working on a removed connection.
     */
    public synchronized void removeUnusedCache(boolean removeAll)
    {
        if (JTADebug) {
            debug("removeUnusedCache(connection): begin--this.connectionsCount=" + this.connectionsCount);
        }
            if(DriverManagerDataSource.DEBUG)
                System.out.println("%%%%%%%%%%%%%%%%%%%%% DATASOURCE CONTAINER, REMOVING CACHE %%%%%%%%: "+ connectionsCount);
            // With removeAll the mark equals the count, so every pooled wrapper is closed.
            if(removeAll)
                minimumConnections = connectionsCount;
            // Closes the top minimumConnections entries and shrinks the count by the same amount.
            // For example, with a count of 5 and a mark of 2, indices 3 and 4 are closed, the
            // count becomes 3 and the mark resets to 3.
            for(int i = connectionsCount - minimumConnections; i < connectionsCount; i++)
            {
                try
                {
                    // Closing without rollback, since pooled wrappers are idle; if close throws,
                    // the slot keeps its reference but still falls outside the new count.
                    connections[i].close(false);
                    connections[i] = null;
                }
                catch(Throwable throwable)
                {
                    if(logger != null)
                        logger.log(new LogEvent("Error closing DataSource connection", throwable));
                }
            }
            connectionsCount -= minimumConnections;
            // Resets the mark so the next call only removes wrappers that stay idle from now on.
            minimumConnections=connectionsCount ;
        if (JTADebug) {
             debug("removeUnusedCache(connection): end--this.connectionsCount=" + this.connectionsCount);
         }
    }

    /**
     * Returns a data source connection
     */
    public DataSourceConnection getConnection() throws RemoteException
    {
        try
        {
            return getLocalConnection();
        }
        catch(EJBException ejbException)
        {
            // Keeps the original cause when turning the EJB failure into a remote exception.
            throw new OrionRemoteException(ejbException.getMessage(), ejbException.getCausedByException());
        }
    }

    /**
     * Returns a data source connection without using remote exceptions
     */
    public DataSourceConnection getLocalConnection()
    {
        if (JTADebug) {
            debug("getLocalConnection(): begin--this.connectionsCount=" + this.connectionsCount);
        }
        try
        {
            synchronized(this)
            {
                for(;;)
                {
                    if(connectionsCount <= 0)
                    {
                        // Once the pool is empty, no wrapper has stayed idle through the interval,
                        // so the mark drops to zero.
                        minimumConnections = 0;
                        break;
                    }

                    DataSourceConnection connection = connections[--connectionsCount];
                    // Clears the slot so the array holds no reference to a wrapper that has been
                    // handed out.
                    connections[connectionsCount] = null;
                    if(connectionsCount < minimumConnections)
                        minimumConnections = connectionsCount;
                    if (JTADebug) {
                        debug("getLocalConnection()--setting connection.used to TRUE");
                    }
                    // Set before the closed check; if isClosed finds a dead connection it closes
                    // the wrapper and the loop tries the next one.
                    connection.used = true;
                    if (DEBUG) {
                        connection.trace = new Throwable();
                    }
                    if(!connection.isClosed())
                    {
                        return connection;
                    }
                }
            }

            if (JTADebug) {
                debug("getLocalConnection()--creating a NEW DataSourceConnection(this, null)");
            }
            // Opened outside the lock so the driver call does not block releases; with a null
            // transaction the constructor applies no isolation level.
            DataSourceConnection dsc = new DataSourceConnection(this, null) ;
            if (DEBUG)
                dsc.trace = new Throwable();
            return dsc;

        }
        catch(SQLException sqlException)
        {
            if(logger != null)
                logger.log(new LogEvent("SQL Error opening DataSource: ", sqlException));

            // The SQL failure is logged here and rethrown unchecked, and getConnection turns it
            // into a remote exception.
            throw new EJBException("SQL Error opening DataSource: " + sqlException.getMessage(), sqlException);
        } finally {
            if (JTADebug) {
                debug("getLocalConnection(): end--this.connectionsCount=" + this.connectionsCount);
            }
        }
    }

    /**
     * Releases a connection to save it later.
     */
    protected void releaseConnection(DataSourceConnection connection)
    {
        if (JTADebug) {
            debug("releaseConnection(connection): begin--this.connectionsCount=" + this.connectionsCount);
        }
        // A null release is ignored and does not change the count.
        if(connection == null)
            return;

        synchronized(this)
        {
            if(connectionsCount >= connections.length)
            {
                // Doubles the capacity, so a full array of 10 grows to 20 before the push.
                DataSourceConnection newConnections[] = new DataSourceConnection[connections.length * 2];
                System.arraycopy(connections, 0, newConnections, 0, connections.length);
                connections = newConnections;
            }

            connections[connectionsCount++] = connection;
        }
        if (JTADebug) {
            debug("releaseConnection(connection): end--this.connectionsCount=" + this.connectionsCount);
        }

    }

    /**
     * Returns a name
     */
    public String toString()
    {
        return name;
    }

    public void setDatabaseSchema(DatabaseSchema d) {
        this.schema = d;
    }

    public DatabaseSchema getDatabaseSchema() {
        return this.schema;
    }


    public void setIsolationSet(boolean b)
    {
        isolationSet = b;
    }



    public boolean getIsolationSet()
    {
        return isolationSet;
    }


    protected void debug(String msg) {
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-DataSourceConnectionContainer." + msg);
    }
}
