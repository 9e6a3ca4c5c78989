package com.dorbevel.server.jms;

/**
 * The identity of a message: the id of the connection that sent it and its number there.
 */
public class MessageID
{
  protected long sender;
  protected int id;

  public MessageID(long sender, int id)
  {
    this.sender = sender;
    this.id = id;
  }

  public boolean equals(Object o)
  {
    return o instanceof MessageID && ((MessageID) o).sender == sender && ((MessageID) o).id == id;
  }

  public int hashCode()
  {
    return (int) (sender ^ (sender >>> 32)) * 31 + id;
  }

  public String toString()
  {
    return "ID:" + sender + "-" + id;
  }
}
