package com.dorbevel.server.loadbalancer;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP load balancer: it accepts clients on a port and passes each connection to a backend
 * server, through a ProxiedConnection. A request carrying a session id goes to the server that
 * issued that session; others go round the servers in turn, skipping one that is down.
 * Run as: LoadBalancer port host:port [host:port ...]
 */
public class LoadBalancer implements Runnable
{
  private static final int MAX_FREE_CONNECTIONS = 32;

  public SiteBalancer defaultSiteBalancer;

  private ServerSocket serverSocket;
  private ThreadPool threadPool = new ThreadPool();
  private boolean useKeepAlives;
  private ProxiedConnection[] freeConnections = new ProxiedConnection[MAX_FREE_CONNECTIONS];
  private int freeCount;

  public LoadBalancer(int port, BackendServer[] servers, boolean useKeepAlives)
    throws IOException
  {
    serverSocket = new ServerSocket(port);
    defaultSiteBalancer = new SiteBalancer(servers);
    this.useKeepAlives = useKeepAlives;
  }

  public static void main(String[] args)
    throws IOException
  {
    if (args.length < 2)
    {
      System.out.println("Usage: LoadBalancer port host:port [host:port ...]");
      return;
    }
    BackendServer[] servers = new BackendServer[args.length - 1];
    for (int i = 1; i < args.length; i++)
    {
      int colon = args[i].lastIndexOf(':');
      servers[i - 1] = new BackendServer(args[i].substring(0, colon), Integer.parseInt(args[i].substring(colon + 1)));
    }
    new LoadBalancer(Integer.parseInt(args[0]), servers, true).run();
  }

  public void start()
  {
    threadPool.launch(this);
  }

  public int getPort()
  {
    return serverSocket.getLocalPort();
  }

  public void run()
  {
    while (!serverSocket.isClosed())
    {
      try
      {
        Socket socket = serverSocket.accept();
        ProxiedConnection connection;
        synchronized (this)
        {
          connection = freeCount > 0 ? freeConnections[--freeCount] : new ProxiedConnection(this);
        }
        connection.init(socket);
      }
      catch (IOException e)
      {
      }
    }
  }

  public void close()
    throws IOException
  {
    serverSocket.close();
  }

  public ThreadPool getThreadPool()
  {
    return threadPool;
  }

  public boolean getUseKeepAlives()
  {
    return useKeepAlives;
  }

  public synchronized void releaseConnection(ProxiedConnection connection)
  {
    connection.clientSocket = null;
    connection.serverSocket = null;
    if (freeCount < MAX_FREE_CONNECTIONS)
      freeConnections[freeCount++] = connection;
  }

  /**
   * Connects a client to a backend server of the site (the default site when null), and sets it
   * as the connection's server. With no server reachable the client is answered 503, which
   * ProxiedConnection does on an InterruptedException.
   */
  public Socket getServerSideSocket(SiteBalancer site, InetAddress client, ByteString sessionID, ProxiedConnection connection)
    throws IOException, InterruptedException
  {
    if (site == null)
      site = defaultSiteBalancer;
    BackendServer preferred = sessionID == null ? null : site.getServerForSession(sessionID);
    if (preferred != null && preferred.isAvailable())
    {
      try
      {
        Socket socket = preferred.connect();
        connection.server = preferred;
        return socket;
      }
      catch (IOException e)
      {
      }
    }
    for (int i = 0; i < site.servers.length; i++)
    {
      BackendServer server = site.nextServer();
      if (server == preferred || !server.isAvailable())
        continue;
      try
      {
        Socket socket = server.connect();
        connection.server = server;
        return socket;
      }
      catch (IOException e)
      {
      }
    }
    throw new InterruptedException("No backend server available");
  }

  /**
   * The servers of one site, and which of them holds each session.
   */
  public static class SiteBalancer
  {
    private static final int MAX_SESSIONS = 100000;

    BackendServer[] servers;
    private int next;
    private Map sessions = new LinkedHashMap(64, 0.75f, true)
    {
      protected boolean removeEldestEntry(Map.Entry eldest)
      {
        return size() > MAX_SESSIONS;
      }
    };

    public SiteBalancer(BackendServer[] servers)
    {
      this.servers = servers;
    }

    synchronized BackendServer nextServer()
    {
      next = (next + 1) % servers.length;
      return servers[next];
    }

    public synchronized void setServerForSession(ByteString sessionID, BackendServer server)
    {
      sessions.put(sessionID, server);
    }

    public synchronized BackendServer getServerForSession(ByteString sessionID)
    {
      return (BackendServer) sessions.get(sessionID);
    }
  }
}
