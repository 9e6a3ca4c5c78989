/*
 * Describes a session bean, reading its assembly element (session-type and transaction-type here,
 * all other tags through the parent) and its deployment attributes (timeout, replication,
 * persistence filename), and writing both back out as XML. The fields stateful, timeout,
 * replicationType and persistenceFilename are shared by parsing, writing and createHomeInstance,
 * which uses stateful to decide whether the home is set up as stateful or stateless. Because
 * parseOrionAttribute honours timeout only while stateful is true, session-type must be known
 * before the deployment attributes are read.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.ejb.EJBHome;

import oracle.dms.instrument.NounIntf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SessionBeanDescriptor extends ExposableBeanDescriptor
{
  /**
   * Replication codes kept in replicationType; getReplicationType(String) maps names onto them and
   * getReplicationTypeName maps them back, so "VMTermination" is read as REPLICATION_CLUSTER and
   * written out as "cluster".
   */
  public static final int REPLICATION_NONE = 0;
  public static final int REPLICATION_FILE = 1;
  public static final int REPLICATION_CLUSTER = 2;
  public static final int REPLICATION_CLUSTEREndOfMethodCall = 3;

  /**
   * Starts out true; only a session-type of "Stateless" (any case) clears it, so any other text
   * leaves the bean stateful.
   */
  protected boolean stateful = true;

  protected int replicationType = REPLICATION_NONE;

  /**
   * Session timeout in seconds, with -1 meaning "never"; createHomeInstance turns 1800 into
   * 1800000 ms, and writeOrionXML leaves the attribute out when the value equals 1800.
   */
  protected int timeout = 1800; //30 min

  /**
   * Raw deployment value: null falls back to the bean location and "[NONE]" means no file;
   * getPerstistenceFilename resolves it.
   */
  protected String persistenceFilename;

  public SessionBeanDescriptor(EJBPackage jar)
  {
    super(jar);
    beanType = "session";
  }

  /**
   * Walks the session element's children, skipping comment and ID nodes and reading each child's
   * text before dispatching on its tag name.
   */
  public SessionBeanDescriptor(EJBPackage jar, Node node)
          throws InstantiationException
  {
    super(jar);
    beanType = "session";
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); ++i) {
      Node child = nl.item(i);
      String cname = child.getNodeName();

      if (XMLUtils.isCommentOrID(cname))
        continue;

      String alltext = XMLUtils.getStringValue(child);

      if (cname.equals("session-type")) {
        setStateful(!alltext.equalsIgnoreCase("Stateless"));
      }
      else if (cname.equals("transaction-type")) {
        setTransactionType(alltext);
      }
      else {
        // go up the chain
        boolean ret = super.parseAssemblyNode(child);
        // Tags that the parent also rejects stop deployment, so a misspelled subtag fails rather
        // than being ignored.
        if (!ret)
          throw new InvalidEJBAssemblyException("Unknown session subtag: " + cname, "22.5");
      }

    }
    // ejb-name is consumed by the parent's parser, so its absence can only be checked after every
    // child has been read.
    if (getName() == null)
      throw new InvalidEJBAssemblyException("session tag with missing ejb-name subtag", "22.5");
  }

  /**
   * Returns the DMS noun for this session bean.
   */
   protected NounIntf getBeanNoun()
   {
     return getBeanNoun("session");
   }

   protected void addDMSAttrs()
   {
     if (ApplicationServer.DMS_GATE)
     {
       // Publishes the session type as DMS state, then lets the parent add its own attributes;
       // nothing is registered when the DMS gate is off.
       ApplicationServer.stateFactory().create(getBeanNoun(), "session-type", "", "session type", stateful ? "Stateful" : "Stateless");
       super.addDMSAttrs();
     }
   }

  public void setStateful(boolean stateful)
  {
    this.stateful = stateful;
  }

  public boolean isStateful()
  {
    return stateful;
  }

  /**
   * Loads the local or remote home wrapper class through the given loader, creates it with its
   * no-arg constructor, then configures descriptor, container, transactions, metadata, binding
   * path, run-as identity and stateful or stateless settings before registering it. Failures other
   * than InstantiationException, including the NullPointerException for a missing wrapper class
   * name, are logged to the application and rethrown as InstantiationException carrying the
   * exception class and message.
   */
  public AbstractEJBHome createHomeInstance(EJBContainer ejbc, ClassLoader cl, boolean local)
    throws InstantiationException
  {
    try {
      Class homeclass;
      if (local) {
        if (getLocalHomeWrapperClassName() == null)
          throw new NullPointerException("local home-wrapper classname was null");

        homeclass = Class.forName(getLocalHomeWrapperClassName(), true, cl);
      } else {
        if (getHomeWrapperClassName() == null)
          throw new NullPointerException("remote home-wrapper classname was null");

        homeclass = Class.forName(getHomeWrapperClassName(), true, cl);
      }

      AbstractEJBHome eh = (AbstractEJBHome) homeclass.newInstance();

      eh.setBeanDescriptor(this);

      eh.setContainer(ejbc, jar.getDeployment(), getRoleReferences());
      // Transaction type 1 is bean-managed (writeXML prints "Bean" for it), so every other value
      // turns on container-managed transactions.
      eh.setContainerManagedTransactions(getTransactionType() != 1);
      eh.setTransactionManager(ejbc.getApplication().getServer().getTransactionManager());

      if (eh instanceof EJBHome) {
        // Metadata is set only on homes that implement EJBHome; the stateless flag passed is the
        // negation of isStateful.
        eh.setMetaData(new DorbevelEJBMetaData((javax.ejb.EJBHome) eh, getRemote(), getHome(), null, true, !isStateful(), 0, 0));
      }

      eh.setBindingPath(getLocation());

      // Pre-creating the minimum number of instances goes through the stateless home type.
      if (minInstances > 0)
        ((StatelessSessionEJBHome) eh).createMinInstances();

      if (getSecurityIdentity() != null && getSecurityIdentity().getSpecifiedIdentity() != null)
      {
        // The run-as identity must name a security role declared in the jar, otherwise assembly
        // fails.
        final SecurityRole sr = jar.getSecurityRole(getSecurityIdentity().getSpecifiedIdentity());
        if (sr == null)
          throw new InvalidEJBAssemblyException("No role named '"+getSecurityIdentity().getSpecifiedIdentity()+"' as specified in security-identity found in "+jar, "22.5");

        eh.setRunAsUser(new RoleUser(sr));
      }

      // Stateful homes get the timeout in milliseconds, e.g. 1800 s becomes 1800000 and "never"
      // (-1) becomes -1000.
      if (stateful) {
        ((StatefulSessionEJBHome) eh).sessionTimeout = (long) timeout * 1000;
      }
      else {
        ((StatelessSessionEJBHome) eh).setCacheCheckInterval();
      }

      // Registration follows all setters, so the home is fully configured when it is registered.
      eh.registerWithPOA();
      return eh;
    }
    catch (InstantiationException ie) {
      // Rethrown as is so the generic handler below does not rewrap it.
      throw ie;
    }
    catch (Exception e) {
      jar.getContainer().getApplication().log("Error creating home instance for " + getName(), e);
      throw new InstantiationException("Error creating home instance: " + e.getClass().getName() + " (" + e.getMessage() + ")");
    }
  }

  /**
   * Writes the assembly session element: the parent's common content first, then session and
   * transaction type, an optional Local scope, environment entries, sorted EJB references, role
   * references, security identity, and resource and resource-environment references, each nested
   * one tab deeper.
   */
  public void writeXML(PrintWriter out, String indention) throws IOException
  {
    if (ApplicationServer.DEBUG)
      System.out.println("SessionBeanDescriptor.writeXML(out, indention): begin");

    out.println(indention + "<session>");
    // Command the writing of commonality
    super.writeXML(out, indention);

    out.println(indention + "\t<session-type>" + (stateful ? "Stateful" : "Stateless") + "</session-type>");
    out.println((indention + "\t<transaction-type>" + (transactionType == 1 ? "Bean" : "Container") + "</transaction-type>"));
    // Only a Local scope (any case) is written; any other value is dropped from the output.
    if (transactionScope != null && transactionScope.equalsIgnoreCase("Local"))
      out.println(indention + "\t<transaction-scope>Local</transaction-scope>");

    XMLUtils.writeAll(getEnvironmentEntries(), out, (indention + "\t"));

    // Sort the references
    if (ejbReferences != null) {
      // Sorts the descriptor's own list in place, so the written order is the sorted order and
      // stays that way afterwards.
      Collections.sort(ejbReferences);
      XMLUtils.writeAll(getEJBReferences(), out, (indention + "\t"));
    }

    XMLUtils.writeAll(getSecurityRoleReferences(), out, (indention + "\t"));
    if (securityIdentity != null)
      securityIdentity.writeXML(out, indention + "\t");

    //    resources
    XMLUtils.writeAll(getResourceReferences(), out, (indention + "\t"));

    XMLUtils.writeAll(getResourceEnvironmentReferences(), out, (indention + "\t"));

    out.println(indention + "</session>");

    if (ApplicationServer.DEBUG)
      System.out.println("SessionBeanDescriptor.writeXML(out, indention): end");
  }

  /**
   * Writes the deployment element as attributes; timeout appears only for stateful beans whose
   * value differs from 1800, as "never" when negative.
   */
  public void writeOrionXML(PrintWriter out, String indention) throws IOException
  {
    if (ApplicationServer.DEBUG)
      System.out.println("SessionBeanDescriptor.writeOrionXML(out, indention): begin");

    out.print(indention + "<session-deployment" + super.getMainOrionAttributes().toString());

    if (stateful && timeout != 1800) {
      out.print(" timeout=\"" + (timeout < 0 ? "never" : String.valueOf(timeout)) + "\"");
    }

    // The attribute is always written: the resolved name, which may carry the instance-id suffix,
    // or "[NONE]" when resolution yields null.
    if (getPerstistenceFilename() != null) {
      out.print(" persistence-filename=\"" + XMLUtils.encode(getPerstistenceFilename()) + "\"");
    } else {
      out.print(" persistence-filename=\"[NONE]\"");
    }

    if (replicationType != REPLICATION_NONE) {
      out.print(" replication=\"" + getReplicationTypeName(replicationType) + "\"");
    }

    // With none of these four lists holding entries the element is self-closed; otherwise the
    // parent writes the nested content.
    if (getEJBReferences().isEmpty() &&
        getResourceReferences().isEmpty() &&
        getResourceEnvironmentReferences().isEmpty() &&
        getIORConfigurationDescriptors().isEmpty())
    {
      out.println(" />");
    }
    else {
      out.println(">");
      super.writeOrionXML(out, indention);
      out.println(indention + "</session-deployment>");
    }

    if (ApplicationServer.DEBUG)
      System.out.println("SessionBeanDescriptor.writeOrionXML(out, indention): end");
  }

  /**
   * Timeout is read only while stateful is true and is ignored otherwise; "never" gives -1, "600"
   * gives 600, and "10m" throws InstantiationException. Unrecognised keys go to the parent.
   */
  public void parseOrionAttribute(String key, String alltext) throws InstantiationException
  {
    // An unknown replication name throws InstantiationException.
    if (key.equals("replication")) replicationType = getReplicationType(alltext);
    else if (key.equals("persistence-filename")) persistenceFilename = alltext;
    else if (key.equals("timeout")) {
      if (stateful) {
        if (alltext.equalsIgnoreCase("never"))
          timeout = -1;
        else
          try {
            timeout = Integer.parseInt(alltext);
          } catch (NumberFormatException ne) {
            throw new InstantiationException("Illegal timeout value: '" + alltext + "', must be numeric or 'never'");
          }
      }
    }
    else super.parseOrionAttribute(key, alltext);
  }

  /**
   * After the parent's parse, every non-comment child must be accepted by parseOrionNode; DMS
   * attributes are added last, once parsing is complete.
   */
  public void parseOrionXML(Node node) throws InstantiationException
  {
    super.parseOrionXML(node);

    NodeList nl = node.getChildNodes();

    if (nl != null)
      for (int i = 0; i < nl.getLength(); ++i)
      {
        Node child = nl.item(i);
        String cname = child.getNodeName();

        if (XMLUtils.isCommentOrID(cname))
          continue;

        boolean ret = super.parseOrionNode(child);
        if (!ret)
          throw new InstantiationException("Unknown session-deployment tag: " + cname);
      }

    addDMSAttrs();
  }

  /**
   * Without an instance id: null gives the location, "[NONE]" (any case) gives null, else the raw
   * value. With an instance id, ".id" is appended unless the name already contains the id, e.g.
   * location "ejb/Cart" with id "home1" gives "ejb/Cart.home1", while "ejb/Cart.home1" is returned
   * unchanged.
   */
  public String getPerstistenceFilename()
  {
    if (OC4JServer.getInstanceId() == null)
    {
      if (persistenceFilename == null)
        return getLocation();

      if (persistenceFilename.equalsIgnoreCase("[NONE]"))
        return null;

      return persistenceFilename;
    }
    else
    {
      if (persistenceFilename == null)
      {
        if (getLocation().indexOf(OC4JServer.getInstanceId()) == -1)
          return getLocation() + "." + OC4JServer.getInstanceId();

        return getLocation();
      }

      if (persistenceFilename.equalsIgnoreCase("[NONE]"))
        return null;

      if (persistenceFilename.indexOf(OC4JServer.getInstanceId()) == -1)
        return persistenceFilename + "." + OC4JServer.getInstanceId();

      return persistenceFilename;
    }
  }

  /**
   * Loaded through classForName on the first initialize and reused afterwards.
   */
  static Class sessionBeanClass;
  public void initialize(EJBDeploymentContext cont) throws InstantiationException
  {
    super.initialize(cont);

    // Runs after the parent's initialize and rejects bean classes that are not assignable to
    // javax.ejb.SessionBean.
    if (!(sessionBeanClass==null?sessionBeanClass = classForName("javax.ejb.SessionBean"):sessionBeanClass).isAssignableFrom(ejbClass))
      throw new InvalidEJBAssemblyException(ejbClassName + " does not implement javax.ejb.SessionBean", "7.10.2");
  }

  /**
   * Names are matched ignoring case, with "VMTermination" as an alias for cluster; any other name
   * throws.
   */
  public int getReplicationType(String replicateTypeString)
    throws InstantiationException
  {
    if (replicateTypeString.equalsIgnoreCase("none"))
      return REPLICATION_NONE;
    else if (replicateTypeString.equalsIgnoreCase("file"))
      return REPLICATION_FILE;
    else if (replicateTypeString.equalsIgnoreCase("cluster"))
      return REPLICATION_CLUSTER;
    else if (replicateTypeString.equalsIgnoreCase("EndOfCall"))
      return REPLICATION_CLUSTEREndOfMethodCall;
    else if (replicateTypeString.equalsIgnoreCase("VMTermination")) {
      return REPLICATION_CLUSTER;
    }

    throw new InstantiationException("Unknown replication type: '" + replicateTypeString + "'");
  }

  public int getReplicationType()
  {
    return replicationType;
  }

  public void setReplicationType(int replicationType)
  {
    this.replicationType = replicationType;
  }

  public String getReplicationTypeName(int replicationType)
  {
    switch (replicationType)
    {
    case REPLICATION_NONE: return "none";

    case REPLICATION_FILE: return "file";

    case REPLICATION_CLUSTER:
      return "cluster";

    case REPLICATION_CLUSTEREndOfMethodCall:
      return "EndOfCall";

    // Unknown codes are written as "none".
    default: return "none";
    }
  }

  public int getTimeout()
  {
    return timeout;
  }

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  public void setPersistenceFilename(String persistenceFilename)
  {
    // Null is stored as "[NONE]" rather than null, so getPerstistenceFilename then returns null
    // instead of falling back to the location.
    if (persistenceFilename == null) this.persistenceFilename = "[NONE]";
    else this.persistenceFilename = persistenceFilename;
  }

  /**
   * Copies timeout, pool cache timeout and replication from another descriptor; stateful and
   * persistence filename are left as they are.
   */
  public void initDeployment(SessionBeanDescriptor sdd)
  {
    timeout = sdd.timeout;
    poolCacheTimeout = sdd.poolCacheTimeout;
    replicationType = sdd.replicationType;
  }

  static Class classForName(String clas)
  {
    try
    {
      // Uses the defining loader of this class; a missing class is turned into the unchecked
      // NoClassDefFoundError.
      return Class.forName(clas);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
