/*
 * Pools JDBC physical connections taken from a ConnectionPoolDataSource and hands out their
 * logical connections. It keeps two growable arrays of PooledConnectionUsage entries, idle
 * (cached) and handed out (used), both guarded by this object's monitor. getConnection first tops
 * the pool up to minConnections. getPooledInstance then pops an idle entry, or waits under the
 * max-connections limit before creating a new one, and releases come back through
 * removeUsedConnection, which may re-cache the entry and wake waiters. Each other
 * username/password pair gets a child pool that copies the root's settings and names it as parent,
 * so the max limit counts used entries across the root and all children. run and removeCache age
 * out idle entries, and destroy closes everything; when the source is an
 * OracleConnectionCacheImpl, requests go to that cache and both arrays are bypassed.
 */
package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.DataSourceRuntimeInfo;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggingDestroyable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

/**
 * A pooled data source that automatically builds an internal connection pool.
 */
public class OrionPooledDataSource implements DataSource,Serializable,Runnable, LoggingDestroyable
{
  /**
   * Label reported by getRuntimeInfo and used in destroy's log messages; child pools get a copy of
   * it.
   */
  private String name;

  /**
   * Set only on child pools made by getUserSource; when non-null, waitForConnection hands the wait
   * to this root pool.
   */
  private OrionPooledDataSource parent;

  /**
   * Supplier of physical pooled connections; getUserSource gives each child the same instance.
   */
  protected ConnectionPoolDataSource source;

  protected int loginTimeout;

  protected transient PrintWriter logWriter;

  /**
   * Maps a User key (name plus password) to that user's child pool; getUserSource reads and fills
   * it under this pool's monitor.
   */
  protected Map userSources=new HashMap();

  /**
   * Idle entries used as a stack: slots 0 to count-1 are filled and the last one pushed is handed
   * out first. Being transient, it is null after deserialization, and addCachedConnection
   * re-creates it.
   */
  private transient PooledConnectionUsage[] cachedConnections=new PooledConnectionUsage[4];

  private transient int cachedConnectionsCount=0;

  /**
   * Entries handed out and not yet released; their order is not kept, since a removal moves the
   * last entry into the gap.
   */
  private transient PooledConnectionUsage[] usedConnections=new PooledConnectionUsage[4];

  private transient int usedConnectionsCount=0;

  /**
   * High-water mark of used entries since the last cache trim, raised to at least minConnections;
   * removeCache keeps about this many entries in total.
   */
  protected int maxUsedConnections, minConnections;

	/**
	 * Lets setMinLimit be pushed to the driver's cache on the first request only.
	 */
	private boolean isMinConnectionSet = false; 
    
  /**
   * timeout is the number of run ticks between cache trims, and a negative value turns trimming
   * off; timeoutCount counts the ticks.
   */
  protected int maxConnections, timeout=60, timeoutCount=0;

  protected int maxConnectionAttempts=3;

  /**
   * Milliseconds to sleep between failed attempts in getConnection; 0 or less retries at once.
   */
  protected long connectionRetryInterval=1000;

  /**
   * Credentials of this pool; a null username makes getPooledConnection ask the source with no
   * credentials.
   */
  protected String username, password;

  protected boolean defaultAutoCommit=true;

  protected String location;

  /**
   * Milliseconds to wait for a free slot at max-connections; 0 fails at once and -1 waits without
   * limit.
   */
  protected long waitTimeout = 60000;

  /**
   * Number of threads inside wait() on this pool's monitor; releases call notify only while it is
   * above zero.
   */
  protected int waitingThreads;
  
  private boolean JTADebug=false;
  
  /**
   * Constructs a new OrionPooledDataSource that you have to set a connection-pool to.
   */
	  public OrionPooledDataSource() 
	  {
		  // Debug tracing through debug() is switched on by the system property transaction.debug
		  // set to "true", in any letter case.
		  if ("true".equalsIgnoreCase(System.getProperty("transaction.debug"))) {
	    	JTADebug = true;
	      }
	      
		  if (JTADebug){
			debug("Constructor(): begin");    	
			debug("Constructor(): begin---this.source="+this.source);
			debug("Constructor(): end---Created:: "+this);
			debug("Constructor(): end");
	      }
    
	  }

  /**
   * Set the wait timeout.
   */
  public void setWaitTimeout (long timeout)
  {
    waitTimeout = timeout;
  }

  /**
   * Constructs a new OrionPooledDataSource that will use the users DataSource, creating connections on demand.
   */
	  public OrionPooledDataSource(DataSource source) 
	  {
		// The plain DataSource is wrapped in a DriverManagerConnectionPoolDataSource, which then
		// serves as the pooled source.
		DriverManagerConnectionPoolDataSource driverSource = new DriverManagerConnectionPoolDataSource(source);
		setDataSource(driverSource);
    
	    if ("true".equalsIgnoreCase(System.getProperty("transaction.debug"))) {
	    	JTADebug = true;
	    }
	  
	    if (JTADebug){
	    	debug("Constructor(source): begin");
	    	debug("Constructor(source): begin---this.source="+this.source);
	    	debug("Constructor(source): end---Created:: "+this);
	    	debug("Constructor(source): end");
	    }
	  }

