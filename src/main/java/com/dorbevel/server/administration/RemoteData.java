package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * The content of a file sent from the server to a client (the bytes of a class), with its
 * modification time. A null data means the client's copy (of that lastModified) is current.
 */
public class RemoteData
  implements Serializable
{
  private byte[] data;
  private long lastModified;

  public RemoteData(byte[] data, long lastModified)
  {
    this.data = data;
    this.lastModified = lastModified;
  }

  public byte[] getData()
  {
    return data;
  }

  public long getLastModified()
  {
    return lastModified;
  }
}
