/*
 * Manages one EJB module's deployment within an application. It lazily builds and initializes the
 * module's EJBPackage and sets up class loaders and in-memory archive contexts for generated
 * wrapper classes and IIOP client jars. It creates and caches home objects, binds them into the
 * application's naming context, and resolves security roles. getPackage() is the hub that many
 * other methods call first, so the package and its deployment context exist before homes are
 * created or bound. Home creation, binding and unbinding all synchronize on the instances map,
 * which caches homes by bean name and local or remote flavour; message-driven homes are tracked in
 * a separate map.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.deployment.EJBModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Class that contains information about one EJB deployment for one application.
 */
public class EJBPackageDeployment {
  /**
   * Nullable; when null, application-level security roles and separate deployment contexts are
   * skipped in setRuntimeSecurityRoles and getPackage.
   */
  private EnterpriseArchive application;
  /**
   * Container given at construction; bindHomes reads verbosity and 2PC settings from this field
   * but binds into the context of the container passed as its argument.
   */
  private EJBContainer container;
  /**
   * Built by getPackage or getOrCreatePackage and dropped by flushCache; toString reads the field
   * directly, so it can print null.
   */
  private EJBPackage ejbPackage;
  // Cached runtime security roles, keyed by the list of role names.
  private Map runtimeRoles;

  // The default runtime role or null.
  protected RuntimeSecurityRole defaultRole;

  // Maps role names to runtime security roles.
  protected Map roleMappings;
  protected List friends;

  // deployed home instances.
  private Map instances = new HashMap();

  /**
   * May be null, in which case new packages stay unnamed; it must be non-null before
   * getClientJarContext or before getPackage runs with a separate deployment context.
   */
  protected EJBModule module;

  /**
   * When false, an InstantiationException from package initialization is swallowed in getPackage
   * and the partly initialized package is kept.
   */
  private boolean hasToExist;

  /**
   * Created on the first message-driven bean in bindHomes and keyed by bean name; unbindHomes
   * empties it.
   */
  private Map messageDrivenHomes;
  /**
   * Set by setJEMDeploymentNames and unbound from the application context in unbindHomes when
   * sampleJemBean is torn down.
   */
  private Collection jemNames; // JEM deployment names

  /**
   * Cache key for home instances: a bean name plus whether the local or the remote home is wanted.
   * hashCode uses only the name, so the local and remote homes of bean Cart share a hash bucket,
   * and equals tells them apart by the local flag.
   */
  public class HomeNameId {
    String ejbName;
    boolean local;

    public HomeNameId(String _ejbName, boolean _local) {
      ejbName = _ejbName;
      local = _local;
    }

    public int hashCode() {
      return ejbName.hashCode();
    }

    /**
     * A non-HomeNameId argument fails the cast and yields false instead of throwing; a null
     * argument passes the cast but fails on the field access and also ends in the catch.
     */
    public boolean equals(Object o2) {
      try {
        HomeNameId h2 = (HomeNameId) o2;
        return ejbName.equals(h2.ejbName) && local == h2.local;
      } catch (Exception e) {
        return false;
      }
    }
  }


  /**
   * Only stores references; no package is built and no class loader context is added until
   * getPackage or getEJBClassLoader is called.
   */
  public EJBPackageDeployment(EnterpriseArchive application,
                              EJBContainer container,
                              Context context,
                              EJBModule module,
                              ClassLoader parent,
                              List friends,
                              boolean hasToExist,
                              ContextClassLoader ejbClassLoader) {
    if (this.friends != null)
      throw new InternalError("Friends werent null");

    this.application = application;
    this.ejbClassLoader = ejbClassLoader;
    this.container = container;
    this.context = context;
    this.module = module;
    this.parent = parent;
    this.friends = friends;
    this.hasToExist = hasToExist;
  }

  public EJBModule getModule() {
    return module;
  }

  /**
   * Parent loader handed to each new EJBPackage; getPackage requires it to be non-null.
   */
  private ClassLoader parent;
  // The loader in which the EJB classes are defined.
  private ContextClassLoader ejbClassLoader;
  /**
   * Keeps the ejb-jar context from being added to ejbClassLoader more than once.
   */
  private boolean contextAdded;
  /**
   * Once set, this is the same object as ejbClassLoader with the wrapper class context added;
   * resetClassLoaders clears it so the next request adds the context again.
   */
  private ClassLoader wrapperClassLoader;

  // The context containing the ejb-jar.xml
  private Context context;