  /**
   * Constructs a new OrionPooledDataSource that will get connections from the user specified pooled connection source.
   */
  public OrionPooledDataSource(ConnectionPoolDataSource source)
  {
    setDataSource(source);
    
    if ("true".equalsIgnoreCase(System.getProperty("transaction.debug"))) {
    	JTADebug = true;
    }
  
    if (JTADebug){
    	debug("Constructor(source): begin");
    	debug("Constructor(source): begin---this.source="+this.source);
    	debug("Constructor(source): end---Created:: "+this);
    	debug("Constructor(source): end");
    }
    
  }

	/**
	 * Sets the pooled connection source.
	 */
  public void setDataSource (ConnectionPoolDataSource s)
  {
    source = s;
    // In the constructors logWriter is still null at this point, so "Started" is printed only when
    // the source is set later, after a writer.
    if (logWriter != null)
      logWriter.println(this+": Started");
  }

  public int getLoginTimeout ()
  {
    return loginTimeout;
  }


  public void setLoginTimeout (int loginTimeout)
  {
    this.loginTimeout = loginTimeout;
  }


  public PrintWriter getLogWriter ()
  {
    return logWriter;
  }


  /*
  The Connection Pool javadoc says that the user/password in getPooledConnection overrides the default user/password
  so that we finally determine what to do, here we also test if the given username/password are the same as the initial ones.
   */
  public Connection getConnection (String username, String password)
	throws SQLException
	{
    if (JTADebug){
    	debug("getConnection(username, password): begin");
    	debug("getConnection(username, password)---username="+username);
    }

		// With the driver's own cache as source, the credentials go straight to it and this pool's
		// arrays are not used. The cache's minimum is taken from minConnections on the first
		// request only.
		if (source instanceof OracleConnectionCacheImpl) {
		    Connection conn = ((OracleConnectionCacheImpl) source).getConnection(username, password);
		    if( !isMinConnectionSet ) {
			  ((OracleConnectionCacheImpl) source).setMinLimit(minConnections);
		    }
		    isMinConnectionSet = true;
		    return conn;
		}

		// Only credentials equal to this pool's own, both non-null, reuse this pool; any other
		// pair, including a null password, goes to a child pool.
		if (this.username != null && this.username.equals(username) &&
		    this.password != null && this.password.equals(password)) {
            if (JTADebug) debug("getConnection(username, password): end---returning this.getConnection()");      
		    return getConnection();
		}
		if (JTADebug) debug("getConnection(username, password): end");
   	    return getUserSource(username, password).getConnection();
	}

  /**
   * Synchronized, so two threads asking for the same new credentials get one shared child rather
   * than two.
   */
  public synchronized OrionPooledDataSource getUserSource (String username,
  String password)
  {   
  	if (JTADebug){
  		debug("getUserSource(username, password): begin");
  		debug("getUserSource(username, password)---username="+username);
  		debug("getUserSource(username, password)---userSources.size()="+this.userSources.size());
  	}
  
  	User user = new User(username, password);
    OrionPooledDataSource userSource = (OrionPooledDataSource) this.userSources.
    get(user);

    if (userSource == null)
    {
    if (JTADebug) debug("getUserSource(username, password)---userSource is NULL--creating a NEW userSource");	
      // getSourceInstance lets a subclass choose the child's type; the lines below copy this
      // pool's settings into it.
      userSource = this.getSourceInstance();
      userSource.parent = this;
      // The child shares this pool's source but keeps its own idle and used arrays.
      userSource.source = this.source;
      userSource.defaultAutoCommit = this.defaultAutoCommit;
      userSource.loginTimeout = this.loginTimeout;
      userSource.name = this.name;
      userSource.maxConnectionAttempts = this.maxConnectionAttempts;
      userSource.setAutoCommit(this.defaultAutoCommit);
      userSource.setMaxConnections(this.maxConnections);
      userSource.setTimeout(this.timeout);
      userSource.username = username;
      userSource.password = password;
      userSource.waitTimeout = this.waitTimeout;
      userSource.connectionRetryInterval = this.connectionRetryInterval;

      if (this.logWriter != null)
        userSource.setLogWriter(this.logWriter);

      // Later calls with an equal User key find this child again, so each credential pair owns
      // exactly one pool.
      this.userSources.put(user, userSource);
    }
    
    if (JTADebug) debug("getUserSource(username, password): end---returning "+userSources);
    
    return userSource;
  }

