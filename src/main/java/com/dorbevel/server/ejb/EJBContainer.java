package com.dorbevel.server.ejb;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.Application;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.SessionBean;
import javax.jms.JMSException;

/**
 * The EJB container of one application: its deployed EJB packages, the homes created so far, and
 * the housekeeping (EJBTask) that times out sessions and pooled instances.
 */
public class EJBContainer
{
  /**
   * Tells the other servers of a cluster that an entity changed.
   */
  public interface ClusterService
  {
    public void flushEJB(String homePath, Object primaryKey) throws JMSException;
  }

  public Application application;
  public List homes = Collections.synchronizedList(new ArrayList());
  public List installedPackages = new ArrayList();
  /**
   * The beans whose homes were bound, in the order of binding.
   */
  public List initializationQueue = Collections.synchronizedList(new ArrayList());
  public ClusterService clusterService;
  /**
   * The packages (EJBPackage) whose wrappers are being generated, before they are installed.
   */
  public List compilingPackages = Collections.synchronizedList(new ArrayList());
  private Map homeBindings = new HashMap();
  private Map runtimeRoles = new HashMap();

  public EJBContainer(Application application)
  {
    this.application = application;
    if (application.getServer() != null && application.getServer().getTaskManager() != null)
      application.getServer().getTaskManager().addTask(new EJBTask(this), 1000);
  }

  public Application getApplication()
  {
    return application;
  }

  /**
   * The application's archive configuration, or null for an application without one.
   */
  public EnterpriseArchive getConfig()
  {
    return application.getConfig() instanceof EnterpriseArchive ? (EnterpriseArchive) application.getConfig() : null;
  }

  public ClassLoader getBeansClassLoader()
  {
    return application.getBeansClassLoader();
  }

  public void addHome(AbstractEJBHome home)
  {
    synchronized (homes)
    {
      if (!homes.contains(home))
        homes.add(home);
    }
  }

  /**
   * The binding of the home of the bean at location path in one of the packages, or null if no
   * package has a bean there.
   */
  public DelayedHomeBinding getHome(String path, boolean local)
    throws InstantiationException
  {
    String key = (local ? "local:" : "remote:") + path;
    List packages;
    synchronized (this)
    {
      packages = new ArrayList(installedPackages);
    }
    synchronized (homeBindings)
    {
      DelayedHomeBinding binding = (DelayedHomeBinding) homeBindings.get(key);
      for (int i = 0; binding == null && i < packages.size(); i++)
      {
        EJBPackageDeployment deployment = (EJBPackageDeployment) packages.get(i);
        BeanDescriptor bean = deployment.getPackage().getBeanByLocation(path);
        if (bean instanceof ExposableBeanDescriptor)
          homeBindings.put(key, binding = deployment.getHomeReference(this, bean.getName(), local));
      }
      return binding;
    }
  }

  /**
   * The bean at a location in the packages being compiled or installed, or null.
   */
  public BeanDescriptor getBeanByLocation(String location)
  {
    List packages = new ArrayList(compilingPackages);
    synchronized (this)
    {
      for (int i = 0; i < installedPackages.size(); i++)
      {
        try
        {
          packages.add(((EJBPackageDeployment) installedPackages.get(i)).getPackage());
        }
        catch (InstantiationException e)
        {
        }
      }
    }
    for (int i = 0; i < packages.size(); i++)
    {
      BeanDescriptor bean = packages.get(i) == null ? null : ((EJBPackage) packages.get(i)).getBeanByLocation(location);
      if (bean != null)
        return bean;
    }
    return null;
  }

  public synchronized RuntimeSecurityRole getRuntimeSecurityRole(Set roles)
  {
    RuntimeSecurityRole role = (RuntimeSecurityRole) runtimeRoles.get(roles);
    if (role == null)
      runtimeRoles.put(new HashSet(roles), role = new RuntimeSecurityRole(application.getUserManager(), roles));
    return role;
  }

  /**
   * The file sessions of a home are stored in: name, relative to the application's deployment
   * directory; a local home's file gets the suffix ".local".
   */
  protected File getStoreFile(String name, AbstractEJBHome home)
  {
    File file = new File(name + (home.__isLocal() ? ".local" : ""));
    if (!file.isAbsolute() && application.getConfig() != null)
    {
      File directory = null;
      try
      {
        directory = ContextUtils.getFile(application.getConfig().getDeploymentContext(), false);
      }
      catch (InstantiationException e)
      {
      }
      if (directory != null)
        file = new File(directory, file.getPath());
    }
    return file;
  }

