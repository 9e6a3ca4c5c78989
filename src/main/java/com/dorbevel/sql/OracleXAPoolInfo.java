/*
 * Holds per-connection XA bookkeeping in protected fields: the XA resource, the connection
 * objects, a resource count and two tables. Both constructors create the tables empty, and xid is
 * left null.
 */
package com.dorbevel.sql;

import java.sql.Connection;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class OracleXAPoolInfo
{
  protected XAResource xar;
  protected Xid xid;
  protected XAConnection xac;
  protected java.sql.Connection connection;
  protected int resourceCount;
  protected Hashtable xidToXARCount;
  protected Hashtable connectionMap;

  public OracleXAPoolInfo()
  {
    xidToXARCount = new Hashtable();
    connectionMap = new Hashtable();
  }

  public OracleXAPoolInfo(XAResource val, XAConnection xac,
      java.sql.Connection connection, int NCount)
  {
    xidToXARCount = new Hashtable();
    connectionMap = new Hashtable();
    xar = val;
    this.xac = xac;
    this.connection = connection;
    resourceCount = NCount;
  }
}
