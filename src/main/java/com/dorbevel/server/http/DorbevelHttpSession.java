package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * A session of a web application, kept in the application's sessions map under its id. Values
 * that are HttpSessionBindingListeners are told when they are bound and unbound. The session
 * times out maxInactiveInterval seconds after the last request that used it (never when
 * negative); it also carries the logged-in user and the state of a pending FORM login.
 */
public class DorbevelHttpSession implements HttpSession, Serializable
{
  public transient HttpApplication application;
  public ByteString id;
  public byte[] idBytes;
  public Map values;
  public long creationTime;
  public long lastAccessedTime;
  /**
   * In seconds.
   */
  public int maxInactiveInterval;
  /**
   * The creating client's IPv4 address, big-endian, checked against the application's hostmask.
   */
  public int ip;
  /**
   * Bit 1: a FORM login was requested; bit 2: a login was posted.
   */
  public int status;
  public User user;
  public ByteString loginPath;
  public Map loginParameters;
  public String loginMethod;
  public boolean invalidated;
  public transient SSLSession sslSession;

  private int requests;

  protected DorbevelHttpSession()
  {
  }

  public DorbevelHttpSession(HttpApplication application, ByteString id, byte[] idBytes, int maxInactiveInterval)
  {
    this.application = application;
    this.id = id;
    this.idBytes = idBytes;
    this.maxInactiveInterval = maxInactiveInterval;
    creationTime = lastAccessedTime = System.currentTimeMillis();
  }

  /**
   * Called when a request first gets this session.
   */
  protected void beginRequest()
  {
    setLastAccessedTime(System.currentTimeMillis());
  }

  /**
   * Called when a request that used this session is done.
   */
  protected void endRequest()
  {
    requests++;
  }

  protected void setLastAccessedTime(long time)
  {
    lastAccessedTime = time;
  }

  public void accessed()
  {
    setLastAccessedTime(System.currentTimeMillis());
  }

  /**
   * Whether a timed-out session is to be destroyed now.
   */
  protected boolean shouldDestroyOnTimeOut()
  {
    return true;
  }

  public boolean isTimedOut()
  {
    return maxInactiveInterval >= 0
      && System.currentTimeMillis() - lastAccessedTime > maxInactiveInterval * 1000L
      && shouldDestroyOnTimeOut();
  }

  public boolean isValidIP(byte[] address, int mask)
  {
    int value = ((address[0] & 0xFF) << 24) | ((address[1] & 0xFF) << 16) | ((address[2] & 0xFF) << 8) | (address[3] & 0xFF);
    return (value & mask) == (ip & mask);
  }

  public void setUser(User user)
  {
    this.user = user;
  }

  private void checkValid()
  {
    if (invalidated)
      throw new IllegalStateException("Session was invalidated");
  }

  // Value map primitives, without events

  protected Object getValueFromMap(String name)
  {
    Map map = values;
    return map == null ? null : map.get(name);
  }

  protected synchronized Object putValueToMap(String name, Object value)
  {
    if (values == null)
      values = new Hashtable();
    return values.put(name, value);
  }

  protected Object removeValueFromMap(String name)
  {
    Map map = values;
    return map == null ? null : map.remove(name);
  }

  public void putValueSilently(String name, Object value)
  {
    putValueToMap(name, value);
  }

  public void removeValueSilently(String name)
  {
    removeValueFromMap(name);
  }

  // HttpSession

  public long getCreationTime()
  {
    checkValid();
    return creationTime;
  }

  public String getId()
  {
    return id.toString();
  }

  public long getLastAccessedTime()
  {
    return lastAccessedTime;
  }

  public ServletContext getServletContext()
  {
    return application;
  }

  public void setMaxInactiveInterval(int interval)
  {
    maxInactiveInterval = interval;
  }

  public int getMaxInactiveInterval()
  {
    return maxInactiveInterval;
  }

  public HttpSessionContext getSessionContext()
  {
    return null;
  }

  public Object getAttribute(String name)
  {
    checkValid();
    return getValueFromMap(name);
  }

  public Object getValue(String name)
  {
    return getAttribute(name);
  }

  public Enumeration getAttributeNames()
  {
    checkValid();
    Map map = values;
    return Collections.enumeration(map == null ? new ArrayList() : new ArrayList(map.keySet()));
  }

  public String[] getValueNames()
  {
    checkValid();
    Map map = values;
    return map == null ? new String[0] : (String[]) new ArrayList(map.keySet()).toArray(new String[0]);
  }

  /**
   * A null value removes the attribute.
   */
  public void setAttribute(String name, Object value)
  {
    checkValid();
    if (value == null)
    {
      removeAttribute(name);
      return;
    }
    if (value instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
    Object old = putValueToMap(name, value);
    if (old != value && old instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
  }

  public void putValue(String name, Object value)
  {
    setAttribute(name, value);
  }

  public void removeAttribute(String name)
  {
    checkValid();
    Object old = removeValueFromMap(name);
    if (old instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
  }

  public void removeValue(String name)
  {
    removeAttribute(name);
  }

  /**
   * Takes the session out of its application (and its cluster and SSL session) and unbinds its
   * values. A second call does nothing.
   */
  public void invalidate()
  {
    synchronized (this)
    {
      if (invalidated)
        return;
      invalidated = true;
    }
    if (application != null)
    {
      synchronized (application.sessions)
      {
        application.sessions.remove(id);
      }
      if (application.clusterService != null)
        application.clusterService.invalidateSession(id);
    }
    if (sslSession != null)
      sslSession.removeValue("session-" + (application == null ? null : application.root));
    Map map = values;
    values = null;
    if (map != null)
    {
      for (Iterator i = map.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        if (entry.getValue() instanceof HttpSessionBindingListener)
          ((HttpSessionBindingListener) entry.getValue()).valueUnbound(new HttpSessionBindingEvent(this, (String) entry.getKey(), entry.getValue()));
      }
    }
  }

  /**
   * New until a request that used it has ended, so the client has been told its id.
   */
  public boolean isNew()
  {
    checkValid();
    return requests == 0;
  }

  // Transfer of sessions between servers (HttpApplication.readState/writeState)

  /**
   * Writes the id, times, address, user name and the serializable values.
   */
  protected void write(ObjectOutputStream out)
    throws IOException
  {
    out.writeUTF(id.toString());
    out.writeLong(creationTime);
    out.writeLong(lastAccessedTime);
    out.writeInt(maxInactiveInterval);
    out.writeInt(ip);
    out.writeObject(user == null ? null : user.getName());
    ArrayList entries = new ArrayList();
    Map map = values;
    if (map != null)
    {
      for (Iterator i = new ArrayList(map.entrySet()).iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        if (entry.getValue() instanceof Serializable)
          entries.add(entry);
      }
    }
    out.writeInt(entries.size());
    for (int i = 0; i < entries.size(); i++)
    {
      Map.Entry entry = (Map.Entry) entries.get(i);
      out.writeUTF((String) entry.getKey());
      out.writeObject(entry.getValue());
    }
  }

  /**
   * Reads what write wrote; application must be set.
   */
  protected void read(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    id = new ByteString(in.readUTF());
    idBytes = id.getBytes();
    creationTime = in.readLong();
    lastAccessedTime = in.readLong();
    maxInactiveInterval = in.readInt();
    ip = in.readInt();
    String userName = (String) in.readObject();
    if (userName != null && application != null && application.getUserManager() != null)
      user = application.getUserManager().getUser(userName);
    for (int count = in.readInt(); count > 0; count--)
    {
      String name = in.readUTF();
      putValueToMap(name, in.readObject());
    }
  }
}