  /**
   * When set through setDeploymentContext or by getPackage, this overrides the package's own
   * deployment context and also decides the name chosen by getDeploymentCacheName.
   */
  private Context deploymentContext;

  // The classcontext containing wrapper classes
  private Context wrapperClassContext;

  /**
   * Adds the ejb-jar context on the first call only, so repeated calls return the same loader
   * without duplicating its search path.
   */
  public ClassLoader getEJBClassLoader() {
    if (context == null)
      throw new InternalError("Context was null");

    if (!contextAdded) {
      ejbClassLoader.addContext(context, context, null);
      contextAdded = true;
    }

    return ejbClassLoader;
  }

  /**
   * Only the loader reference is cleared; wrapperClassContext stays cached, so the next
   * getWrapperClassLoader adds that same context to the EJB loader again.
   */
  public void resetClassLoaders() {
    wrapperClassLoader = null;
  }

  /**
   * When the ejb-jar context itself is the deployment context, the cache entry is
   * orion-deployment.cache, otherwise deployment.cache.
   */
  private String getDeploymentCacheName() {
    return context == deploymentContext ?
           "orion-deployment.cache" : "deployment.cache";
  }

  /**
   * Builds the in-memory archive of generated wrapper classes once and keeps it in
   * wrapperClassContext, reading its bytes from the deployment context.
   */
  public Context getWrapperClassContext() throws InstantiationException {

    if (wrapperClassContext == null) {
      Context deploymentContext = getDeploymentContext();
      try {
        byte[] cache;

        // A missing entry is bound as an empty array and an entry of another type is replaced by
        // one, so the archive always starts from a byte array, possibly of length zero.
        try {
          cache = (byte[]) deploymentContext.lookup(getDeploymentCacheName());
        } catch (NameNotFoundException e) {
          cache = new byte[0];
          deploymentContext.bind(getDeploymentCacheName(), cache);
        } catch (ClassCastException e) {
          cache = new byte[0];
          deploymentContext.rebind(getDeploymentCacheName(), cache);
        }

        // The archive covers the whole array, from offset 0 to cache.length.
        wrapperClassContext = new MemoryArchiveContext(deploymentContext, getDeploymentCacheName(), cache, 0, cache.length, false);

      } catch (NamingException e) {
        // Naming and I/O failures both surface as InstantiationException, so callers handle a
        // single checked type.
        throw new InstantiationException("Unable to read deployment directory: " + e.getMessage());
      } catch (IOException e) {
        throw new InstantiationException("Unable to read deployment directory: " + e.getMessage());
      }
    }

    return wrapperClassContext;
  }

  /**
   * The result is the EJB loader itself with the wrapper context added, so bean classes and
   * generated wrappers resolve through one loader.
   */
  public ClassLoader getWrapperClassLoader() throws InstantiationException {
    if (wrapperClassLoader == null) {
      // The cast holds because getEJBClassLoader returns the ContextClassLoader given to the
      // constructor.
      ContextClassLoader loader = (ContextClassLoader) getEJBClassLoader();
      Context ctx = getWrapperClassContext();
      loader.addContext(ctx, ctx, null);
      wrapperClassLoader = loader;
    }

    return wrapperClassLoader;
  }

