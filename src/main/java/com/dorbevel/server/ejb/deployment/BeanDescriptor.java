/*
 * Describes one bean of an ejb-jar, built in three passes: parseAssemblyNode reads the standard
 * elements, then parseOrionXML and parseOrionNode read the server's deployment attributes and the
 * mappings, then initialize loads the bean class through the deployment context. The mapping pass
 * matches entries by name, so it must come after the assembly pass has filled the lists. writeXML
 * writes the standard elements back, and getMainOrionAttributes with writeOrionXML writes the
 * deployment element. Transaction attributes and method permissions are looked up in the owning
 * EJBPackage under this bean's ejb-name.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.util.AbstractDescribable;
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

import oracle.dms.instrument.NounIntf;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * What session, entity and message-driven beans have in common: the assembly elements (ejb-name,
 * ejb-class, environment, references, security-identity) and the deployment attributes of the
 * pool and the calls. The __pool fields are the bean instance pool the entity homes share.
 */
public abstract class BeanDescriptor
  extends AbstractDescribable
  implements XMLizable
{
  /**
   * The owning package. It answers transaction and security lookups, supplies class-file
   * timestamps for redeploy checks, and gives the application and jar names for DMS.
   */
  public EJBPackage jar;
  /**
   * Read by toString and used as the DMS noun type in addDMSAttrs.
   */
  public String beanType;
  /**
   * Null until initialize loads the class named by ejbClassName.
   */
  protected Class ejbClass;
  protected String ejbClassName;
  protected String description;
  protected String displayName;

  /**
   * These lists fill in document order as parseAssemblyNode meets the elements. parseOrionNode
   * later updates their entries in place, and writeOrionXML writes them in the same order.
   */
  protected List environmentEntries = new ArrayList();
  protected List ejbReferences = new ArrayList();
  protected List resourceReferences = new ArrayList();
  protected List resourceEnvironmentReferences = new ArrayList();
  protected List securityRoleReferences = new ArrayList();
  /**
   * Null when the assembly has no security-identity element. A repeated element replaces the
   * earlier one.
   */
  protected SecurityIdentity securityIdentity;

  /**
   * 1 for bean-managed transactions, 0 for container-managed ones.
   */
  protected int transactionType;
  /**
   * Kept exactly as the transaction-scope element gives it.
   */
  protected String transactionScope;

  /**
   * Zero by default, and getMainOrionAttributes writes these only when they are nonzero.
   */
  protected int minInstances;
  protected int maxInstances;
  /**
   * Seconds an unused pooled instance is kept.
   */
  protected int poolCacheTimeout = 60;
  /**
   * Milliseconds a call waits for a busy instance.
   */
  protected int callTimeout = 90000;
  /**
   * Zero by default, like txRetryWait.
   */
  protected int maxTXRetries;
  /**
   * Milliseconds between two tries of a rolled back transaction.
   */
  protected int txRetryWait;
  /**
   * Any copy-by-value value other than "false" (in any case) leaves this true.
   */
  protected boolean copyByValue = true;

  public transient List __pool = new ArrayList();
  /**
   * Lock object kept beside __pool.
   */
  public transient Object __poolLock = new Object();
  public int __poolCount;
  public int __activeInstancesCount;
  public int __waitingForInstance;
  public int __minimumPool;

  public BeanDescriptor(EJBPackage jar)
  {
    this.jar = jar;
  }

  public EJBPackage getPackage()
  {
    return jar;
  }

  public String getDisplayName()
  {
    // Falls back to the ejb-name when no display-name element was read.
    return displayName != null ? displayName : getName();
  }

  public Class getEJBClass()
  {
    return ejbClass;
  }

  public String getEJBClassName()
  {
    return ejbClassName;
  }

  public int getTransactionType()
  {
    return transactionType;
  }

  /**
   * "Bean" or "Container".
   */
  public void setTransactionType(String type)
    throws InstantiationException
  {
    // The match ignores case, so "CONTAINER" gives 0 and "bean" gives 1. A null type throws
    // NullPointerException here.
    if(type.equalsIgnoreCase("Bean"))
      transactionType = 1;
    else if(type.equalsIgnoreCase("Container"))
      transactionType = 0;
    else
      throw new InvalidEJBAssemblyException("Unknown transaction-type '" + type + "', must be Bean or Container", "16.4.2");
  }

  /**
   * The trans-attribute code the assembly descriptor gives the method (see ContainerTransaction).
   */
  public int getTransactionType(Method method, boolean home, boolean local)
  {
    // The lookup is keyed by getName(), so the ejb-name must already be parsed.
    return jar.getTransactionType(getName(), method, home, local);
  }

  /**
   * The names of the roles allowed to call the method; null for the default role, the empty list
   * when the method is unchecked.
   */
  public List getSecurityRoles(Method method, boolean home, boolean local)
  {
    // Keyed by ejb-name in the same way as getTransactionType.
    return jar.getSecurityRoles(getName(), method, home, local);
  }

  public SecurityIdentity getSecurityIdentity()
  {
    return securityIdentity;
  }

  public int getCallTimeout()
  {
    return callTimeout;
  }

  public int getMaxTXRetries()
  {
    return maxTXRetries;
  }

  public int getTXRetryWait()
  {
    return txRetryWait;
  }

  public boolean isCopyByValue()
  {
    return copyByValue;
  }

  public int getMinInstances()
  {
    return minInstances;
  }

  public int getMaxInstances()
  {
    return maxInstances;
  }

  public int getPoolCacheTimeout()
  {
    return poolCacheTimeout;
  }

  public List getEnvironmentEntries()
  {
    return environmentEntries;
  }

  public List getEJBReferences()
  {
    return ejbReferences;
  }

  public List getResourceReferences()
  {
    return resourceReferences;
  }

  public List getResourceEnvironmentReferences()
  {
    return resourceEnvironmentReferences;
  }

  public List getSecurityRoleReferences()
  {
    return securityRoleReferences;
  }

  /**
   * The role-link of each role-name the bean code uses.
   */
  public Map getRoleReferences()
  {
    // Builds a fresh map on each call. A reference without role-link maps to itself, so role-name
    // "admin" alone gives "admin" -> "admin". A duplicate role-name overwrites the earlier entry.
    Map map = new HashMap();

    for(int i = 0; i < securityRoleReferences.size(); i++)
    {
      RoleReference reference = (RoleReference)securityRoleReferences.get(i);
      map.put(reference.name, reference.link != null ? reference.link : reference.name);
    }

    return map;
  }

  /**
   * No ior-security-config is read: beans are reached over ORMI.
   */
  public List getIORConfigurationDescriptors()
  {
    // The shared immutable empty list, so callers cannot add to it.
    return Collections.EMPTY_LIST;
  }

  /**
   * Loads the bean class.
   */
  public void initialize(EJBDeploymentContext context)
    throws InstantiationException
  {
    // Both names are checked before loading so that the error can name the bean.
    if(getName() == null)
      throw new InvalidEJBAssemblyException("Bean without ejb-name", "22.5");
    if(ejbClassName == null)
      throw new InvalidEJBAssemblyException("No ejb-class given for bean '" + getName() + "'", "22.5");

    try
    {
      // Passing true runs the class's static initializers now. Their failures surface as
      // LinkageError subclasses, such as ExceptionInInitializerError, and are turned into
      // InstantiationException below.
      ejbClass = Class.forName(ejbClassName, true, context.getEJBClassLoader());
    }
    catch(ClassNotFoundException e)
    {
      throw new InstantiationException("ejb-class '" + ejbClassName + "' of bean '" + getName() + "' not found");
    }
    catch(LinkageError e)
    {
      throw new InstantiationException("Error loading ejb-class '" + ejbClassName + "' of bean '" + getName() + "': " + e);
    }
  }

  /**
   * Null when the bean class is not newer than lastModified, else why the bean is redeployed.
   */
  public String getRedeployReason(long lastModified)
  {
    // Turns the class name into a jar path, so "a.b.CartBean" is looked up as
    // "a/b/CartBean.class". Only a strictly newer timestamp gives a reason, and no class name
    // gives null.
    if(ejbClassName != null && jar.getFileLastModified(ejbClassName.replace('.', '/').concat(".class")) > lastModified)
      return "Class '" + ejbClassName + "' had been updated";

    return null;
  }

  /**
   * Only session and entity beans have homes.
   */
  public AbstractEJBHome createHomeInstance(EJBContainer container, ClassLoader loader, boolean local)
    throws InstantiationException
  {
    // The base version always throws, so only subclasses that override it create homes.
    throw new InvalidEJBAssemblyException("Bean '" + getName() + "' has no home", null);
  }

  public boolean parseAssemblyNode(Node node)
    throws InstantiationException
  {
    // Returns true when the element is consumed and false to leave it to the caller. Icons are
    // accepted and dropped. Single-valued elements keep the last occurrence, while reference
    // elements accumulate.
    String name = node.getNodeName();

    if(name.equals("ejb-name"))
      setName(XMLUtils.getStringValue(node));
    else if(name.equals("ejb-class"))
      ejbClassName = XMLUtils.getStringValue(node);
    else if(name.equals("description"))
      description = XMLUtils.getStringValue(node);
    else if(name.equals("display-name"))
      displayName = XMLUtils.getStringValue(node);
    else if(name.equals("small-icon") || name.equals("large-icon") || name.equals("icon"))
      return true;
    else if(name.equals("env-entry"))
      environmentEntries.add(new EnvironmentEntry(node));
    else if(name.equals("ejb-ref") || name.equals("ejb-local-ref"))
      ejbReferences.add(new EJBReference(node));
    else if(name.equals("resource-ref"))
      resourceReferences.add(new ResourceReference(node));
    else if(name.equals("resource-env-ref"))
      resourceEnvironmentReferences.add(new ResourceEnvironmentReference(node));
    else if(name.equals("security-role-ref"))
      securityRoleReferences.add(new RoleReference(node));
    else if(name.equals("security-identity"))
      securityIdentity = new SecurityIdentity(node);
    else if(name.equals("transaction-scope"))
      transactionScope = XMLUtils.getStringValue(node);
    else
      return false;

    return true;
  }

  /**
   * Reads the attributes of the bean's *-deployment element; its children are read by the
   * subclasses through parseOrionNode.
   */
  public void parseOrionXML(Node node)
    throws InstantiationException
  {
    NamedNodeMap attributes = node.getAttributes();

    // Passes each attribute, null-safely, to the overridable parseOrionAttribute.
    for(int i = 0; attributes != null && i < attributes.getLength(); i++)
      parseOrionAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
  }

  protected void parseOrionAttribute(String key, String value)
    throws InstantiationException
  {
    // The name attribute only identifies the bean and is skipped. Any key not listed throws, so a
    // subclass must handle its own keys before delegating here. "never" becomes 0, so
    // pool-cache-timeout="never" is later written back as "0".
    if(key.equals("name"))
      return;
    else if(key.equals("min-instances"))
      minInstances = XMLUtils.parseInt(key, value);
    else if(key.equals("max-instances"))
      maxInstances = XMLUtils.parseInt(key, value);
    else if(key.equals("pool-cache-timeout"))
      poolCacheTimeout = value.equalsIgnoreCase("never") ? 0 : XMLUtils.parseInt(key, value);
    else if(key.equals("call-timeout"))
      callTimeout = XMLUtils.parseInt(key, value);
    else if(key.equals("max-tx-retries"))
      maxTXRetries = XMLUtils.parseInt(key, value);
    else if(key.equals("tx-retry-wait"))
      txRetryWait = XMLUtils.parseInt(key, value);
    else if(key.equals("copy-by-value"))
      copyByValue = !value.equalsIgnoreCase("false");
    else
      throw new InstantiationException("Unknown attribute '" + key + "' of the deployment of bean '" + getName() + "'");
  }

  /**
   * Reads the mappings of the bean's environment and references; false for any other element.
   */
  public boolean parseOrionNode(Node node)
    throws InstantiationException
  {
    String name = node.getNodeName();
    // Every entry whose name equals this attribute is updated, including several with the same
    // name. A mapping with no matching entry changes nothing.
    String mapped = XMLUtils.getNodeAttribute(node, "name");

    if(name.equals("env-entry-mapping"))
    {
      for(Iterator i = environmentEntries.iterator(); i.hasNext(); )
      {
        EnvironmentEntry entry = (EnvironmentEntry)i.next();
        if(entry.getName().equals(mapped))
          entry.setRuntimeValue(XMLUtils.getStringValue(node));
      }
    }
    else if(name.equals("ejb-ref-mapping"))
    {
      for(Iterator i = ejbReferences.iterator(); i.hasNext(); )
      {
        EJBReference reference = (EJBReference)i.next();
        if(reference.getName().equals(mapped))
          reference.setLocation(XMLUtils.getNodeAttribute(node, "location"));
      }
    }
    else if(name.equals("resource-ref-mapping") || name.equals("resource-env-ref-mapping"))
    {
      // Both resource mapping kinds share one loop and differ only in which list they search.
      List references = name.equals("resource-ref-mapping") ? resourceReferences : resourceEnvironmentReferences;

      for(Iterator i = references.iterator(); i.hasNext(); )
      {
        ResourceReference reference = (ResourceReference)i.next();
        if(reference.getName().equals(mapped))
          reference.setLocation(XMLUtils.getNodeAttribute(node, "location"));
      }
    }
    else
      return false;

    return true;
  }

  /**
   * The elements all beans start with; each subclass writes its own element around them.
   */
  public void writeXML(PrintWriter out, String indention)
    throws IOException
  {
    // Writes one tab deeper than indention. The caller writes the enclosing element, and the order
    // is description, display-name, ejb-name, exposable fields, then ejb-class.
    if(description != null)
      out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    if(displayName != null)
      out.println(indention + "\t<display-name>" + XMLUtils.encode(displayName) + "</display-name>");
    out.println(indention + "\t<ejb-name>" + XMLUtils.encode(getName()) + "</ejb-name>");
    // Lets ExposableBeanDescriptor subclasses place their own elements between ejb-name and
    // ejb-class.
    if(this instanceof ExposableBeanDescriptor)
      ((ExposableBeanDescriptor)this).writeExposableFields(out, indention);
    out.println(indention + "\t<ejb-class>" + XMLUtils.encode(ejbClassName) + "</ejb-class>");
  }

  /**
   * The name and the pool and call attributes that differ from the defaults.
   */
  public StringBuffer getMainOrionAttributes()
  {
    StringBuffer buffer = new StringBuffer();

    // The name is always written, while other attributes are written only when they differ from
    // the field defaults. For example, callTimeout 30000 adds call-timeout="30000" but 90000 adds
    // nothing. A StringBuffer is returned so that subclasses can append their own attributes.
    buffer.append(" name=\"" + XMLUtils.encode(getName()) + "\"");
    if(minInstances != 0)
      buffer.append(" min-instances=\"" + minInstances + "\"");
    if(maxInstances != 0)
      buffer.append(" max-instances=\"" + maxInstances + "\"");
    if(poolCacheTimeout != 60)
      buffer.append(" pool-cache-timeout=\"" + poolCacheTimeout + "\"");
    if(callTimeout != 90000)
      buffer.append(" call-timeout=\"" + callTimeout + "\"");
    if(maxTXRetries != 0)
      buffer.append(" max-tx-retries=\"" + maxTXRetries + "\"");
    if(txRetryWait != 0)
      buffer.append(" tx-retry-wait=\"" + txRetryWait + "\"");
    if(!copyByValue)
      buffer.append(" copy-by-value=\"false\"");

    return buffer;
  }

  /**
   * Writes the mappings of the environment and the references, one tab deeper.
   */
  public void writeOrionXML(PrintWriter out, String indention)
    throws IOException
  {
    // Each entry writes its own mapping element at this inner indentation.
    String inner = indention + "\t";

    for(Iterator i = environmentEntries.iterator(); i.hasNext(); )
      ((EnvironmentEntry)i.next()).writeOrionXML(out, inner);
    for(Iterator i = ejbReferences.iterator(); i.hasNext(); )
      ((EJBReference)i.next()).writeOrionXML(out, inner);
    for(Iterator i = resourceReferences.iterator(); i.hasNext(); )
      ((ResourceReference)i.next()).writeOrionXML(out, inner);
    for(Iterator i = resourceEnvironmentReferences.iterator(); i.hasNext(); )
      ((ResourceReference)i.next()).writeOrionXML(out, inner);
  }

  /**
   * Notifies property listeners (of the administration tools).
   */
  public void firePropertyChangeEvent(String property, Object oldValue, Object newValue)
  {
    // Passes the event to AbstractDescribable unchanged.
    super.firePropertyChangeEvent(property, oldValue, newValue);
  }

  /**
   * The DMS noun of this bean, under its application and jar.
   */
  protected NounIntf getBeanNoun(String type)
  {
    // The noun is named by application, jar, ejb-name and the given type.
    return AbstractEJBHome.getTheBeanTypeNoun(jar.getContainer().getApplication().getName(), jar.getName(), getName(), type);
  }

  protected void addDMSAttrs()
  {
    // No DMS state is created unless DMS_GATE is on. The transaction type is reported with the
    // same "Bean"/"Container" words setTransactionType accepts.
    if(ApplicationServer.DMS_GATE)
    {
      NounIntf noun = getBeanNoun(beanType);
      ApplicationServer.stateFactory().create(noun, "ejb-class", "", "bean class", ejbClassName);
      ApplicationServer.stateFactory().create(noun, "transaction-type", "", "transaction type", transactionType == 1 ? "Bean" : "Container");
    }
  }

  public String toString()
  {
    // For example, beanType "Session" and name "Cart" give "Session bean Cart".
    return beanType + " bean " + getName();
  }

  /**
   * A security-role-ref: a role name the bean code uses and the security role it stands for.
   */
  public static class RoleReference
    implements XMLizable
  {
    String name;
    String link;
    String description;

    RoleReference(Node node)
      throws InstantiationException
    {
      // Only role-name is required, while role-link and description may stay null.
      name = XMLUtils.getSubnodeValue(node, "role-name");
      link = XMLUtils.getSubnodeValue(node, "role-link");
      description = XMLUtils.getSubnodeValue(node, "description");
      if(name == null)
        throw new InvalidEJBAssemblyException("security-role-ref without a role-name", "21.2.5.3");
    }

    public void writeXML(PrintWriter out, String indention)
    {
      // Unlike BeanDescriptor.writeXML, this writes its own enclosing element.
      out.println(indention + "<security-role-ref>");
      if(description != null)
        out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
      out.println(indention + "\t<role-name>" + XMLUtils.encode(name) + "</role-name>");
      if(link != null)
        out.println(indention + "\t<role-link>" + XMLUtils.encode(link) + "</role-link>");
      out.println(indention + "</security-role-ref>");
    }
  }

  /**
   * A security-identity: use-caller-identity, or run-as a role (the specified identity).
   */
  public static class SecurityIdentity
    implements XMLizable
  {
    private String description;
    private String runAs;

    SecurityIdentity(Node node)
    {
      description = XMLUtils.getSubnodeValue(node, "description");
      // With no run-as element, or a run-as without role-name, runAs stays null and writeXML
      // writes use-caller-identity.
      Node runAsNode = XMLUtils.getSubnode(node, "run-as");
      if(runAsNode != null)
        runAs = XMLUtils.getSubnodeValue(runAsNode, "role-name");
    }

    /**
     * The role the bean runs as, or null for the caller's identity.
     */
    public String getSpecifiedIdentity()
    {
      return runAs;
    }

    public void writeXML(PrintWriter out, String indention)
    {
      out.println(indention + "<security-identity>");
      if(description != null)
        out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
      // The run-as branch writes a three-line block through embedded newlines, with role-name
      // indented two tabs.
      if(runAs == null)
        out.println(indention + "\t<use-caller-identity />");
      else
        out.println(indention + "\t<run-as>\n" + indention + "\t\t<role-name>" + XMLUtils.encode(runAs) + "</role-name>\n" + indention + "\t</run-as>");
      out.println(indention + "</security-identity>");
    }
  }
}
