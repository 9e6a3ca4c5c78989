/*
 * Transaction ids numbered from a process-wide counter; getNextXid takes each number under a lock
 * so that no two ids share one, and equals compares the bytes.
 */
package com.dorbevel.server.ejb;

import javax.transaction.xa.Xid;

public class EJBXid
  implements Xid
{
  private static long currentID;

  private EJBXid (long id)
  {
    // Stores the id low byte first, so id 258 gives the bytes 2, 1 and six zeros.
    for (int i = 0; i < 8; i++)
    {
      data[i] = (byte) (id & 0xff);
      id >>= 8;
    }
  }

  private byte[] data = new byte[8];

  public int getFormatId()
  {
    return 0;
  }

  public byte[] getGlobalTransactionId()
  {
    return data;
  }

  /**
   * The branch qualifier is the same array as the global id.
   */
  public byte[] getBranchQualifier()
  {
    return data;
  }

  private static Object lock = new Object();

  public static EJBXid getNextXid()
  {
    synchronized (lock)
    {
      return new EJBXid (EJBXid.currentID++);
    }
  }

  public boolean equals (Object other)
  {
    if (! (other instanceof EJBXid))
      return false;

    EJBXid oXid = (EJBXid) other;
    
    if (data.length != oXid.data.length)
      return false;

    for (int i = 0; i < data.length; i++)
      if (data[i] != oXid.data[i])
        return false;

    return true;
  }
}