  // ---------------------------------------------------------------------------
  //
  // Bind / Unbind homes
  //
  // ---------------------------------------------------------------------------
  public void bindHomes(EJBContainer container) throws InstantiationException {
    // Walks every bean of the package while holding the instances lock, the same lock used by
    // getHomeInstance and unbindHomes, so homes are not created or unbound mid-binding. Exposable
    // beans with a remote name get a delayed binding under two names, and message-driven beans get
    // a MessageDrivenHome instead.
    if ( ApplicationServer.DEBUG )
      System.out.println(this + ".bindHomes(" + container + "): begin");
    synchronized (instances) {
      // Names are bound in the context of the container passed in, which may differ from the
      // container field.
      ApplicationContext context = container.getApplication().getContext();
      Iterator iterator = getPackage().getBeans().iterator();
      while (iterator.hasNext()) {
        BeanDescriptor descriptor = (BeanDescriptor) iterator.next();
        if (descriptor instanceof ExposableBeanDescriptor) {
          ExposableBeanDescriptor exposable = (ExposableBeanDescriptor) descriptor;

          // Only bind if a remote name is set..
          if (exposable.getRemoteName() != null) {
            try
            {
              // Binding a DelayedHomeBinding defers home creation; binding.getInstance() is called
              // below only for custom context bindings.
              DelayedHomeBinding binding = new DelayedHomeBinding(container, this, exposable.getName(), exposable.getLocation(), null, null, false);

              if (this.container.getApplication().getServer().getVerbosityLevel() >= 7)
                System.out.println("Binding EJB "+exposable.getDisplayName()+" to "+exposable.getLocation()+"...");

              // Example: package name orders.jar and location ejb/Order bind under
              // orders.jar_ejb/Order and ejb/Order, so the package-qualified name still reaches
              // this home if another module rebinds ejb/Order; rebind replaces any earlier object
              // under either name.
              String mangledLocation = getPackage().getName() + '_' + exposable.getLocation();

              context.rebind(mangledLocation, binding, 7);
              context.rebind(exposable.getLocation(), binding, 7);
              // Bind them the 2PC data as well
              context.rebind("2pc_classname", ((EnterpriseArchive) this.container.getApplication().getConfig()).getCommitClass());
              // Both 2PC names are rebound for every exposable bean with the same values from the
              // application config.
              context.rebind("2pc_properties", ((EnterpriseArchive) this.container.getApplication().getConfig()).getProperties());

              // Each context binding is a map: the <object-name> entry, if present, names the
              // binding, and every other entry becomes the InitialContext environment; without
              // <object-name> the bean location is used.
              if (!exposable.getContextBindings().isEmpty()) {
                Iterator bindings = exposable.getContextBindings().iterator();
                while (bindings.hasNext()) {
                  try {
                    Hashtable values = new Hashtable((Map) bindings.next());
                    String bindingName = (String) values.remove("<object-name>");
                    Context customContext = new InitialContext(values);
                    customContext.rebind(bindingName == null ? exposable.getLocation() : bindingName, (AbstractEJBHome) binding.getInstance());
                  } catch (NamingException e) {
                    // This is an InstantiationException, not a NamingException, so it passes
                    // through the outer catches unchanged.
                    throw new InstantiationException("Error binding EJBHome to custom <context-binding>: " + e);
                  }
                }
              }

              // Only beans that were actually bound are queued for initialization by the
              // container.
              container.initializationQueue.add(descriptor);
            } catch (NameAlreadyBoundException e) {
              // This catch must come before the NamingException one, because
              // NameAlreadyBoundException is its subclass.
              throw new InstantiationException("Illegal/occupied name for " + descriptor.getName() + ": " + e.getMessage());
            } catch (NamingException e) {
              throw new InstantiationException("Error binding home for "
                + descriptor.getName()
                + " to context: "
                + e.getMessage());
            }
          }
        } else if (descriptor instanceof MessageDrivenBeanDescriptor) {

          // Created lazily, so getMessageDrivenHome and unbindHomes must cope with null until the
          // first message-driven bean is seen.
          if (messageDrivenHomes == null)
            messageDrivenHomes = new HashMap();

          if ( ApplicationServer.DEBUG )
            System.out.println("  descriptor instanceof MessageDrivenBeanDescriptor");

          // Skipping names already present makes a repeated bindHomes call keep the existing homes
          // instead of replacing them.
          if (messageDrivenHomes.containsKey(descriptor.getName())) {
            continue;
          }

          // For a bean named sampleJemBean in any letter case, a true result from
          // purgeJEMMDB(false) skips creating its home.
          if (descriptor.getName().equalsIgnoreCase("sampleJemBean") &&
              ejbPackage.purgeJEMMDB(false)) {
            continue;
          }

          // Uses the container field and the ejbPackage field, which the getPackage call at the
          // start of the loop has already set.
          MessageDrivenHome home = new MessageDrivenHome(this.container, ejbPackage, (MessageDrivenBeanDescriptor) descriptor);
          messageDrivenHomes.put(descriptor.getName(), home);

          if (descriptor.getName().equals("sampleJemBean")) {
            if ( ApplicationServer.DEBUG )
              System.out.println(this + ".bindHomes: JEMMDB");
            // The home's JEM server extension is handed to the package, and
            // postInitializeJEMServer runs only when the package reports the JEM as still to be
            // deployed.
            ejbPackage.bindJEM(home.getJEMServerExtension());
            if (ejbPackage.jemTobeDeployed()) {
              if ( ApplicationServer.DEBUG )
                System.out.println(this + ".bindHomes: calling postInitializeJEMServer()");
              home.postInitializeJEMServer();
            }
          }
        }
      }
      // Runs once after all beans, with true, while the lock is still held.
      ejbPackage.purgeJEMMDB(true);
    }
    if ( ApplicationServer.DEBUG )
      System.out.println(this + ".bindHomes(" + container + "): end");
  }


