/*
 * Resolves the references of an application's components by searching the application first and
 * then each of its parents in turn, following getParent. getLocation loads the requested type
 * through loadClass, gathers every binding of that type with the recursive collect, and requires
 * the results to come down to one distinct object. getEJBHomeReference scans the installed
 * packages of each application's EJB container, matching either by ejb-link or, through findBean,
 * by interface names. getEJBHome takes that binding, creates the home at once and checks that it
 * is a remote home. The found and visited maps are passed down through collect, so a single search
 * shares them across all contexts and applications.
 */
package com.dorbevel.server.administration;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.server.Application;
import com.dorbevel.server.ejb.DelayedHomeBinding;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Resolves the references of the components of an application within its namespace (and those
 * of its parent applications) and its EJB modules.
 */
public class ApplicationResourceFinder
  implements ResourceFinder
{
  /**
   * The application searched first; its parents are searched after it, and the library class
   * loader comes from it alone.
   */
  protected Application application;

  public ApplicationResourceFinder(Application application)
  {
    this.application = application;
  }

  /**
   * Searches the namespace for objects of the type. Several locations bound to the same object
   * count as one; the first one found is returned.
   */
  public String getLocation(String name, String type)
    throws InstantiationException
  {
    // An unknown type throws InstantiationException here, before any namespace is listed.
    Class typeClass = loadClass(type);
    // Insertion order is discovery order, so locations in the application itself come before those
    // of its parents, and the first key is the one returned.
    Map found = new LinkedHashMap();
    // Shared by the whole chain of applications, so a context that several applications or names
    // can reach is listed only once.
    Map visited = new IdentityHashMap();

    // Every application starts with an empty prefix, so a parent's locations are relative to the
    // parent's own context root.
    for (Application current = application; current != null; current = current.getParent())
      collect(current.getContext(), "", typeClass, found, visited);

    // Identity set of the found objects. For example, "jdbc/A" and "jdbc/B" bound to the same
    // DataSource give one object and return "jdbc/A"; two distinct DataSources give two objects
    // and raise the error.
    Map objects = new IdentityHashMap();
    for (Iterator i = found.values().iterator(); i.hasNext();)
      objects.put(i.next(), Boolean.TRUE);

    if (objects.isEmpty())
      throw new InstantiationException("No " + type + " found in the namespace of application '" + application.getName() + "' for " + name + ", specify its location");
    if (objects.size() > 1)
      throw new InstantiationException("More than one " + type + " found for " + name + " (" + found.keySet() + "), specify which location to use");

    return (String) found.keySet().iterator().next();
  }

  public EJBHome getEJBHome(String name, String homeName, String remoteName, String type, String link, boolean local)
    throws InstantiationException
  {
    // The home is created immediately. A naming failure becomes InstantiationException, while a
    // home that is not an EJBHome (a local home) raises IllegalArgumentException instead.
    Object home;
    try
    {
      home = getEJBHomeReference(name, homeName, remoteName, type, link, local).getInstance();
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Error creating the home of ejb-ref " + name + ": " + e.getMessage());
    }
    if (!(home instanceof EJBHome))
      throw new IllegalArgumentException("ejb-ref " + name + " does not refer to a remote EJB home");
    return (EJBHome) home;
  }

  /**
   * Finds the bean an ejb-ref designates, by its ejb-link ("bean" or "module path#bean") or else
   * by its home and remote interfaces, and returns a binding that creates its home when it is
   * first looked up.
   */
  public DelayedHomeBinding getEJBHomeReference(String name, String homeName, String remoteName, String type, String link, boolean local)
    throws InstantiationException
  {
    // Splits the ejb-link. For example, "../ejb/orders.jar#Order" gives modulePath "orders.jar"
    // and beanName "Order", because the directory part is cut off at the last '/'. A link without
    // '#' keeps the whole link as the bean name and any module may match.
    String modulePath = null;
    String beanName = link;
    if (link != null && link.indexOf('#') >= 0)
    {
      modulePath = link.substring(0, link.indexOf('#'));
      beanName = link.substring(link.indexOf('#') + 1);
      if (modulePath.indexOf('/') >= 0)
        modulePath = modulePath.substring(modulePath.lastIndexOf('/') + 1);
    }

    // The nearest application wins: a parent's modules are tried only when no deployment of a
    // nearer application supplied the bean.
    for (Application current = application; current != null; current = current.getParent())
    {
      EJBContainer container = current.getEJBContainer();
      if (container == null)
        continue;

      for (Iterator i = container.installedPackages.iterator(); i.hasNext();)
      {
        EJBPackageDeployment deployment = (EJBPackageDeployment) i.next();
        EJBPackage ejbPackage = deployment.getPackage();
        // The module filter is a suffix match on the module's path, and deployments that have no
        // package are skipped.
        if (ejbPackage == null || (modulePath != null && !deployment.getModule().getPath().endsWith(modulePath)))
          continue;

        // With an ejb-link, only an exposable bean of exactly that name counts and the interface
        // names are ignored; without a link, the bean is found by its home and remote interfaces.
        String found = link != null ? (ejbPackage.getBean(beanName) instanceof ExposableBeanDescriptor ? beanName : null)
                                    : findBean(ejbPackage.getBeans(), homeName, remoteName, local);
        if (found != null)
          return deployment.getHomeReference(container, found, local);
      }
    }

    throw new InstantiationException("No EJB found for ejb-ref " + name + (link != null ? " with ejb-link " + link : " with home " + homeName));
  }

  /**
   * Returns the name of the first exposable bean whose home for the requested view equals homeName
   * and, when remoteName is given, whose exposed interface equals it as well. A null homeName
   * matches nothing.
   */
  protected String findBean(List beans, String homeName, String remoteName, boolean local)
  {
    for (int i = 0; i < beans.size(); i++)
    {
      if (!(beans.get(i) instanceof ExposableBeanDescriptor))
        continue;
      ExposableBeanDescriptor bean = (ExposableBeanDescriptor) beans.get(i);
      if (homeName != null && homeName.equals(bean.getHomeName(local))
          && (remoteName == null || remoteName.equals(bean.getExposedName(local))))
        return bean.getName();
    }
    return null;
  }

  /**
   * The class is loaded with initialize set to false, so its static initializers do not run; this
   * class's own loader is used when the application has no library loader.
   */
  protected Class loadClass(String type)
    throws InstantiationException
  {
    try
    {
      ClassLoader loader = application.getLibraryClassLoader();
      return Class.forName(type, false, loader != null ? loader : getClass().getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      throw new InstantiationException("Unknown resource type " + type);
    }
  }

  /**
   * Adds the names under context bound to objects of the type. Delayed bindings (EJB homes) are
   * not resolved.
   */
  protected void collect(Context context, String prefix, Class type, Map found, Map visited)
  {
    // put returns the earlier value for a context already seen, which stops the recursion; this
    // also ends cycles where a context is bound inside itself.
    if (context == null || visited.put(context, Boolean.TRUE) != null)
      return;

    // Holds location and context in alternating pairs; nested contexts are descended into only
    // after this context's enumeration has finished.
    List subcontexts = new ArrayList();
    try
    {
      NamingEnumeration bindings = context.listBindings("");
      while (bindings.hasMore())
      {
        Binding binding = (Binding) bindings.next();
        Object object = binding.getObject();
        String location = prefix + binding.getName();

        // Delayed bindings are skipped so that a search never creates an EJB home.
        if (object instanceof DelayedBinding)
          continue;
        // An object that is both of the type and a Context is recorded as a match, and the search
        // does not descend into it.
        if (type.isInstance(object))
        {
          // The earlier location is kept, so a name found in the application itself is not
          // overwritten by a parent's.
          if (!found.containsKey(location))
            found.put(location, object);
        }
        else if (object instanceof Context)
        {
          subcontexts.add(location);
          subcontexts.add(object);
        }
      }
    }
    catch (NamingException e)
    {
      // A context that cannot be listed is dropped together with its subcontexts, while matches
      // already recorded stay in found.
      return;
    }

    // Steps two entries at a time over the pairs. The appended "/" makes, for example, "pool"
    // inside "jdbc" become "jdbc/pool".
    for (int i = 0; i < subcontexts.size(); i += 2)
      collect((Context) subcontexts.get(i + 1), subcontexts.get(i) + "/", type, found, visited);
  }
}
