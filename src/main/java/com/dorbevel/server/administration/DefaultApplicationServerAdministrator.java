/*
 * Wraps an ApplicationServer so it can be administered remotely. Shutdown and restart run on new
 * threads through ApplicationServerShutdownHandler, so the calling method returns at once.
 * Applications, the HTTP, JMS and RMI servers are handed out inside their own administrator
 * wrappers, with null when a sub-server is absent. Statistics are read while holding the server's
 * monitor. Both deploy paths hold the static iASDeploymentTransactionMutex_, the same lock that
 * guards the transaction count kept by beginIASDeploymentTransaction and
 * endIASDeploymentTransaction, and both end by calling System.gc repeatedly.
 */
package com.dorbevel.server.administration;

import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerShutdownHandler;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.administration.DefaultHttpServerAdministrator;
import com.dorbevel.server.http.administration.HttpServerAdministrator;
import com.dorbevel.server.jms.JMSServer;
import com.dorbevel.server.jms.administration.DefaultJMSServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.server.rmi.administration.DefaultRMIServerAdministrator;
import com.dorbevel.server.rmi.administration.RMIServerAdministrator;
import com.dorbevel.util.ErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *
 * Default implementation for remotely administering an application server.
 *
 */

public class DefaultApplicationServerAdministrator
  extends DefaultServerAdministrator
  implements ApplicationServerAdministrator
{
protected ApplicationServer server;
  /**
   * Count of open iAS deployment transactions. It is static, so every instance shares it. Writes
   * happen under iASDeploymentTransactionMutex_, and volatile lets isIASDeploymentTransaction read
   * it without taking the lock.
   */
  private static volatile int iASDeploymentTransactionRefCount_ = 0;
  /**
   * Public lock guarding the count and both deploy variants, so a deployment cannot overlap a
   * begin or end call. When the count drops to zero, endIASDeploymentTransaction wakes every
   * thread waiting on this object.
   */
  public static Object iASDeploymentTransactionMutex_ = new Object();


  public DefaultApplicationServerAdministrator(ApplicationServer server)
  {
    super(server);
    this.server = server;
  }

  /**
   * Builds an audit message from the calling thread's ThreadState before handing off: the user
   * name or "<unknown administrator>", then " from <ip> (<host>)" if an address is known, then ",
   * " and the caller's text if one was given.
   */
  public void shutdown(String message, boolean force)
  {
    User user = ThreadState.getCurrentState().getUser();
    InetAddress address = ThreadState.getCurrentState().getAddressContainer() == null? null: ThreadState.getCurrentState().getAddressContainer().getInetAddress();
    message = "Shutdown executed by " +
      (user == null? "<unknown administrator>": user.getName()) +
      (address == null? "": " from " + address.getHostAddress() + " (" + address.getHostName() + ")") +
      (message == null? "": ", " + message);
    System.out.println("Shutting down...");
    // The second handler argument is false here and true in restart, and force is passed through
    // unchanged; running on a separate thread lets this remote call return before the server
    // stops.
    Thread t = new Thread(new ApplicationServerShutdownHandler(server, false, force, message));
    // Maximum priority asks the scheduler to run the shutdown ahead of normal-priority threads.
    t.setPriority(Thread.MAX_PRIORITY);
    t.start();
  }

  public void restart(String message)
  {
    User user = ThreadState.getCurrentState().getUser();
    InetAddress address = ThreadState.getCurrentState().getAddressContainer() == null? null: ThreadState.getCurrentState().getAddressContainer().getInetAddress();
    // Composes the message exactly as shutdown does, including the same prefix.
    message = "Shutdown executed by " +
      (user == null? "<unknown administrator>": user.getName()) +
      (address == null? "": " from " + address.getHostAddress() + " (" + address.getHostName() + ")") +
      (message == null? "": ", " + message);
    System.out.println("Restarting... ");
    // A restart is never forced and its thread keeps the default priority.
    Thread thread = new Thread(new ApplicationServerShutdownHandler(server, true, false, message));
    thread.start();
  }

  public HttpServerAdministrator getHttpServerAdministrator()
    throws RemoteException
  {
    if (server.getHttpServer() != null)
    {
      // A new wrapper is created on every call; null means the server has no HTTP server.
      return new DefaultHttpServerAdministrator(server.getHttpServer());
    }

    return null;
  }


  /**
   * Returns a new map with the same keys, where Application values are wrapped in
   * DefaultApplicationAdministrator and any other value is copied unchanged.
   */
  public Map getApplications(ErrorHandler errorHandler)
    throws InstantiationException
  {
    Map apps = server.getApplications(errorHandler);
    Map ret = new HashMap();
    Iterator it = apps.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry)it.next();
      Object value = entry.getValue();

      if (value instanceof Application)
        ret.put(entry.getKey(), new DefaultApplicationAdministrator((Application)value));
      else
        ret.put(entry.getKey(), value);
    }

    return ret;
  }

  public ApplicationAdministrator getDefaultApplication()
  {
    return new DefaultApplicationAdministrator(server.getDefaultApplication());
  }

  public String getDefaultApplicationName()
  {
    return server.getDefaultApplication().getName();
  }

  /**
  * Get an application administrator for a specific application
  */
  public ApplicationAdministrator getApplication(String name, ErrorHandler errorHandler)
    throws RemoteException, InstantiationException
  {
    Application application = server.getApplication(name, errorHandler);
    // Returns null when the server has no application with this name.
    if (application != null)
      return new DefaultApplicationAdministrator(server.getApplication(name, errorHandler));
    else
      return null;
  }

  /**
  * return the application names of the server
  */
  public List getApplicationNames()
  {
    // Sorts a copy so the server's own collection is not reordered; the names must be mutually
    // Comparable.
    List names = new ArrayList(server.getApplicationNames());
    Collections.sort(names);
    return names;
  }


  public ApplicationAdministrator createApplication(String name)
  throws IllegalArgumentException, IOException, InstantiationException
  {
    return new DefaultApplicationAdministrator(server.createApplication(name));
  }


  /**
  * get an ApplicationInstallation for use with deploying application
  * from a remote client
  */
  public ApplicationInstallation getApplicationInstallation(String archiveName, byte[] xmlCode, ApplicationInstallationInstructionSource instructionSource)
    throws RemoteException
  {
    return new ServerApplicationInstallation(server, archiveName, xmlCode, instructionSource);
  }


  public Map getStatistics()
  {
    long now = System.currentTimeMillis();
    // Holding the server's monitor keeps the start time, log events, transaction figures and
    // memory ring buffer consistent with one another, relative to other code that synchronizes on
    // the server.
    synchronized (server)
    {
      Map map = new HashMap();
      {
        Properties p = new Properties();
        // Copying into a new Properties object gives a snapshot rather than the live system
        // properties.
        p.putAll(System.getProperties());
        map.put("systemProperties", p);
      }
      map.put("startTime", new Long(server.startTime));
      map.put("uptime", new Long(now - server.startTime));

      map.put("logEvents", server.getLogEvents());

      // The transaction manager adds its own entries straight into this map.
      server.getTransactionManager().putTransactionStatistics(map);

      // Unroll the memory usage ring buffer so that the oldest entry comes first
      // and the newest entry comes last

      int[] memUsage = new int[server.memoryUsage.length];
      // memoryUsagePos marks the oldest slot. For example, with length 5 and pos 2, copyL is 3:
      // slots 2..4 go to 0..2, then slots 0..1 go to 3..4.
      int copyL =  server.memoryUsage.length - server.memoryUsagePos;
      System.arraycopy(server.memoryUsage, server.memoryUsagePos, memUsage, 0, copyL);
      System.arraycopy(server.memoryUsage, 0, memUsage, copyL, memUsage.length - copyL);

      // remove leading 0s
      int zero = 0;
      // Counts leading zero slots (not yet filled), but stops before the last two so at least two
      // entries remain. [0,0,0,7,9] gives zero=3 and [7,9]; an all-zero buffer of 5 gives [0,0].
      for(int i=0; i<memUsage.length-2 && memUsage[i] == 0; i++)
        zero = i + 1;

      if (zero > 0)
      {
        int[] newMemUsage = new int[memUsage.length - zero];
        System.arraycopy(memUsage, zero, newMemUsage, 0, newMemUsage.length);
        memUsage = newMemUsage;
      }

      map.put("memoryUsage", memUsage);

      return map;
    }
  }

  /**
   * obtain an administrator for the JMS Server. Will return null
   * if JMS is not present in this server.
   * @return JMS Server administrator or null
   */
  public JMSServerAdministrator getJMSServerAdministrator()
  {
    // Returns null when the server has no JMS server.
    com.dorbevel.server.jms.JMSServer jmsServer = server.getJMSServer();
    if (jmsServer != null)
    {
      return new DefaultJMSServerAdministrator(jmsServer);
    }
    return null;
  }

  /**
   * obtain an administrator for the RMI Server. Will return null
   * if RMI is not present in this server.
   * @return RMI Server administrator or null
   */
  public RMIServerAdministrator getRMIServerAdministrator()
  {
    RMIServer rmiServer = server.getRMIServer();
    if (rmiServer == null)
      return null;
    return new DefaultRMIServerAdministrator(rmiServer);
  }

  public void checkForUpdates()
    throws RemoteException, InstantiationException
  {
    // Checks the application server first, then its HTTP server if one exists.
    server.forceCheckForUpdates();
    if (server.getHttpServer() != null)
      server.getHttpServer().forceCheckForUpdates();
  }




  /**
   * enters an iAS deployment transaction.
   * @return the number of open iAS deployment transactions
   */
  public  int beginIASDeploymentTransaction()
  {
    synchronized (iASDeploymentTransactionMutex_)
    {
      // Incremented under the mutex; the new count is returned.
      iASDeploymentTransactionRefCount_++;
      return iASDeploymentTransactionRefCount_;
    }
  }


  /**
   * leaves an iAS deployment transaction and wakes up waiters when none is left open.
   * @return the number of open iAS deployment transactions
   */
  public int endIASDeploymentTransaction()
  {
    synchronized (iASDeploymentTransactionMutex_)
    {
      iASDeploymentTransactionRefCount_--;
      // notifyAll fires only when the last open transaction ends.
      if (iASDeploymentTransactionRefCount_ == 0)
        iASDeploymentTransactionMutex_.notifyAll();

      return iASDeploymentTransactionRefCount_;
    }
  }

  /**
   * tells if the server is in an iAS deployment transaction.
   * @return true if the server is in an iAS Deployment Transaction
   */
  public static boolean isIASDeploymentTransaction()
  {
    // Unsynchronized read, so the answer can be out of date as soon as it is returned.
    if (iASDeploymentTransactionRefCount_ > 0)
      return true;
    return false;
  }

  /**
   * deploy an EAR file given as a byte array
   */
  public void deploy(byte[] earBytes, String earName, String applicationName)
    throws RemoteException
  {
    // The whole installation runs under the mutex, so byte-array deployments serialize with each
    // other, with file deployments and with begin/end transaction calls.
    synchronized (iASDeploymentTransactionMutex_)
    {
      try
      {
        try
        {
          ServerApplicationInstallation appInst = new ServerApplicationInstallation(server, earName, earBytes, null);
          appInst.deploy(applicationName, null);
        }
        catch (RemoteException re)
        {
          // Rethrows the same RemoteException with its stack trace reset to this point.
          throw (RemoteException) re.fillInStackTrace();
        }
        catch (Throwable e)
        {
          // Every other Throwable, including Errors, becomes a RemoteException that carries the
          // cause and its message.
          throw new RemoteException(e.getMessage(), e);
        }
      }
      finally
      {
        //tries to release the memory used during deployment
        int nbLoop = 5;
        // Runs on success or failure and still inside the lock; System.gc is only a request to the
        // JVM.
        for (int i=0; i < nbLoop; i++)
        {
          System.gc();
        }
      }
    }
  }

  public void deploy(String earAbsolutePath, String applicationName)
    throws RemoteException
  {
    // Delegates with no extra parameters.
    deploy(earAbsolutePath, applicationName, null);
  }

  public void deploy(String earAbsolutePath, String applicationName,
                     Map otherPossibleParameters)
    throws RemoteException
  {
    File appFile = new File(earAbsolutePath);
    // A missing file is reported as a RemoteException before any stream is opened.
    if (!appFile.exists())
      throw new RemoteException("EAR file:" + earAbsolutePath + " does not exists");

    String archiveName = appFile.getName();
    InputStream input = null;
    try
    {
      try
      {
        input = new FileInputStream(appFile);
        long size = appFile.length();

        // Only the installation is locked; opening the file happens before the lock is taken.
        synchronized (iASDeploymentTransactionMutex_)
        {
          // Streams the archive with its file length instead of loading it into a byte array.
          ServerApplicationInstallation appInst = new ServerApplicationInstallation(server, archiveName, input, size, null);
          appInst.deploy(applicationName, appFile, otherPossibleParameters);
        }
      }
      catch (RemoteException re)
      {
        throw (RemoteException) re.fillInStackTrace();
      }
      catch (Throwable e)
      {
        throw new RemoteException(e.getMessage(), e);
      }
    }
    finally
    {
      try
      {
        // Close failures are ignored so they cannot replace an exception thrown by the deployment.
        if (input != null)
          input.close();
      }
      catch (IOException iox) { /* ignore */ }

      //tries to release the memory used during deployment
      int nbLoop = 5;
      // Unlike the byte-array variant, these collections run after the mutex has been released.
      for (int i=0; i < nbLoop; i++)
      {
        System.gc();
      }
    }
  }
}
