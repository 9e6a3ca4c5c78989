package com.dorbevel.server.jms;

import com.dorbevel.io.SingleReadBufferInputStream;
import com.dorbevel.net.NetworkConnection;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * The client end of a connection to the JMS port (the server end is JMSRequestHandler). Writes
 * take writeLock; reads of answers lock the connection itself, as the reader of topic messages
 * does, so a write never waits for a blocked read.
 */
public class JMSServerConnection
  extends JMSConnection
{
  /** The topic of the last message receiveTopicMessage returned. */
  public String incomingTopic;

  protected NetworkConnection networkConnection;
  protected int id;
  protected Object writeLock = new Object();
  protected int browserID;

  /**
   * Logs in: the greeting and the credentials go first, then the server's greeting and the id it
   * gives this connection, or its reason for refusing.
   */
  public JMSServerConnection(NetworkConnection networkConnection, String username, String password)
    throws IOException
  {
    super(new SingleReadBufferInputStream(networkConnection.getInputStream()),
          new BufferedOutputStream(networkConnection.getOutputStream()));
    this.networkConnection = networkConnection;

    dataOut.write(163);
    dataOut.writeShort(1);
    dataOut.writeShort(1);
    dataOut.writeUTF(username == null ? "" : username);
    dataOut.writeUTF(password == null ? "" : password);
    out.flush();

    try
    {
      if (dataIn.read() != 163)
        throw new IOException("No JMS server at " + networkConnection);
      dataIn.readShort();
      dataIn.readShort();
      id = dataIn.readInt();
      if (id == -1)
        throw new IOException(dataIn.readUTF());
    }
    catch (IOException e)
    {
      close();
      throw e;
    }
  }

  public int getID()
  {
    return id;
  }

  /**
   * The index of the name on this connection, registering it with command first when new.
   */
  protected int index(List names, int command, String name)
    throws IOException
  {
    int index = names.indexOf(name);
    if (index < 0)
    {
      out.write(command);
      dataOut.writeUTF(name);
      names.add(name);
      index = names.size() - 1;
    }
    return index;
  }

  public void send(String destination, DorbevelMessage message, boolean queue)
    throws JMSException
  {
    try
    {
      synchronized (writeLock)
      {
        int index = index(queueNames, 24, destination);
        out.write(message.getTypeID());
        out.write(queue ? 1 : 0);
        dataOut.writeInt(index);
        message.write(out, dataOut);
        out.flush();
      }
    }
    catch (IOException e)
    {
      throw failure("Error sending to the JMS server", e);
    }
  }

  public void registerTopicInterest(String topic)
    throws JMSException
  {
    try
    {
      synchronized (writeLock)
      {
        out.write(71);
        dataOut.writeUTF(topic);
        out.flush();
      }
    }
    catch (IOException e)
    {
      throw failure("Error subscribing at the JMS server", e);
    }
  }

  /**
   * Blocks for the next message pushed for a topic; answers to queue requests nobody waits for
   * here are skipped.
   */
  public DorbevelMessage receiveTopicMessage()
    throws JMSException
  {
    try
    {
      while (true)
      {
        int type = readType();
        if (in.read() == 0)
        {
          incomingTopic = dataIn.readUTF();
          return DorbevelMessage.readMessage(type, in, dataIn);
        }
        dataIn.readInt();
        if (type != 7)
          DorbevelMessage.readMessage(type, in, dataIn);
      }
    }
    catch (IOException e)
    {
      throw failure("Connection to the JMS server lost", e);
    }
  }

  protected int readType()
    throws IOException, JMSException
  {
    int type = in.read();
    if (type < 0)
      throw new JMSException("The JMS server closed the connection");
    if (type == 64)
      throw new JMSException("The JMS server refused a request and closed the connection");
    return type;
  }

  /**
   * Asks for the next message of the queue (wait as for DorbevelQueueConnection.receive; ack 2
   * keeps it on the server until acknowledge) and waits for the answer.
   */
  public synchronized DorbevelMessage receive(String queue, String selector, long wait, byte ack)
    throws JMSException
  {
    try
    {
      synchronized (writeLock)
      {
        int queueIndex = index(queueNames, 24, queue);
        int selectorIndex = selector == null ? -1 : index(selectors, 25, selector);
        out.write(65);
        dataOut.writeInt(queueIndex);
        dataOut.writeInt(selectorIndex);
        dataOut.writeLong(wait);
        dataOut.writeByte(ack);
        out.flush();
      }
      int type = readType();
      in.read();
      dataIn.readInt();
      return type == 7 ? null : DorbevelMessage.readMessage(type, in, dataIn);
    }
    catch (IOException e)
    {
      throw failure("Error receiving from the JMS server", e);
    }
  }

  public synchronized List browse(String queue, String selector)
    throws JMSException
  {
    try
    {
      synchronized (writeLock)
      {
        int queueIndex = index(queueNames, 24, queue);
        int selectorIndex = selector == null ? -1 : index(selectors, 25, selector);
        out.write(67);
        dataOut.writeInt(selectorIndex);
        dataOut.writeInt(queueIndex);
        out.flush();
      }
      List messages = new ArrayList();
      for (int n = dataIn.readInt(); n > 0; n--)
        messages.add(DorbevelMessage.readMessage(in.read(), in, dataIn));
      synchronized (writeLock)
      {
        out.write(68);
        dataOut.writeInt(browserID++);
        out.flush();
      }
      return messages;
    }
    catch (IOException e)
    {
      throw failure("Error browsing at the JMS server", e);
    }
  }

  public void acknowledge(long sender, int messageID, boolean acknowledged)
    throws JMSException
  {
    try
    {
      synchronized (writeLock)
      {
        out.write(70);
        dataOut.writeLong(sender);
        dataOut.writeInt(messageID);
        dataOut.writeBoolean(acknowledged);
        out.flush();
      }
    }
    catch (IOException e)
    {
      throw failure("Error acknowledging at the JMS server", e);
    }
  }

  public void createQueue(String queue)
    throws JMSException
  {
    try
    {
      synchronized (writeLock)
      {
        int index = index(queueNames, 24, queue);
        out.write(66);
        dataOut.writeInt(index);
        out.flush();
      }
    }
    catch (IOException e)
    {
      throw failure("Error creating a queue at the JMS server", e);
    }
  }

  /**
   * Says goodbye when still connected; never throws.
   */
  public void close()
  {
    if (alive)
    {
      try
      {
        synchronized (writeLock)
        {
          out.write(64);
          out.flush();
        }
      }
      catch (IOException e)
      {
      }
    }
    super.close();
    try
    {
      networkConnection.close();
    }
    catch (IOException e)
    {
    }
  }
}
