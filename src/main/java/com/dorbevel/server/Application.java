package com.dorbevel.server;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.ClientModule;
import com.dorbevel.server.deployment.EJBModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.http.HttpApplicationConfigContext;
import com.dorbevel.server.http.HttpApplicationReference;
import com.dorbevel.server.http.XMLHttpApplicationConfigContext;
import com.dorbevel.sql.OrionPooledDataSource;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.LoggingDestroyable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

import oracle.dms.instrument.NounIntf;
import oracle.j2ee.util.ContextClassLoaderAction;
import oracle.j2ee.util.RestrictedContextClassLoaderAction;
import oracle.j2ee.util.SetContextClassLoaderAction;
import oracle.j2ee.util.URLClassLoaderAction;

/**
 * One deployed enterprise application: its naming context, data sources, user manager, class
 * loaders, EJB container, web modules and application clients. The global application has no
 * parent; every other application sees the names and classes of its parent.
 * <p>
 * Class loaders: the library loader (the application's library paths) has the parent
 * application's beans loader, or the server's library loader, as its parent; the beans loader
 * holds the EJB modules on top of it.
 */
public class Application
  extends Server
  implements ContextContainer
{
  private static NounIntf j2eeNoun;

  protected ApplicationServer server;
  protected Application parent;
  protected List children = new ArrayList();
  protected boolean secure;
  protected ApplicationConfig config;
  protected ApplicationContext context;
  protected ClassLoader libraryClassLoader;
  protected ContextClassLoader beansClassLoader;
  protected ApplicationContextClassLoader contextClassLoader;
  protected EJBContainer ejbContainer;
  protected List clients = new ArrayList();
  /**
   * Web module name to its configuration, built on demand.
   */
  protected Map webApplicationConfigs = new HashMap();
  protected boolean removeWebModuleTempDir;
  /**
   * Location of a DataSourceConfig to the config, and to the sources it made (by location).
   */
  protected Map dataSourceConfigs = new LinkedHashMap();
  protected Map dataSources = new HashMap();
  /**
   * The task manager that runs the pools' idle-connection check.
   */
  protected Object dataSourceTaskManager;
  /**
   * The names the deployment of the modules bound, unbound again at the next deployment.
   */
  protected Set deployedNames = Collections.EMPTY_SET;
  /**
   * Module files (File) to their time at deployment, for checkForComponentUpdates.
   */
  protected Map moduleFiles = new HashMap();
  protected Map protectionDomains = new HashMap();
  protected Object deployedJEMApplication;
  protected volatile boolean initialized;
  protected volatile boolean destroyed;

  /**
   * @param parent the parent application, null for the global application
   * @param owner unused
   */
  public Application(ApplicationServer server, Application parent, boolean secure, Object owner)
  {
    this.server = server;
    this.parent = parent;
    this.secure = secure;
    this.context = new ApplicationContext(this);

    if (parent != null)
      synchronized (parent.children)
      {
        parent.children.add(this);
      }
  }

  public static synchronized NounIntf getJ2eeNoun()
  {
    if (j2eeNoun == null && ApplicationServer.DMS_GATE && ApplicationServer.nounFactory() != null)
      j2eeNoun = ApplicationServer.nounFactory().create(null, "oc4j", "oc4j");
    return j2eeNoun;
  }

  public String getName()
  {
    return config == null ? null : config.getName();
  }

  public Application getParent()
  {
    return parent;
  }

  public void removeChild(Application child)
  {
    synchronized (children)
    {
      children.remove(child);
    }
  }

  public ApplicationServer getServer()
  {
    return server;
  }

  public ApplicationConfig getConfig()
  {
    return config;
  }

  public ApplicationContext getContext()
  {
    return context;
  }

  public Application getApplication()
  {
    return this;
  }

  public Context getAssemblyContext()
  {
    return config == null ? null : config.getContext();
  }

  public boolean isSecure()
  {
    return secure;
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public boolean isDestroyed()
  {
    return destroyed;
  }

  public EJBContainer getEJBContainer()
  {
    return ejbContainer;
  }

  public Object getDeployedJEMApplication()
  {
    return deployedJEMApplication;
  }

  public void setDeployedJEMApplication(Object application)
  {
    deployedJEMApplication = application;
  }

  /**
   * The managers of the user-manager settings, chained on the application's principals, or the
   * parent application's user manager.
   */
  public UserManager getUserManager()
  {
    if (userManager != null)
      return userManager;
    if (config != null && config.getUserManager() != null)
      return config.getUserManager();
    return parent == null ? null : parent.getUserManager();
  }

  public Principal getCallerPrincipal()
  {
    User user = ThreadState.getCurrentState().getUser();

    if (user == null && getUserManager() != null)
      user = getUserManager().getAnonymousUser();
    return user;
  }

  public ClassLoader getLibraryClassLoader()
  {
    if (libraryClassLoader != null)
      return libraryClassLoader;
    if (parent != null)
      return parent.getBeansClassLoader();
    return server != null && server.getLibraryClassLoader() != null ? server.getLibraryClassLoader() : getClass().getClassLoader();
  }

  public ClassLoader getBeansClassLoader()
  {
    return beansClassLoader == null ? getLibraryClassLoader() : beansClassLoader;
  }

  protected synchronized ApplicationContextClassLoader getContextClassLoader()
  {
    if (contextClassLoader == null)
      contextClassLoader = new ApplicationContextClassLoader(this);
    return contextClassLoader;
  }

  protected Class getDynamicClass(String name)
    throws ClassNotFoundException
  {
    return Class.forName(name, true, getLibraryClassLoader());
  }

  public synchronized ProtectionDomain getProtectionDomain(URL url)
  {
    String key = String.valueOf(url);
    ProtectionDomain domain = (ProtectionDomain) protectionDomains.get(key);

    if (domain == null)
    {
      domain = new ProtectionDomain(new CodeSource(url, (Certificate[]) null), null, null, null);
      protectionDomains.put(key, domain);
    }
    return domain;
  }

  /**
   * The content of a file of the application (a module jar, say) for a client whose copy is from
   * lastModified: null if that copy is current or there is no such file.
   */
  public byte[] getJar(String path, long lastModified)
  {
    Context archive = getAssemblyContext();

    if (archive == null)
      return null;
    try
    {
      if (archive instanceof LastModifiedContainer
          && ServerComponent.getLastModified((LastModifiedContainer) archive, path) <= lastModified)
        return null;

      ByteString content = ContextUtils.lookupString(new Context[] { archive }, path);
      byte[] data = new byte[content.length];
      System.arraycopy(content.data, content.offset, data, 0, content.length);
      return data;
    }
    catch (NamingException e)
    {
      return null;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public void setConfig(ApplicationConfig config)
    throws InstantiationException
  {
    setConfig(config, null);
  }

  /**
   * Deploys the application: its class loaders and user manager, mail sessions, data sources (the
   * server hands the global application its own), EJB modules and application clients. The web
   * modules are read when the web container asks for them (initHttp reads them at once).
   *
   * @param installation told of the progress when an administrator deploys the application
   */
  public synchronized void setConfig(ApplicationConfig config, ApplicationInstallation installation)
    throws InstantiationException
  {
    if (config == null)
      throw new InstantiationException("No configuration given for the application");
    if (destroyed)
      throw new InstantiationException("Application " + config.getName() + " was destroyed");

    initialized = false;
    undeploy();
    this.config = config;
    super.setConfig(config);
    context.accessController = null;
    flushWebAppConfigs();

    ThreadState state = ThreadState.getCurrentState();
    ContextContainer oldContainer = state.contextContainer;
    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    state.contextContainer = this;
    Set before = null;

    try
    {
      EnterpriseArchive archive = config instanceof EnterpriseArchive ? (EnterpriseArchive) config : null;

      initClassLoaders(archive);
      AccessController.doPrivileged(new SetContextClassLoaderAction(Thread.currentThread(), getContextClassLoader()));
      config.initDynamicLoggers(libraryClassLoader, false, false, null);

      // Without principals of its own (its config then answers with its parent's), the parent's chain of user managers.
      userManager = parent == null || config.getUserManager() != parent.config.getUserManager() ? config.getUserManager() : parent.getUserManager();
      initUserManagers();

      if (parent != null && archive != null)
        initDataSources(archive.getDataSourceConfigs());

      before = context.getNames();

      setMailSessions(config.getMailSessions());
      ejbContainer = new EJBContainer(this);
      if (archive != null)
      {
        deployEJBModules(archive, installation);
        deployClientModules(archive, installation);
      }

      initialized = true;

      for (int i = 0; i < clients.size(); i++)
        if (((ApplicationClient) clients.get(i)).module.isAutoStart())
          ((ApplicationClient) clients.get(i)).start();
    }
    finally
    {
      if (before != null)
      {
        deployedNames = context.getNames();
        deployedNames.removeAll(before);
      }
      state.contextContainer = oldContainer;
      AccessController.doPrivileged(new SetContextClassLoaderAction(Thread.currentThread(), oldLoader));
    }
  }

  protected void initClassLoaders(EnterpriseArchive archive)
  {
    libraryClassLoader = null;
    beansClassLoader = null;

    ClassLoader parentLoader = getLibraryClassLoader();
    URL[] urls = archive == null ? null : archive.getLibraryURLs();

    libraryClassLoader = urls == null || urls.length == 0
      ? parentLoader : (ClassLoader) AccessController.doPrivileged(new URLClassLoaderAction(urls, parentLoader));
    beansClassLoader = (ContextClassLoader) AccessController.doPrivileged(secure
      ? new RestrictedContextClassLoaderAction(libraryClassLoader, null, null, null, ApplicationServer.RESTRICTED_ORION_PACKAGES)
      : new ContextClassLoaderAction(libraryClassLoader, null, null, null));
  }

  /**
   * Tells the deploying administrator; a false answer cancels the deployment.
   */
  protected void report(ErrorHandler handler, String message)
    throws InstantiationException
  {
    try
    {
      if (handler != null && !handler.handleEvent(message, 0))
        throw new InstantiationException("Deployment of " + getName() + " cancelled");
    }
    catch (RemoteException e)
    {
    }
  }

  /**
   * The content of a module: a directory or archive at path within the application.
   */
  protected Context getModuleContext(String path)
    throws InstantiationException
  {
    if (config.getContext() == null)
      throw new InstantiationException("Application " + getName() + " has no content for module " + path);
    try
    {
      return ContextUtils.getContext(config.getContext(), path, true);
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Module " + path + " of " + getName() + " not found: " + e.getMessage());
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error reading module " + path + " of " + getName() + ": " + e.getMessage());
    }
  }

  /**
   * Remembers the time of a module's file (or, for a directory, of its descriptor), so that a
   * change to it makes the application count as updated.
   */
  protected void watch(String path, String descriptor)
  {
    File file = config.getContext() == null ? null : ServerComponent.getFile(config.getContext(), path);

    if (file != null && file.isDirectory())
      file = new File(file, descriptor);
    if (file != null && file.exists())
      moduleFiles.put(file, Long.valueOf(file.lastModified()));
  }

  protected void deployEJBModules(EnterpriseArchive archive, ErrorHandler handler)
    throws InstantiationException
  {
    for (Iterator i = archive.getEJBModules().iterator(); i.hasNext(); )
    {
      EJBModule module = (EJBModule) i.next();
      report(handler, "Deploying EJB module " + module.getPath() + " of " + getName());

      EJBPackageDeployment deployment = new EJBPackageDeployment(archive, ejbContainer, getModuleContext(module.getPath()),
                                                                 module, beansClassLoader, null, true, beansClassLoader);
      try
      {
        deployment.getPackage();
        deployment.setRuntimeSecurityRoles(ejbContainer);
      }
      catch (IOException e)
      {
        throw new InstantiationException("Error deploying " + module.getPath() + " of " + getName() + ": " + e.getMessage());
      }
      deployment.bindHomes(ejbContainer);

      synchronized (ejbContainer)
      {
        ejbContainer.installedPackages.add(deployment);
      }
      watch(module.getPath(), "META-INF/ejb-jar.xml");
    }
  }

  protected void deployClientModules(EnterpriseArchive archive, ErrorHandler handler)
    throws InstantiationException
  {
    for (Iterator i = archive.getClientModules().iterator(); i.hasNext(); )
    {
      ClientModule module = (ClientModule) i.next();
      report(handler, "Deploying application client " + module.getPath() + " of " + getName());

      ApplicationClientArchive clientArchive = new ApplicationClientArchive(config, getModuleContext(module.getPath()));
      try
      {
        if (config.isSeparateDeploymentContext())
        {
          String name = module.getPath().endsWith("/") ? module.getPath().substring(0, module.getPath().length() - 1) : module.getPath();
          clientArchive.setDeploymentURL(ConfigUtils.getURL(config.getDeploymentURL(), name.substring(name.lastIndexOf('/') + 1) + "/"));
        }
        clientArchive.init();
        clientArchive.deployAndInit();
      }
      catch (IOException e)
      {
        throw new InstantiationException("Error deploying application client " + module.getPath() + " of " + getName() + ": " + e.getMessage());
      }

      User user = module.getUser() == null || getUserManager() == null ? null : getUserManager().getUser(module.getUser());
      if (user == null && getUserManager() != null)
        user = getUserManager().getAnonymousUser();

      clients.add(new ApplicationClient(module, this, clientArchive, user, getBeansClassLoader()));
      watch(module.getPath(), "META-INF/application-client.xml");
    }
  }

  /**
   * Stops the clients and unbinds what the modules bound.
   */
  protected void undeploy()
  {
    for (int i = 0; i < clients.size(); i++)
      ((ApplicationClient) clients.get(i)).destroy();
    clients.clear();

    if (ejbContainer != null)
    {
      List deployments;
      synchronized (ejbContainer)
      {
        deployments = new ArrayList(ejbContainer.installedPackages);
      }
      for (int i = 0; i < deployments.size(); i++)
        ((EJBPackageDeployment) deployments.get(i)).unbindHomes(ejbContainer);
      ejbContainer.destroy();
      ejbContainer = null;
    }

    for (Iterator i = deployedNames.iterator(); i.hasNext(); )
      context.remove((String) i.next(), null);
    deployedNames = Collections.EMPTY_SET;
    moduleFiles.clear();
  }

  /**
   * Binds the sources of each DataSourceConfig at their locations. A configuration replaces the
   * one with the same location; its sources are kept while it is unchanged and they are still
   * bound, else the old ones are closed and new ones made.
   */
  public synchronized void initDataSources(List configs)
    throws InstantiationException
  {
    for (Iterator i = configs.iterator(); i.hasNext(); )
    {
      DataSourceConfig dataSourceConfig = (DataSourceConfig) i.next();
      String location = dataSourceConfig.getLocation();
      DataSourceConfig old = (DataSourceConfig) dataSourceConfigs.get(location);
      Map sources = (Map) dataSources.get(location);

      if (old == null || !old.toString().equals(dataSourceConfig.toString()) || !context.binds(location, sources.get(location)))
      {
        if (sources != null)
          destroyDataSources(Collections.singleton(sources));
        sources = dataSourceConfig.createDataSources(getLibraryClassLoader());
        dataSources.put(location, sources);
      }
      dataSourceConfigs.put(location, dataSourceConfig);

      for (Iterator j = sources.entrySet().iterator(); j.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) j.next();
        try
        {
          context.rebind((String) entry.getKey(), entry.getValue(), 4);
        }
        catch (NamingException e)
        {
          throw new InstantiationException("Error binding data source " + entry.getKey() + ": " + e.getMessage());
        }
      }
    }

    if (server != null && server.getTaskManager() != null && dataSourceTaskManager != server.getTaskManager())
    {
      dataSourceTaskManager = server.getTaskManager();
      server.getTaskManager().addTask(new Runnable()
      {
        public void run()
        {
          for (Iterator i = destroyed ? Collections.EMPTY_LIST.iterator() : getPooledDataSources().iterator(); i.hasNext(); )
            ((OrionPooledDataSource) i.next()).run();
        }
      }, 1000);
    }
  }

  /**
   * The pools among the data sources, each once, to close their idle connections periodically.
   */
  protected synchronized Collection getPooledDataSources()
  {
    Map pools = new IdentityHashMap();

    for (Iterator i = dataSources.values().iterator(); i.hasNext(); )
      for (Iterator j = ((Map) i.next()).values().iterator(); j.hasNext(); )
      {
        Object source = j.next();
        if (source instanceof OrionPooledDataSource)
          pools.put(source, source);
      }
    return pools.values();
  }

  /**
   * Unbinds and closes the sources in the given location maps, unless a location is bound to
   * something else by now.
   */
  protected void destroyDataSources(Collection sourceMaps)
  {
    Map closed = new IdentityHashMap();

    for (Iterator i = sourceMaps.iterator(); i.hasNext(); )
      for (Iterator j = ((Map) i.next()).entrySet().iterator(); j.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) j.next();

        context.remove((String) entry.getKey(), entry.getValue());
        if (entry.getValue() instanceof LoggingDestroyable && closed.put(entry.getValue(), entry) == null)
          ((LoggingDestroyable) entry.getValue()).destroy(logger);
      }
  }

  /**
   * The data source configuration with the given location (of any kind), here or in a parent
   * application; null if there is none.
   */
  protected DataSourceConfig getDataSourceConfig(String location)
  {
    for (Application application = this; application != null; application = application.parent)
      for (Iterator i = application.dataSourceConfigs.values().iterator(); i.hasNext(); )
      {
        DataSourceConfig dataSourceConfig = (DataSourceConfig) i.next();

        if (location.equals(dataSourceConfig.getLocation()) || location.equals(dataSourceConfig.getEJBLocation())
            || location.equals(dataSourceConfig.getPooledLocation()) || location.equals(dataSourceConfig.getXALocation()))
          return dataSourceConfig;
      }
    return null;
  }

  /**
   * Where the source for container-managed persistence over the named data source is bound (its
   * ejb-location). Without a name, the first data source that has one.
   */
  public String getProperCMTSourceName(String name)
    throws InstantiationException
  {
    if (name == null)
    {
      for (Application application = this; application != null; application = application.parent)
        for (Iterator i = application.dataSourceConfigs.values().iterator(); i.hasNext(); )
        {
          DataSourceConfig dataSourceConfig = (DataSourceConfig) i.next();
          if (dataSourceConfig.getEJBLocation() != null)
            return dataSourceConfig.getEJBLocation();
        }
      throw new InstantiationException("No data source with an ejb-location for the entity beans of " + getName());
    }

    DataSourceConfig dataSourceConfig = getDataSourceConfig(name);

    if (dataSourceConfig == null)
      return name;
    if (dataSourceConfig.getEJBLocation() == null)
      throw new InstantiationException("Data source " + name + " has no ejb-location for container-managed persistence");
    return dataSourceConfig.getEJBLocation();
  }

  /**
   * The database-schema the configuration of the named data source names.
   */
  public DatabaseSchema getDatabaseSchema(String dataSourceName)
    throws InstantiationException
  {
    DataSourceConfig dataSourceConfig = dataSourceName == null ? null : getDataSourceConfig(dataSourceName);

    if (dataSourceConfig == null || dataSourceConfig.getSchema() == null)
      throw new InstantiationException("No database-schema is configured for data source " + dataSourceName);
    if (!(server.getConfig() instanceof XMLApplicationServerConfig))
      throw new InstantiationException("The server configuration reads no database-schema files");
    return ((XMLApplicationServerConfig) server.getConfig()).getDatabaseSchema(dataSourceConfig.getSchema());
  }

  public void setMailSessions(List sessions)
    throws InstantiationException
  {
    for (Iterator i = sessions.iterator(); i.hasNext(); )
    {
      MailSessionInfo info = (MailSessionInfo) i.next();
      try
      {
        context.rebind(info.getLocation(), info.getSession(), 4);
      }
      catch (NamingException e)
      {
        throw new InstantiationException("Error binding mail session " + info.getLocation() + ": " + e.getMessage());
      }
    }
  }

  /**
   * The configuration of a web module of this application, by its name; null if there is no such
   * module. Its configuration inherits the server's global web-app configuration.
   */
  public HttpApplicationConfigContext getWebAppConfig(String name)
    throws InstantiationException
  {
    synchronized (webApplicationConfigs)
    {
      HttpApplicationConfigContext webConfig = (HttpApplicationConfigContext) webApplicationConfigs.get(name);
      String path = config instanceof EnterpriseArchive ? (String) ((EnterpriseArchive) config).getWebModules().get(name) : null;

      if (webConfig == null && path != null)
      {
        try
        {
          webConfig = new XMLHttpApplicationConfigContext((EnterpriseArchive) config, name, new URL(config.getDirectoryURLString()), path,
                                                          server.getConfig().getDefaultHttpApplicationConfig(), null, null, -1L,
                                                          false, false);
        }
        catch (IOException e)
        {
          throw new InstantiationException("Invalid location of " + getName() + ": " + e.getMessage());
        }
        webApplicationConfigs.put(name, webConfig);
      }
      return webConfig;
    }
  }

  /**
   * Reads the configurations of the web modules, after removing the directories their archives
   * were unpacked to when the application's archive changed (setRemoveWebModuleTempDir).
   */
  public void initHttp()
    throws InstantiationException
  {
    if (!(config instanceof EnterpriseArchive))
      return;

    Map modules = ((EnterpriseArchive) config).getWebModules();

    if (removeWebModuleTempDir)
    {
      removeWebModuleTempDir = false;
      for (Iterator i = modules.values().iterator(); i.hasNext(); )
      {
        String path = (String) i.next();
        File war = config.getContext() == null ? null : ServerComponent.getFile(config.getContext(), path);

        if (war != null && war.isFile() && war.getName().endsWith(".war"))
          delete(new File(war.getPath().substring(0, war.getPath().length() - 4)));
      }
    }

    flushWebAppConfigs();
    for (Iterator i = modules.keySet().iterator(); i.hasNext(); )
      getWebAppConfig((String) i.next()).getConfiguration();
  }

  private static void delete(File file)
  {
    File[] files = file.listFiles();

    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
    file.delete();
  }

  public void setRemoveWebModuleTempDir()
  {
    removeWebModuleTempDir = true;
  }

  public void flushWebAppConfigs()
  {
    synchronized (webApplicationConfigs)
    {
      webApplicationConfigs.clear();
    }
  }

  /**
   * Makes the application count as updated when a module file changed since its deployment.
   */
  public synchronized void checkForComponentUpdates()
  {
    for (Iterator i = moduleFiles.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();

      if (((File) entry.getKey()).lastModified() != ((Long) entry.getValue()).longValue())
      {
        config.invalidate();
        return;
      }
    }
  }

  public void flushCache()
  {
    if (beansClassLoader != null)
      beansClassLoader.flushCache();

    EJBContainer container = ejbContainer;
    if (container != null)
      synchronized (container)
      {
        for (Iterator i = container.installedPackages.iterator(); i.hasNext(); )
          ((EJBPackageDeployment) i.next()).flushCachedInfo();
      }
    flushWebAppConfigs();
  }

  public synchronized void destroy(String reason)
  {
    if (destroyed)
      return;
    destroyed = true;
    initialized = false;

    undeploy();
    destroyDataSources(dataSources.values());
    dataSources.clear();
    dataSourceConfigs.clear();
    flushWebAppConfigs();

    if (server != null && server.getHttpServer() != null && getName() != null)
      server.getHttpServer().invalidateHttpApplications(new HttpApplicationReference(getName(), null));
    if (parent != null)
      parent.removeChild(this);

    context.clear();
    super.destroy(reason);
  }

  /**
   * Events go to the application's log and, when it has no log file of its own, to the server's.
   */
  public void log(LogEvent event)
  {
    if (logger != null)
      logger.log(event);
    if ((logger == null || config.getLogPaths().isEmpty()) && server != null)
      server.log(new LogEvent(getName() + ": " + event.getMessage(), event.getThrowable()));
  }

  public void log(String message)
  {
    log(new LogEvent(message));
  }

  public void log(String message, Throwable throwable)
  {
    log(new LogEvent(message, throwable));
  }

  public String toString()
  {
    return "Application " + getName();
  }
}
