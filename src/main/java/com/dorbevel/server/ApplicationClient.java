package com.dorbevel.server;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.security.User;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.ClientModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;

import javax.naming.Context;
import javax.naming.InvalidNameException;

import oracle.j2ee.util.ContextClassLoaderAction;
import oracle.j2ee.util.RestrictedContextClassLoaderAction;

/**
 * This class represents a client-side j2ee application.
 */
public class ApplicationClient implements Runnable, ContextContainer
{
  protected ApplicationClientThreadGroup group;
  protected ClientModule module;
  protected Application application;
  protected ApplicationClientArchive archive;
  protected ContextClassLoader classLoader;
  protected Method mainMethod;
  protected Context environmentContext;
  protected User user;
  protected Class mainClass;
  protected Service service;

  /**
   * For use within this class only (optimization so we dont have to call classForName all the time)
   */
  static Class stringArrayClass;

  static Class serviceClass;


  /**
   * Constructor
   *
   * @param module           the client module
   * @param application      the application this client belongs to
   * @param archive          the app-client.xml for this client
   * @param user             the user this client belongs to
   * @param extLoader        the external classloader
   */
  public ApplicationClient(ClientModule module, Application application, ApplicationClientArchive archive,
    User user, ClassLoader extLoader)
    throws InstantiationException
  {
    this.archive = archive;
    this.module = module;
    this.application = application;
    this.user = user;

    // The class loader sees only this client archive's naming context. Both branches below get
    // this single-element array.
    Context[] contexts = new Context[] {archive.getContext()};

    if (this.application.isSecure())
    {
      // Secure applications get a restricted loader that is also given
      // ApplicationServer.RESTRICTED_ORION_PACKAGES. Creation runs inside doPrivileged, so it has
      // this class's permissions rather than the caller's.
      classLoader = (ContextClassLoader) AccessController.doPrivileged (new RestrictedContextClassLoaderAction (extLoader, contexts, null, null, ApplicationServer.RESTRICTED_ORION_PACKAGES));
    }
    else
    {
      classLoader = (ContextClassLoader) AccessController.doPrivileged (new ContextClassLoaderAction (extLoader, contexts, null, null));
    }

    String mainClassName = classLoader.getMainClassName();

    try
    {
      // Passing true runs the main class's static initializers here, during construction, through
      // the client class loader.
      mainClass = Class.forName(mainClassName, true, classLoader);

      if (mainClass == null)
        throw new InstantiationException("Main-Class '" + mainClassName + "' not found");

      try
      {
		 // The String[] class is looked up once by its binary name and then cached in a static
		 // field shared by all clients.
		 mainMethod = mainClass.getMethod("main", (stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass));
      }
      catch (NoSuchMethodException e)
      {
      	// Without a main method, construction ends here. environmentContext stays null and run()
      	// does nothing.
      	if (service == null)
        {
         	System.err.println("main-class '" + mainClass + "' does not have a public static void main(String[] args) method");
	        return;
        }
      }

      // The JNDI environment is built only once main has been found. Any resource failure comes
      // out of the constructor as InstantiationException.
      this.environmentContext = ApplicationClientContext.createContext(
        archive.getDisplayName(),
        new ApplicationResourceFinder(application),
        application.getContext(),
        archive.getEnvironmentEntries(),
        archive.getResourceReferences(),
        archive.getResourceEnvironmentReferences(),
        archive.getEJBReferences());
    }
    catch (ClassNotFoundException e)
    {
      // A missing main class is only reported on stderr. The object is still constructed, with
      // mainMethod null, so run() is a no-op.
      System.err.println("main-class '" + mainClassName + "' not found");
      return;
    }
  }


  /**
   * interface Runnable
   */
  public void run()
  {
    if (this.mainMethod != null)
    {
      // Wait for application to be ready...

      while (! this.application.isInitialized() && ! this.application.isDestroyed())
      {
        try { Thread.sleep (10L); } catch (InterruptedException e) { }
      }

      // If the application was destroyed while we waited, main never runs.
      if (this.application.isDestroyed())
        return;

      ThreadGroup group = Thread.currentThread().getThreadGroup();

      try
      {
        // main is static, so the target is null. The String[] is wrapped in Object[] so that it is
        // passed as one argument and not spread over the parameters.
        mainMethod.invoke(null, new Object[] { module.getArguments() });
      }
      catch (IllegalAccessException e)
      {
        application.log (module.getPath() + ": Could not access main method");
      }
      catch (InvocationTargetException e)
      {
        // Exceptions thrown by main are unwrapped and logged against the module path; they do not
        // leave this thread.
        application.log(module.getPath() + ": Application error", e.getTargetException());
      }
    }
  }


  /**
   * get the application this client belongs to.
   *
   * @return the application
   */
  public Application getApplication()
  {
    return application;
  }


  /**
   * get the jndi environment context for this client
   *
   * @return the current environment context
   */
  public Context getEnvironmentContext()
  {
    return environmentContext;
  }


