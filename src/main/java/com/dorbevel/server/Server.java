/*
 * Base server that holds a configuration, sends log messages to the configured logger and builds
 * the user-manager chain. Setting the configuration takes its logger and, when that logger is a
 * CollectionLogger, attaches an in-memory logger so getLogEvents can return past events. It then
 * clears any user manager and calls start, which logs the Started line. initUserManagers creates
 * each configured manager in order, parents each on the previous one and keeps the last. A static
 * cache, filled on demand, shares ServerSocketFactory instances by class name across all servers.
 */
package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.security.UserManagerInfo;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.CollectionLogger;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.MemoryLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ServerSocketFactory;

import oracle.security.jazn.oc4j.JAZNUserManager;

public class Server implements AttributeContainer
{
  protected  ServerConfig      config;

  protected  Logger            logger;
  protected  UserManager       userManager;

  public     long              startTime;
  /**
   * Receives events only after setConfig attaches it to a CollectionLogger.
   */
  protected  MemoryLogger      memoryLogger = new MemoryLogger();

  private Map attributes;

  /**
   * This constructor leaves config and logger null, so log calls are dropped and getName falls
   * back to toString until setConfig runs.
   */
  public Server()
  {
  }

  public LogEvent[] getLogEvents()
  {
    return memoryLogger.getEvents();
  }

  public Server(ServerConfig config)
  {
    setConfig(config);
  }

  protected void setConfig(ServerConfig config)
  {
    this.config = config;
    logger = config.getLogger();
    if(logger instanceof CollectionLogger)
    {
      ((CollectionLogger)logger).addLogger(memoryLogger);
    }
    // Cleared because initUserManagers chains new managers onto this field; a leftover manager
    // would become the parent of the first new one.
    userManager = null;
    start();
  }

  protected void start()
  {
    writeStarted();
  }

  protected void writeStarted()
  {
    String version = getVersion();
    // With getVersion returning null the message is just Started; a subclass version v gives "v
    // Started".
    log((version==null ? "" : version + " ") + "Started");
  }

  protected String getVersion()
  {
    return null;
  }

  protected final void writeStopped() throws IOException
  {
    writeStopped(null);
  }

  protected void writeStopped(String message)
  {
    String version = getVersion();
    // With message "shutdown" and no version this logs "Stopped (shutdown)".
    log((version==null ? "" : version + " ") + "Stopped" + (message!=null?" ("+message+")":""));
  }

  public void log(LogEvent event)
  {
    if(logger != null)
      logger.log(event);
  }

  public void log(String message)
  {
    if(logger != null)
      logger.log(new LogEvent(message));
  }

  public void log(String message, Throwable x)
  {
    if(logger != null)
      logger.log(new LogEvent(message, x));
  }

  public String getName()
  {
    if(config != null)
      return config.getName();
    else
      return toString();
  }

  public void destroy(String message)
  {
    destroy(message, true);
  }

  public void destroy(String message, boolean reallyReally)
  {
    // With reallyReally false nothing is logged.
    if(reallyReally)
      writeStopped(message);
  }

