package com.dorbevel.server;

import java.security.BasicPermission;

/**
 * The right to administer the server; a principals group grants it with
 * &lt;permission name="administration" /&gt;.
 */
public class AdministrationPermission
  extends BasicPermission
{
  public static final AdministrationPermission INSTANCE = new AdministrationPermission();

  public AdministrationPermission()
  {
    super("administration");
  }
}
