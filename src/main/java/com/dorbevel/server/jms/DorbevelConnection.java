package com.dorbevel.server.jms;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * What the queue and topic connections of this provider share: the numeric id that stamps the
 * messages they send, the JMS client id, the sessions and the state.
 */
public abstract class DorbevelConnection
  implements Connection
{
  protected long clientID;
  protected String clientIDString;
  protected ExceptionListener exceptionListener;
  protected boolean started;
  protected boolean closed;
  /** Sessions of a factory bound at a cmt-location take part in the transaction of their thread. */
  protected boolean cmt;
  protected List sessions = new Vector();

  public String getClientID()
  {
    return clientIDString;
  }

  public void setClientID(String clientID)
    throws JMSException
  {
    if (clientIDString != null)
      throw new javax.jms.IllegalStateException("The client id of this connection is already set");
    clientIDString = clientID;
  }

  public ExceptionListener getExceptionListener()
  {
    return exceptionListener;
  }

  public void setExceptionListener(ExceptionListener listener)
  {
    exceptionListener = listener;
  }

  public void start()
    throws JMSException
  {
    started = true;
  }

  public void stop()
    throws JMSException
  {
    started = false;
  }

  public void close()
    throws JMSException
  {
    closed = true;
    started = false;
    Object[] open = sessions.toArray();
    for (int i = 0; i < open.length; i++)
      ((DorbevelSession) open[i]).close();
  }

  public ConnectionMetaData getMetaData()
  {
    return new ConnectionMetaData()
    {
      public int getJMSMajorVersion() { return 1; }
      public int getJMSMinorVersion() { return 0; }
      public String getJMSProviderName() { return "Dorbevel"; }
      public String getJMSVersion() { return "1.0.2b"; }
      public Enumeration getJMSXPropertyNames() { return Collections.enumeration(Collections.EMPTY_LIST); }
      public int getProviderMajorVersion() { return 1; }
      public int getProviderMinorVersion() { return 1; }
      public String getProviderVersion() { return "1.1"; }
    };
  }
}
