/*
 * Holds the descriptive data of a deployed bean (its home, its remote and home interface classes,
 * its primary key class and two session flags) together with two counts, used and pooled, as plain
 * serializable state. The second constructor copies every descriptive field from an existing
 * instance and replaces only the two counts, so a new snapshot of the counts needs no rebuild of
 * the rest. getPrimaryKeyClass throws when no key class was supplied.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

public class DorbevelEJBMetaData implements EJBMetaData, Serializable {
   public static final long serialVersionUID = 455465472245454L;
   private EJBHome home;
   private boolean isSession;
   private boolean isStatelessSession;
   private Class remoteClass;
   private Class homeInterfaceClass;
   private Class primaryKeyClass;
   /**
    * Counts given by the caller; nothing in this class changes them after construction.
    */
   private int used;
   private int pooled;

   public DorbevelEJBMetaData(EJBHome home, Class remoteClass, Class homeInterfaceClass, Class primaryKeyClass, boolean isSession, boolean isStatelessSession, int used, int pooled) {
      this.home = home;
      this.primaryKeyClass = primaryKeyClass;
      this.remoteClass = remoteClass;
      this.homeInterfaceClass = homeInterfaceClass;
      this.isSession = isSession;
      this.isStatelessSession = isStatelessSession;
      this.used = used;
      this.pooled = pooled;
   }

   /**
    * The new instance shares the same home and Class references as other; they are assigned, not
    * copied.
    */
   public DorbevelEJBMetaData(DorbevelEJBMetaData other, int used, int pooled) {
      this.home = other.home;
      this.primaryKeyClass = other.primaryKeyClass;
      this.remoteClass = other.remoteClass;
      this.homeInterfaceClass = other.homeInterfaceClass;
      this.isSession = other.isSession;
      this.isStatelessSession = other.isStatelessSession;
      this.used = used;
      this.pooled = pooled;
   }

   public EJBHome getEJBHome() {
      return this.home;
   }

   public Class getPrimaryKeyClass() {
      // A null key class is taken to mean session-bean metadata, so the call fails with a
      // RuntimeException instead of returning null.
      if (this.primaryKeyClass == null) {
         throw new RuntimeException("Cannot call EJBMetaData.getPrimaryKeyClass() on a SessionBean EJBMetaData object");
      } else {
         return this.primaryKeyClass;
      }
   }

   public Class getHomeInterfaceClass() {
      return this.homeInterfaceClass;
   }

   public Class getRemoteInterfaceClass() {
      return this.remoteClass;
   }

   public boolean isSession() {
      return this.isSession;
   }

   public boolean isStatelessSession() {
      return this.isStatelessSession;
   }

   public int getUsed() {
      return this.used;
   }

   public int getPooled() {
      return this.pooled;
   }
}
