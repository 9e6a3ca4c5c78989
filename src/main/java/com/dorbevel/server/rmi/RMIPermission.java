package com.dorbevel.server.rmi;

import java.security.BasicPermission;

/**
 * A right of the RMI server, such as "login" (written "rmi:login" in principals files), which a
 * user needs to open an RMI connection.
 */
public class RMIPermission
  extends BasicPermission
{
  public RMIPermission(String name)
  {
    super(name);
  }
}
