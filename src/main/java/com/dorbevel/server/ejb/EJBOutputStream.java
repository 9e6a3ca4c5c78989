/*
 * Serializes EJB state with server-side objects swapped for small placeholders that
 * EJBInputStream.resolveObject turns back into live objects when read. replaceObject delegates to
 * the static replaceEJBObject and passes the sessionContext field, so that the stream's own
 * session objects are written as named singletons. The static form can also be called directly
 * with any context. Objects of types that match no branch are written as they are.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.naming.MapContext;
import com.dorbevel.reflect.Proxy;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.rmi.Replaceable;
import com.dorbevel.server.rmi.SingletonHolder;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OrionPooledDataSource;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class EJBOutputStream extends ObjectOutputStream
{

  public EJBOutputStream (OutputStream out)
    throws IOException
  {
    super (out);

    // Needed so the stream calls replaceObject for each object it writes.
    enableReplaceObject (true);
  }

  /**
   * When set, the session's own remote wrapper is written as the 'sessionEJBObject' singleton
   * instead of through its handle.
   */
  public StatefulSessionContext sessionContext; 

  protected final Object replaceObject (Object object)
    throws IOException
  {
    return replaceEJBObject(object,sessionContext);
  }

  public static Object replaceEJBObject (Object object,
			                             StatefulSessionContext sessionContext)
    throws IOException
  {
    if (object instanceof SessionContext)
    {
      return new SingletonHolder ("sessionContext");
    }
    else if (object instanceof EJBObject)
    {
      // An identity comparison: only this session's exact wrapper object matches.
      if (sessionContext != null && sessionContext.remoteWrapper == object)
      {
        return new SingletonHolder("sessionEJBObject");
      }
      else
      {
	    Handle handle = ((EJBObject) object).getHandle();

	    if (handle instanceof StatefulSessionHandle)
	    {
	      StatefulSessionHandle sessionHandle =
		    (StatefulSessionHandle) handle;
	      SessionBeanReferenceHolder holder = new SessionBeanReferenceHolder();

	      holder.id = sessionHandle.id;
	      holder.checksum = sessionHandle.checksum;
	      holder.path = sessionHandle.homePath;

	      // For proxies, the client's naming environment is recorded so the reader can look the
	      // home up in the same remote context; if fetching it fails, the trace is printed and the
	      // holder is written without it.
	      if (object instanceof Proxy) {
	          try {
	              holder.remoteEnvironment = ((StatefulSessionRemoteInvocationHandler) ((Proxy)object).getInvocationHandler()).context.getEnvironment();
	          }
	          catch (NamingException nmex) {
	              nmex.printStackTrace();
	          }
	      }

	      return holder;
	    }
	    else if (handle instanceof StatelessSessionHandle)
	    {
	      // Stateless sessions carry no identity, so only the binding path is written, for example
	      // 'session:local:ejb/Cart' for a local home.
	      SingletonHolder holder = new SingletonHolder ("session:" +
		    ( ( (StatelessSessionHandle) handle).isLocal() ? "local:" : "")
		    +
		    ( (StatelessSessionHandle) handle).bindingPath);

	      return holder;
	    }
	    else if (handle instanceof EntityHandle)
	    {
	      EntityHandle entityHandle = (EntityHandle) handle;
	      EntityBeanReferenceHolder holder =
            new EntityBeanReferenceHolder();

	      holder.homePath = entityHandle.homePath;
	      holder.primaryKey = entityHandle.key;

	      return holder;
	    }
	    else
		return object;
      }
    }
    else if (object instanceof EJBHome)
    {
      // Local homes get the local holder type, so the reader fetches them from the application's
      // EJB container instead of through the naming context.
      EJBHomeReferenceHolder holder =
        ( (object instanceof AbstractEJBHome) &&
		  ( (AbstractEJBHome) object).__isLocal())
        ? new LocalEJBHomeReferenceHolder()
        : new EJBHomeReferenceHolder();

      holder.homePath = ( (DorbevelHomeHandle)
			 ( (EJBHome) object).getHomeHandle()).path;

      return holder;
    }
    else if (object instanceof MapContext)
    {
      return LocalContextHolder.INSTANCE;
    }
    else if (object instanceof InitialContext)
    {
      return InitialContextHolder.INSTANCE;
    }
    else if (object instanceof ApplicationContext)
    {
      return InitialContextHolder.INSTANCE;
    }
    else if (object instanceof ApplicationServerTransactionManager)
    {
      return new SingletonHolder ("UserTransaction");
    }
    else if (object instanceof DataSource)
    {
      // Only pooled or driver-manager data sources with a known location become 'contextObject:'
      // lookups; other data sources are written as they are.
      if (object instanceof OrionPooledDataSource &&
          ((OrionPooledDataSource) object).getLocation() != null)
      {
        return new SingletonHolder ("contextObject:" +
          ((OrionPooledDataSource) object).getLocation());
      }
      else
        if (object instanceof DriverManagerDataSource &&
            ((DriverManagerDataSource) object).getLocation() != null)
        {
          return new SingletonHolder ("contextObject:" +
            ((DriverManagerDataSource) object).getLocation());
        }
    }
    else if (object instanceof DelayedBinding)
    {
      try
      {
        // The bound instance is fetched and then replaced by these same rules.
        return replaceEJBObject(((DelayedBinding)object).getInstance(),sessionContext);
      }
      catch (NamingException e)
      {
        throw new IOException ("NamingException: " + e.getMessage());
      }
    }
    else if (object instanceof ContainerManagedObject)
    {
      // Container-managed collections are copied into plain collections of the matching kind;
      // other container-managed objects pass through.
      if (object instanceof ORMap)
      {
        return new HashMap((Map) object);
      }
      else if (object instanceof ORSet)
        return new HashSet((Set) object);
      else if (object instanceof ORCollection || object instanceof ORList)
        return new ArrayList((Collection) object);
    }
    else
    if (object instanceof Replaceable)
    {
      return ((Replaceable) object).getReplacement();
    }

    return object;
  }
}