  /**
   * Starts the client, executing a new thread that runs the main method.
   *
   * @exception InstantiationException if the naming context cannot be set up
   */
  public void start()
    throws InstantiationException
  {
    // Threads started by the client inherit this group, which is how getCurrentClient finds this
    // object from any of them.
    this.group = new ApplicationClientThreadGroup (Thread.currentThread().getThreadGroup(), archive.getDisplayName(), this);

    String displayName;

    if (this.archive.getDisplayName() != null)
      displayName = this.archive.getDisplayName();
    else
      displayName = this.module.getPath();

    ApplicationServerThread mainThread = new ApplicationServerThread (null, this, displayName, group);

    try
    {
      // The naming context must be registered for the group before the thread starts, so lookups
      // made from main can see it.
      ApplicationClientInitialContextFactory.setContext (group, new ApplicationClientContext (application.getContext(), getEnvironmentContext()));
    }
    catch (InvalidNameException e)
    {
      throw new InstantiationException ("Naming Error: " + e.getMessage());
    }

    mainThread.start();
  }


  /**
   * Destroys the client, interrupting all threads.
   */
  public void destroy()
  {
    // Nothing was started, or the client was already destroyed.
    if (group == null)
      return;

    try
    {
      // activeCount is only an estimate. enumerate drops threads that do not fit and leaves unused
      // slots null, hence the null check.
      Thread[] threads = new Thread [group.activeCount()];
      group.enumerate (threads);

      for (int i = 0; i < threads.length; i++)
        if (threads[i] != null)
          threads[i].interrupt();
    }
    finally
    {
      // The group is cleared even if an interrupt throws, so later calls to destroy or stop do
      // nothing.
      group = null;
    }
  }


  /**
   * get the user running this client
   *
   * @return the user running this client
   */
  public User getUser()
  {
    return user;
  }


  /**
   * get the client being run in the current thread.
   * This method will return NULL if this class is
   * not called from within the client appserver.
   *
   * @return the current client being run in this application
   */
  public static ApplicationClient getCurrentClient()
  {
    // Walks from the current thread's group up through its parents, so threads in nested groups
    // still find their client.
    ThreadGroup group = Thread.currentThread().getThreadGroup();
    while (group != null)
    {
      if (group instanceof ApplicationClientThreadGroup)
        return ((ApplicationClientThreadGroup) group).getApplicationClient();
      group = group.getParent();
    }
    return null;
  }


  /**
   * Get the classloader of this client.
   *
   * @return the classloader
   */
  public ClassLoader getClassLoader()
  {
    return classLoader;
  }


  /**
   * Stop an application client - actually interrupt all threads.
   *
   */
  public void stop()
  {
    if (group == null)
      return;

    // Same as destroy, but the group is kept, so stop can be called again.
    Thread[] threads = new Thread [group.activeCount()];
    group.enumerate (threads);

    for (int i = 0; i < threads.length; i++)
      if (threads[i] != null)
        threads[i].interrupt();
  }


  protected Service createServiceInstance()
    throws InstantiationException
  {
    Method method = null;

    try
    {
      // Any failure here, including a missing method, just leaves method null.
      method = mainClass.getMethod("createService", new Class[0]);
    }
    catch (Throwable t) { }

    // The createService factory is used only if it is public and static and returns exactly
    // Service. Otherwise the main class itself is instantiated with its no-arg constructor, if it
    // implements Service.
    if (method != null && Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && method.getReturnType() == (serviceClass == null ? (serviceClass = classForName("com.dorbevel.server.Service")) : serviceClass))
    {
      try
      {
        this.service = (Service) method.invoke(null);
      }
      catch (InvocationTargetException e)
      {
        throw new InstantiationException ("Error in createService method: " + e.getTargetException());
      }
      catch (IllegalAccessException e)
      {
        throw new InstantiationException ("Error instantiating service class '" + mainClass.getName() + "', cannot access it: " + e.getMessage());
      }
    }
    else if ((serviceClass == null ? (serviceClass = classForName("com.dorbevel.server.Service")) : serviceClass).isAssignableFrom (mainClass))
    {
      try
      {
        this.service = (Service) mainClass.newInstance();
      }
      catch (java.lang.InstantiationException e)
      {
        throw new InstantiationException ("Error instantiating service class '" + mainClass.getName() + "': " + e.getMessage());
      }
      catch (IllegalAccessException e)
      {
        throw new InstantiationException ("Error instantiating service class '" + mainClass.getName() + "', cannot access it: " + e.getMessage());
      }
    }
    // The created service is stored in the service field, not returned.
    return null;
  }


  /**
   * get the assembly context for this client
   *
   * @return the assembly context
   */
  public javax.naming.Context getAssemblyContext()
  {
    return archive.getContext();
  }


  /**
   * Slimmed down classForName method which satisfies the needs of this class
   */
  static Class classForName(String str)
  {
    try
    {
      return Class.forName(str);
    }
    catch (ClassNotFoundException e)
    {
      // A missing class becomes an Error, since this is only used for JDK and server classes.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
