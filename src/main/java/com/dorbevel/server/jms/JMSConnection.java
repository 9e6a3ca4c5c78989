package com.dorbevel.server.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * One end of a connection of the JMS wire protocol: the streams, and the queue names and
 * selectors registered on it, in registration order (their index is their id on the wire).
 */
public class JMSConnection
{
  protected InputStream in;
  protected OutputStream out;
  protected DataInputStream dataIn;
  protected DataOutputStream dataOut;
  protected boolean alive = true;
  protected List queueNames = new Vector();
  protected List selectors = new Vector();

  public JMSConnection(InputStream in, OutputStream out)
  {
    this.in = in;
    this.out = out;
    dataIn = new DataInputStream(in);
    dataOut = new DataOutputStream(out);
  }

  public void close()
  {
    alive = false;
    try
    {
      in.close();
      out.close();
    }
    catch (IOException e)
    {
    }
  }

  /**
   * A JMSException with the cause linked.
   */
  public static JMSException failure(String message, Exception cause)
  {
    JMSException e = new JMSException(message + (cause.getMessage() == null ? "" : ": " + cause.getMessage()));
    e.setLinkedException(cause);
    return e;
  }
}
