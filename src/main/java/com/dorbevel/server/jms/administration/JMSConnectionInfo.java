/*
 * A serializable record of one client connection of the JMS server, filled once through the
 * constructor and read through the getters. toString formats it as user@host (type, seconds).
 */
package com.dorbevel.server.jms.administration;

import java.io.Serializable;

/**
 * What the administration shows of a client connection of the JMS server.
 */
public class JMSConnectionInfo
  implements Serializable
{
  protected String host;
  protected String user;
  protected String typeDescription;
  protected long started;
  protected long duration;

  public JMSConnectionInfo(String host, String user, String typeDescription, long started, long duration)
  {
    this.host = host;
    this.user = user;
    this.typeDescription = typeDescription;
    this.started = started;
    this.duration = duration;
  }

  public String getHost() { return host; }
  public String getUser() { return user; }
  public String getTypeDescription() { return typeDescription; }
  public long getStarted() { return started; }
  public long getDuration() { return duration; }

  public String toString()
  {
    // Integer division truncates, so a duration of 2999 prints as 2 s.
    return user + "@" + host + " (" + typeDescription + ", " + duration / 1000 + " s)";
  }
}
