package com.dorbevel.server.jms.administration;

import java.io.IOException;
import java.rmi.Remote;

/**
 * The administration view of one queue of the JMS server, handed to remote administrators.
 */
public interface QueueAdministrator
  extends Remote
{
  /**
   * The stored messages: an int count, then the type id and the message for each.
   */
  public byte[] getMessageData()
    throws IOException;

  public String getName();
}
