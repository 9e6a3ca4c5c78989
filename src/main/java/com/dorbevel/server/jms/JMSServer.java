package com.dorbevel.server.jms;

import com.dorbevel.net.NetUtils;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.Server;
import com.dorbevel.server.jms.deployment.QueueConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;
import com.dorbevel.util.SystemUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The JMS server of an application server: its queues, the topics' subscribers in this VM and
 * at the port of jms.xml (default 9127), where each client connection is served by a
 * JMSRequestHandler, and the durable subscriptions (queues fed by their topic, named
 * DURABLE_PREFIX + topic + '#' + subscription key). bind puts the configured destinations and
 * connection factories into a naming context.
 */
public class JMSServer
  extends Server
  implements Runnable
{
  public static boolean DEBUG = SystemUtils.getSystemBoolean("jms.debug", false);
  public static final String DURABLE_PREFIX = "durable:";

  private static JMSServer instance;

  protected ApplicationServer server;
  protected JMSServerConfig config;
  protected ServerSocket socket;
  /** name -> ServerQueue */
  protected Map queues = new HashMap();
  /** topic name -> List of the ServerQueues of its durable subscriptions */
  protected Map durables = new HashMap();
  protected List clients = new ArrayList();
  protected List topicHandlers = new ArrayList();
  protected List topicConnections = new ArrayList();
  protected Timer timer;
  protected int nextID;

  public JMSServer(ApplicationServer server)
  {
    this.server = server;
  }

  /**
   * The JMS server running in this VM, if any; connection factories without a host use it.
   */
  public static JMSServer getInstance()
  {
    return instance;
  }

  public ApplicationServer getApplicationServer()
  {
    return server;
  }

  public ServerSocket getSocket()
  {
    return socket;
  }

  public synchronized int getNextID()
  {
    return ++nextID;
  }

  /**
   * Creates the configured queues and listens on the configured address and port (a new socket
   * only when they changed); the server serves this VM even when the port is taken.
   */
  public synchronized void setConfig(JMSServerConfig config)
    throws InstantiationException
  {
    InetAddress address = config.getAddress();
    int port = config.getPort();
    this.config = config;
    instance = this;
    if (timer == null)
      timer = new Timer("JMS receive timeouts", true);
    try
    {
      for (Iterator i = config.getQueues().iterator(); i.hasNext(); )
        createQueue(((String[]) i.next())[0]);
    }
    catch (JMSException e)
    {
      throw new InstantiationException(e.getMessage());
    }
    super.setConfig(config);

    if (socket == null || socket.getLocalPort() != port || !address.equals(socket.getInetAddress()))
    {
      closeSocket();
      try
      {
        socket = createServerSocket(port, 50, address, getClass().getClassLoader(), config.getServerSocketFactory());
      }
      catch (IOException e)
      {
        throw new InstantiationException("Error binding the JMS server to " + address.getHostAddress() + ":" + port + ": " + e.getMessage());
      }
      Thread thread = new Thread(this, "JMSServer " + address.getHostAddress() + ":" + socket.getLocalPort());
      thread.setDaemon(true);
      thread.start();
    }
  }

  /**
   * The accept loop of the current socket; it ends when the socket is closed. Clients are turned
   * away until the default application (whose users log in) exists.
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
        if (server.getDefaultApplication() == null)
          s.close();
        else
          server.getConnectionThreadPool().launch(new JMSRequestHandler(this, new SocketNetworkConnection(s)));
      }
      catch (IOException e)
      {
        if (!socket.isClosed())
          log("Error accepting a JMS connection", e);
        try
        {
          if (s != null)
            s.close();
        }
        catch (IOException e2)
        {
        }
      }
    }
  }

  /**
   * Binds the configured queues and topics, and the connection factories at their location and
   * cmt-location. Factories without a host serve connections in this VM; elsewhere they connect
   * to this server's port.
   */
  public void bind(Context context)
    throws InstantiationException
  {
    if (config == null)
      return;

    String host;
    try
    {
      InetAddress address = config.getAddress();
      host = address.equals(NetUtils.ZERO_ADDRESS) ? InetAddress.getLocalHost().getHostName() : address.getHostName();
    }
    catch (IOException e)
    {
      host = "localhost";
    }
    int port = socket == null ? config.getPort() : socket.getLocalPort();

    try
    {
      for (Iterator i = config.getQueues().iterator(); i.hasNext(); )
      {
        String[] queue = (String[]) i.next();
        context.rebind(queue[1], new DorbevelQueue(queue[0]));
      }
      for (Iterator i = config.getTopics().iterator(); i.hasNext(); )
      {
        String[] topic = (String[]) i.next();
        context.rebind(topic[1], new DorbevelTopic(topic[0]));
      }
      for (Iterator i = config.getQueueConnectionFactories().iterator(); i.hasNext(); )
      {
        QueueConnectionFactoryConfig factory = (QueueConnectionFactoryConfig) i.next();
        for (int cmt = 0; cmt < 2; cmt++)
        {
          String location = cmt == 0 ? factory.getLocation() : factory.getCMTLocation();
          if (location != null)
            context.rebind(location, factory.isTransactional() ? new DorbevelXAQueueConnectionFactory(factory, cmt == 1, host, port)
                                                              : new DorbevelQueueConnectionFactory(factory, cmt == 1, host, port));
        }
      }
      for (Iterator i = config.getTopicConnectionFactories().iterator(); i.hasNext(); )
      {
        TopicConnectionFactoryConfig factory = (TopicConnectionFactoryConfig) i.next();
        for (int cmt = 0; cmt < 2; cmt++)
        {
          String location = cmt == 0 ? factory.getLocation() : factory.getCMTLocation();
          if (location != null)
            context.rebind(location, factory.isTransactional() ? new DorbevelXATopicConnectionFactory(factory, cmt == 1, host, port)
                                                              : new DorbevelTopicConnectionFactory(factory, cmt == 1, host, port));
        }
      }
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Error binding the JMS resources: " + e.getMessage());
    }
  }

  // clients //////////////////////////////////////////////////////////////////////////////////

  public void addClient(JMSRequestHandler handler)
  {
    synchronized (clients)
    {
      clients.add(handler);
    }
  }

  public void removeClient(JMSRequestHandler handler)
  {
    synchronized (clients)
    {
      clients.remove(handler);
    }
  }

  public List getClients()
  {
    synchronized (clients)
    {
      return new ArrayList(clients);
    }
  }

  /**
   * Drops the waiting receive requests and the topic interest of a handler that went away.
   */
  public void removeListeners(JMSRequestHandler handler)
  {
    List all = getQueues();
    for (int i = 0; i < all.size(); i++)
      ((ServerQueue) all.get(i)).removeRequests(handler);
    removeTopicInterest(handler);
  }

  // topics ///////////////////////////////////////////////////////////////////////////////////

  public void registerTopicInterest(JMSRequestHandler handler)
  {
    synchronized (topicHandlers)
    {
      if (!topicHandlers.contains(handler))
        topicHandlers.add(handler);
    }
  }

  public void removeTopicInterest(JMSRequestHandler handler)
  {
    synchronized (topicHandlers)
    {
      topicHandlers.remove(handler);
    }
  }

  protected void addTopicConnection(LocalTopicConnection connection)
  {
    synchronized (topicConnections)
    {
      topicConnections.add(connection);
    }
  }

  protected void removeTopicConnection(LocalTopicConnection connection)
  {
    synchronized (topicConnections)
    {
      topicConnections.remove(connection);
    }
  }

  /**
   * Publishes a message to the subscribers of the topic: the clients of the port that asked for
   * it (but the one it came from, which serves its own), the topic connections of this VM, and
   * the durable subscriptions.
   */
  public void handleTopicMessage(JMSRequestHandler origin, String topicName, DorbevelMessage message)
    throws JMSException
  {
    Object[] handlers;
    synchronized (topicHandlers)
    {
      handlers = topicHandlers.toArray();
    }
    for (int i = 0; i < handlers.length; i++)
    {
      JMSRequestHandler handler = (JMSRequestHandler) handlers[i];
      boolean wanted;
      synchronized (handler)
      {
        wanted = handler != origin && handler.topicInterests != null && handler.topicInterests.contains(topicName);
      }
      try
      {
        if (wanted)
          handler.sendTopicMessage(topicName, message);
      }
      catch (IOException e)
      {
        // the handler closed itself and left
      }
    }

    Object[] connections;
    synchronized (topicConnections)
    {
      connections = topicConnections.toArray();
    }
    for (int i = 0; i < connections.length; i++)
      ((LocalTopicConnection) connections[i]).deliver(topicName, message);

    Object[] durable;
    synchronized (queues)
    {
      List list = (List) durables.get(topicName);
      durable = list == null ? new Object[0] : list.toArray();
    }
    for (int i = 0; i < durable.length; i++)
      ((ServerQueue) durable[i]).add(message.cloneMessage());
  }

  /**
   * Ends the durable subscriptions of the key (client id ':' subscription name).
   */
  public void unsubscribe(String key)
  {
    List all = getQueues();
    for (int i = 0; i < all.size(); i++)
    {
      String name = ((ServerQueue) all.get(i)).getName();
      if (name.startsWith(DURABLE_PREFIX) && name.endsWith('#' + key))
        removeQueue(name);
    }
  }

  // queues ///////////////////////////////////////////////////////////////////////////////////

  public void addMessage(String queueName, DorbevelMessage message)
    throws InvalidDestinationException
  {
    ServerQueue queue = getQueue(queueName);
    if (queue == null)
      throw new InvalidDestinationException("No queue named " + queueName);
    queue.add(message);
  }

  /**
   * Answers a receive request of a client of the port (see ServerQueue.request); with no queue
   * of that name, at once with no message.
   */
  public void getMessage(String queueName, MessageSelector selector, JMSRequestHandler handler, long wait, int requestID,
                         byte acknowledgeMode)
  {
    ServerQueue queue = getQueue(queueName);
    if (queue == null)
      handler.dispatchMessage(requestID, null, acknowledgeMode);
    else
      queue.request(handler, selector, wait, requestID, acknowledgeMode);
  }

  protected void schedule(TimerTask task, long delay)
  {
    timer.schedule(task, delay);
  }

  public ServerQueue getQueue(String name)
  {
    synchronized (queues)
    {
      return (ServerQueue) queues.get(name);
    }
  }

  /**
   * The queue of that name, created when there is none; a durable subscription's queue joins its
   * topic.
   */
  public ServerQueue createQueue(String name)
    throws JMSException
  {
    synchronized (queues)
    {
      ServerQueue queue = (ServerQueue) queues.get(name);
      if (queue == null)
      {
        if (name.startsWith(DURABLE_PREFIX) && name.indexOf('#') < 0)
          throw new InvalidDestinationException("Invalid durable subscription queue " + name);
        queue = new ServerQueue(this, name);
        queues.put(name, queue);
        if (name.startsWith(DURABLE_PREFIX))
        {
          String topic = name.substring(DURABLE_PREFIX.length(), name.indexOf('#'));
          List list = (List) durables.get(topic);
          if (list == null)
            durables.put(topic, list = new ArrayList());
          list.add(queue);
        }
      }
      return queue;
    }
  }

  public void removeQueue(String name)
  {
    synchronized (queues)
    {
      ServerQueue queue = (ServerQueue) queues.remove(name);
      for (Iterator i = durables.values().iterator(); queue != null && i.hasNext(); )
        ((List) i.next()).remove(queue);
    }
  }

  /**
   * A copy of the queue names, in order.
   */
  public Set getQueueNames()
  {
    synchronized (queues)
    {
      return new TreeSet(queues.keySet());
    }
  }

  public List getQueues()
  {
    synchronized (queues)
    {
      return new ArrayList(queues.values());
    }
  }

  // life cycle ///////////////////////////////////////////////////////////////////////////////

  protected synchronized void closeSocket()
  {
    try
    {
      if (socket != null)
        socket.close();
    }
    catch (IOException e)
    {
    }
    socket = null;
  }

  /**
   * Stops listening and closes the client connections; the queues go with the server.
   */
  public void destroy(String message, boolean reallyReally)
  {
    closeSocket();
    synchronized (this)
    {
      if (timer != null)
        timer.cancel();
      timer = null;
      if (instance == this)
        instance = null;
    }
    List all = getClients();
    for (int i = 0; i < all.size(); i++)
      ((JMSRequestHandler) all.get(i)).close();
    super.destroy(message, reallyReally);
  }
}