  /**
   * Tears down in two passes: cached homes are persisted and unbound, then message-driven homes
   * are destroyed and removed.
   */
  public void unbindHomes(EJBContainer container) {
    if ( ApplicationServer.DEBUG )
      System.out.println(this + ".unbindHomes(): begin");
    synchronized (instances) {
      Context context = container.getApplication().getContext();
      Iterator iterator = instances.values().iterator();
      while (iterator.hasNext()) {
        AbstractEJBHome home = (AbstractEJBHome) iterator.next();

        if (home instanceof StatefulSessionEJBHome) {
          try {
            // Stateful homes write their sessions to the file taken from the bean's persistence
            // filename; a write failure is logged and teardown continues.
            container.storeSessions(((StatefulSessionEJBHome) home).storeFile, (StatefulSessionEJBHome) home);
          } catch (IOException e) {
            container.getApplication().log("Error persisting sessions", e);
          }
        }

        try {
          if ( ApplicationServer.DEBUG )
            System.out.println("Unbinding " + home.bindingPath);
          // Homes that were never bound have a null bindingPath; naming errors are ignored so one
          // failed unbind does not stop the rest.
          if (home.bindingPath != null)
            context.unbind(home.bindingPath);
        } catch (NamingException e) {
          // Ignore
        }
      }
      if ( messageDrivenHomes != null ) {
        iterator = messageDrivenHomes.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry) iterator.next();
          MessageDrivenHome home = (MessageDrivenHome) entry.getValue();
          MessageDrivenBeanDescriptor mdbD = home.getMessageDrivenBeanDescriptor();
          if (mdbD.getName().equals("sampleJemBean")) {
            // If setJEMDeploymentNames was never called, nothing extra is unbound.
            if (jemNames != null)
              ContextUtils.unbind(context, jemNames);
          }
          home.destroy();
          // Removing through the iterator empties the map, so a later bindHomes creates fresh
          // message-driven homes instead of skipping them as duplicates.
          iterator.remove();
        }
      }
    }
    if ( ApplicationServer.DEBUG )
      System.out.println(this + ".unbindHomes(): end");
  }

  /**
   * Returns the HashMap's live values view, not a copy, so it reflects homes added later.
   */
  public Collection getDeployedHomes() {
    return instances.values();
  }

  /**
   * Roles come from roleMappings, built by setRuntimeSecurityRoles; if that found no roles, every
   * name is rejected with IllegalArgumentException.
   */
  public boolean isCallerInRole(String roleName, AddressContainer addressContainer) {
    RuntimeSecurityRole role = roleMappings == null ? null : (RuntimeSecurityRole) roleMappings.get(roleName);
    if (role == null)
      throw new IllegalArgumentException("No such role: " + roleName);

    User user = ThreadState.getCurrentState().getUser();

    // With no authenticated user, the caller is in no role.
    if (user == null)
      return false;

    // Being NO_PERMISSIONS_USER means the call came from a context-setting method, where the check
    // is refused.
    if (user == ApplicationServer.NO_PERMISSIONS_USER)
      throw new IllegalStateException("Not allowed to call isCallerInRole(...) from within setEntityContext/setSessionContext methods, see the EJB 2.0 specification chapter 10.5.4");

    return role.impliesUser(user, addressContainer);
  }

  /**
   * Rebuilds roleMappings from the package's declared security roles, one runtime role per role
   * name.
   */
  public void setRuntimeSecurityRoles(EJBContainer container) throws InstantiationException, java.io.IOException {
    List roles = getPackage().getSecurityRoles();

    // With no declared roles, roleMappings becomes null and isCallerInRole rejects every role
    // name.
    if (roles.isEmpty()) {
      roleMappings = null;
      return;
    }

    roleMappings = new HashMap();

    // Create one runtime role per security role, preferring the application's definition.
    for (int i = 0; i < roles.size(); i++) {
      SecurityRole role = (SecurityRole) roles.get(i);

      // A role of the same name defined at application level replaces the module's definition; the
      // map key is the same name either way.
      if (application != null && application.getSecurityRole(role.getName()) != null) {
        role = application.getSecurityRole(role.getName());
      }

      // Each runtime role is built from a one-element set, so separate roles are never merged.
      HashSet roleSet = new HashSet();
      roleSet.add(role);

      roleMappings.put(role.getName(), container.getRuntimeSecurityRole(roleSet));
    }
  }

  // ---------------------------------------------------------------------------
  //
  // Flush caches etc
  //
  // ---------------------------------------------------------------------------
  public synchronized void flushCache() {
    // The wrapper loader is the shared EJB loader, so this flushes that loader's cache.
    if (wrapperClassLoader instanceof ContextClassLoader)
      ((ContextClassLoader) wrapperClassLoader).flushCache();

    // Dropping the package forces the next getPackage to build and initialize a new one; this
    // method and getPackage both synchronize on this object.
    ejbPackage = null;
  }

  /**
   * Clears the cached runtime roles so getRuntimeRole rebuilds them from current definitions;
   * roleMappings is left unchanged.
   */
  public void flushCachedInfo() {
    defaultRole = null;
    runtimeRoles = null;
  }
  // ---------------------------------------------------------------------------
  //
  // Security
  //
  // ---------------------------------------------------------------------------
  public EJBContainer getContainer() {
    return container;
  }

  /**
   * Resolves a list of role names into one runtime role and caches the result. The single name
   * <<default>> selects the package's default role, which is cached separately in defaultRole.
   */
  public RuntimeSecurityRole getRuntimeRole(String roleNames[]) throws RemoteException {
    if ((roleNames.length == 1) && roleNames[0].equals("<<default>>")) {
      if (defaultRole == null) {
        Set roles = new HashSet();

        try {
          // Package loading errors are rethrown as OrionRemoteException carrying the same message.
          roles.add(getPackage().getDefaultSecurityRole());
        } catch (InstantiationException e) {
          throw new OrionRemoteException(e.getMessage());
        }

        defaultRole = new RuntimeSecurityRole(container.getApplication().getUserManager(), roles);
      }

      return defaultRole;
    }

    // Store in map here.
    if (runtimeRoles == null)
      runtimeRoles = new HashMap();

    // The cache key is Arrays.asList(roleNames), and list equality compares elements in order, so
    // {admin, user} and {user, admin} are cached as two separate runtime roles.
    RuntimeSecurityRole role = (RuntimeSecurityRole) runtimeRoles.get(Arrays.asList(roleNames));

    // Check that it already exists.
    if (role != null)
      return role;

    Set roles = new HashSet();

    // Every name must exist in the package; one unknown name fails the whole request and nothing
    // is cached.
    for (int i = 0; i < roleNames.length; i++) {
      try {
        SecurityRole roleInfo = getPackage().getSecurityRole(roleNames[i]);

        if (roleInfo == null)
          throw new OrionRemoteException("No such role: " + roleNames[i]);

        roles.add(roleInfo);
      } catch (InstantiationException e) {
        throw new OrionRemoteException(e.getMessage());
      }
    }

    role = new RuntimeSecurityRole(container.getApplication().getUserManager(), roles);
    runtimeRoles.put(Arrays.asList(roleNames), role);

    return role;
  }

  public Context getContext() {
    return context;
  }

  /**
   * An explicitly set or previously looked-up deployment context wins; otherwise the package's own
   * context is used, which may build the package first.
   */
  public Context getDeploymentContext() throws InstantiationException {
    if (deploymentContext != null) {
      return deploymentContext;
    } else {
      return getPackage().getDeploymentContext();
    }
  }

  /**
   * If ejb-jar.xml is absent from the context, a fresh uninitialized package is returned, named
   * after the last segment of the module path; when the descriptor is present, the initialized
   * package from getPackage is returned.
   */
  public EJBPackage getOrCreatePackage() throws InstantiationException {
    if ( ApplicationServer.DEBUG )
      System.out.println("EJBPackageDeployment.getOrCreatePackage(): begin");
    if (context != null) {
      try {
        context.lookup("META-INF/ejb-jar.xml");
      } catch (NameNotFoundException e) {
        // This package is stored in ejbPackage without init(), so a later getPackage returns it as
        // it is.
        ejbPackage = new EJBPackage(container, context, null, parent, this, module == null ? false : module.isRemote());
        if (module != null) {
          String path = module.getPath();
          // Example: module path apps/orders-ejb.jar is cut to orders-ejb.jar; the platform
          // separator and the slash are each handled in turn.
          if (path.indexOf(File.separatorChar) >= 0)
            path = path.substring(path.lastIndexOf(File.separatorChar) + 1);
          if (path.indexOf('/') >= 0)
            path = path.substring(path.lastIndexOf('/') + 1);
          ejbPackage.setName(path);
        }
        if ( ApplicationServer.DEBUG )
          System.out.println("EJBPackageDeployment.getOrCreatePackage(): created a new EJBPackage:  end");
        return ejbPackage;
      } catch (NamingException e) {
        throw new InstantiationException("IO error: " + e.getMessage());
      }
    }
    if ( ApplicationServer.DEBUG )
      System.out.println("EJBPackageDeployment.getOrCreatePackage(): get existing EJBPackage:  end");
    return getPackage();
  }

  /**
   * Builds and initializes the package once, then returns the cached one until flushCache clears
   * it; synchronized so concurrent callers do not build two.
   */
  public synchronized EJBPackage getPackage() throws InstantiationException {
    if ( ApplicationServer.DEBUG )
      System.out.println("EJBPackageDeployment.getPackage(): begin");
    if (ejbPackage == null) {
      if (parent == null)
        throw new InternalError("Loader was null");

      ejbPackage = new EJBPackage(container, context, null, parent, this, module == null ? false : module.isRemote());
      if (module != null)
        ejbPackage.setName(module.getPath());

      // With separate deployment contexts, each module gets a subcontext of the application's
      // deployment context named after its path; module must be non-null here.
      if (application != null && application.isSeparateDeploymentContext()) {
        String path = module.getPath();

        // Example: deploy/orders-ejb/ loses its trailing slash and its leading directories, giving
        // orders-ejb. The > 0 tests leave a path whose only slash is at index 0 unchanged.
        if (path.endsWith("/") || path.endsWith(File.separator)) {
          path = path.substring(0, path.length() - 1);
        }

        if (path.indexOf('/') > 0)
          path = path.substring(path.lastIndexOf('/') + 1);

        if (path.indexOf(File.separatorChar) > 0)
          path = path.substring(path.lastIndexOf(File.separatorChar) + 1);

        // An existing subcontext is reused, and any naming failure during the lookup leads to
        // creating one; an existing entry that is not a context fails the cast.
        try {
          deploymentContext = (Context)
                              application.getDeploymentContext().lookup(path);
        } catch (NamingException e) {
          // Create the context.
          try {
            deploymentContext = application.getDeploymentContext().
                                createSubcontext(path);
          } catch (NamingException ne) {
            throw
                new InstantiationException("Error creating deployment directory: "
                                           + e.getMessage());
          }
        } catch (ClassCastException e) {
          // Already exists as a non-dir object.
          throw
              new InstantiationException("Error creating deployment directory, "
                                         + path
                                         + " was not a directory");
        }
      }

      // Only a deployment context found or created above, or one set earlier by
      // setDeploymentContext, is passed to the package.
      if (deploymentContext != null) {
        ejbPackage.setDeploymentContext(deploymentContext);
      }

      String deploymentFound = null;

      try {
        // init, initialize and initDeployment run in this order; the result of initDeployment is
        // only logged.
        ejbPackage.init();
        ejbPackage.initialize(container, null);
        deploymentFound = ejbPackage.initDeployment();
      } catch (InstantiationException e) {
        if ( ApplicationServer.DEBUG )
          System.out.println("  got InstantiationException--And hasToExist = " + hasToExist);
        // When hasToExist is false, a failed initialization is swallowed and the partly
        // initialized package is still cached and returned.
        if (hasToExist) {
          throw e;
        }
      } finally {
        if ( ApplicationServer.DEBUG )
          System.out.println("  deploymentFound = " + deploymentFound);

        if ( ApplicationServer.DEBUG )
          System.out.println("EJBPackageDeployment.getPackage(): end");
      }
    }
    return ejbPackage;
  }

  // ---------------------------------------------------------------------------
  //
  // Instances
  //
  // ---------------------------------------------------------------------------
  public DelayedHomeBinding getHomeReference(EJBContainer container, String name, boolean local) throws InstantiationException {
    // Returns a new, uncached DelayedHomeBinding; exposable beans get their declared name and
    // location, while unknown or message-driven names are passed on with a null location.
    synchronized (instances) {
      BeanDescriptor bean = getPackage().getBean(name);

      if (bean != null && bean instanceof ExposableBeanDescriptor) {
        return new DelayedHomeBinding(container, this,
                                      ((ExposableBeanDescriptor) bean).getName(),
                                      ((ExposableBeanDescriptor) bean).getLocation(),
                                      null,
                                      container.getApplication().getContext(),
                                      local);
      } else {
        return new DelayedHomeBinding(container, this, name, null, null, container.getApplication().getContext(), local);
      }
    }
  }

  /**
   * A request for a local home returns the home as found. For a remote request, a local home class
   * is swapped for its remote counterpart through its public no-argument __getRemoteHome method,
   * found by reflection.
   */
  public AbstractEJBHome getHomeInstance(EJBContainer container, String potentialName, boolean local, boolean byLocation) throws InstantiationException {
    AbstractEJBHome home = byLocation ? getHomeInstanceByLocation(container, potentialName, local) : getHomeInstance(container, potentialName, local);

    if (local)
      return home;

    if (home instanceof LocalEntityEJBHome ||
        home instanceof LocalDBEntityEJBHome ||
        home instanceof LocalStatefulSessionEJBHome ||
        home instanceof LocalStatelessSessionEJBHome) {
      try {
        Method method = home.getClass().getMethod("__getRemoteHome");
        home = (AbstractEJBHome) method.invoke(home);
      } catch (NoSuchMethodException e) {
        // A local home class without that method means the bean has no remote interface.
        throw new InvalidEJBAssemblyException("'" + potentialName + "' does not have a remote interface", null);
      } catch (IllegalAccessException e) {
        throw new InternalError("Unable to access remoe home creator");
      } catch (InvocationTargetException e) {
        throw new InternalError("Unable to access remoe home creator: " + e.getTargetException());
      }
    }

    return home;
  }

  /**
   * Maps a JNDI location to a bean name, so homes found by location and by name share one cache
   * entry.
   */
  public AbstractEJBHome getHomeInstanceByLocation(EJBContainer container, String potentialName, boolean local) throws InstantiationException {
    BeanDescriptor bean = getPackage().getBeanByLocation(potentialName);
    if (bean == null)
      throw new InstantiationException("No EJB found at location: '" + potentialName + "'");
    return getHomeInstance(container, bean.getName(), local);
  }

  /**
   * Creates each home at most once per bean name and flavour, under the instances lock, using the
   * wrapper class loader so that generated wrapper classes resolve.
   */
  public AbstractEJBHome getHomeInstance(EJBContainer container, String name, boolean local) throws InstantiationException {
    synchronized (instances) {
      AbstractEJBHome home = (AbstractEJBHome) instances.get(new HomeNameId(name, local));

      if (home != null)
        return home;

      ExposableBeanDescriptor bean;

      // A message-driven descriptor fails the cast to ExposableBeanDescriptor, which is reported
      // as an assembly error.
      try {
        bean = (ExposableBeanDescriptor) getPackage().getBean(name);

        if (bean == null)
          throw new InstantiationException("No such EJB: '" + name + "'");
      } catch (ClassCastException e) {
        throw new InvalidEJBAssemblyException("MessageDrivenBeans do not have exposable homes", null);
      }

      home = bean.createHomeInstance(container, getWrapperClassLoader(), local);
      home.isRemote = !local;

      // supportBoth_L_R records whether the other flavour also has a wrapper: a local home checks
      // for a remote home wrapper, and a remote home checks for a local one.
      if (local) {
        home.supportBoth_L_R = bean.getHomeWrapperClassName() != null;
      } else {
        home.supportBoth_L_R = bean.getLocalHomeWrapperClassName() != null;
      }

      // A stateful home takes its persistence file and replication type from the session
      // descriptor; unbindHomes later writes its sessions to that file.
      if (home instanceof StatefulSessionEJBHome) {
        ((StatefulSessionEJBHome) home).storeFile = ((SessionBeanDescriptor) bean).getPerstistenceFilename();
        ((StatefulSessionEJBHome) home).replicationType = ((SessionBeanDescriptor) bean).getReplicationType();
      }
      // The home is cached only after full setup, so a failure above leaves no entry and the next
      // call tries again.
      instances.put(new HomeNameId(name, local), home);

      return home;
    }
  }

  /**
   * Takes precedence over the package's context in getDeploymentContext and selects the name
   * returned by getDeploymentCacheName.
   */
  public void setDeploymentContext(Context context) {
    deploymentContext = context;
  }

  /**
   * Shows null for the package after flushCache until getPackage runs again.
   */
  public String toString() {
    return "EJB-deployment " + ejbPackage;
  }

  /**
   * Returns null before bindHomes has seen any message-driven bean, or for an unknown name.
   */
  public MessageDrivenHome getMessageDrivenHome(String ejbName) {
    if (messageDrivenHomes == null)
      return null;

    return (MessageDrivenHome) messageDrivenHomes.get(ejbName);
  }

  /**
   * Asks every message-driven home to drop unused cached entries; does nothing when there are
   * none.
   */
  public void timeoutMessageDrivenCaches() {
    if (messageDrivenHomes == null || messageDrivenHomes.isEmpty())
      return;

    Iterator iterator = messageDrivenHomes.values().iterator();
    while (iterator.hasNext()) {
      MessageDrivenHome home = (MessageDrivenHome) iterator.next();
      home.removeUnusedCache();
    }
  }

  /**
   * Matches sampleJemBean ignoring case, as the purge check in bindHomes does.
   */
  public boolean hasDeployedJEMMDB() {
    if (messageDrivenHomes == null || messageDrivenHomes.isEmpty()) {
      if ( ApplicationServer.DEBUG )
        System.out.println("EJBPackageDeployment: hasDeployedJEMMDB: false");
      return false;
    }
    Iterator iterator = messageDrivenHomes.values().iterator();
    while (iterator.hasNext()) {
      MessageDrivenHome mdbhome = (MessageDrivenHome) iterator.next();
      MessageDrivenBeanDescriptor descriptor = mdbhome.getMessageDrivenBeanDescriptor();
      if ( descriptor.getName().equalsIgnoreCase("sampleJemBean") ) {
        if ( ApplicationServer.DEBUG )
          System.out.println("EJBPackageDeployment: hasDeployedJEMMDB: true");
        return true;
      }
    }
    if ( ApplicationServer.DEBUG )
      System.out.println("EJBPackageDeployment: hasDeployedJEMMDB: false");
    return false;
  }

  public void setJEMDeploymentNames(Collection names) {
    jemNames = names;
  }


  /**
   * Follows the same lazy pattern as getWrapperClassContext, but for the module's IIOP client jar;
   * the built context is cached in clientJarContext.
   */
  public com.dorbevel.naming.archive.MemoryArchiveContext getClientJarContext()
      throws InstantiationException {

    if (this.clientJarContext != null) {
      return this.clientJarContext;
    }

    Context deploymentContext = getDeploymentContext();

    try {
      byte[] cache;

      try {
        cache = (byte[]) deploymentContext.lookup(getClientJarName());
      } catch (NameNotFoundException e) {
        cache = new byte[0];
        deploymentContext.bind(getClientJarName(), cache);
      } catch (ClassCastException e) {
        cache = new byte[0];
        deploymentContext.rebind(getClientJarName(), cache);
      }

      this.clientJarContext = new MemoryArchiveContext(deploymentContext,
                                                       getClientJarName(),
                                                       cache, 0, cache.length,
                                                       false);

    } catch (NamingException e) {
      throw new InstantiationException(
          "Unable to read deployment directory: " + e.getMessage());
    } catch (IOException e) {
      throw new InstantiationException(
          "Unable to read deployment directory: " + e.getMessage());
    }

    return this.clientJarContext;
  }

  /**
   * Example: module path orders-ejb.jar gives orders-ejb.jar_iiopClient.jar; the whole path is
   * used, not just its last segment.
   */
  private String getClientJarName() {
    return this.module.getPath() + "_iiopClient.jar";
  }

  private com.dorbevel.naming.archive.MemoryArchiveContext clientJarContext =
      null;
  /**
   * Application-wide client jar name, looked up directly in the application's deployment context,
   * unlike the per-module name from getClientJarName.
   */
  public final static String appClientJarName = "_iiopClient.jar";

  /**
   * Returns the Memory Archive Context corresponding to the deployed
   * _iiopClient.jar
   * @return MemoryArchiveContext
   */
  public com.dorbevel.naming.archive.MemoryArchiveContext getAppClientJarContext()
      throws InstantiationException{

    // Unlike getClientJarContext, this neither caches nor creates the entry: a missing jar raises
    // InstantiationException, and each call builds a new archive context.
    byte[] cache = null;

    try {
      cache = (byte[]) this.application.getDeploymentContext().lookup(this.
          appClientJarName);

      com.dorbevel.naming.archive.MemoryArchiveContext appClientJarContext =
          new com.dorbevel.naming.archive.MemoryArchiveContext(this.application.
          getDeploymentContext(), this.appClientJarName, cache, 0, cache.length,
          false);

      return appClientJarContext;
    } catch (javax.naming.NameNotFoundException e) {
      throw new InstantiationException("Unable to read deployment directory: "
                                       + e.getMessage());
    } catch (javax.naming.NamingException e) {
      throw new InstantiationException("Unable to read deployment directory: "
                                       + e.getMessage());
    } catch (java.io.IOException e) {
      throw new InstantiationException("Unable to read deployment directory: "
                                       + e.getMessage());
    }
  }

}