  /**
   * Passivates the sessions of a stateful home and writes them to storeFile, each as its id,
   * checksum and the length of its serialized form (as EJBInputStream.readSession reads it). A
   * session that cannot be passivated or serialized is dropped.
   */
  public void storeSessions(String storeFile, StatefulSessionEJBHome home)
    throws IOException
  {
    if (storeFile == null)
      return;
    List sessions;
    synchronized (home.instances)
    {
      sessions = new ArrayList(home.instances.values());
    }
    File file = getStoreFile(storeFile, home);
    if (sessions.isEmpty())
    {
      file.delete();
      return;
    }
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();

    ThreadState state = ThreadState.getCurrentState();
    ContextContainer previous = state.contextContainer;
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    try
    {
      state.contextContainer = home;
      for (int i = 0; i < sessions.size(); i++)
      {
        StatefulSessionEJBObject wrapper = (StatefulSessionEJBObject) sessions.get(i);
        if (wrapper.invalidated)
          continue;
        try
        {
          SessionBean bean = wrapper.passivate();
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          EJBOutputStream sessionOut = new EJBOutputStream(bytes);
          sessionOut.writeUTF(wrapper.user == null ? "" : wrapper.user.getName());
          sessionOut.writeLong(wrapper.creationTime);
          sessionOut.writeLong(wrapper.lastAccessedTime);
          sessionOut.sessionContext = wrapper.context;
          sessionOut.writeObject(wrapper.context.attributes);
          sessionOut.writeObject(bean);
          sessionOut.close();
          out.writeLong(wrapper.id);
          out.writeLong(wrapper.checksum);
          out.writeInt(bytes.size());
          bytes.writeTo(out);
        }
        catch (Exception e)
        {
          home.log("Error storing session " + wrapper.id, e);
        }
      }
    }
    finally
    {
      state.contextContainer = previous;
      out.close();
    }
  }

  /**
   * Reads back into a new stateful home the sessions storeSessions wrote for it, then deletes the
   * file.
   */
  public void restoreCache(ExposableBeanDescriptor bean, AbstractEJBHome home)
  {
    if (!(home instanceof StatefulSessionEJBHome) || ((StatefulSessionEJBHome) home).storeFile == null)
      return;
    StatefulSessionEJBHome sessionHome = (StatefulSessionEJBHome) home;
    File file = getStoreFile(sessionHome.storeFile, home);
    if (!file.exists())
      return;

    ThreadState state = ThreadState.getCurrentState();
    ContextContainer previous = state.contextContainer;
    try
    {
      state.contextContainer = home;
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
      try
      {
        while (true)
        {
          long id;
          try
          {
            id = in.readLong();
          }
          catch (EOFException e)
          {
            break;
          }
          long checksum = in.readLong();
          byte[] data = new byte[in.readInt()];
          in.readFully(data);
          try
          {
            new EJBInputStream(new ByteArrayInputStream(data), home).readSession(sessionHome, id, checksum);
          }
          catch (Exception e)
          {
            home.log("Error restoring session " + id + " of " + bean.getName(), e);
          }
        }
      }
      finally
      {
        in.close();
      }
      file.delete();
    }
    catch (IOException e)
    {
      home.log("Error reading the stored sessions of " + bean.getName() + " from " + file, e);
    }
    finally
    {
      state.contextContainer = previous;
    }
  }

  /**
   * Drops the pooled and cached instances of all homes.
   */
  public void destroy()
  {
    List all;
    synchronized (homes)
    {
      all = new ArrayList(homes);
      homes.clear();
    }
    for (int i = 0; i < all.size(); i++)
    {
      try
      {
        ((AbstractEJBHome) all.get(i)).removeUnusedCache(true);
      }
      catch (Throwable t)
      {
        application.log("Error freeing the instances of " + ((AbstractEJBHome) all.get(i)).getBeanName(), t);
      }
    }
    synchronized (homeBindings)
    {
      homeBindings.clear();
    }
    synchronized (this)
    {
      installedPackages.clear();
    }
    initializationQueue.clear();
  }
}
