package com.dorbevel.server.ejb;

import com.dorbevel.security.User;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Home of a stateful session bean. It holds its sessions by id (a Long) and removes those idle
 * longer than sessionTimeout.
 */
public abstract class StatefulSessionEJBHome
  extends AbstractEJBHome
  implements SessionContainer
{
  private static final Random random = new SecureRandom();

  /**
   * The file the sessions are stored in when the application stops, or null.
   */
  public String storeFile;
  public int replicationType;
  /**
   * In milliseconds; 0 or less: sessions never time out.
   */
  public long sessionTimeout = 1800000L;
  public Map instances = new HashMap();

  /**
   * A wrapper of this home for a stored session, as EJBInputStream.readSession restores it.
   */
  public abstract StatefulSessionEJBObject getWrapperInstance(StatefulSessionContext context, long id, long checksum, User user);

  public Map getInstances()
  {
    return instances;
  }

  /**
   * A new session id, unused in this home.
   */
  long nextId()
  {
    synchronized (instances)
    {
      long id;
      do
        id = random.nextLong() & Long.MAX_VALUE;
      while (instances.containsKey(Long.valueOf(id)));
      return id;
    }
  }

  long nextChecksum()
  {
    return random.nextLong();
  }

  void addInstance(StatefulSessionEJBObject wrapper)
  {
    synchronized (instances)
    {
      instances.put(Long.valueOf(wrapper.id), wrapper);
    }
  }

  void removeInstance(StatefulSessionEJBObject wrapper)
  {
    synchronized (instances)
    {
      if (instances.get(Long.valueOf(wrapper.id)) == wrapper)
        instances.remove(Long.valueOf(wrapper.id));
    }
  }

  public Object getSession(long id, long checksum)
    throws RemoteException
  {
    StatefulSessionEJBObject wrapper;
    synchronized (instances)
    {
      wrapper = (StatefulSessionEJBObject) instances.get(Long.valueOf(id));
    }
    if (wrapper == null || wrapper.checksum != checksum || wrapper.invalidated)
      throw new NoSuchObjectException("No session " + id + " of " + bindingPath + ", it was removed or timed out");
    return wrapper;
  }

  /**
   * Removes (with ejbRemove) the sessions idle longer than sessionTimeout that are neither in a
   * call nor in a transaction.
   */
  public void removeTimedOutSessions()
  {
    if (sessionTimeout <= 0)
      return;
    long limit = System.currentTimeMillis() - sessionTimeout;
    List expired = new ArrayList();
    synchronized (instances)
    {
      for (Iterator i = instances.values().iterator(); i.hasNext(); )
      {
        StatefulSessionEJBObject wrapper = (StatefulSessionEJBObject) i.next();
        if (wrapper.getLastAccessedTime() < limit)
          expired.add(wrapper);
      }
    }
    for (int i = 0; i < expired.size(); i++)
      ((StatefulSessionEJBObject) expired.get(i)).timeout();
  }

  /**
   * With all set the sessions are dropped without callbacks (the container stops), else the
   * timed out ones are removed.
   */
  public void removeUnusedCache(boolean all)
  {
    if (!all)
    {
      removeTimedOutSessions();
      return;
    }
    List sessions;
    synchronized (instances)
    {
      sessions = new ArrayList(instances.values());
      instances.clear();
    }
    for (int i = 0; i < sessions.size(); i++)
      ((StatefulSessionEJBObject) sessions.get(i)).invalidated = true;
  }
}
