package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;

/**
 * A RemoteException of this server; it is told where it came from when a client receives it.
 */
public class OrionRemoteException
  extends RemoteException
{
  protected InetAddress remoteAddress;
  protected String remoteUser;

  public OrionRemoteException(String message)
  {
    super(message);
  }

  public OrionRemoteException(String message, Throwable detail)
  {
    super(message, detail);
  }

  /**
   * Before it is sent: a nested exception that cannot be serialized is replaced by one telling
   * what it was.
   */
  public void prepare()
  {
    if (detail == null)
      return;

    try
    {
      new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(detail);
    }
    catch (IOException e)
    {
      OrionRemoteException replacement = new OrionRemoteException(detail.toString());

      replacement.setStackTrace(detail.getStackTrace());
      detail = replacement;
    }
  }

  /**
   * After it was received from the server at address, by a connection of user.
   */
  public void receive(InetAddress address, String user)
  {
    remoteAddress = address;
    remoteUser = user;
  }

  public String toString()
  {
    return remoteAddress == null ? super.toString() :
      super.toString() + " (from " + remoteAddress.getHostAddress() +
      (remoteUser == null || remoteUser.length() == 0 ? "" : " as " + remoteUser) + ")";
  }
}