  public Connection getConnection ()
  throws SQLException
  {
  	Connection connection;
  	int i = 0;
  	
  	if (JTADebug){
  		debug("getConnection(): begin");
  		debug("getConnection()---maxConnectionAttempts = "+maxConnectionAttempts);
  		debug("getConnection()---cachedConnectionsCount="+cachedConnectionsCount);
  		debug("getConnection()---usedConnectionsCount="+usedConnectionsCount);  			
  	}
  	
  	// Same driver-cache bypass as in the two-argument getConnection.
  	if (source instanceof OracleConnectionCacheImpl) {
  		Connection conn = ((OracleConnectionCacheImpl) source).getConnection();
  		if( !isMinConnectionSet ) {
  		  ((OracleConnectionCacheImpl) source).setMinLimit(minConnections);
  		}
      isMinConnectionSet = true;
  		return conn;
  	}
  	
    // i is raised at every test, so with 3 attempts the body runs with i equal to 1, 2 and 3. With
    // 0 or fewer attempts it never runs, and the final SQLException is thrown.
    while (i++ < maxConnectionAttempts || i == 0)
    {
      try
      {   	
        // Topping the pool up to minConnections comes before taking the entry that is returned.
        this.checkAndGetMinConnections();
  
        // Try to get a connection from the cache
      
        PooledConnectionUsage pooledConnectionUsage = this.getPooledInstance();
        PooledConnection pooledConnection = pooledConnectionUsage.getPooledConnection();
      
        connection = pooledConnection.getConnection();
        
        // A connection that is already closed is not returned. Its entry is reported as failed and
        // the loop moves to the next attempt without sleeping.
        if (!connection.isClosed())
        {
        	// Autocommit is only ever switched off here; with defaultAutoCommit true the
        	// connection's current setting is left as it is.
        	if (!defaultAutoCommit && connection.getAutoCommit())
        		connection.setAutoCommit(false);
        
      		if (JTADebug) debug("getConnection(): end---returning connection="+connection);
        	
        	return connection;
        }
  
        pooledConnectionUsage.connectionErrorOccurred(null);
      }
      catch (SQLException e)
      {
        if (DriverManagerDataSource.DEBUG)
        {
          System.err.println("Error connecting to database:");
          if (i < maxConnectionAttempts)
            System.out.println("Retrying "+
            (maxConnectionAttempts-i)+" times more...");
        }
        // The error of the last attempt is rethrown. E.g. with 3 attempts, failures at i=1 and i=2
        // sleep and retry, and a failure at i=3 is thrown.
        if (i >= maxConnectionAttempts)
          throw e;
        if (i < maxConnectionAttempts && connectionRetryInterval > 0)
        {
          try
          {
            Thread.sleep(connectionRetryInterval);
          }
          catch (InterruptedException ie)
          {
            // Thread.sleep clears the interrupt flag when it throws, and the retries end with the
            // database error rather than the interrupt.
            throw e;
          }
        }
      }
    }
    
    // Reached when no attempt returned or threw, e.g. every attempt gave a closed connection.
    throw new SQLException("Unable to allocate a connection");
  }

	private void checkAndGetMinConnections() throws SQLException 
	{
		Connection connections[];
		int i = 0;
  	
		if (JTADebug){
			debug("checkAndGetMinConnections(): begin");
			debug("checkAndGetMinConnections()---cachedConnectionsCount="+cachedConnectionsCount);
			debug("checkAndGetMinConnections()---usedConnectionsCount="+usedConnectionsCount);
		}
    
		// Check if min connections are available
      
		synchronized (this)
		{
			// Counts only this pool's own entries, not those of its child pools.
			int totalConns = cachedConnectionsCount+usedConnectionsCount;
	  	
			if (JTADebug) debug("checkAndGetMinConnections()---totalConns="+totalConns);
			if (JTADebug) debug("checkAndGetMinConnections()---minConnections="+minConnections);
	  		
			// Tops the pool up to minConnections by taking every cached instance and as many new
			// ones as are missing, and handing back their logical connections. E.g. min 5 with 2
			// cached and 1 used takes the 2 and opens 2. Every one is taken before any is closed,
			// so none is reused inside the loop.
			if (minConnections > 0 && totalConns < minConnections)
			{
				// Sized to minConnections, but only the first count slots are filled.
				int count = minConnections-usedConnectionsCount;
				connections = new Connection[minConnections];
      
				// Ensure the minimum total number of connections
				try
				{
					for (i = 0; i < count; i++)
					{
						// This lock is held here; if getPooledInstance has to wait at
						// max-connections, wait() on this monitor releases it meanwhile.
						PooledConnectionUsage pooledConnectionUsage = this.getPooledInstance();
						PooledConnection pooledConnection = pooledConnectionUsage.getPooledConnection();
						connections[i] = pooledConnection.getConnection();

						if (JTADebug) debug("checkAndGetMinConnections()---connections["+i+"]="+connections[i]);
					}
				}
				finally
				{
					// Close the connections opened above, also when opening a later one failed
					for (i = 0; i < count && connections[i] != null; i++)
						connections[i].close();
				}
			}
		}

		if (JTADebug) debug("checkAndGetMinConnections(): end");
	}

  /**
   * Gets an instance of this class. You should override this method if you
   * subclass to encapsulate some functionnality.
   */
  protected OrionPooledDataSource getSourceInstance ()
  {
  	if (JTADebug){
	    debug("getSourceInstance(): begin/end--returning new OrionPooledDataSource");  		
  	}
  	
    // The new instance has no source, credentials or limits; getUserSource fills them in.
    return new OrionPooledDataSource();
  }

