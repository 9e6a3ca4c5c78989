package com.dorbevel.server.jms;

import javax.jms.TopicSession;
import javax.jms.XATopicSession;

/**
 * A topic session whose transaction is driven through its XAResource.
 */
public class DorbevelXATopicSession
  extends DorbevelTopicSession
  implements XATopicSession
{
  public DorbevelXATopicSession(DorbevelTopicConnection connection)
  {
    super(connection, true, 0);
  }

  public TopicSession getTopicSession()
  {
    return this;
  }
}
