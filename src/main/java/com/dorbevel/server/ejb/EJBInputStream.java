/*
 * Reads serialized EJB state back in, turning the placeholder holders written by EJBOutputStream
 * into live objects of this server. Each object read passes through resolveObject, which looks up
 * homes, sessions, entities, contexts and transaction objects through a naming context. That
 * context is the owning home's application context when a home is given, otherwise a default
 * InitialContext created on first use. readSession rebuilds a stateful session from a fixed
 * sequence of fields and publishes its session context in a field while the contents are read, so
 * that nested placeholders can resolve to it.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.io.ClassLoaderObjectInputStream;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.http.HttpApplication;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.SingletonHolder;
import com.dorbevel.util.ClassUtils;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBHome;
import javax.ejb.SessionBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EJBInputStream extends ClassLoaderObjectInputStream
{
  private AbstractEJBHome home;
  private Context context;
  /**
   * Set by readSession only while a session's attributes and bean are read; resolveObject returns
   * it for the 'sessionContext' placeholder and its remote wrapper for 'sessionEJBObject'.
   */
  public StatefulSessionContext sessionContext; 
  private HttpApplication httpApp;

  public EJBInputStream (InputStream in, AbstractEJBHome home)
    throws IOException
  {
    // Classes load through the home's class loader so that the application's bean classes resolve;
    // with no home, the thread's context loader is used.
    super (in, (home == null)
                 ? Thread.currentThread().getContextClassLoader()
                 : home.getClass().getClassLoader());

    this.home = home;
    // A null context here makes getInitialContext fall back to a plain InitialContext on first
    // use.
    context = (home == null) ? null : home.container.getApplication().getContext();
    // Without this the stream never calls resolveObject, and holders would reach callers
    // unresolved.
    enableResolveObject (true);
  }

  public EJBInputStream(InputStream in, ClassLoader loader)
    throws IOException
  {
    super (in, loader);

    enableResolveObject (true);
  }

  public boolean getAllowLocalsTransfer()
  {
    return true;
  }

  public Object resolveObject (Object object)
    throws IOException
  {
    try
    {
      if (object instanceof EntityBeanReferenceHolder)
      {
        EntityBeanReferenceHolder holder = (EntityBeanReferenceHolder) object;

        return EntityHandle.getEJBObject
          (holder.homePath,
           holder.primaryKey,
           getInitialContext());
      }
      else if (object instanceof SessionBeanReferenceHolder)
      {
        SessionBeanReferenceHolder holder =
          (SessionBeanReferenceHolder) object;

        // A holder written from a proxy carries the client's naming environment, so the home is
        // looked up in that remote context instead of the local one.
        if (holder.remoteEnvironment != null)
        {
          InitialContext ic = new InitialContext(holder.remoteEnvironment);

          Object dummy = ic.lookup(holder.path);

          SessionContainer dummyHome = (SessionContainer)dummy;

          return dummyHome.getSession(holder.id, holder.checksum);
        }
        else
        {
          SessionContainer home =
            (SessionContainer) getInitialContext().lookup(holder.path);

          return home.getSession(holder.id, holder.checksum);
        }
      }
      else if (object instanceof EJBHomeReferenceHolder)
      {
        EJBHomeReferenceHolder holder =
          (EJBHomeReferenceHolder) object;

        // Local homes are taken from the application's EJB container, which is only reachable when
        // the naming context is an ApplicationContext.
        if (holder instanceof LocalEJBHomeReferenceHolder)
        {
          if (getInitialContext() instanceof ApplicationContext)
          {
            try
            {
              DelayedHomeBinding binding =
                ( (ApplicationContext)getInitialContext()).getApplication().getEJBContainer().getHome(holder.homePath, true);

              EJBHome home = (EJBHome) ( (binding == null)
                                         ? null
                                         : binding.getInstance());

              if (home == null)
                throw new RemoteException("Unable to find EJBHome '" +
                  holder.homePath + "'");

		      return home;
            }
            catch (InstantiationException e)
            {
              throw new RemoteException("Unable to instantiate related EJBHome: " +
				                        e.getMessage());
            }
          }
          else
            throw new RemoteException("Not in an application scope, unable to resolve local EJBHome reference");

        }
        else return getInitialContext().lookup(holder.homePath);
      }
      else if (object instanceof LocalContextHolder)
      {
        return getLocalContext();
      }
      else if (object instanceof InitialContextHolder)
      {
        // The InitialContext is cached in a static field of the holder class, so all streams in
        // the process share it once it is created.
        if (InitialContextHolder.initialContext == null)
          InitialContextHolder.initialContext = new InitialContext();

        return InitialContextHolder.initialContext;
      }
      else if (object instanceof SingletonHolder)
      {
        String name = ((SingletonHolder) object).getName();

        if ("UserTransaction".equals (name))
        {
          // Inside a home, the server's transaction manager is returned directly; otherwise the
          // standard java:comp/UserTransaction name is looked up.
          if (home != null)
            return home.container.getApplication().getServer().getTransactionManager();
          else
            return getInitialContext().lookup ("java:comp/UserTransaction");
        }
        else if ("sessionEJBObject".equals (name))
        {
          if (sessionContext == null)
            return null;
          else
            return sessionContext.remoteWrapper;
        }
        else if ("sessionContext".equals (name))
        {
          return sessionContext;
        }
        else if (name.startsWith ("session:"))
        {
          // For example, 'session:local:ejb/Cart' leaves 'ejb/Cart' with local true, while
          // 'session:ejb/Cart' is looked up by name in the naming context.
          name = name.substring ("session:".length());

          boolean local = name.startsWith ("local:");

          if (local)
            name = name.substring (6);

          Object lookup;

          if (local)
          {
            if (getInitialContext() instanceof ApplicationContext)
            {
              try
              {
                DelayedHomeBinding binding =
                  ( (ApplicationContext)getInitialContext()).getApplication().getEJBContainer().getHome(name, true);

                lookup = (SessionContainer) ( (binding == null)
                                              ? null
                                              : binding.getInstance());

                if (lookup == null)
                  throw new RemoteException("Unable to find session home '" +
                    name + "'");
              }
              catch (InstantiationException e)
              {
                throw new RemoteException("Unable to instantiate related EJB: " +
                  e.getMessage());
              }
            }
            else
              throw new RemoteException("Not in an application scope, unable to resolve local session reference");
          }
          else
          {
            lookup = getInitialContext().lookup (name);
          }

          // Stateless homes hand out a shared instance; for any other home, its no-argument create
          // is invoked reflectively, and a failure is wrapped with the name and cause.
          if (lookup instanceof StatelessSessionEJBHome)
            return ((StatelessSessionEJBHome) lookup).getSingletonInstance();

          try
          {
            return lookup.getClass().getMethod ("create", ClassUtils.CLASS_NOARGS).invoke (lookup);
          }
          catch (Throwable t)
          {
            RemoteException exception =
              new OrionRemoteException
              ("Error resolving stateless session: " + name, t);

            throw exception;
          }
        }
        else if (name.startsWith ("contextObject:"))
        {
          String location = name.substring ("contextObject:".length());

          Context context;

          // Data sources are written with their binding location, which is looked up in the home's
          // application context when one exists.
          if (home == null || home.container == null)
            context = getInitialContext();
          else
            context = home.container.getApplication().getContext();

          return context.lookup (location);
        }
      }

      // Other types, and SingletonHolder names that match no prefix, pass through unchanged.
      return object;
    }
    catch (NamingException e)
    {
      // resolveObject may throw only IOException, so naming failures are rethrown as one that
      // carries just the message.
      throw new IOException ("NamingException: " + e.getMessage());
    }
  }

  public Context getLocalContext()
  {
    return home.getEnvironmentContext();
  }

  public Context getInitialContext()
    throws NamingException
  { 
    if (context == null)
      context = new javax.naming.InitialContext();

    return context;
  }

  /**
   * Reads the user name, creation time, last-access time, attribute table and bean object, in that
   * order, so the writer must produce the same order. The bean is then set on the wrapper,
   * activated, and registered last with addToInstances.
   */
  public void readSession (StatefulSessionEJBHome home, long id, long checksum)
    throws IOException, ClassNotFoundException
  {
    StatefulSessionContext context = new   StatefulSessionContext ();
    context.remoteHome = home;

    String username = readUTF();
    // The user is resolved through this stream's own home, not the home passed in.
    User user = this.home.getApplication().getUserManager().getUser(username);


    StatefulSessionEJBObject wrapper =
      home.getWrapperInstance (context, id, checksum, user);


    if (OC4JServer.ejbClusterDebug)
      System.out.println("EJBInputStream reading wrapper=" + wrapper.getClass().getName());


    wrapper.creationTime = readLong();
    wrapper.lastAccessedTime = readLong();

    try
    {
      // Publishing the context first lets 'sessionContext' and 'sessionEJBObject' placeholders
      // inside the bean's state resolve to this session; finally clears it even if reading fails.
      this.sessionContext = context;
      context.attributes = (Hashtable) readObject();
      context.object = (SessionBean) readObject();
    }
    finally
    {
      this.sessionContext = null;
    }

    wrapper.setObject(context.object);
    context.object.ejbActivate();


    wrapper.addToInstances();
  }

  public void setContext(Context c) {
    context = c;
  }

  public void setHttpApplication(HttpApplication httpApp) {
    this.httpApp = httpApp;
  }

  public HttpApplication getHttpApplication() {
    return this.httpApp;
  }
}