  public PooledConnectionUsage getPooledInstance (String username,
  String password)
  throws SQLException
  {
    // Same routing as the two-argument getConnection, but yields the pool entry instead of a
    // logical connection.
    if (this.username != null && this.username.equals(username) &&
    this.password != null && this.password.equals(password))
    return this.getPooledInstance();
    else
      return this.getUserSource(username, password).getPooledInstance();
  }

  public PooledConnectionUsage getPooledInstance ()
  throws SQLException
  {   
   	PooledConnectionUsage usage = null;
 	
   	if (JTADebug){
    	debug("getPooledInstance(): begin");
    	debug("getPooledInstance(): begin---this="+this);
    	debug("getPooledInstance(): begin---cachedConnectionsCount="+cachedConnectionsCount);
    	debug("getPooledInstance(): begin---usedConnectionsCount="+usedConnectionsCount);
    	debug("getPooledInstance(): begin---maxUsedConnections="+maxUsedConnections);
   	}

    synchronized (this)
    {
      // Pops the most recently cached entry and moves it to the used array.
      if (cachedConnectionsCount > 0)
      {
        PooledConnectionUsage pooledConnection =
        cachedConnections[--cachedConnectionsCount];

        // Clearing the slot keeps every slot at or above the count null.
        cachedConnections[cachedConnectionsCount] = null;

        this.addUsedConnection(pooledConnection);

        if (usedConnectionsCount > maxUsedConnections)
          maxUsedConnections = usedConnectionsCount;

        if (JTADebug){
	        debug("getPooledInstance(): end---cachedConnectionsCount="+cachedConnectionsCount);
	        debug("getPooledInstance(): end---usedConnectionsCount="+usedConnectionsCount);
	        debug("getPooledInstance(): end---maxUsedConnections="+maxUsedConnections);
	        debug("getPooledInstance(): end---returning PooledConnectionUsage="+pooledConnection);
	        debug("getPooledInstance(): end");	        
        }
        
        return pooledConnection;
      }

      // Called with this lock held. It returns once the used count of the root and its children is
      // below maxConnections, or throws on timeout, interrupt or a zero waitTimeout.
      this.waitForConnection (this);

      // A release during the wait may have put an entry back in the cache, so that entry is
      // preferred over opening a new one.
      if (cachedConnectionsCount > 0)
      {
        PooledConnectionUsage pooledConnection =
        cachedConnections[--cachedConnectionsCount];

        cachedConnections[cachedConnectionsCount] = null;

        this.addUsedConnection(pooledConnection);

        if (usedConnectionsCount > maxUsedConnections)
          maxUsedConnections = usedConnectionsCount;

        if (JTADebug){
	        debug("getPooledInstance(): end---cachedConnectionsCount="+cachedConnectionsCount);
	        debug("getPooledInstance(): end---usedConnectionsCount="+usedConnectionsCount);
	        debug("getPooledInstance(): end---maxUsedConnections="+maxUsedConnections);
	        debug("getPooledInstance(): end---returning PooledConnectionUsage="+pooledConnection);
	        debug("getPooledInstance(): end");	        
        }
      
        return pooledConnection;
      }

      if (usedConnectionsCount > maxUsedConnections)
        maxUsedConnections = usedConnectionsCount;

      // With no idle entry, a new one is created and counted as used before the lock is left, so
      // concurrent callers see it in the limit.
      usage = new PooledConnectionUsage (this);
      this.addUsedConnection (usage);

      if (usedConnectionsCount > maxUsedConnections)
        maxUsedConnections = usedConnectionsCount;
    }

    // Logged after the lock is left. The pool size shown is the idle count of this pool and its
    // children, read without the lock.
    if (this.logWriter != null)
      this.logWriter.println(this.source+": Connection "+
      usage.getPooledConnection()+" allocated (Pool size: "+
      this.getCachedConnectionsNonSynced()+")");
      
    if (JTADebug){
        debug("getPooledInstance(): end---cachedConnectionsCount="+cachedConnectionsCount);
        debug("getPooledInstance(): end---usedConnectionsCount="+usedConnectionsCount);
        debug("getPooledInstance(): end---maxUsedConnections="+maxUsedConnections);
        debug("getPooledInstance(): end---returning new PooledConnectionUsage="+usage);
        debug("getPooledInstance(): end");
    }
      
    return usage;
  }

  protected PooledConnection getPooledConnection ()
  throws SQLException
  {
    // With no username set, the source is asked with its own default credentials.
    if (username == null)
      return this.source.getPooledConnection();
    else
      return this.source.getPooledConnection(username, password);
  }

  protected Connection getConnection(PooledConnection pooledConnection) throws SQLException
  {
    Connection connection = pooledConnection.getConnection();
    // Unlike getConnection(), autocommit is set to false whenever the default is false, without
    // reading the current value first.
    if (!this.defaultAutoCommit)
      connection.setAutoCommit(false);
    return connection;
  }


  public void setLogWriter (PrintWriter writer)
  {
    this.logWriter = writer;
  }

  /**
   * Key type of userSources: equality and hash use both name and password, so the same name with
   * another password gets its own child pool.
   */
  public class User implements Principal
  {
    private String name, password;

    public User (String username, String password)
    {
      this.name = username;
      this.password = password;
    }

    public String getName ()
    {
      return this.name;
    }

