/*
 * Reads an EJB module's ejb-jar.xml and its server-specific orion-ejb-jar.xml into lists of beans,
 * relations, dependents, security roles, permissions, container transactions and JEM settings,
 * then answers lookups over them. verifyDocumentType records which of the two documents is being
 * parsed, and parseDeploymentMainNode routes each top-level node by that flag. The orion pass
 * refines beans and roles the ejb-jar pass created, and rejects beans it cannot find. initialize
 * follows parsing: it initializes the beans, resolves the relations against them, then checks the
 * roles that permissions name. initDeployment compares the recorded version and time with the
 * module's files and wrapper classes, and recompiles and rewrites the descriptor when they differ.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.jem.JEMServerExtension;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Node;

/**
 * An EJB module: META-INF/ejb-jar.xml read into bean descriptors, relations, security roles,
 * method permissions, container transactions and the exclude-list; then orion-ejb-jar.xml:
 * <pre>
 * &lt;orion-ejb-jar deployment-version="..." deployment-time="..."&gt;
 *   &lt;enterprise-beans&gt;
 *     &lt;session-deployment .../&gt; &lt;entity-deployment ...&gt; &lt;message-driven-deployment ...&gt;
 *   &lt;/enterprise-beans&gt;
 *   &lt;assembly-descriptor&gt;
 *     &lt;security-role-mapping name="..."&gt;...&lt;/security-role-mapping&gt;
 *     &lt;default-method-access&gt;&lt;security-role-mapping .../&gt;&lt;/default-method-access&gt;
 *   &lt;/assembly-descriptor&gt;
 *   &lt;jem-server-config databus-name="..." data-source-location="..." scheduling-threads="..." /&gt;
 *   &lt;jem-deployment jem-name="..." ejb-name="..." databus-name="..."&gt;&lt;called-by ejb-name="..." /&gt;&lt;/jem-deployment&gt;
 * &lt;/orion-ejb-jar&gt;
 * </pre>
 * When that is missing, older than a bean class or of another server version, or the wrapper
 * classes are not in the deployment cache, the wrappers are generated and compiled again and the
 * deployment descriptor is written anew.
 */
