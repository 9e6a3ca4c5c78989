/*
 * Builds a JNDI context from the environment's java.naming.provider.url, a comma-separated list of
 * entries. Each entry may carry a lookup:, http:, https: or ormis: prefix, then a host, an
 * optional port and an optional application path. For each entry it opens a connection on either
 * the shared RMIServer or a fresh dedicated one. A lookup entry first asks its host for a server
 * list and connects to every listed server; other entries connect directly. It then fetches the
 * application's context, gives it a class loader if it has none, and attaches a copy of the
 * environment.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.GetInetAddressPrivilegedAction;
import com.dorbevel.server.cluster.ServerIdentification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class RMIInitialContextFactory implements InitialContextFactory
{
  private final static Map contexts = new HashMap();

  /**
   * The property is set only when it is absent, so a value given at JVM start-up takes precedence.
   */
  static
  {
    // javax.rmi.PortableRemoteObject.narrow needs a delegate; ORMI proxies narrow by cast
    if (System.getProperty ("javax.rmi.CORBA.PortableRemoteObjectClass") == null)
      System.setProperty ("javax.rmi.CORBA.PortableRemoteObjectClass",
                          "com.oracle.iiop.javax.rmi.PortableRemoteObjectImpl");
  }

  public static void main (String[] args) throws Throwable
  {
  }

  private static boolean usingProxy() {
    return (System.getProperty("http.proxyHost")) != null;
  }

  /**
   * Read once at class load; Boolean.getBoolean gives true only when the system property equals
   * "true", ignoring case.
   */
  public static boolean tunneling_shortcut =
    Boolean.getBoolean("tunneling.shortcut");

  /**
   * True when an HTTP proxy host is configured or the shortcut is off, so the shortcut path is
   * chosen only when there is no proxy.
   */
  public static boolean usingProperTunneling() {
    return (usingProxy() || (! tunneling_shortcut));
  }

  /**
   * Read once at class load; when set, it overrides the per-environment http.tunnel.path for every
   * entry.
   */
  private static String sysEnvTunnelPath =
    System.getProperty ("http.tunnel.path");

  public static String getTunnelingURL () {
    if (usingProperTunneling())
      return ("/j2ee/invoke.tunnelrmip");
    else
      return ("/j2ee/invoke.tunnelrmi");
  }

  public Context getInitialContext (Hashtable environment)
    throws NamingException
  {
    String application = null;
    boolean lookupURLServerFound = false;
    boolean dedicated;
    // The environment value may be the String "true" or Boolean.TRUE; any other value gives false,
    // and an absent value falls back to the system property of the same name.
    Object dedicatedConnectionObject = environment.get ("dedicated.connection");

    if (dedicatedConnectionObject == null) {
      dedicated = Boolean.getBoolean ("dedicated.connection");
    }
    else {
      dedicated = "true".equals (dedicatedConnectionObject) ||
	Boolean.TRUE.equals (dedicatedConnectionObject);
    }

    // A dedicated request gets a new RMIServer and sets the static RMIServer.dedicatedConnection
    // flag; this method only ever sets that flag to true.
    RMIServer server
      = dedicated ? new RMIServer (null) : RMIServer.getInstance ();
    if (dedicated)
      RMIServer.dedicatedConnection = dedicated;

    String comboURLString = environment == null ? null
      : ((String) environment.get ("java.naming.provider.url"));

    if (comboURLString == null || comboURLString == null)
      throw new NamingException
        ("Environment is missing a java.naming.provider.url attribute - "+
         "nowhere to connect");

    boolean secure = false;

    if (comboURLString != null) {
      StringTokenizer tokenizer = new StringTokenizer (comboURLString, ",");

      // application is not reset per entry, so an entry without a path keeps the application from
      // an earlier entry, while secure is reset each time.
      while (tokenizer.hasMoreTokens())
      {
        boolean lookupURL = false;
        secure = false;
        String urlInstance = tokenizer.nextToken();

        // Recomputed per entry because an http: or https: prefix may fill in a default path for
        // that entry only.
        String httpTunnelPath = sysEnvTunnelPath != null ? sysEnvTunnelPath
          : ((String) environment.get ("http.tunnel.path"));

        if (urlInstance.startsWith ("lookup:"))
        {
          lookupURL = true;
          urlInstance = urlInstance.substring ("lookup:".length());
        }

        if (urlInstance.startsWith ("http:"))
        {
          urlInstance = urlInstance.substring ("http:".length());
          if (httpTunnelPath == null)
            httpTunnelPath = getTunnelingURL();
        }
        else if (urlInstance.startsWith ("https:"))
        {
          urlInstance = urlInstance.substring ("https:".length());
          if (httpTunnelPath == null)
            httpTunnelPath = getTunnelingURL();
          secure = true;
        }
        else if (urlInstance.startsWith ("ormis:"))
        {
          secure = true;
        }

        // "http://host" as well as "http:ormi://host"
        int slashIndex = urlInstance.indexOf ("//");

        if (slashIndex < 0)
          throw new NamingException ("Invalid provider URL");

        urlInstance = urlInstance.substring (slashIndex + 2);

        int slashPos = urlInstance.indexOf ("/");
        // Example: "host:23791/app" gives application "app" and leaves "host:23791"; a slash at
        // position 0 is not treated as a path.
        if (slashPos > 0)
        {
          application = urlInstance.substring (slashPos + 1);
          urlInstance = urlInstance.substring (0, slashPos);
        }

        int colonPos = urlInstance.indexOf (":");

        // Default ports: 443 for https tunnelling, 80 for http tunnelling, 23791 when there is no
        // tunnel path.
        int port = (httpTunnelPath != null ? (secure
          ? 443 : 80) : 23791);

        if (colonPos > 0)
        {
          try
          {
            // An unparsable port keeps the default; for example, "host:abc" connects to "host" on
            // the default port.
            port = Integer.parseInt (urlInstance.substring (colonPos + 1));
          }
          catch (NumberFormatException e)
          {
          }

          urlInstance = urlInstance.substring (0, colonPos);
        }

        try
        {
          InetAddress address;

          try
          {
            address = InetAddress.getByName (urlInstance);
          }
          catch (AccessControlException e)
          {
            // If the security manager refuses the lookup, it is retried through a privileged
            // action.
            address = (InetAddress) AccessController.doPrivileged
              (new GetInetAddressPrivilegedAction (urlInstance));
          }

          if (lookupURL)
          {
	    try {
	      ServerIdentification[] servers
		= RMIConnection.getServers (urlInstance, port, application);

	      String _username = (String)
		environment.get ("java.naming.security.principal");

	      String _password = (String)
		environment.get ("java.naming.security.credentials");

	      // Every server in the list is tried with the same credentials and tunnel settings;
	      // lookupURLServerFound records whether any connection was returned.
	      for (int i = 0; i < servers.length; i++) {
		InetAddress _address
		  = InetAddress.getByName (servers [i].getAddress ());

		int _port = servers [i].getPort ();

		RMIContext _ctx = server.getContext
		  (application, environment, null, false, dedicated);

		if (server.getConnection
		    (_address, _port, _username,
		     _password, _ctx, false, httpTunnelPath, secure) != null) {
		  lookupURLServerFound = true;
		}
	      }
	    }
	    catch (IOException e)
	    {
	      // A failing lookup entry is skipped when more entries remain or a server has already
	      // been reached; otherwise the whole call fails.
	      if (tokenizer.hasMoreElements () || lookupURLServerFound)
              {
                continue;
              }
	      throw new NamingException ("Unable to connect to lookup server: "+
                e);
	    }
          }
          else
          {
	    server.getConnection
	      (address, port,
	       (String) environment.get ("java.naming.security.principal"),
	       (String) environment.get ("java.naming.security.credentials"),
	       server.getContext (application, environment, null,
				  false, dedicated), false,
               httpTunnelPath,
               secure);
          }
        }
        catch (UnknownHostException e)
        {
          // An unresolvable host aborts the call, even if other entries remain.
          throw new NamingException ("Unknown host: "+urlInstance);
        }
      }
    }

    RMIContext context = server.getContext (application, environment, null,
      false, dedicated);

    // With no server set and no loader, the thread's context loader is used if it can load the
    // administrator class; otherwise this class's own loader is used.
    if (context.server.server == null && context.classLoader == null)
    {
      try
      {
        Class.forName ("com.dorbevel.server.administration.ApplicationServerAdministrator",
          true, Thread.currentThread().getContextClassLoader());
        context.setClassLoader (Thread.currentThread().getContextClassLoader());
      }
      catch (ClassNotFoundException e)
      {
        context.setClassLoader (getClass().getClassLoader());
      }
    }

    // The environment is copied into a new HashMap, so later changes to the caller's Hashtable do
    // not reach the context.
    context.environment = new HashMap (environment);

    return context;
  }

  public static void resetContexts ()
  {
    contexts.clear ();
  }
}