    String getPassword ()
    {
      return this.password;
    }

    public int hashCode ()
    {
      // Sum of the two strings' hashes, matching equals, which compares both fields.
      return name.hashCode()+password.hashCode();
    }

    public boolean equals (Object other)
    {
      try
      {
        // An object of another type fails the cast and falls through to false.
        return this.name.equals(((User) other).name) &&
        this.password.equals(((User) other).password);
      }
      catch (ClassCastException e)
      {
      }
      return false;
    }
  }

  protected Principal getPrincipal (String username, String password)
  {
    return new User(username, password);
  }

  /**
   * One aging tick. Whatever minConnections is, removeCache runs only when timeout is zero or
   * more.
   */
  public void run ()
  {
    if (this.timeout < 0 && this.minConnections == 0)
    return;
    if (this.timeout >= 0)
    this.removeCache();
  }

  public void removeCache ()
  {
    OrionPooledDataSource[] oDatasources = null;
    int i = 0;

    // The children are copied out under this lock and trimmed after it is released, so a child's
    // lock is never taken while this one is held here.
    synchronized (this)
    {
      if (this.userSources != null)
      {
        oDatasources = new OrionPooledDataSource[this.userSources.size()];
        for (Iterator iterator = this.userSources.values().iterator(); iterator.hasNext();)
        {
          oDatasources[i++] = (OrionPooledDataSource) iterator.next();
        }
        i = 0;
      }
    }

    while (oDatasources != null && i < oDatasources.length)
    {
      oDatasources[i++].removeCache();
    }

    synchronized (this)
    {
      // Post-increment means a trim every timeout+2 calls. With timeout 60 the counter reads 61 on
      // the 62nd call, which trims and resets it to 0; with timeout 0 every second call trims.
      if (this.timeoutCount++ > this.timeout)
      {
        // Entries beyond the high-water mark are surplus. E.g. 5 cached, 2 used and a mark of 4
        // gives 3; only idle entries are closed, and the loop stops when the cache is empty.
        int toRemove = cachedConnectionsCount + usedConnectionsCount - maxUsedConnections;
        this.timeoutCount = 0;

        while (toRemove > 0 && cachedConnectionsCount > 0)
        {
          PooledConnectionUsage connection =
          this.cachedConnections[--this.cachedConnectionsCount];
          this.cachedConnections[this.cachedConnectionsCount] = null;
          // Remove the listener first so that closing the connection on
          // cache timeout does not go through removeUsedConnection.
          try
          {
            connection.getPooledConnection().removeConnectionEventListener(connection);
            connection.getPooledConnection().close();
            if (logWriter != null)
              logWriter.println(this+
              ": Cache timeout, closing connection (Pool size: "+
              getCachedConnectionsNonSynced()+")");
          }
          catch (SQLException e)
          {
            if (logWriter != null)
              e.printStackTrace(logWriter);
          }

          toRemove--;
        }

        // The mark restarts from the current used count, floored at minConnections, so the next
        // period measures demand anew.
        maxUsedConnections = usedConnectionsCount;

        if (maxUsedConnections < minConnections)
          maxUsedConnections = minConnections;
      }
    }
  }

  public void setTimeout (int timeout)
  {
    this.timeout = timeout;
  }

  public void setMaxConnections (int maxConnections)
  {
    this.maxConnections = maxConnections;
    // A max of 0 or less means no limit, so min is only clamped down when max is positive.
    if (this.minConnections > maxConnections && maxConnections > 0)
      this.minConnections = this.maxConnections;
  }

  public void setMinConnections (int minConnections)
  {
    // The new minimum is clamped to a positive max. The mark is raised to it under the lock, so a
    // trim never closes below the minimum.
    if (this.maxConnections > 0 && minConnections > this.maxConnections)
      minConnections = this.maxConnections;

    this.minConnections = minConnections;

    synchronized (this)
    {
      if (this.maxUsedConnections < this.minConnections)
        this.maxUsedConnections = this.minConnections;
    }
  }

  public void setAutoCommit (boolean autoCommit)
  {
    this.defaultAutoCommit = autoCommit;
  }

  /**
   * Takes no lock of its own, so callers must hold this pool's monitor.
   */
  protected void addCachedConnection (PooledConnectionUsage connection)
  {
    if (JTADebug){
	    debug("addCachedConnection(PooledConnectionUsage): begin");
	    debug("addCachedConnection(PooledConnectionUsage): begin---cachedConnectionsCount="+cachedConnectionsCount);
    }

    if (this.cachedConnections == null)
      this.cachedConnections = new PooledConnectionUsage[4];

    // Duplicates are checked by identity: an entry already cached is not added a second time.
    if (connection != null)
      for (int i = 0; i < this.cachedConnectionsCount; i++)
        if (this.cachedConnections[i] == connection)
          connection = null;

    if (connection != null)
    {
      // A full array doubles, e.g. from 4 to 8 slots, keeping the filled prefix.
      if (cachedConnectionsCount >= this.cachedConnections.length)
      {
        PooledConnectionUsage[] newConnections =
        new PooledConnectionUsage[cachedConnectionsCount*2];
        System.arraycopy(this.cachedConnections, 0, newConnections, 0, cachedConnectionsCount);
        this.cachedConnections = newConnections;
      }
      this.cachedConnections[cachedConnectionsCount++] = connection;
    }
    
    if (JTADebug){
	    debug("addCachedConnection(PooledConnectionUsage): end---added to cachedConnections a PooledConnectionUsage="+connection);    
	    debug("addCachedConnection(PooledConnectionUsage): end---cachedConnectionsCount="+cachedConnectionsCount);    
	    debug("addCachedConnection(PooledConnectionUsage): end");    	
    }
    
  }

