package com.dorbevel.server.ejb;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.oracle.iiop.server.IIOPUtil;
import com.oracle.iiop.server.POAProtocolMgr;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.SystemException;

import oracle.dms.instrument.NounIntf;

/**
 * Base of all generated homes. It carries what the container sets up (descriptor, package,
 * transaction manager, environment, run-as identity) and what the generated code calls: the
 * security check (getCallers), the transaction manager and the DMS nouns.
 */
public abstract class AbstractEJBHome
  implements ContextContainer
{
  public String bindingPath;
  public String appName;
  public String ejbJarName;
  public String beanName;
  public boolean isRemote;
  public boolean supportBoth_L_R;
  public boolean inSetContext;
  public boolean inAfterCompletion;
  public boolean containerManagedTransactions = true;
  public boolean inEjbCreate;
  public long cacheCheckInterval = 60000L;
  public long lastCacheCheck;
  public EJBContainer container;
  public EJBPackageDeployment ejbPackage;
  public ApplicationServerTransactionManager transactionManager;
  /**
   * The container a thread has while a setXXXContext method runs (the caller then is
   * ApplicationServer.NO_PERMISSIONS_USER).
   */
  public ContextContainer setContextContextContainer = this;
  public DorbevelEJBMetaData metaData;
  protected BeanDescriptor beanDescriptor;
  protected Map roleMappingsByName;
  protected Context environmentContext;
  protected User runAsUser;

  private static Map beanTypeNouns = new HashMap();

  public void setBeanDescriptor(BeanDescriptor descriptor)
  {
    this.beanDescriptor = descriptor;
    if (beanName == null)
      beanName = descriptor.getName();
    if (descriptor.getPackage() != null)
      ejbJarName = descriptor.getPackage().getName();
  }

  public BeanDescriptor getBeanDescriptor()
  {
    return beanDescriptor;
  }

  public void setContainer(EJBContainer container, EJBPackageDeployment ejbPackage, Map roleMappingsByName)
  {
    this.container = container;
    this.ejbPackage = ejbPackage;
    this.roleMappingsByName = roleMappingsByName;
    if (container != null && container.getApplication() != null)
      appName = container.getApplication().getName();
  }

  public void setContainerManagedTransactions(boolean containerManagedTransactions)
  {
    this.containerManagedTransactions = containerManagedTransactions;
  }

  public void setTransactionManager(ApplicationServerTransactionManager transactionManager)
  {
    this.transactionManager = transactionManager;
  }

  public ApplicationServerTransactionManager getTransactionManager()
  {
    return transactionManager;
  }

  public void setMetaData(DorbevelEJBMetaData metaData)
  {
    this.metaData = metaData;
  }

  public String getBindingPath()
  {
    return bindingPath;
  }

  public void setBindingPath(String bindingPath)
  {
    this.bindingPath = bindingPath;
  }

  /**
   * Sets the java:comp/env context of the bean.
   */
  public void setContext(Context context)
  {
    this.environmentContext = context;
  }

  public Context getEnvironmentContext()
  {
    return environmentContext;
  }

  public void setRunAsUser(User user)
  {
    this.runAsUser = user;
  }

  /**
   * The identity a method of a bean with a run-as role runs with: the role, shielding the
   * physical caller, marked with the wrapper that took it on.
   */
  public User getRunAsUser(User caller, Object wrapper)
  {
    if (!(runAsUser instanceof RoleUser))
      return runAsUser;
    if (caller instanceof RoleUser && ((RoleUser) caller).getShieldedUser() != null)
      caller = ((RoleUser) caller).getShieldedUser();
    return new RoleUser(((RoleUser) runAsUser).getRole(), caller, wrapper);
  }

  /**
   * The runtime role holding the users allowed to call a method with the named roles.
   */
  public RuntimeSecurityRole getCallers(String[] roleNames)
  {
    try
    {
      return ejbPackage.getRuntimeRole(roleNames);
    }
    catch (RemoteException e)
    {
      throw new EJBException(e.getMessage());
    }
  }

  /**
   * A role name used by the bean is mapped through its security-role-ref to the role it links
   * to.
   */
  public boolean isCallerInRole(String role, AddressContainer addressContainer)
  {
    Object link = roleMappingsByName == null ? null : roleMappingsByName.get(role);
    return ejbPackage.isCallerInRole(link instanceof String ? (String) link : role, addressContainer);
  }

  /**
   * With IIOP on, a remote home is exported, so that getProtocolMgr().getStub finds its tie.
   */
  public void registerWithPOA()
  {
    if (IIOPUtil.isIIOPEnabled() && this instanceof Remote)
    {
      try
      {
        PortableRemoteObject.exportObject((Remote) this);
      }
      catch (RemoteException e)
      {
        log("Error exporting " + beanName + " over IIOP", e);
      }
    }
  }

  /**
   * The home of the bean at a location of this application (for the generated code of EJB
   * reference fields).
   */
  public AbstractEJBHome getHome(String location, boolean local)
  {
    try
    {
      DelayedHomeBinding binding = container.getHome(location, local);
      if (binding == null)
        throw new EJBException("No EJB at location '" + location + "'");
      return (AbstractEJBHome) binding.getInstance();
    }
    catch (InstantiationException e)
    {
      throw new EJBException("Error finding the EJB at location '" + location + "': " + e.getMessage());
    }
    catch (NamingException e)
    {
      throw new EJBException("Error finding the EJB at location '" + location + "': " + e.getMessage());
    }
  }

  public POAProtocolMgr getProtocolMgr()
  {
    return IIOPUtil.getProtocolManager();
  }

  public HomeHandle getHomeHandle()
  {
    return new DorbevelHomeHandle(bindingPath, (EJBHome) this);
  }

  /**
   * Creates a wrapper of this home's view for a context that has a wrapper of the other view.
   * Generated homes with create methods override it.
   */
  public AbstractEJBObject newCreate(AbstractEJBContext context, User user)
  {
    return null;
  }

  /**
   * Fills in the other view (local for a remote home, remote for a local one) of a context: the
   * home of that view and a wrapper of it for the context's bean.
   */
  public void getTheOtherLRWrappers(AbstractEJBContext context)
  {
    if (!supportBoth_L_R || container == null)
      return;
    try
    {
      DelayedHomeBinding binding = container.getHome(bindingPath, isRemote);
      AbstractEJBHome other = binding == null ? null : (AbstractEJBHome) binding.getInstance();
      if (other == null)
        return;
      User user = ThreadState.getCurrentState().getUser();
      AbstractEJBObject wrapper = null;
      if (isRemote)
      {
        context.localHome = other;
        if (context.remoteWrapper != null && context.localWrapper == null)
          wrapper = context.localWrapper = other.newCreate(context, user);
      }
      else
      {
        context.remoteHome = other;
        if (context.localWrapper != null && context.remoteWrapper == null)
          wrapper = context.remoteWrapper = other.newCreate(context, user);
      }
      if (wrapper instanceof StatefulSessionEJBObject)
        ((StatefulSessionEJBObject) wrapper).addToInstances();
    }
    catch (Exception e)
    {
      log("Error creating the " + (isRemote ? "local" : "remote") + " view of " + beanName, e);
    }
  }

  /**
   * Drops cached instances that were unused for their timeout (all of them with all set).
   */
  public void removeUnusedCache(boolean all)
  {
  }

  public Application getApplication()
  {
    return container == null ? null : container.getApplication();
  }

  public Context getAssemblyContext()
  {
    return ejbPackage == null ? null : ejbPackage.getContext();
  }

  public String getAppName()
  {
    return appName;
  }

  public String getEjbJarName()
  {
    return ejbJarName;
  }

  public String getBeanName()
  {
    return beanName;
  }

  public boolean __isLocal()
  {
    return !(this instanceof EJBHome);
  }

  /**
   * The locking mode of an entity bean (3 is read-only), 0 for other beans.
   */
  public int getLockingMode()
  {
    return beanDescriptor instanceof EntityBeanDescriptor ? ((EntityBeanDescriptor) beanDescriptor).getLockingMode() : 0;
  }

  public void setRollbackOnly(ApplicationServerTransaction transaction, String message, Throwable t)
  {
    try
    {
      transaction.setRollbackOnly(message, t);
    }
    catch (SystemException e)
    {
      log(e);
    }
  }

  public void log(String message, Throwable t)
  {
    Application application = getApplication();
    if (application != null)
      application.log(beanName + ": " + message, t);
    else
    {
      System.err.println(beanName + ": " + message);
      if (t != null)
        t.printStackTrace();
    }
  }

  public void log(Throwable t)
  {
    log("Error in " + beanName, t);
  }

  public void debug(String message)
  {
    if (ApplicationServer.DEBUG)
      System.out.println(getClass().getName() + ": " + message);
  }

  /**
   * The DMS noun of a bean (below its application and ejb module), made once per bean and type;
   * null while DMS is off.
   */
  public static NounIntf getTheBeanTypeNoun(String app, String jar, String bean, String type)
  {
    if (!ApplicationServer.DMS_GATE || ApplicationServer.nounFactory() == null)
      return null;
    String key = app + '/' + jar + '/' + bean + '/' + type;
    synchronized (beanTypeNouns)
    {
      NounIntf noun = (NounIntf) beanTypeNouns.get(key);
      if (noun == null)
      {
        NounIntf appNoun = (NounIntf) beanTypeNouns.get(app);
        if (appNoun == null)
          beanTypeNouns.put(app, appNoun = ApplicationServer.nounFactory().create(Application.getJ2eeNoun(), app, "J2EEApplication"));
        NounIntf jarNoun = (NounIntf) beanTypeNouns.get(app + '/' + jar);
        if (jarNoun == null)
          beanTypeNouns.put(app + '/' + jar, jarNoun = ApplicationServer.nounFactory().create(appNoun, jar, "EJBModule"));
        beanTypeNouns.put(key, noun = ApplicationServer.nounFactory().create(jarNoun, bean, "oc4j_ejb_" + type + "_bean"));
      }
      return noun;
    }
  }
}
