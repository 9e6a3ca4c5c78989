/*
 * Builds the naming environment of an application client. The static createContext methods gather
 * environment entries, mail sessions, resource references, resource environment references and EJB
 * references into one map from JNDI name to bound object, then wrap that map in a MapContext over
 * the root context. Naming, remote and illegal-argument failures met along the way are rethrown as
 * InstantiationException with a message naming the reference. The class itself extends
 * SubFilterContext, pairing a root context with a second context under the name "java:comp/env".
 */
package com.dorbevel.server;

import com.dorbevel.naming.MapContext;
import com.dorbevel.naming.SubFilterContext;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.ejb.DelayedHomeBinding;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.rmi.RMIContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.mail.Session;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * The root naming context of an application client.
 */
public class ApplicationClientContext
  extends SubFilterContext
{
  /**
   * Set only when the root context passed to the constructor is an RMIContext; otherwise it stays
   * null.
   */
  private RMIContext rmiContext;

  /**
   * Read once when the class loads: only a lookupOnDemand system property equal to "true", in any
   * case, enables it. It matters only for EJB references that have a location while the finder is
   * not an ApplicationResourceFinder, where the reference object is bound instead of the looked-up
   * home.
   */
  private static boolean delayedLookup = System.getProperty("lookupOnDemand","false").equalsIgnoreCase("true");

  public ApplicationClientContext(Context rc, Context sc)
    throws InvalidNameException
  {
    // Building the CompositeName can throw InvalidNameException, which is why the constructor
    // declares it.
    super(rc, sc, new CompositeName("java:comp/env"));
    if (rc instanceof RMIContext)
      this.rmiContext = (RMIContext) rc;
  }

  public static DelayedHomeBinding createDelayedHomeBinding( EJBReference ref, Context rootctx) {
     // Only the reference's name, location and locality and the root context are passed; the
     // remaining arguments are null.
     return new DelayedHomeBinding(null,null,ref.getName(),ref.getLocation(),null,rootctx,ref.isLocal());
  }

  public static MapContext createContext(String displayName, ResourceFinder finder, Context rootCtx, List environmentEntries, List resourceReferences, List resourceEnvRefs, List ejbRemoteReferences)
    throws InstantiationException
  {
    // Passing null for mail sessions makes the longer overload skip its mail-session loop.
    return createContext(displayName, finder, rootCtx, environmentEntries, resourceReferences, resourceEnvRefs, ejbRemoteReferences, null);
  }

  public static MapContext createContext(String displayName, ResourceFinder finder, Context rootCtx, List environmentEntries, List resourceReferences, List resourceEnvRefs, List ejbRemoteReferences, List mailSessions)
    throws InstantiationException
  {
    try
    {
      // Keys are JNDI names. Later puts replace earlier ones, so the order matters: environment
      // entries, mail sessions, resource references, resource environment references, then EJB
      // references.
      Map bindings = new HashMap();
      EnvironmentEntry.initializeEnvironmentEntries(bindings, environmentEntries);
      if (mailSessions != null)
      {
        // Each session is bound under its own location so that javax.mail.Session resource
        // references can later take it from this map.
        for (Iterator msIter = mailSessions.iterator(); msIter.hasNext();)
        {
          MailSessionInfo msi = (MailSessionInfo) msIter.next();
          String location = msi.getLocation();
          if (location == null)
            throw new InstantiationException("No location set for javax.mail.Session resource");
          Session ms = msi.getSession();
          bindings.put(location, ms);
        }
      }

      try
      {
        for (Iterator i = resourceReferences.iterator(); i.hasNext();)
        {
          ResourceReference ref = (ResourceReference) i.next();

          Object val = null;

          // An explicit value always wins; the type-specific resolution below runs only when the
          // value is null.
          if (ref.getValue() != null) {
            val = ref.getValue();
          }
          else
          {
            String type = ref.getType();
            // The location falls back to the reference name. If no mail session was bound there,
            // val stays null and null is bound; for example a reference "mail/Main" with no
            // location and no session at "mail/Main" binds null.
            if (type.equals("javax.mail.Session"))
            {
              String location = ref.getLocation();
              if (location == null)
                location = ref.getName();
              if (location != null)
                val = bindings.get(location);
            }
            else if (type.equals("java.net.URL"))
            {
              // A java.net.URL reference needs a location, which is parsed into a URL; a value
              // such as "not a url" fails with the invalid-URL message.
              String location = ref.getLocation();
              if (location == null)
                throw new InstantiationException("No location set for URL resource " + ref.getName());
              try
              {
                val = new URL(location);
              }
              catch (MalformedURLException mfe)
              {
                throw new InstantiationException("Invalid URL specified for resource " + ref.getName() + ": " + mfe.getMessage());
              }
            }
            else if (val == null)
            {
              // Any other type: a null or blank location is asked of the finder by name and type,
              // and the result is looked up in the root context; a null lookup result is rejected.
              String location = ref.getLocation();
              if (location == null || location.trim().equals(""))
              {
                location = finder.getLocation(ref.getName(), type);

                if (location == null)
                  throw new InstantiationException("No location specified for resource-ref " + ref.getName());
              }
              val = rootCtx.lookup(location);
              if (val == null)
                throw new InstantiationException("No javax.sql.DataSource found at " + location);
            }
          }
          bindings.put(ref.getName(), val);
        }
      }
      catch (NamingException e)
      {
        throw new InstantiationException("Error creating context: " + e.getMessage());
      }

      try
      {
        // Resource environment references follow the same precedence and type rules as resource
        // references; only the error texts differ.
        for (Iterator i = resourceEnvRefs.iterator(); i.hasNext();)
        {
          ResourceEnvironmentReference ref = (ResourceEnvironmentReference) i.next();

          Object val = null;

          if (ref.getValue() != null) {

            val = ref.getValue();
          }
          else
          {
            String type = ref.getType();
            if (type.equals("javax.mail.Session"))
            {
              String location = ref.getLocation();
              if (location == null)
                location = ref.getName();
              if (location != null)
                val = bindings.get(location);
            }
            else if (type.equals("java.net.URL"))
            {
              String location = ref.getLocation();
              if (location == null)
                throw new InstantiationException("No location set for URL resource " + ref.getName());
              try
              {
                val = new URL(location);
              }
              catch (MalformedURLException mfe)
              {
                throw new InstantiationException("Invalid URL specified for resource " + ref.getName() + ": " + mfe.getMessage());
              }
            }
            else if (val == null)
            {
              String location = ref.getLocation();
              if (location == null || location.trim().equals(""))
              {
                location = finder.getLocation(ref.getName(), type);

                if (location == null)
                  throw new InstantiationException("No location specified for resource-env-ref " + ref.getName());
              }

              val = rootCtx.lookup(location);

              if (val == null)
                throw new InstantiationException("No javax.sql.DataSource found at " + location);
            }
          }
          bindings.put(ref.getName(), val);
        }
      }
      catch (NamingException e)
      {
        throw new InstantiationException("Error creating context: " + e.getMessage());
      }

      // Each EJB reference takes one of four paths: with a location and an
      // ApplicationResourceFinder, a delayed home binding; with a location otherwise, a
      // root-context lookup or the reference itself when delayedLookup is set; without a location
      // and with an ApplicationResourceFinder, the finder's home reference; otherwise the finder's
      // EJBHome, where null is rejected.
      for (Iterator i = ejbRemoteReferences.iterator(); i.hasNext();)
      {
        EJBReference ref = (EJBReference) i.next();

        if (ref.getLocation() != null)
        {
          try
          {
            if( finder instanceof ApplicationResourceFinder )
               bindings.put(ref.getName(), createDelayedHomeBinding(ref,rootCtx));
            else {
              Object toBind = (delayedLookup == false) ? rootCtx.lookup(ref.getLocation()) : ref;
              bindings.put(ref.getName(), toBind);
            }

          }
          catch (NameNotFoundException e)
          {
            // NameNotFoundException is a subclass of NamingException, so it has to be caught first
            // to get the more specific message.
            throw new InstantiationException("No EJBHome found at " + ref.getLocation() + " as specified by ejb-ref " + ref.getName());
          }
          catch (NamingException e)
          {
            throw new InstantiationException("Error looking up EJBHome: " + e.getMessage());
          }
        }
        else
        {
          if( finder instanceof ApplicationResourceFinder )
             bindings.put(ref.getName(), ((ApplicationResourceFinder)finder).getEJBHomeReference(ref.getName(), ref.getHomeName(), ref.getRemoteName(), ref.getType(), ref.getLink(), ref.isLocal()));
          else {
            try
            {
              EJBHome home = finder.getEJBHome(ref.getName(), ref.getHomeName(), ref.getRemoteName(), ref.getType(), ref.getLink(), ref.isLocal());
              if (home == null)
                throw new InstantiationException("No location specified for ejb-ref " + ref.getName());

              bindings.put(ref.getName(), home);
            }
            catch (IllegalArgumentException e) 
            {
              // The exception's message is passed on unchanged, without the reference name.
              throw new InstantiationException( e.getMessage() ); 
            }
          }
        }
      }

      MapContext mapCtx = new MapContext(displayName, bindings, false, rootCtx);
      return mapCtx;

    }
    catch (RemoteException e)
    {
      // A RemoteException raised anywhere in the body is reported as a server communication error.
      throw new InstantiationException("Error communicating with server: " + e.getMessage());
    }
  }
}
