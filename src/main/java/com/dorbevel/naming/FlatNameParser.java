/*
 * One shared instance without state is handed out by getInstance; each parse builds a new
 * CompositeName, so "a/b" gives two components.
 */
package com.dorbevel.naming;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names as composite names with "/" between the components.
 */
public class FlatNameParser
implements   NameParser
{
  private static final FlatNameParser instance = new FlatNameParser();

  public static NameParser getInstance()
  { return instance; }

  public Name parse(String name)
  throws  NamingException
  { return new CompositeName(name); }
}
