/*
 * Periodic housekeeping for one EJB container. On one run in 61, each home whose check interval
 * has passed drops timed-out sessions or unused cached instances. Then, holding the container's
 * lock, it times out the message-driven caches of each installed package.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.http.HttpDateFormat;

import java.util.List;

public class EJBTask
  implements Runnable
{
  protected EJBContainer container;
  protected int counter;
  protected int entityTimeoutLength = 60;

  public EJBTask(EJBContainer container)
  {
    this.container = container;
  }

  public void run()
  {
    // only do the checks once every entityTimeoutLength runs
    if (counter++ < entityTimeoutLength)
      return;
    // counter climbs from 0 to 59 with early returns; the call that sees 60 does the work and
    // resets it, so work happens on one run in 61.
    counter = 0;

    // check for remove timed out sessions and entitybeans
    List homes = container.homes;
    long currentTime = HttpDateFormat.currentTimeMillis();

    for (int i = 0; i < homes.size(); i++)
    {
      Object genericHome = homes.get(i);
      if (genericHome instanceof StatefulSessionEJBHome)
      {
	StatefulSessionEJBHome home = (StatefulSessionEJBHome) genericHome;

	// If the last check lies in the future, for example after the clock moved back, the else
	// branch pulls it to now so later checks are not held off.
	if(home.lastCacheCheck + home.cacheCheckInterval < currentTime) {
	    home.lastCacheCheck = currentTime;
	    home.removeTimedOutSessions();
	}
	else
	  if (home.lastCacheCheck > currentTime) home.lastCacheCheck = currentTime;
      }
      else
      {
	AbstractEJBHome home = (AbstractEJBHome) genericHome;

   	if (home.lastCacheCheck + home.cacheCheckInterval < currentTime) {
	  home.lastCacheCheck = currentTime;
	  home.removeUnusedCache (false);
    	}
	else
	  if (home.lastCacheCheck > currentTime) home.lastCacheCheck = currentTime;
      }
    }

    // check for removed timed out message driven instances
    synchronized (container)
    {
      for (int i = 0; i < container.installedPackages.size(); i++)
	((EJBPackageDeployment) container.installedPackages.get(i)).timeoutMessageDrivenCaches();
    }
  }
}