public class EJBPackage
  extends ServerComponent
  implements EJBDeploymentContext
{
  /**
   * Replaced by initialize; used for the server's verbosity, for logging a failed write and for
   * binding JEM names.
   */
  private EJBContainer container;
  private EJBPackageDeployment deployment;
  private ClassLoader parentLoader;
  private String name;
  /**
   * Set by verifyDocumentType; true while orion-ejb-jar.xml is being parsed.
   */
  private boolean orionDocument;

  private String description;
  private String displayName;
  private String clientJar;
  private List beans = new ArrayList();
  private List relations = new ArrayList();
  private List dependents = new ArrayList();
  private List securityRoles = new ArrayList();
  private List methodPermissions = new ArrayList();
  private List containerTransactions = new ArrayList();
  private List excludeList = new ArrayList();
  /**
   * The caller role for methods no method-permission names; set from default-method-access or
   * created on first request.
   */
  private SecurityRole defaultRole;
  private JEMServer jemServer;
  private List jemDeployments = new ArrayList();

  /**
   * jar holds the module's content; remote is the module's flag that its beans are used
   * remotely, which does not change how they are deployed here.
   */
  public EJBPackage(EJBContainer container, Context jar, XMLConfig parent, ClassLoader parentLoader, EJBPackageDeployment deployment, boolean remote)
  {
    super(parent);
    this.container = container;
    this.parentLoader = parentLoader;
    this.deployment = deployment;
    setContext(jar);
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public EJBContainer getContainer()
  {
    return container;
  }

  public EJBPackageDeployment getDeployment()
  {
    return deployment;
  }

  public ClassLoader getEJBClassLoader()
  {
    // Uses the deployment's loader once there is a deployment, else the loader the package was
    // built with.
    return deployment != null ? deployment.getEJBClassLoader() : parentLoader;
  }

  public String getAssemblyDescriptorPath()
  {
    return "META-INF/ejb-jar.xml";
  }

  public String getDeploymentDescriptorPath()
  {
    return "orion-ejb-jar.xml";
  }

  protected String getDefaultDeploymentSubname()
  {
    return "META-INF";
  }

  public void verifyDocumentType(String type)
    throws InstantiationException
  {
    if(!type.equals("ejb-jar") && !type.equals("orion-ejb-jar"))
      throw new InstantiationException(getContext() + ": an ejb-jar or orion-ejb-jar file was expected, not " + type);

    // The flag set here routes every later top-level node in parseDeploymentMainNode, so it must
    // match the document being read.
    orionDocument = type.equals("orion-ejb-jar");
  }

  /**
   * Empties every list and optional value the parsers fill, so parsing the descriptors again does
   * not append to old entries. The container, deployment and name are kept.
   */
  protected void reset()
  {
    description = null;
    displayName = null;
    clientJar = null;
    beans.clear();
    relations.clear();
    dependents.clear();
    securityRoles.clear();
    methodPermissions.clear();
    containerTransactions.clear();
    excludeList.clear();
    defaultRole = null;
    jemServer = null;
    jemDeployments.clear();
  }

  protected void parseDeploymentMainNode(Node node)
    throws InstantiationException
  {
    String nodeName = node.getNodeName();

    // Every node of an orion document goes to parseOrionNode; the tags tested below belong to
    // ejb-jar.xml only.
    if(orionDocument)
      parseOrionNode(node, nodeName);
    else if(nodeName.equals("description"))
      description = XMLUtils.getStringValue(node);
    else if(nodeName.equals("display-name"))
      displayName = XMLUtils.getStringValue(node);
    else if(nodeName.equals("ejb-client-jar"))
      clientJar = XMLUtils.getStringValue(node);
    else if(nodeName.equals("small-icon") || nodeName.equals("large-icon") || nodeName.equals("icon"))
      return;
    else if(nodeName.equals("enterprise-beans"))
    {
      for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        String beanTag = child.getNodeName();
        BeanDescriptor bean;

        if(beanTag.equals("session"))
          bean = new SessionBeanDescriptor(this, child);
        else if(beanTag.equals("entity"))
          bean = new EntityBeanDescriptor(this, child);
        else if(beanTag.equals("message-driven"))
          bean = new MessageDrivenBeanDescriptor(this, child);
        else if(XMLUtils.isCommentOrID(beanTag))
          continue;
        else
          throw new InvalidEJBAssemblyException("Unknown enterprise-beans subtag: " + beanTag, "22.5");

        // getBean scans only the beans added so far, so a second bean with the same ejb-name is
        // rejected before it is added.
        if(getBean(bean.getName()) != null)
          throw new InvalidEJBAssemblyException("Two beans named " + bean.getName(), "22.5");

        // Beans keep document order, which is also the order of compilation, initialization and
        // writing.
        beans.add(bean);
      }
    }
    else if(nodeName.equals("relationships"))
    {
      for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        // Children other than ejb-relation are skipped without error here, unlike unknown tags in
        // enterprise-beans.
        if(child.getNodeName().equals("ejb-relation"))
          relations.add(new EJBRelation(child));
      }
    }
    else if(nodeName.equals("dependents"))
    {
      for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        if(child.getNodeName().equals("dependent"))
          dependents.add(new Dependent(this, child));
      }
    }
    else if(nodeName.equals("assembly-descriptor"))
    {
      for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        String childName = child.getNodeName();

        if(childName.equals("security-role"))
          securityRoles.add(new SecurityRole(child));
        else if(childName.equals("method-permission"))
          methodPermissions.add(new MethodPermission(child));
        else if(childName.equals("container-transaction"))
          containerTransactions.add(new ContainerTransaction(child));
        else if(childName.equals("exclude-list"))
        {
          for(Node method = child.getFirstChild(); method != null; method = method.getNextSibling())
          {
            if(method.getNodeName().equals("method"))
              excludeList.add(new MethodDescriptor(method));
          }
        }
        else if(!XMLUtils.isCommentOrID(childName))
          throw new InvalidEJBAssemblyException("Unknown assembly-descriptor subtag: " + childName, "22.5");
      }
    }
    else
      throw new InvalidEJBAssemblyException("Unknown ejb-jar subtag: " + nodeName, "22.5");
  }

  /**
   * Handles one top-level node of orion-ejb-jar.xml by applying its settings to objects the
   * ejb-jar pass created.
   */
  private void parseOrionNode(Node node, String nodeName)
    throws InstantiationException
  {
    if(nodeName.equals("enterprise-beans"))
    {
      for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        String tag = child.getNodeName();

        if(XMLUtils.isCommentOrID(tag))
          continue;

        String beanName = XMLUtils.getNodeAttribute(child, "name");
        BeanDescriptor bean = getBean(beanName);
        Class type = tag.equals("session-deployment") ? SessionBeanDescriptor.class : tag.equals("entity-deployment") ? EntityBeanDescriptor.class :
                     tag.equals("message-driven-deployment") ? MessageDrivenBeanDescriptor.class : null;

        if(type == null)
          throw new InstantiationException("Unknown enterprise-beans tag in " + getDeploymentDescriptorPath() + ": " + tag);
        // Also rejects a name that no bean has, since isInstance(null) is false. It rejects a tag
        // of the wrong kind too, e.g. entity-deployment naming a session bean.
        if(!type.isInstance(bean))
          throw new InstantiationException("<" + tag + "> for '" + beanName + "', which is no bean of that kind in " + getName());

        bean.parseOrionXML(child);
      }
    }
    else if(nodeName.equals("assembly-descriptor"))
    {
      for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        if(child.getNodeName().equals("security-role-mapping"))
        {
          String roleName = XMLUtils.getNodeAttribute(child, "name");
          SecurityRole role = getSecurityRole(roleName);

          // A mapping for a role that ejb-jar.xml does not declare adds that role to
          // securityRoles.
          if(role == null)
            securityRoles.add(role = new SecurityRole(roleName));
          role.parseOrionXML(child);
        }
        else if(child.getNodeName().equals("default-method-access"))
        {
          Node mapping = XMLUtils.getSubnode(child, "security-role-mapping");
          if(mapping != null)
          {
            // A default-method-access without a security-role-mapping leaves defaultRole as it
            // was.
            defaultRole = new SecurityRole("<default-ejb-caller-role>");
            defaultRole.parseOrionXML(mapping);
          }
        }
        else if(!XMLUtils.isCommentOrID(child.getNodeName()))
          throw new InstantiationException("Unknown assembly-descriptor tag in " + getDeploymentDescriptorPath() + ": " + child.getNodeName());
      }
    }
    else if(nodeName.equals("jem-server-config"))
      jemServer = new JEMServer(node);
    else if(nodeName.equals("jem-deployment"))
      jemDeployments.add(new JEMDeployment(node));
    else
      super.parseDeploymentMainNode(node);
  }

  /**
   * Loads the classes of the beans (through context, or this package when null) and resolves
   * the relations.
   */
  public void initialize(EJBContainer container, EJBDeploymentContext context)
    throws InstantiationException
  {
    this.container = container;
    // resolver supplies both the class loader and the bean lookup; passing null makes the package
    // resolve against its own beans.
    EJBDeploymentContext resolver = context != null ? context : this;

    for(int i = 0; i < beans.size(); i++)
      ((BeanDescriptor)beans.get(i)).initialize(resolver);

    // Relations are resolved only after every bean has been initialized, so each relation can look
    // its beans up through resolver.
    for(int i = 0; i < relations.size(); i++)
      ((EJBRelation)relations.get(i)).resolve(resolver);

    for(int i = 0; i < methodPermissions.size(); i++)
    {
      List roles = ((MethodPermission)methodPermissions.get(i)).roleNames;

      // An unchecked permission has null roleNames and is passed over. Every named role must
      // already be among securityRoles, or initialization fails.
      for(int j = 0; roles != null && j < roles.size(); j++)
      {
        if(getSecurityRole((String)roles.get(j)) == null)
          throw new InvalidEJBAssemblyException("method-permission for the undeclared security-role " + roles.get(j), "21.3.2");
      }
    }
  }

  /**
   * Reads orion-ejb-jar.xml and, when the deployment is not up to date, generates and compiles
   * the wrappers and stores orion-ejb-jar.xml. Returns why it redeployed, or null.
   */
  public String initDeployment()
    throws InstantiationException
  {
    // A reason from the superclass comes first; only when it gives none are the version, times and
    // wrapper classes checked.
    String reason = super.initDeployment();

    if(reason == null)
      reason = getRedeployReason();

    if(reason != null)
    {
      if(container != null && container.getApplication().getServer() != null && container.getApplication().getServer().getVerbosityLevel() >= 3)
        System.out.println("Auto-deploying " + getName() + " (" + reason + ")...");

      // The new time is taken before compiling, so files changed during compilation are newer than
      // it and trigger the next redeploy.
      deploymentTime = System.currentTimeMillis();

      new Compilation(container, this).compile(beans);

      // The version is recorded only once compile returns; storeDeployment is not reached when
      // compilation throws.
      deploymentVersion = ApplicationServer.VERSION;

      try
      {
        storeDeployment();
      }
      catch(IOException e)
      {
        // A failed write is logged rather than thrown, so the compiled deployment stays in use and
        // the reason is still returned.
        if(container != null)
          container.getApplication().log("Unable to write " + getDeploymentDescriptorPath() + " of " + getName(), e);
      }
    }

    return reason;
  }

  /**
   * Returns the first reason found, in this order: server version, ejb-jar.xml time, each bean's
   * own reason, then each bean's home and local home wrapper classes in the deployment cache.
   */
  private String getRedeployReason()
    throws InstantiationException
  {
    if(!ApplicationServer.VERSION.equals(deploymentVersion))
      return "New server version detected";
    // The 0 that getFileLastModified returns for an unreadable time never exceeds a recorded time
    // of 0 or more, so it does not by itself force a redeploy.
    if(getFileLastModified(getAssemblyDescriptorPath()) > deploymentTime)
      return "Assembly had been updated";

    for(int i = 0; i < beans.size(); i++)
    {
      BeanDescriptor bean = (BeanDescriptor)beans.get(i);
      String reason = bean.getRedeployReason(deploymentTime);

      if(reason != null)
        return reason;

      // Wrappers are checked only for ExposableBeanDescriptor beans and only when a deployment
      // provides the wrapper cache.
      if(bean instanceof ExposableBeanDescriptor && deployment != null)
      {
        String[] wrappers = { ((ExposableBeanDescriptor)bean).getHomeWrapperClassName(), ((ExposableBeanDescriptor)bean).getLocalHomeWrapperClassName() };

        for(int j = 0; j < wrappers.length; j++)
        {
          try
          {
            // Null names are skipped. A class name maps to a path, e.g. "a.b.HomeWrapper" to
            // "a/b/HomeWrapper.class", and a failed lookup names that class as the reason.
            if(wrappers[j] != null)
              deployment.getWrapperClassContext().lookup(wrappers[j].replace('.', '/') + ".class");
          }
          catch(NamingException e)
          {
            return "Wrapper class " + wrappers[j] + " not found";
          }
        }
      }
    }

    return null;
  }

  /**
   * The modification time of a file in the module; for an archive, that of the archive.
   */
  public long getFileLastModified(String path)
  {
    try
    {
      // Any IOException, or content that is not a LastModifiedContainer, yields 0.
      if(getContext() instanceof LastModifiedContainer)
        return getLastModified((LastModifiedContainer)getContext(), path);
    }
    catch(IOException e)
    {
    }

    return 0;
  }

  public List getBeans()
  {
    return beans;
  }

  public BeanDescriptor getBean(String beanName)
  {
    // A null name finds nothing; the first bean with an equal name is returned.
    for(int i = 0; beanName != null && i < beans.size(); i++)
    {
      if(beanName.equals(((BeanDescriptor)beans.get(i)).getName()))
        return (BeanDescriptor)beans.get(i);
    }

    return null;
  }

  /**
   * The session or entity bean bound at the location.
   */
  public BeanDescriptor getBeanByLocation(String location)
  {
    // Only ExposableBeanDescriptor beans have a location to compare; a null location finds
    // nothing.
    for(int i = 0; location != null && i < beans.size(); i++)
    {
      if(beans.get(i) instanceof ExposableBeanDescriptor && location.equals(((ExposableBeanDescriptor)beans.get(i)).getLocation()))
        return (BeanDescriptor)beans.get(i);
    }

    return null;
  }

  public List getDependents()
  {
    return dependents;
  }

  /**
   * The dependent whose class has the name, or null.
   */
  public Dependent getDependent(String className)
  {
    // Compares with the full dependent-class name; the first match wins.
    for(int i = 0; i < dependents.size(); i++)
    {
      if(((Dependent)dependents.get(i)).getClassName().equals(className))
        return (Dependent)dependents.get(i);
    }

    return null;
  }

  public List getSecurityRoles()
  {
    return securityRoles;
  }

  public SecurityRole getSecurityRole(String roleName)
  {
    for(int i = 0; i < securityRoles.size(); i++)
    {
      if(((SecurityRole)securityRoles.get(i)).getName().equals(roleName))
        return (SecurityRole)securityRoles.get(i);
    }

    return null;
  }

  /**
   * The role of the callers of methods no method-permission names: by default everybody.
   */
  public SecurityRole getDefaultSecurityRole()
    throws InstantiationException
  {
    // Created on the first call when no default-method-access mapping was parsed, and kept for
    // later calls and for writeOrionConfig.
    if(defaultRole == null)
      defaultRole = new SecurityRole("<default-ejb-caller-role>", true);

    return defaultRole;
  }

  public List getExcludeListMethods()
  {
    return excludeList;
  }

  /**
   * Gives the kind code MethodDescriptor.implies takes: remote 1, remote home 2, local 3, local
   * home 4.
   */
  private static int getKind(boolean home, boolean local)
  {
    return local ? (home ? 4 : 3) : (home ? 2 : 1);
  }

  /**
   * The trans-attribute of the most specific container-transaction naming the method; without
   * one, Required for container-managed and Supports for bean-managed transactions.
   */
  public int getTransactionType(String beanName, Method method, boolean home, boolean local)
  {
    // best holds the highest level that implies has returned so far; type holds the attribute of
    // the transaction that gave it.
    int best = 0;
    int type = 0;

    for(int i = 0; i < containerTransactions.size(); i++)
    {
      ContainerTransaction transaction = (ContainerTransaction)containerTransactions.get(i);

      for(int j = 0; j < transaction.getMethods().size(); j++)
      {
        int level = ((MethodDescriptor)transaction.getMethods().get(j)).implies(beanName, method, getKind(home, local));

        // The comparison is strictly greater, so on equal levels the container-transaction listed
        // first keeps its attribute. A method that scores 0 everywhere leaves type at 0.
        if(level > best)
        {
          best = level;
          type = transaction.getTransactionType();
        }
      }
    }

    if(type == 0)
    {
      BeanDescriptor bean = getBean(beanName);
      // An unknown bean name also falls back to 1.
      type = bean != null && bean.getTransactionType() == 1 ? 4 : 1;
    }

    return type;
  }

  /**
   * The names of the roles the method-permissions naming the method allow, the empty list when
   * one of them is unchecked, null when none names it.
   */
  public List getSecurityRoles(String beanName, Method method, boolean home, boolean local)
  {
    List roles = null;

    for(int i = 0; i < methodPermissions.size(); i++)
    {
      MethodPermission permission = (MethodPermission)methodPermissions.get(i);

      for(int j = 0; j < permission.methods.size(); j++)
      {
        if(((MethodDescriptor)permission.methods.get(j)).implies(beanName, method, getKind(home, local)) > 0)
        {
          // An unchecked permission naming the method ends the search at once, whatever the other
          // permissions allow.
          if(permission.roleNames == null)
            return Collections.EMPTY_LIST;

          if(roles == null)
            roles = new ArrayList();
          for(int k = 0; k < permission.roleNames.size(); k++)
          {
            // Roles are merged without duplicates in the order first met, e.g. permissions
            // allowing [a, b] and [b, c] give [a, b, c].
            if(!roles.contains(permission.roleNames.get(k)))
              roles.add(permission.roleNames.get(k));
          }
          // One matching method is enough for a permission, so its remaining methods are not
          // checked.
          break;
        }
      }
    }

    return roles;
  }

  /**
   * Binds the JEM server under the jem-name of each jem-deployment, in the application's
   * namespace; the deployment unbinds the names again.
   */
  public void bindJEM(JEMServerExtension server)
    throws InstantiationException
  {
    // Only names bound before any failure are collected; a NamingException aborts, and no names
    // are handed to the deployment.
    List names = new ArrayList();

    try
    {
      for(int i = 0; i < jemDeployments.size(); i++)
      {
        String jemName = ((JEMDeployment)jemDeployments.get(i)).getJEMName();
        // rebind replaces whatever is already bound under the name, so binding again does not fail
        // on an existing entry.
        container.getApplication().getContext().rebind(jemName, server);
        names.add(jemName);
      }
    }
    catch(NamingException e)
    {
      throw new InstantiationException("Error binding the JEM server: " + e.getMessage());
    }

    if(deployment != null)
      deployment.setJEMDeploymentNames(names);
  }

  public boolean jemTobeDeployed()
  {
    // True when at least one jem-deployment was parsed from orion-ejb-jar.xml.
    return !jemDeployments.isEmpty();
  }

  /**
   * True when the module has no jem-deployment, so its JEM message-driven bean is not deployed;
   * with purge that bean is also dropped from the package.
   */
  public boolean purgeJEMMDB(boolean purge)
  {
    boolean unused = jemDeployments.isEmpty();

    if(purge && unused)
    {
      for(Iterator i = beans.iterator(); i.hasNext(); )
      {
        // Matches by bean name, ignoring case, and the iterator's remove drops every such bean
        // from beans.
        if(((BeanDescriptor)i.next()).getName().equalsIgnoreCase("sampleJemBean"))
          i.remove();
      }
    }

    return unused;
  }

  public JEMServerConfig getJEMServerConfig()
  {
    return jemServer;
  }

  /**
   * Writes ejb-jar.xml from the parsed model. dependents, relationships and exclude-list appear
   * only when not empty, while assembly-descriptor is always written, even when empty.
   */
  public void writeConfig(PrintWriter out)
    throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">");
    out.println("<ejb-jar>");
    if(description != null)
      out.println("\t<description>" + XMLUtils.encode(description) + "</description>");
    if(displayName != null)
      out.println("\t<display-name>" + XMLUtils.encode(displayName) + "</display-name>");
    out.println("\t<enterprise-beans>");
    XMLUtils.writeAll(beans, out, "\t\t");
    out.println("\t</enterprise-beans>");

    if(!dependents.isEmpty())
    {
      out.println("\t<dependents>");
      XMLUtils.writeAll(dependents, out, "\t\t");
      out.println("\t</dependents>");
    }

    if(!relations.isEmpty())
    {
      out.println("\t<relationships>");
      XMLUtils.writeAll(relations, out, "\t\t");
      out.println("\t</relationships>");
    }

    out.println("\t<assembly-descriptor>");
    XMLUtils.writeAll(securityRoles, out, "\t\t");
    XMLUtils.writeAll(methodPermissions, out, "\t\t");
    XMLUtils.writeAll(containerTransactions, out, "\t\t");
    if(!excludeList.isEmpty())
    {
      out.println("\t\t<exclude-list>");
      XMLUtils.writeAll(excludeList, out, "\t\t\t");
      out.println("\t\t</exclude-list>");
    }
    out.println("\t</assembly-descriptor>");
    if(clientJar != null)
      out.println("\t<ejb-client-jar>" + XMLUtils.encode(clientJar) + "</ejb-client-jar>");
    out.println("</ejb-jar>");
  }

  public void writeOrionConfig(PrintWriter out)
    throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.print("<orion-ejb-jar deployment-version=\"" + ApplicationServer.VERSION + "\"");
    // The time is stored in hexadecimal, and a time of 0 is left out.
    if(deploymentTime != 0)
      out.print(" deployment-time=\"" + Long.toHexString(deploymentTime) + "\"");
    out.println(">");

    out.println("\t<enterprise-beans>");
    for(int i = 0; i < beans.size(); i++)
      ((BeanDescriptor)beans.get(i)).writeOrionXML(out, "\t\t");
    out.println("\t</enterprise-beans>");

    out.println("\t<assembly-descriptor>");
    for(int i = 0; i < securityRoles.size(); i++)
      ((SecurityRole)securityRoles.get(i)).writeOrionXML(out, "\t\t");
    // The default role appears only once it is set, either parsed from default-method-access or
    // created by getDefaultSecurityRole.
    if(defaultRole != null)
    {
      out.println("\t\t<default-method-access>");
      defaultRole.writeOrionXML(out, "\t\t\t");
      out.println("\t\t</default-method-access>");
    }
    out.println("\t</assembly-descriptor>");

    if(jemServer != null)
      jemServer.writeOrionXML(out, "\t");
    for(int i = 0; i < jemDeployments.size(); i++)
      ((JEMDeployment)jemDeployments.get(i)).writeOrionXML(out, "\t");
    out.println("</orion-ejb-jar>");
  }

  public String toString()
  {
    // Before a name is set, the module's content context stands in for it.
    return name != null ? name : String.valueOf(getContext());
  }

  /**
   * A method-permission: the roles (null when unchecked) allowed to call the methods.
   */
  static class MethodPermission
    implements XMLizable
  {
    /**
     * Becomes null when an unchecked child appears, which drops any role-name entries read before
     * it.
     */
    List roleNames = new ArrayList();
    List methods = new ArrayList();
    String description;

    MethodPermission(Node node)
      throws InstantiationException
    {
      for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        String childName = child.getNodeName();

        if(childName.equals("role-name"))
          roleNames.add(XMLUtils.getStringValue(child));
        else if(childName.equals("unchecked"))
          roleNames = null;
        else if(childName.equals("method"))
          methods.add(new MethodDescriptor(child));
        else if(childName.equals("description"))
          description = XMLUtils.getStringValue(child);
        else if(!XMLUtils.isCommentOrID(childName))
          throw new InvalidEJBAssemblyException("Unknown method-permission subtag: " + childName, "21.3.2");
      }
    }

    public void writeXML(PrintWriter out, String indention)
    {
      out.println(indention + "<method-permission>");
      if(description != null)
        out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
      // Null roleNames is written back as an unchecked element.
      if(roleNames == null)
        out.println(indention + "\t<unchecked />");
      for(int i = 0; roleNames != null && i < roleNames.size(); i++)
        out.println(indention + "\t<role-name>" + XMLUtils.encode((String)roleNames.get(i)) + "</role-name>");
      for(int i = 0; i < methods.size(); i++)
        ((MethodDescriptor)methods.get(i)).writeXML(out, indention + "\t");
      out.println(indention + "</method-permission>");
    }
  }

  /**
   * The jem-server-config: the databus and data source of the module's JEM server.
   */
  class JEMServer
    implements JEMServerConfig
  {
    private String databusName;
    private String dataSourceLocation;
    /**
     * One scheduling thread unless the attribute gives another number; the value is always written
     * back.
     */
    private int schedulingThreads = 1;

    JEMServer(Node node)
      throws InstantiationException
    {
      databusName = XMLUtils.getNodeAttribute(node, "databus-name");
      dataSourceLocation = XMLUtils.getNodeAttribute(node, "data-source-location");
      if(XMLUtils.getNodeAttribute(node, "scheduling-threads") != null)
        schedulingThreads = XMLUtils.parseInt("scheduling-threads", XMLUtils.getNodeAttribute(node, "scheduling-threads"));
    }

    public String getDatabusName()
    {
      return databusName;
    }

    public String getDataSourceLocation()
    {
      return dataSourceLocation;
    }

    public int getSchedulingThreadCount()
    {
      return schedulingThreads;
    }

    void writeOrionXML(PrintWriter out, String indention)
    {
      out.print(indention + "<jem-server-config");
      if(databusName != null)
        out.print(" databus-name=\"" + XMLUtils.encode(databusName) + "\"");
      if(dataSourceLocation != null)
        out.print(" data-source-location=\"" + XMLUtils.encode(dataSourceLocation) + "\"");
      out.println(" scheduling-threads=\"" + schedulingThreads + "\" />");
    }
  }

  /**
   * A jem-deployment: the bean a JEM name stands for and the beans that call it.
   */
  class JEMDeployment
    implements JEMDeploymentConfig
  {
    private String jemName;
    private String ejbName;
    private String databusName;
    /**
     * Keyed by each called-by ejb-name. Each value is the bean of that name found in this package
     * when the element is parsed, or null if there is none.
     */
    private Map calledBy = new HashMap();

    JEMDeployment(Node node)
      throws InstantiationException
    {
      jemName = XMLUtils.getNodeAttribute(node, "jem-name");
      ejbName = XMLUtils.getNodeAttribute(node, "ejb-name");
      databusName = XMLUtils.getNodeAttribute(node, "databus-name");
      // Both names are required, while databus-name is optional.
      if(jemName == null || ejbName == null)
        throw new InstantiationException("jem-deployment needs a jem-name and an ejb-name");

      for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        if(child.getNodeName().equals("called-by"))
          calledBy.put(XMLUtils.getNodeAttribute(child, "ejb-name"), getBean(XMLUtils.getNodeAttribute(child, "ejb-name")));
      }
    }

    public String getDatabusName()
    {
      return databusName;
    }

    public String getJEMName()
    {
      return jemName;
    }

    public String getEJBName()
    {
      return ejbName;
    }

    public BeanDescriptor getBeanDescriptor()
    {
      // Looked up anew on each call, so the result follows the current bean list, including beans
      // removed by purgeJEMMDB.
      return getBean(ejbName);
    }

    public Map getCalledBy()
    {
      return calledBy;
    }

    void writeOrionXML(PrintWriter out, String indention)
    {
      out.println(indention + "<jem-deployment jem-name=\"" + XMLUtils.encode(jemName) + "\" ejb-name=\"" + XMLUtils.encode(ejbName) + "\"" +
                  (databusName != null ? " databus-name=\"" + XMLUtils.encode(databusName) + "\"" : "") + ">");
      // Written in the map's iteration order, which need not match the document order.
      for(Iterator i = calledBy.keySet().iterator(); i.hasNext(); )
        out.println(indention + "\t<called-by ejb-name=\"" + XMLUtils.encode((String)i.next()) + "\" />");
      out.println(indention + "</jem-deployment>");
    }
  }
}
