/*
 * Task that removes one entity wrapper from its home's cache, but only if the home still maps the
 * primary key to that very wrapper. This is checked under the instances lock while a call is held
 * open on the wrapper.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ThreadState;

import java.rmi.RemoteException;

public class EntityCacheRemover implements java.lang.Runnable
{
  private EntityEJBHome home;
  private Object primaryKey;
  private EntityEJBObject wrapper;

  public EntityCacheRemover(EntityEJBHome home, Object primaryKey, EntityEJBObject wrapper) {
    this.home=home;
    this.primaryKey=primaryKey;
    this.wrapper=wrapper;
  }

  public void run() {
    try {
      boolean reentrant=wrapper.startCall(ThreadState.getCurrentState(),90000L, false);
      try {
        boolean remove;
        synchronized(home.instances) {
          remove=(home.instances.get(primaryKey)==wrapper);
        }
        if (remove)
          wrapper.removeFromCache(false, false);
      } finally
      {
        // endCall runs in finally so the call started above is closed; a RemoteException ends the
        // task silently.
        wrapper.endCall(reentrant);
      }

    } catch (RemoteException ignored) {
    }
  }
}
