package com.dorbevel.server.jms;

import javax.jms.TemporaryTopic;

/**
 * A topic of a name no other connection uses; topics hold no state on the server, so there is
 * nothing to remove when it is deleted.
 */
public class DorbevelTemporaryTopic
  extends DorbevelTopic
  implements TemporaryTopic
{
  public DorbevelTemporaryTopic(String name)
  {
    super(name);
  }

  public void delete()
  {
  }
}
