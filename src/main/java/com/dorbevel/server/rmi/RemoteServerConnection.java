/*
 * Holds a private RMIConnection reference and declares no methods.
 */
package com.dorbevel.server.rmi;

public class RemoteServerConnection
{
  private RMIConnection connection;
}
