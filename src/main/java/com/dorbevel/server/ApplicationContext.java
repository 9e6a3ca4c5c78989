package com.dorbevel.server;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.naming.MapContext;
import com.dorbevel.naming.SubContext;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.rmi.RMIContext;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * The JNDI tree of an application, with flat names ("jdbc/DefaultDS"). A name not bound here is
 * looked up in the application's RMI context (names bound by remote clients) and then in the
 * parent application's tree; java:comp/env names resolve in the environment of the component the
 * calling thread works for, and java:comp/UserTransaction is the server's transaction manager.
 * A DelayedBinding is resolved when it is looked up; a Context bound at a prefix of a name
 * resolves the rest of it.
 * <p>
 * Rebind modes (bits, as in the RMI context): 1 replicate, 2 permanent, 4 local. A binding whose
 * mode has 1 is also published in the RMI context, when the object can travel or is delayed (an
 * EJB home, mode 7).
 */
public class ApplicationContext
  extends MapContext
{
  protected Application application;
  protected RMIContext rmiContext;
  protected NamespaceAccessController accessController;

  public ApplicationContext(Application application)
  {
    super(null, Collections.synchronizedMap(new HashMap()), true, null);
    this.application = application;
  }

  public Application getApplication()
  {
    return application;
  }

  /**
   * The name of the parent application, whose remote names a remote client of this one sees too
   * (the global application's are in the server's default RMI context); null if there is none.
   */
  public String getParentName()
  {
    Application parent = application.getParent();

    return parent == null ? null : parent.getName();
  }

  public void setRMIContext(RMIContext rmiContext)
  {
    this.rmiContext = rmiContext;
  }

  /**
   * The global application gets the server's default RMI context, which is never set on it.
   */
  protected synchronized RMIContext getRMIContext()
  {
    ApplicationServer server = application.getServer();

    if (rmiContext == null && application.getParent() == null && server != null && server.getRMIServer() != null)
      rmiContext = server.getRMIServer().getContext(null, null, this, true, false);
    return rmiContext;
  }

  /**
   * Who may read and write which names through RMI: the application's namespace-access setting,
   * else its parent's; by default every user reads and the administrators group writes.
   */
  public synchronized NamespaceAccessController getNamespaceAccessController()
  {
    if (accessController == null)
    {
      NamespaceAccessController configured = application.config instanceof EnterpriseArchive
        ? ((EnterpriseArchive) application.config).getNamespaceAccessController() : null;

      if (configured == null && application.getParent() != null)
        return application.getParent().getContext().getNamespaceAccessController();

      if (configured == null)
      {
        SecurityRole writers = new SecurityRole("administrators");
        writers.addGroup("administrators");
        configured = new NamespaceAccessController();
        configured.getReadMap().put("/", new SecurityRole("users", true));
        configured.getWriteMap().put("/", writers);
        configured.setUserManager(application.getUserManager());
      }
      accessController = configured;
    }
    return accessController;
  }

  /**
   * A name under java:comp/resource as the application (or its parents) binds it; null if it is
   * not bound.
   */
  public static Object handleResourceLookup(Application application, String name)
  {
    if (application == null)
      return null;
    try
    {
      return application.getContext().lookup(name, false);
    }
    catch (NamingException e)
    {
      return null;
    }
  }

  public Object lookup(String name)
    throws NamingException
  {
    return lookup(name, true);
  }

  /**
   * @param useRMIContext whether names bound in the RMI contexts are looked up too; the RMI
   *                      context itself passes false
   */
  public Object lookup(String name, boolean useRMIContext)
    throws NamingException
  {
    if (name.length() == 0)
      return this;

    if (name.startsWith("java:comp/env") && (name.length() == 13 || name.charAt(13) == '/'))
    {
      Context environment = getEnvironmentContext();

      if (environment != null)
        return name.length() <= 14 ? environment : environment.lookup(name.substring(14));
    }

    Object object = getLocal(name);

    if (object == null && useRMIContext && getRMIContext() != null)
    {
      try
      {
        object = getRMIContext().lookupLocalObject(name);
      }
      catch (RemoteException e)
      {
        throw new NamingException("Error looking up " + name + ": " + e.getMessage());
      }
      if (RMIContext.CONTEXT_STRING.equals(object))
        object = new SubContext(this, name);
    }

    if (object == null && application.getParent() != null)
      return application.getParent().getContext().lookup(name, useRMIContext);

    if (object == null && name.equals("java:comp/UserTransaction") && application.getServer() != null)
      object = application.getServer().getTransactionManager();

    if (object == null)
      throw new NameNotFoundException(name + " not found in application " + application.getName());

    return object instanceof DelayedBinding ? ((DelayedBinding) object).getInstance() : object;
  }

  /**
   * The object bound here at name, or through a Context bound at a prefix of it, or a subcontext
   * when names below it are bound; null if none.
   */
  protected Object getLocal(String name)
    throws NamingException
  {
    Object object = bindings.get(name);

    if (object != null)
      return object;

    for (int i = name.lastIndexOf('/'); i > 0; i = name.lastIndexOf('/', i - 1))
    {
      Object prefix = bindings.get(name.substring(0, i));

      if (prefix instanceof Context)
        return ((Context) prefix).lookup(name.substring(i + 1));
    }

    synchronized (bindings)
    {
      for (Iterator i = bindings.keySet().iterator(); i.hasNext(); )
        if (i.next().toString().startsWith(name + "/"))
          return new SubContext(this, name);
    }
    return null;
  }

  /**
   * The java:comp/env context of the component the calling thread works for (a bean home, a web
   * application, an application client: each offers getEnvironmentContext()); null if there is
   * none.
   */
  protected Context getEnvironmentContext()
    throws NamingException
  {
    ContextContainer container = ThreadState.getCurrentState().getContextContainer();

    if (container == null || container == application)
      return null;
    try
    {
      return (Context) container.getClass().getMethod("getEnvironmentContext").invoke(container);
    }
    catch (NoSuchMethodException e)
    {
      return null;
    }
    catch (IllegalAccessException e)
    {
      return null;
    }
    catch (InvocationTargetException e)
    {
      if (e.getTargetException() instanceof NamingException)
        throw (NamingException) e.getTargetException();
      throw new NamingException("Error creating the environment of " + container + ": " + e.getTargetException());
    }
  }

  public void bind(String name, Object object)
    throws NamingException
  {
    if (bindings.get(name) != null)
      throw new NameAlreadyBoundException(name);
    rebind(name, object, 3);
  }

  public void rebind(String name, Object object)
    throws NamingException
  {
    rebind(name, object, 3);
  }

  public void rebind(String name, Object object, int mode)
    throws NamingException
  {
    if (name.length() == 0)
      throw new InvalidNameException("Empty name");

    bindings.put(name, object);

    if ((mode & 1) != 0 && (object instanceof Remote || object instanceof Serializable || object instanceof DelayedBinding)
        && getRMIContext() != null)
      getRMIContext().rebind(name, object, mode);
  }

  /**
   * A name that is not bound here is unbound from the RMI context, where remote lookups move
   * what they find. A published name stays there until it is bound again, so remote clients keep
   * finding it while the application is redeployed.
   */
  public void unbind(String name)
    throws NamingException
  {
    if (bindings.remove(name) == null && getRMIContext() != null)
      getRMIContext().unbind(name);
  }

  /**
   * The names bound here now.
   */
  Set getNames()
  {
    synchronized (bindings)
    {
      return new HashSet(bindings.keySet());
    }
  }

  /**
   * Whether name is bound here to object.
   */
  boolean binds(String name, Object object)
  {
    return object != null && bindings.get(name) == object;
  }

  /**
   * Unbinds name here if it is bound to object, or to anything when object is null.
   */
  void remove(String name, Object object)
  {
    synchronized (bindings)
    {
      if (object == null || bindings.get(name) == object)
        bindings.remove(name);
    }
  }

  /**
   * Forgets all names, when the application is destroyed.
   */
  void clear()
  {
    bindings.clear();
    accessController = null;
  }

  public String toString()
  {
    return "[Application context " + application.getName() + "]";
  }
}
