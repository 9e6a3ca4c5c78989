/*
 * Keeps the RMI server's replicated bindings in step over cluster messages, each tagged by a byte
 * "command" property. announce sends the entries of every context together with this server's
 * host, port and cluster id. sendEntry sends one binding, and sendUnbind names one binding to
 * remove. receive applies each kind of message to the matching local context and records
 * announcing peers by cluster id. It answers a peer's first announcement with an announcement of
 * its own, so a newly joined server gets everyone's entries. setContext announces at once, so the
 * cluster context must be set before any message can be created.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.server.cluster.AbstractClusteredService;
import com.dorbevel.server.cluster.ClusteredServiceContext;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.ejb.EJBInputStream;
import com.dorbevel.server.ejb.EJBOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Keeps the replicated names of the RMI contexts in step across a cluster and knows its peers.
 * A server joining announces itself with its replicated entries; a server hearing of a new peer
 * answers with its own announcement. Entries travel as RMIContext.readEntries reads them.
 */
public class ClusteredRMIService
  extends AbstractClusteredService
{
  /** Starts an entry holding a compressed serialized object. */
  public static final byte[] CONTEXTVALUE_HEADER = { 0x05, 0x52, 0x4d, 0x49, 0x01, 0x0b, 0x63, (byte) 0xdf };

  /** Starts an entry standing for a remote object of another server: IPv4 address, int port. */
  public static final byte[] REMOTE_CONTEXTVALUE_HEADER = { 0x05, 0x52, 0x4d, 0x49, 0x02, 0x0b, 0x63, (byte) 0xdf };

  /**
   * Values of the command property. ANNOUNCE and ENTRIES travel as a BytesMessage whose body is an
   * int length and then that many bytes; UNBIND carries only properties.
   */
  protected static final byte ANNOUNCE = 1;
  protected static final byte ENTRIES = 2;
  protected static final byte UNBIND = 3;

  protected RMIServer server;
  /**
   * Maps a Long cluster id to a ServerIdentification; it is read and written only under its own
   * lock.
   */
  protected Map peers = new HashMap();

  public ClusteredRMIService(RMIServer server)
  {
    super("RMI");
    this.server = server;
  }

  /**
   * The servers heard from, and those configured in rmi.xml.
   */
  public ServerIdentification[] getKnownPeers()
  {
    List result = new ArrayList();

    synchronized (peers)
    {
      result.addAll(peers.values());
    }

    // The configured nodes follow the peers heard from, each with id 0.
    for (Iterator i = server.getConfig().getNodes().iterator(); i.hasNext(); )
    {
      RMIServerInfo node = (RMIServerInfo) i.next();
      result.add(new ServerIdentification(node.getHost(), node.getPort(), 0));
    }

    return (ServerIdentification[]) result.toArray(new ServerIdentification[result.size()]);
  }

  public void setContext(ClusteredServiceContext context)
  {
    super.setContext(context);
    // Announcing as soon as the cluster context is set lets every peer that hears it answer with
    // its own entries.
    announce();
  }

  protected void announce()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      RMIContext[] contexts = server.getContexts();

      // Layout: for each context, true, then its domain (the null domain is sent as an empty
      // string), then its entries. A final false ends the list, which is what the readBoolean loop
      // in receive expects.
      for (int i = 0; i < contexts.length; i++)
      {
        out.writeBoolean(true);
        out.writeUTF(contexts[i].domain == null ? "" : contexts[i].domain);
        contexts[i].writeEntries(out);
      }
      out.writeBoolean(false);

      BytesMessage message = createMessage(ANNOUNCE, bytes.toByteArray());
      // The receiving peer builds its ServerIdentification from these three properties.
      message.setStringProperty("host", server.getPublicAddress().getHostAddress());
      message.setIntProperty("port", server.port);
      message.setLongProperty("id", server.getConfig().getClusterID());
      send(message);
    }
    catch (Exception e)
    {
      server.log("Error announcing the RMI server to the cluster", e);
    }
  }

  /**
   * Replicates a binding of the context.
   */
  public void sendEntry(RMIContext context, String name, Object value, int mode)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      out.writeUTF(context.domain == null ? "" : context.domain);
      server.writeEntry(out, name, value, mode);
      out.write(3);
      send(createMessage(ENTRIES, bytes.toByteArray()));
    }
    catch (Exception e)
    {
      server.log("Error replicating " + name + " to the cluster", e);
    }
  }

  public void sendUnbind(RMIContext rmiContext, String name)
  {
    try
    {
      // An unbind needs no body: the context and the name travel as string properties.
      Message message = context.getSession().createMessage();
      message.setByteProperty("command", UNBIND);
      message.setStringProperty("context", rmiContext.domain == null ? "" : rmiContext.domain);
      message.setStringProperty("name", name);
      send(message);
    }
    catch (JMSException e)
    {
      server.log("Error unbinding " + name + " in the cluster", e);
    }
  }

  protected BytesMessage createMessage(byte command, byte[] data)
    throws JMSException
  {
    BytesMessage message = context.getSession().createBytesMessage();
    message.setByteProperty("command", command);
    // The length prefix lets receive allocate the exact array before readBytes.
    message.writeInt(data.length);
    message.writeBytes(data);
    return message;
  }

  public void receive(Message message)
  {
    try
    {
      byte command = message.getByteProperty("command");

      if (command == UNBIND)
      {
        RMIContext context = findContext(message.getStringProperty("context"));
        if (context != null)
          context.removeBinding(message.getStringProperty("name"));
        return;
      }

      // Every command other than UNBIND is read as a BytesMessage. A message of another type fails
      // the cast and is only logged.
      BytesMessage bytesMessage = (BytesMessage) message;
      byte[] data = new byte[bytesMessage.readInt()];
      bytesMessage.readBytes(data);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      if (command == ENTRIES)
      {
        // An ENTRIES message carries a single context, so when that context is missing here,
        // nothing after it has to be read.
        RMIContext context = findContext(in.readUTF());
        if (context != null)
          context.readEntries(in);
      }
      else if (command == ANNOUNCE)
      {
        // Keyed by a Long so that the result of put can tell a new peer (null) from one that has
        // announced before.
        Long id = Long.valueOf(message.getLongProperty("id"));
        Object known;

        synchronized (peers)
        {
          known = peers.put(id, new ServerIdentification(message.getStringProperty("host"),
                                                         message.getIntProperty("port"), id.longValue()));
        }

        while (in.readBoolean())
        {
          RMIContext context = findContext(in.readUTF());
          // the entries of an application this server lacks are read past
          (context != null ? context : new RMIContext(server, null, null, false)).readEntries(in);
        }

        // Only the first announcement from an id is answered, which ends the exchange. A
        // announces, B is new to A, so A answers; B already knows A and stays quiet.
        if (known == null)
          announce();
      }
    }
    catch (Exception e)
    {
      server.log("Error reading an RMI message from the cluster", e);
    }
  }

  protected RMIContext findContext(String name)
  {
    // The empty string is the wire form of the null (default) domain.
    return server.getContext(name.length() == 0 ? null : name, null, null, false, false);
  }

  /**
   * CONTEXTVALUE_HEADER followed by the object, serialized and deflated.
   */
  public static byte[] compressObject(Object object)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The header is written uncompressed ahead of the deflated stream, so decompressObject can
    // skip exactly its length.
    bytes.write(CONTEXTVALUE_HEADER);

    DeflaterOutputStream deflater = new DeflaterOutputStream(bytes);
    ObjectOutputStream out = new EJBOutputStream(deflater);
    out.writeObject(object);
    // Closing finishes the deflater and flushes its last block into bytes; calling toByteArray
    // before this would return truncated data.
    out.close();

    return bytes.toByteArray();
  }

  public static Object decompressObject(byte[] data, ClassLoader loader)
    throws IOException, ClassNotFoundException
  {
    // Precondition: data starts with CONTEXTVALUE_HEADER. Its bytes are skipped without being
    // read.
    int length = CONTEXTVALUE_HEADER.length;
    EJBInputStream in = new EJBInputStream(new InflaterInputStream(new ByteArrayInputStream(data, length, data.length - length)), loader);

    try
    {
      return in.readObject();
    }
    finally
    {
      // Closing in finally releases the stream's inflater even when readObject throws.
      in.close();
    }
  }
}
