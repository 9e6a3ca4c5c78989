package com.dorbevel.server.jms;

import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

/**
 * A queue session whose transaction is driven through its XAResource.
 */
public class DorbevelXAQueueSession
  extends DorbevelQueueSession
  implements XAQueueSession
{
  public DorbevelXAQueueSession(DorbevelQueueConnection connection)
  {
    super(connection, true, 0);
  }

  public QueueSession getQueueSession()
  {
    return this;
  }
}
