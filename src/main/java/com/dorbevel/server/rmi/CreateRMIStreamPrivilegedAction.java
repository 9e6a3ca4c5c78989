/*
 * Builds an RMIInputStream or an RMIOutputStream for a connection when run, as a privileged
 * action. The constructor used decides which of the two streams run returns.
 */
package com.dorbevel.server.rmi;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;

/**
 * Creates the object stream of a connection with the server's own rights.
 */
public class CreateRMIStreamPrivilegedAction
  implements PrivilegedExceptionAction
{
  private InputStream in;
  private OutputStream out;
  private RMIConnection connection;

  public CreateRMIStreamPrivilegedAction(InputStream in, RMIConnection connection)
  {
    this.in = in;
    this.connection = connection;
  }

  public CreateRMIStreamPrivilegedAction(OutputStream out, RMIConnection connection)
  {
    this.out = out;
    this.connection = connection;
  }

  public Object run()
    throws Exception
  {
    // Only the input constructor sets in. After the output constructor, in stays null, so run
    // wraps out instead.
    if (in != null)
      return new RMIInputStream(in, connection);

    return new RMIOutputStream(out, connection);
  }
}
