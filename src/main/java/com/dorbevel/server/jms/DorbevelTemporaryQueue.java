package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * A queue created on the server for the lifetime of a connection.
 */
public class DorbevelTemporaryQueue
  extends DorbevelQueue
  implements TemporaryQueue
{
  protected transient DorbevelQueueConnection connection;

  public DorbevelTemporaryQueue(String name, DorbevelQueueConnection connection)
  {
    super(name);
    this.connection = connection;
  }

  public void delete()
    throws JMSException
  {
    if (connection != null)
      connection.deleteQueue(name);
  }
}