  protected void addUsedConnection (PooledConnectionUsage usage)
  {
  	if (JTADebug){
	    debug("addUsedConnection(PooledConnectionUsage): begin");  	
	    debug("addUsedConnection(PooledConnectionUsage): begin---usedConnectionsCount="+usedConnectionsCount);  	
  	}
  	
    // After deserialization the transient array is null and is re-created here.
    if (this.usedConnections == null)
      this.usedConnections = new PooledConnectionUsage[4];

    // An entry already in the used array is not added twice, so the used count is not inflated.
    if (usage != null)
      for (int i = 0; i < this.usedConnectionsCount; i++)
        if (this.usedConnections[i] == usage)
          usage = null;
      
    if (usage != null)
    {
      if (usedConnectionsCount >= this.usedConnections.length)
      {
        PooledConnectionUsage[] newConnections =
        new PooledConnectionUsage[usedConnectionsCount*2];
        System.arraycopy(this.usedConnections, 0, newConnections, 0, usedConnectionsCount);
        this.usedConnections = newConnections;
      }
      this.usedConnections[usedConnectionsCount++] = usage;
    }

		if (JTADebug){
	    debug("addUsedConnection(PooledConnectionUsage): end---added to usedConnections a PooledConnectionUsage = "+usage);
	    debug("addUsedConnection(PooledConnectionUsage): end---usedConnectionsCount="+usedConnectionsCount);
	    debug("addUsedConnection(PooledConnectionUsage): end");		  	
  	}

  }

  /**

  @return true if the PooledConnectionUsage was found and removed from the used connections, false otherwise.
   */
  protected boolean removeUsedConnection (PooledConnectionUsage connection,
  boolean addToCache)
  {
    boolean ret = false;
    if (JTADebug){
    	debug("removeUsedConnection(PooledConnectionUsage, addToCache): begin");
    	debug("removeUsedConnection(PooledConnectionUsage, addToCache): begin---PooledConnectionUsage="+connection);
    	debug("removeUsedConnection(PooledConnectionUsage, addToCache): begin---addToCache="+addToCache);
    	debug("removeUsedConnection(PooledConnectionUsage, addToCache): begin---this="+this);
    	debug("removeUsedConnection(PooledConnectionUsage, addToCache): begin---cachedConnectionsCount="+cachedConnectionsCount);
    	debug("removeUsedConnection(PooledConnectionUsage, addToCache): begin---usedConnectionsCount="+usedConnectionsCount);
    	debug("removeUsedConnection(PooledConnectionUsage, addToCache): begin---maxUsedConnections="+maxUsedConnections);
    }
    try
    {
      // Identity scan; the last entry moves into the freed slot, so the removal needs no shifting.
      for (int i = 0; i < this.usedConnectionsCount; i++)
        if (this.usedConnections[i] == connection)
        {   	
          this.usedConnections[i] = this.usedConnections[--this.usedConnectionsCount];
          this.usedConnections[this.usedConnectionsCount] = null;
          
          ret = true;
          break;
        }
            
      return ret;
    } finally {

      // This block runs even when the entry was not found, so the entry can still be cached and
      // waiters are still woken.
      if (addToCache)
      	this.addCachedConnection(connection);

  		// notify() needs this monitor to be held by the caller. It wakes one waiter, matching the
  		// one slot a release frees.
  		if (this.waitingThreads > 0)
    	  this.notify();
  		// Callers of the per-user pools wait on those pools under this pool's limit.
  		for (Iterator iterator = this.userSources.values().iterator(); iterator.hasNext();)
  		{
  		  OrionPooledDataSource userSource = (OrionPooledDataSource) iterator.next();
  		  // Waiters on a child wait on the child's monitor, so that monitor must be held to notify
  		  // them.
  		  synchronized (userSource)
  		  {
  		    if (userSource.waitingThreads > 0)
  		      userSource.notify();
  		  }
  		}

    	if (JTADebug){
    		debug("removeUsedConnection(PooledConnectionUsage, addToCache): end---cachedConnectionsCount="+cachedConnectionsCount);
    		debug("removeUsedConnection(PooledConnectionUsage, addToCache): end---usedConnectionsCount="+usedConnectionsCount);
    		debug("removeUsedConnection(PooledConnectionUsage, addToCache): end---maxUsedConnections="+maxUsedConnections);    		    		
    		debug("removeUsedConnection(PooledConnectionUsage, addToCache): end");
    	}
              
    }
  }

  public void setUsername (String username)
  {
    this.username = username;
  }

