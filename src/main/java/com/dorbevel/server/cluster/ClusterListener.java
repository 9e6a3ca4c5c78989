package com.dorbevel.server.cluster;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.jms.DorbevelMessage;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;

/**
 * The member of one cluster (a multicast address and port, and a cluster id) in this server: a
 * topic connection whose messages travel as datagrams to the group. Each datagram holds the
 * cluster id, the id of the sending listener, the topic name, the message type and the message.
 * Datagrams of other clusters on the same group and this listener's own are ignored.
 */
public class ClusterListener
  extends DorbevelTopicConnection
{
  public static final int MAX_DATAGRAM = 65507;

  // Public for ApplicationServer.getClusterListener, whatever access the connection gives its own.
  public InetAddress address;
  public int port;
  public long id;

  protected ApplicationServer server;
  protected MulticastSocket socket;
  protected long senderID = new SecureRandom().nextLong();
  protected Set interests = Collections.synchronizedSet(new HashSet());

  public ClusterListener(ApplicationServer server, InetAddress address, int port, long id)
    throws JMSException, IOException
  {
    super(address, port);
    this.server = server;
    this.address = address;
    this.port = port;
    this.id = id;
    socket = new MulticastSocket(port);
    // A server bound to one address (host, -defaultHost) keeps its cluster traffic on that address's interface.
    java.net.NetworkInterface networkInterface = null;
    try
    {
      InetAddress host = server.getConfig() == null ? null : server.getConfig().getAddress();
      networkInterface = host == null ? null : java.net.NetworkInterface.getByInetAddress(host);
    }
    catch (InstantiationException e)
    {
    }
    if (networkInterface != null) socket.setNetworkInterface(networkInterface);
    socket.joinGroup(new InetSocketAddress(address, port), networkInterface);
    // One reader: ApplicationServer.getClusterListener launches run() on its pool.
    alive = true;
    start();
  }

  /**
   * Joins the service to this cluster: it receives the messages of its topic from the other
   * servers, and gets the context to send its own with.
   */
  public void addService(AbstractClusteredService service)
    throws JMSException
  {
    interests.add(service.getTopicName());
    TopicSession session = createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic topic = session.createTopic(service.getTopicName());
    session.createSubscriber(topic).setMessageListener(service);
    service.setContext(new ClusteredServiceContext(this, session, session.createPublisher(topic)));
  }

  protected void registerTopicInterest(String name)
  {
    interests.add(name);
  }

  protected void send(String topicName, DorbevelMessage message)
    throws IOException, JMSException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeLong(id);
    out.writeLong(senderID);
    out.writeUTF(topicName);
    out.write(message.getTypeID());
    message.write(out, out);
    out.flush();

    if (bytes.size() > MAX_DATAGRAM)
      throw new JMSException("A cluster message of " + bytes.size() + " bytes does not fit in a datagram");
    socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), address, port));
  }

  /**
   * Receives the datagrams of the group until the listener is destroyed, and hands the messages
   * of the topics of its services to their sessions.
   */
  public void run()
  {
    byte[] buffer = new byte[MAX_DATAGRAM + 1];
    while (!socket.isClosed())
    {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try
      {
        socket.receive(packet);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
        if (in.readLong() != id || in.readLong() == senderID)
          continue;
        String topicName = in.readUTF();
        if (!interests.contains(topicName))
          continue;
        DorbevelMessage message = DorbevelMessage.readMessage(in.read(), in, in);
        notifySessions(topicName, message);
      }
      catch (IOException e)
      {
        if (!socket.isClosed())
          server.log("Error receiving from the cluster at " + address.getHostAddress() + ":" + port, e);
      }
      catch (JMSException e)
      {
        server.log("Error reading a message from the cluster at " + address.getHostAddress() + ":" + port, e);
      }
    }
  }

  public void close()
    throws JMSException
  {
    try
    {
      super.close();
    }
    finally
    {
      if (!socket.isClosed())
      {
        try
        {
          socket.leaveGroup(new InetSocketAddress(address, port), null);
        }
        catch (IOException e)
        {
        }
        socket.close();
      }
    }
  }

  public void destroy()
  {
    try
    {
      close();
    }
    catch (JMSException e)
    {
      server.log("Error closing the cluster connection at " + address.getHostAddress() + ":" + port, e);
    }
  }
}
