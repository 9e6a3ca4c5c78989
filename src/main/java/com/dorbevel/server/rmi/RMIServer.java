package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.Server;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.ThreadPool;
import com.dorbevel.util.ThreadPoolThread;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The RMI (ORMI) server of an application server: it accepts connections on the port of rmi.xml
 * and keeps one RMIContext per application. On a client (no application server) it keeps the
 * contexts and the connections to the servers they use, and sends the requests of a context over
 * the first of its connections that works. Both sides periodically release the remote objects
 * whose proxies were collected.
 */
public class RMIServer
  extends Server
  implements Runnable
{
  public static final boolean DEBUG = SystemUtils.getSystemBoolean("rmi.debug", false);

  /**
   * The address a local RMI server (one of a server run under OPMN) listens on.
   */
  public static final InetAddress LOCAL_ADDRESS = InetAddress.getLoopbackAddress();

  public static final Class COM_DORBEVEL_SERVER_RMI_EVERMINDREMOTE = DorbevelRemote.class;

  public static boolean dedicatedConnection;

  protected static final long RELEASE_INTERVAL = 5000;

  private static RMIServer instance;

  /**
   * The application server, null on a client.
   */
  public ApplicationServer server;
  protected RMIServerConfig config;
  public RMIContext defaultContext;
  public InetAddress address;
  public int port;
  /**
   * Milliseconds after which a client drops an idle connection; 0 for never.
   */
  public int idleTimeout;
  public long currentID;
  public ClusteredRMIService clusterManager;

  protected boolean local;
  protected boolean ready;
  protected ServerSocket socket;
  /** server: application name -> context; client: name, user and URL -> context */
  protected Map contexts = new HashMap();
  /** client: address, port, user, password, application, tunnel -> connection */
  protected Map connections = new HashMap();
  /** client: context -> list of its connections */
  protected Map contextConnections = new HashMap();
  /** server: the accepted connections */
  protected List handlers = new ArrayList();
  protected ThreadPool clientPool;
  protected Timer releaseTimer;

  public RMIServer(ApplicationServer server)
  {
    this(server, false);
  }

  public RMIServer(ApplicationServer server, boolean local)
  {
    this.server = server;
    this.local = local;
    defaultContext = new RMIContext(this, null, null, false);

    if (server == null)
    {
      clientPool = new ThreadPool()
      {
        protected ThreadPoolThread createThread(Runnable task)
        {
          ThreadPoolThread thread = super.createThread(task);
          thread.setDaemon(true);
          return thread;
        }
      };
    }
  }

  /**
   * The RMI server of the clients of this VM that use no dedicated connection.
   */
  public static synchronized RMIServer getInstance()
  {
    if (instance == null)
      instance = new RMIServer(null);

    return instance;
  }

  /**
   * Listens on the configured address and port (a local server on LOCAL_ADDRESS); connections are
   * accepted once the server is ready.
   */
  public synchronized void setConfig(RMIServerConfig config)
    throws InstantiationException
  {
    InetAddress address = local ? LOCAL_ADDRESS : config.getAddress();
    int port = config.getPort();

    this.config = config;

    // A main server on every address (or on the loopback) already takes the local connections
    if (local && (config.getAddress().isAnyLocalAddress() || config.getAddress().isLoopbackAddress()))
      closeSocket();
    else if (socket == null || !address.equals(this.address) || port != this.port)
    {
      closeSocket();

      try
      {
        ClassLoader loader = server != null && server.getLibraryClassLoader() != null ?
          server.getLibraryClassLoader() : getClass().getClassLoader();

        socket = createServerSocket(port, 50, address, loader, config.getServerSocketFactory());
      }
      catch (IOException e)
      {
        throw new InstantiationException("Error binding the RMI server to " + address.getHostAddress() +
                                         ":" + port + ": " + e.getMessage());
      }

      this.address = address;
      this.port = socket.getLocalPort();

      if (ready)
        startAccepting();
    }

    super.setConfig(config);
  }

  /**
   * Joins the cluster of rmi.xml's &lt;cluster&gt;, if any.
   */
  public void initCluster()
    throws InstantiationException
  {
    if (server == null || config == null || !config.isClustered() || clusterManager != null)
      return;

    clusterManager = new ClusteredRMIService(this);

    try
    {
      // the cluster is rmi.xml's group; getClusterID is this server's own id within it (sent in announcements)
      server.getClusterListener(config.getClusterAddress(), config.getClusterPort(), -1).addService(clusterManager);
    }
    catch (JMSException e)
    {
      clusterManager = null;
      throw new InstantiationException("Error joining the RMI cluster: " + e.getMessage());
    }
  }

  /**
   * The applications are deployed: clients are let in.
   */
  public synchronized void ready()
  {
    ready = true;

    if (socket != null)
      startAccepting();

    startReleasing();
  }

  protected void startAccepting()
  {
    Thread thread = new Thread(this, "RMIServer " + address.getHostAddress() + ":" + port);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * The accept loop of the current socket; it ends when the socket is closed.
   */
  public void run()
  {
    ServerSocket socket = this.socket;

    while (socket != null && !socket.isClosed())
    {
      Socket s = null;

      try
      {
        s = socket.accept();

        AccessRegionSet mask = config.getAccessRegionSet();

        if (mask != null && !mask.allow(s.getInetAddress()))
          s.close();
        else
          connect(new SocketNetworkConnection(s), true);
      }
      catch (Exception e)
      {
        if (!socket.isClosed())
          log("Error accepting an RMI connection" + (s == null ? "" : " from " + s.getInetAddress()), e);

        try
        {
          if (s != null)
            s.close();
        }
        catch (IOException e1)
        {
        }
      }
    }
  }

  public ServerSocket getSocket()
  {
    return socket;
  }

  public void connect(NetworkConnection connection, boolean async)
    throws IOException, NamingException
  {
    connect(connection, async, config == null || !config.getSerializeCalls());
  }

  /**
   * Serves a connection: on its own thread when async, else on this thread until it ends. Calls
   * run on their own threads when multithreaded.
   */
  public void connect(NetworkConnection connection, boolean async, boolean multithreaded)
    throws IOException, NamingException
  {
    RMIConnection handler = new RMIConnection(this, connection, async, multithreaded);

    if (async)
    {
      synchronized (handlers)
      {
        if (handler.getConnection() != null)
          handlers.add(handler);
      }
    }

    startReleasing();
  }

  public void removeHandler(RMIConnection handler)
  {
    synchronized (handlers)
    {
      for (Iterator i = handlers.iterator(); i.hasNext(); )
      {
        if (i.next() == handler)
          i.remove();
      }
    }
  }

  /**
   * The connections this server accepted that are still open.
   */
  public List getHandlers()
  {
    synchronized (handlers)
    {
      return new ArrayList(handlers);
    }
  }

  /**
   * The context of an application (null or "" for the default one). A server creates an unknown
   * one only when create is set, and then answers null. A client keeps one per name, user and
   * provider URL.
   */
  /** The global application is served by the default context, under its name as well as under "". */
  private boolean isDefaultApplicationName(String name)
  {
    Application application = server.getDefaultApplication();
    return application != null && name.equals(application.getName());
  }

  public synchronized RMIContext getContext(String name, Map environment, ApplicationContext applicationContext,
                                            boolean create, boolean dedicated)
  {
    RMIContext context;

    if (server == null)
    {
      String key = (name == null ? "" : name) + '\n' + (environment == null ? "" :
        environment.get(Context.SECURITY_PRINCIPAL) + "\n" + environment.get(Context.SECURITY_CREDENTIALS) + "\n" +
        environment.get(Context.PROVIDER_URL));

      context = (RMIContext) contexts.get(key);

      if (context == null)
      {
        context = new RMIContext(this, name == null ? "" : name, environment, dedicated);
        contexts.put(key, context);
      }

      return context;
    }

    if (name == null || name.length() == 0 || isDefaultApplicationName(name))
    {
      context = defaultContext;
    }
    else
    {
      context = (RMIContext) contexts.get(name);

      if (context == null)
      {
        if (!create)
          return null;

        context = new RMIContext(this, name, environment, dedicated);
        contexts.put(name, context);
      }
    }

    if (applicationContext != null)
      context.setApplicationContext(applicationContext);

    return context;
  }

  synchronized RMIContext[] getContexts()
  {
    List result = new ArrayList(contexts.values());
    result.add(0, defaultContext);
    return (RMIContext[]) result.toArray(new RMIContext[result.size()]);
  }

  /**
   * The connection to a server for a user of an application, made and logged in on first use.
   * A wrong user or password gives an AuthenticationException; an unreachable server is tried
   * again when the connection is used.
   */
  public RMIConnection getConnection(InetAddress address, int port, String username, String password,
                                     RMIContext context, boolean clustered, String tunnelPath, boolean secure)
    throws NamingException
  {
    String key = address.getHostAddress() + ':' + port + '/' + username + '/' + password + '/' +
      context.domain + '/' + tunnelPath + '/' + clustered;
    RMIConnection connection;
    boolean created = false;

    synchronized (connections)
    {
      connection = (RMIConnection) connections.get(key);

      if (connection == null)
      {
        connection = new RMIConnection(this, address, port, username, password, context, clustered,
                                       tunnelPath, secure, true);
        connections.put(key, connection);
        created = true;
      }

      List list = (List) contextConnections.get(context);

      if (list == null)
        contextConnections.put(context, list = new ArrayList());

      if (!containsSame(list, connection))
        list.add(connection);
    }

    startReleasing();

    if (created)
    {
      try
      {
        connection.connect();
      }
      catch (IOException e)
      {
        connection.disconnect("Unable to connect: " + e.getMessage(), true);
      }
      catch (NamingException e)
      {
        synchronized (connections)
        {
          connections.remove(key);

          for (Iterator i = contextConnections.values().iterator(); i.hasNext(); )
            ((List) i.next()).remove(connection);
        }

        throw e;
      }
    }

    return connection;
  }

  private static boolean containsSame(List list, Object object)
  {
    for (int i = 0; i < list.size(); i++)
    {
      if (list.get(i) == object)
        return true;
    }

    return false;
  }

  private interface Request
  {
    Object send(RMIConnection connection)
      throws IOException, NamingException, ClassNotFoundException;
  }

  /**
   * Sends the request over the context's connections (shuffled for LoadBalanceOnLookup) until
   * one answers; a connection that stays up after a failure gives the failure. Null without
   * connections.
   */
  protected Object request(RMIContext context, Request request)
    throws RemoteException, NamingException, ClassNotFoundException
  {
    List list;

    synchronized (connections)
    {
      list = (List) contextConnections.get(context);
      list = list == null ? new ArrayList() : new ArrayList(list);
    }

    if (context.needToShuffle())
      Collections.shuffle(list);

    IOException failure = null;

    for (Iterator i = list.iterator(); i.hasNext(); )
    {
      RMIConnection connection = (RMIConnection) i.next();

      try
      {
        return request.send(connection);
      }
      catch (IOException e)
      {
        failure = e;

        if (connection.getConnection() != null)
          break;
      }
    }

    if (failure instanceof RemoteException)
      throw (RemoteException) failure;

    if (failure != null)
    {
      CommunicationException e = new CommunicationException("Unable to reach the RMI server: " +
                                                            failure.getMessage());
      e.setRootCause(failure);
      throw e;
    }

    return null;
  }

  /**
   * The object bound under name in the context on its servers; null when not bound.
   */
  public Object lookup(final RMIContext context, final String name)
    throws RemoteException, NamingException
  {
    try
    {
      return request(context, connection -> connection.lookup(context, name));
    }
    catch (ClassNotFoundException e)
    {
      throw new OrionRemoteException(e.toString(), e);
    }
  }

  /**
   * On a client, binds on the context's server; on a server the context binds locally and this
   * replicates names of mode 1 to the cluster.
   */
  public void bind(final RMIContext context, final String name, final Object object, int mode)
    throws AlreadyBoundException, RemoteException, NamingException
  {
    if (server != null)
    {
      if ((mode & 1) != 0 && clusterManager != null)
        clusterManager.sendEntry(context, name, object, mode);
      return;
    }

    try
    {
      request(context, connection -> { connection.bind(context, name, object); return null; });
    }
    catch (ClassNotFoundException e)
    {
      throw new OrionRemoteException(e.toString(), e);
    }
  }

  /**
   * As bind: the server replaces an existing binding.
   */
  public void rebind(RMIContext context, String name, Object object, int mode)
    throws RemoteException, NamingException
  {
    try
    {
      bind(context, name, object, mode);
    }
    catch (AlreadyBoundException e)
    {
      throw new OrionRemoteException(e.getMessage(), e);
    }
  }

  public void unbind(final RMIContext context, final String name)
    throws IOException, NamingException
  {
    if (server != null)
    {
      if (clusterManager != null)
        clusterManager.sendUnbind(context, name);
      return;
    }

    try
    {
      request(context, connection -> { connection.unbind(context, name); return null; });
    }
    catch (ClassNotFoundException e)
    {
      throw new OrionRemoteException(e.toString(), e);
    }
  }

  /**
   * The names under name in the context on its server (see RMIContext.listLocalContext).
   */
  public Map list(final RMIContext context, final String name, final boolean pairs)
    throws IOException, ClassNotFoundException, NamingException
  {
    Map result = (Map) request(context, connection -> connection.list(context, name, pairs));

    return result == null ? new HashMap() : result;
  }

  /**
   * The connection is gone: names bound to its objects are dropped.
   */
  public void unbindAll(RMIConnection connection)
  {
    RMIContext[] contexts = getContexts();

    for (int i = 0; i < contexts.length; i++)
      contexts[i].unbindAll(connection);
  }

  /**
   * Writes a binding as RMIContext.readEntry reads it: a remote object as this server's address
   * and port, anything else serialized and compressed. A value that is not serializable is left
   * out.
   */
  public void writeEntry(DataOutputStream out, String name, Object value, int mode)
    throws IOException
  {
    byte[] data;

    if (value instanceof byte[])
    {
      data = (byte[]) value;
    }
    else if (value instanceof Remote)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream entry = new DataOutputStream(bytes);
      byte[] ip = getPublicAddress().getAddress();

      entry.write(ClusteredRMIService.REMOTE_CONTEXTVALUE_HEADER);
      entry.write(ip.length == 4 ? ip : InetAddress.getLocalHost().getAddress(), 0, 4);
      entry.writeInt(port);
      data = bytes.toByteArray();
    }
    else
    {
      try
      {
        data = ClusteredRMIService.compressObject(value);
      }
      catch (NotSerializableException e)
      {
        return;
      }
    }

    out.write((mode & 2) != 0 ? 2 : 1);
    out.writeUTF(name);
    out.writeInt(mode);
    out.writeInt(data.length);
    out.write(data);
  }

  /**
   * The address other hosts reach this server at.
   */
  public InetAddress getPublicAddress()
    throws IOException
  {
    return address == null || address.isAnyLocalAddress() ? InetAddress.getLocalHost() : address;
  }

  /**
   * The factory of the handlers for a class of remote objects; this server has none of its own.
   */
  public RemoteInvocationHandlerFactory getFactory(Class type)
  {
    return null;
  }

  /**
   * The factory of the handlers for a kind of received object; this server has none of its own.
   */
  public RemoteInvocationHandlerFactory getFactory(ObjectInfo info)
  {
    return null;
  }

  /**
   * Where calls run: the application server's pool, or daemon threads on a client.
   */
  public ThreadPool getThreadPool()
  {
    return server == null ? clientPool : server.getThreadPool();
  }

  /**
   * Where connections are read: the application server's connection pool, or daemon threads on
   * a client.
   */
  public ThreadPool getConnectionThreadPool()
  {
    return server == null ? clientPool : server.getConnectionThreadPool();
  }

  public ApplicationServer getApplicationServer()
  {
    return server;
  }

  public RMIServerConfig getConfig()
  {
    return config;
  }

  public UserManager getUserManager()
  {
    return server.getUserManager();
  }

  protected synchronized void startReleasing()
  {
    if (releaseTimer != null)
      return;

    releaseTimer = new Timer("RMI reference release", true);
    releaseTimer.schedule(new TimerTask()
    {
      public void run()
      {
        List all = getAllConnections();

        for (int i = 0; i < all.size(); i++)
          ((RMIConnection) all.get(i)).releaseObjects();
      }
    }, RELEASE_INTERVAL, RELEASE_INTERVAL);
  }

  protected List getAllConnections()
  {
    List all = getHandlers();

    synchronized (connections)
    {
      all.addAll(connections.values());
    }

    return all;
  }

  protected synchronized void closeSocket()
  {
    if (socket == null)
      return;

    try
    {
      socket.close();
    }
    catch (IOException e)
    {
    }

    socket = null;
  }

  /**
   * Stops listening and closes every connection.
   */
  public void destroy(String message, boolean reallyReally)
  {
    List all = getAllConnections();

    synchronized (this)
    {
      ready = false;
      closeSocket();

      if (releaseTimer != null)
        releaseTimer.cancel();
      releaseTimer = null;
    }

    for (int i = 0; i < all.size(); i++)
      ((RMIConnection) all.get(i)).disconnect(message == null ? "Server shutdown" : message, false);

    synchronized (connections)
    {
      connections.clear();
      contextConnections.clear();
    }

    if (clientPool != null)
      clientPool.destroy();

    super.destroy(message, reallyReally);
  }
}