  public void initUserManagers()
    throws InstantiationException
  {
    List userManagers = config.getUserManagers();

    if(!userManagers.isEmpty())
    {
      Iterator i = userManagers.iterator();

      while(i.hasNext())
      {
        UserManagerInfo info = (UserManagerInfo)i.next();
        String name = info.getName();
        try
        {
          UserManager manager = null;

          // A reused JAZN instance is initialized with this entry's properties but is not given
          // the previous manager as parent.
          if(name.equals("oracle.security.jazn.oc4j.JAZNUserManager"))
          {
            // JAZN special mode. Reuse the instance the configuration already holds.
            manager = config.getUserManager();
            if(!(manager instanceof JAZNUserManager)) // the configured manager is not JAZN; create one normally.
            {
              manager = null;
            }
          }
          if(manager == null)
          {
            Class userManagerClass = getDynamicClass(name);
            manager = (UserManager)userManagerClass.newInstance();
            // Each newly created manager gets the previous one as parent, so for entries A then B,
            // B's parent is A and B ends up as userManager.
            if(userManager != null)
              manager.setParent(userManager);
          }
          manager.init(info.getProperties());
          userManager = manager;
        }
        catch (java.lang.ClassNotFoundException e)
        {
          throw new InstantiationException("UserManager class '" + name + "' not found");
        }
        catch (IllegalAccessException e)
        {
          throw new InstantiationException("UserManager class '" + name + "' wasnt public");
        }
        catch (InstantiationException e)
        {
          throw new InstantiationException("Error initializing userManager '" + name + "': " + e.getMessage());
        }
        catch (Throwable t)
        {
          // Any failure, including one thrown by init, ends the loop as an InstantiationException
          // naming the class, so later entries are never created.
          throw new InstantiationException("Error initializing userManager '" + name + "': " + t.getClass().getName() + " (" + t.getMessage() + ")");
        }
      }
    }
  }

  public boolean isCallerInRole(String role, User user)
  {
    // [ALL] matches case-insensitively and admits everyone, even a null user.
    if(role.equalsIgnoreCase("[ALL]"))
    {
      return true;
    }

    if(user == null)
    {
      return false;
    }
    else
    {
      // Looks up through the configuration's manager, not the userManager field built by
      // initUserManagers.
      UserManager manager = config.getUserManager();

      if(manager == null)
      {
        return false;
      }
      else
      {
        // The role name is tried first as a group; only if no such group exists is it matched as a
        // single user name.
        Group group = manager.getGroup(role);

        if(group != null)
        {
          return user.isMemberOf(group);
        }
        else
        {
          User user2 = manager.getUser(role);

          if(user2 != null && user2.equals(user))
          {
            return true;
          }
        }

        return false;
      }
    }
  }

  protected Class getDynamicClass(String name)
    throws ClassNotFoundException
  {
    return Class.forName(name);
  }

  public ServerConfig getServerConfig()
  {
    return config;
  }

  private static Map socketFactories;

  public static ServerSocket createServerSocket(int port, int backlog, java.net.InetAddress address, ClassLoader parent, String factory)
    throws InstantiationException, IOException
  {
    if(factory == null)
    {
      // With no factory name a plain ServerSocket is bound directly.
      return new ServerSocket(port, backlog, address);
    }
    else
    {
      // The cache is shared by all callers; each factory class is loaded and instantiated once
      // through the given class loader, then reused for every later socket.
      if(socketFactories == null)
      {
        socketFactories = new HashMap();
      }

      if(socketFactories.containsKey(factory) == false)
      {
        try
        {
          socketFactories.put(factory, (ServerSocketFactory) Class.forName(factory, true, parent).newInstance());
        }
        catch (java.lang.ClassNotFoundException e)
        {
          throw new InstantiationException("ServerSocketFactory class '" + factory + "' not found");
        }
        catch (IllegalAccessException e)
        {
          throw new InstantiationException("ServerSocketFactory class '" + factory + "' wasnt public");
        }
        catch (InstantiationException e)
        {
          throw new InstantiationException("Error initializing ServerSocketFactory '" + factory + "': " + e.getMessage());
        }
        catch (Throwable t)
        {
          throw new InstantiationException("Error initializing ServerSocketFactory '" + factory + "': " + t.getClass().getName() + " (" + t.getMessage() + ")");
        }
      }

      return ((ServerSocketFactory)socketFactories.get(factory)).createServerSocket(port, backlog, address);
    }
  }
  
  public void logAndPrint(String message)
  {
    log(message);
    System.out.println(message);
  }

  public Map getAttributes()
  {
    if(attributes == null)
    {
      // Created on first use; callers get the live map and may change it.
      attributes = new HashMap();
    }

    return attributes;
  }
}