  public void setPassword (String password)
  {
    this.password = password;
  }

  public synchronized int getOpenConnections ()
  {
    return this.getOpenConnectionsNonSynced();
  }

  /**
   * Sums this pool's and its direct children's idle and used counts; the children's fields are
   * read without their locks.
   */
  protected int getOpenConnectionsNonSynced ()
  {
    int open = cachedConnectionsCount + usedConnectionsCount;

    if (this.userSources != null)
    {
      for (Iterator iterator = this.userSources.values().iterator();
      iterator.hasNext();)
      {
        OrionPooledDataSource source = (OrionPooledDataSource) iterator.next();
        open += source.cachedConnectionsCount+source.usedConnectionsCount;
      }
      return open;
    }

    return open;
  }

  public synchronized int getCachedConnections ()
  {
    return this.getCachedConnectionsNonSynced();
  }

  protected int getCachedConnectionsNonSynced ()
  {
    int cached = cachedConnectionsCount;

    if (this.userSources != null)
    {
      for (Iterator iterator = this.userSources.values().iterator();
      iterator.hasNext();)
      {
        cached += ((OrionPooledDataSource) iterator.next()).cachedConnectionsCount;
      }
      return cached;
    }

    return cached;
  }

  public synchronized int getUsedConnections ()
  {
    return this.getUsedConnectionsNonSynced();
  }

  /**
   * waitForConnection compares this total, across the root and its children, with maxConnections.
   */
  protected int getUsedConnectionsNonSynced ()
  {
  	if (JTADebug){
	    debug("getUsedConnectionsNonSynced(): begin");
	    debug("getUsedConnectionsNonSynced(): begin---usedConnectionsCount="+usedConnectionsCount);
	    debug("getUsedConnectionsNonSynced(): begin---userSources="+userSources);
  	}
    int used = usedConnectionsCount;

    if (this.userSources != null)
    {
      for (Iterator iterator = this.userSources.values().iterator();
      iterator.hasNext();)
      {
        used += ((OrionPooledDataSource) iterator.next()).usedConnectionsCount;
      }
    }
    
    if (JTADebug){
      debug("getUsedConnectionsNonSynced(): end---returning used="+used);
      debug("getUsedConnectionsNonSynced(): end");
    }    

    return used;
  }

  protected void waitForConnection (OrionPooledDataSource source)
  throws SQLException
  {
  	if (JTADebug){
  		debug("waitForConnection(source): begin");
  		debug("waitForConnection(source): begin---source="+source);
  		debug("waitForConnection(source): begin---parent="+parent);
  		debug("waitForConnection(source): begin---waitTimeout="+waitTimeout);
  	}
  
    // A per-user child pool delegates the wait to the root pool. The max-connections limit is then
    // shared by the root and all of its credential pools. The caller waits on the monitor of source,
    // the pool whose lock it holds, so that pool's releases can reach and wake it.
    if (this.parent != null)
      this.parent.waitForConnection(source);
    else
    {
      long time = -1;

      if (JTADebug) debug("waitForConnection(source)---maxConnections="+maxConnections);
    
      // With maxConnections 0 or less there is no limit and the method returns at once.
      if (this.maxConnections > 0)
      {
        synchronized (source)
        {
          // The loop re-checks after every wake, since a wake can come from a timeout or from a
          // release another thread has already used.
          while (this.maxConnections > 0 && this.getUsedConnectionsNonSynced() >= this.maxConnections)
          {
          	if (JTADebug) debug("waitForConnection(source)---this.getUsedConnectionsNonSynced()="+this.getUsedConnectionsNonSynced());
            if (waitTimeout == 0)
              throw new SQLException("The connection pool reached max-connections (set to "+this.maxConnections+")");

            // time is -1 before the first wait, so the first pass never times out. After a wake
            // that frees nothing, the time since the start of the last wait is checked; early
            // wakes restart that clock.
            if (waitTimeout != 0 && time != -1 && (System.currentTimeMillis() - time) >= waitTimeout)
              throw new SQLException("Timed out waiting for an available connection after "+
                                  (waitTimeout / 1000)+" second (connection pool reached max-connections which was set to "+this.maxConnections+")");

            time = System.currentTimeMillis();
            // The counter lets releases skip notify when nobody waits; the finally block lowers it
            // on interrupt too.
            source.waitingThreads++;
            try
            {
              // With -1 the thread waits until notified. The message's seconds use integer
              // division, so a 1500 ms timeout prints 1.
              if (waitTimeout != -1)
                source.wait(waitTimeout);
              else
                source.wait();
            }
            catch (InterruptedException e)
            {
              throw new SQLException("Interrupted while waiting for an available connection");
            }
            finally
            {
              source.waitingThreads--;
            }
          }
        }
      }
    }
    
    if (JTADebug) debug("waitForConnection(source): end");
  }

  public void setDataSourceName (String name)
  {
    this.name = name;
  }

  /**
   * The idle and used counts are read under separate locks, so they may come from different
   * moments.
   */
  public DataSourceRuntimeInfo getRuntimeInfo ()
  {
    return new DataSourceRuntimeInfo(this.name, this.getCachedConnections(),
    this.getUsedConnections(), true);
  }

