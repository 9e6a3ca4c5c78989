package com.dorbevel.server.rmi;

/**
 * A request waiting for its reply. transaction is an RMIClientTransaction, or the string
 * "&lt;no transaction&gt;" when the server reports that none is active any more.
 */
public class RMICall
{
  public int id;
  public int queuePos;
  public boolean responded;
  public RMIContext context;
  public Class type;
  public Long objectId;
  public Throwable exception;
  public Object response;
  public Object transaction;
}
