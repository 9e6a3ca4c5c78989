package com.dorbevel.server.jms;

import javax.jms.Message;

/**
 * An in-VM consumer a ServerQueue offers each new message to before storing it.
 */
public interface MessageFilter
{
  /**
   * True when the message was taken; false leaves it to the other consumers of the queue.
   */
  public boolean process(Message message);
}