  /**
   * Throws InternalError if any entry appears twice across both arrays, judged by the entries'
   * equals and hashCode.
   */
  public synchronized void checkIntegrity ()
  {
    Set set = new HashSet();

    for (int i = 0; i < cachedConnectionsCount; i++)
    {
      if (set.contains(cachedConnections[i]))
        throw new InternalError("Duplicate adding: "+cachedConnections[i]);
      set.add(cachedConnections[i]);
    }

    for (int i = 0; i < usedConnectionsCount; i++)
    {
      if (set.contains(usedConnections[i]))
        throw new InternalError("Duplicate adding: "+usedConnections[i]);
      set.add(usedConnections[i]);
    }
  }

  public void setMaxConnectionAttempts (int attempts)
  {
    this.maxConnectionAttempts = attempts;
  }

  public void setConnectionRetryInterval (long interval)
  {
    this.connectionRetryInterval = interval;
  }

  public void setLocation (String location)
  {
    this.location = location;
  }

  public String getLocation ()
  {
    return this.location;
  }

  /**
   * Looks for the entry among idle ones first. If it is not there, it is removed from the used
   * array without re-caching, so it leaves the pool and waiters are woken.
   */
  protected synchronized void removeOnError (PooledConnectionUsage usage)
  {
    synchronized (this)
    {
      boolean found = false;

      for (int i = 0; i < cachedConnectionsCount; i++)
      {
        if (this.cachedConnections[i] == usage)
        {
          found = true;
          this.cachedConnections[i] = this.cachedConnections[--cachedConnectionsCount];
          this.cachedConnections[cachedConnectionsCount] = null;
        }
      }

      if (!found)
        this.removeUsedConnection(usage, false);
    }
  }

  /**
   * Closes idle entries, cancels every used entry before closing any of them, then destroys and
   * forgets all child pools, all under this lock.
   */
  public void destroy (Logger logger)
  {
    synchronized (this)
    {
      try
      {
        for (int i = 0; i < this.cachedConnectionsCount; i++)
        {
          try
          {
            this.cachedConnections[i].getPooledConnection().close();
          }
          catch (SQLException e)
          {
            if (logger != null)
              logger.log(new LogEvent("Error closing JDBC PooledConnection for '"+
                                      this.name+"'", e));
          }
        }
      }
      finally
      {
        // The count is reset even if closing threw an unchecked exception, so the cache is empty
        // afterwards.
        this.cachedConnectionsCount = 0;
      }
      for (int i = 0; i < this.usedConnectionsCount; i++)
      {
        try
        {
          PooledConnection pc = this.usedConnections[i].getPooledConnection();
          if (pc instanceof DriverManagerPooledConnection ||
              pc instanceof DriverManagerXAConnection)
              ((DriverManagerPooledConnection)pc).forceCancel();
        }
        catch (SQLException e)
        {
          if (logger != null)
            logger.log(new LogEvent("Error cancelling JDBC PooledConnection for '"+
                                    this.name+"'", e));
        }
      }
      try
      {
        for (int i = 0; i < usedConnectionsCount; i++)
        {
          try
          {
            PooledConnection pc = usedConnections[i].getPooledConnection();
            if (pc instanceof DriverManagerPooledConnection ||
                pc instanceof DriverManagerXAConnection)
                ((DriverManagerPooledConnection)pc).forceClose();
            else
            	pc.close();
          }
          catch (SQLException e)
          {
            if (logger != null)
              logger.log(new LogEvent("Error closing JDBC PooledConnection for '"+
                                      this.name+"'", e));
          }
        }
      }
      finally
      {
        // As with the cache, the used count is reset even on an unchecked failure.
        this.usedConnectionsCount = 0;
      }
      // Children are destroyed while this pool's lock is held, and the map is then emptied.
      if (userSources != null && !userSources.isEmpty())
      {
        for (Iterator iterator = userSources.values().iterator();
          iterator.hasNext();)
        {
          ((LoggingDestroyable)(iterator.next())).destroy(logger);
        }
        userSources.clear();
      }
    }
  }

	/**
	 * Prints to standard output, prefixed with the current thread's state.
	 */
	protected void debug (String msg)
	{
	    System.out.println("Thr["+ThreadState.getCurrentState().toString()+"]-OrionPooledDataSource."+msg);
	}
	
	/**
	 * Builds a one-line dump of the filled slots of both arrays and sends it through debug.
	 */
	private void printPool(){
	    StringBuffer buff = new StringBuffer("cached count = "+this.cachedConnectionsCount+" elements = { ");
	    for (int i = 0; i<this.cachedConnectionsCount;i++){
	    	buff.append(this.cachedConnections[i]+", ");
	    }
	    buff.append(" } used count = "+this.usedConnectionsCount+" elements = { ");
	    for (int i = 0; i<this.usedConnectionsCount;i++){
	    	buff.append(this.usedConnections[i]+", ");
	    }
	    buff.append(" }");
	    debug("printPool() : "+buff.toString());
	}  

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		// No java.util.logging logger is offered.
		throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to types this object itself implements; nothing wrapped inside it is
		// exposed.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
