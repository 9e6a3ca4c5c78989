package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An ejb-relation of the relationships element: two roles, each with a multiplicity, the bean it
 * is played by and, if that bean can navigate the relation, its cmr-field.
 *
 * When the other role's cmr-field is a collection and this role has no cmr-field, the bean of
 * this role gets a synthetic field for the relation: a back pointer to the one side, not stored
 * (the collection's join table holds the relation), or, for many-to-many, the second collection
 * over the same join table.
 */
public class EJBRelation
  implements XMLizable
{
  private String name;
  private String description;
  private Role first;
  private Role second;

  public EJBRelation(Node node)
    throws InstantiationException
  {
    name = XMLUtils.getSubnodeValue(node, "ejb-relation-name");
    description = XMLUtils.getSubnodeValue(node, "description");

    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if(!child.getNodeName().equals("ejb-relationship-role"))
        continue;

      if(first == null)
        first = new Role(this, child);
      else if(second == null)
        second = new Role(this, child);
      else
        throw new InvalidEJBAssemblyException("ejb-relation " + name + " with more than two roles", "10.3.12");
    }

    if(second == null)
      throw new InvalidEJBAssemblyException("ejb-relation " + name + " needs two ejb-relationship-roles", "10.3.12");

    first.peer = second;
    second.peer = first;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Finds the beans of both roles and gives them their relation fields: the cmr-fields first, then
   * the synthetic ones.
   */
  void resolve(EJBDeploymentContext context)
    throws InstantiationException
  {
    first.resolveSource(context);
    second.resolveSource(context);
    first.resolveField(false);
    second.resolveField(false);
    first.resolveField(true);
    second.resolveField(true);
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<ejb-relation>");
    if(description != null)
      out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    if(name != null)
      out.println(indention + "\t<ejb-relation-name>" + XMLUtils.encode(name) + "</ejb-relation-name>");
    first.writeXML(out, indention + "\t");
    second.writeXML(out, indention + "\t");
    out.println(indention + "</ejb-relation>");
  }

  /**
   * One ejb-relationship-role.
   */
  public static class Role
  {
    EJBRelation relation;
    Role peer;
    private String name;
    private String description;
    private boolean many;
    private boolean cascadeDelete;
    private RoleSource source;
    private CMRField field;

    Role(EJBRelation relation, Node node)
      throws InstantiationException
    {
      this.relation = relation;
      name = XMLUtils.getSubnodeValue(node, "ejb-relationship-role-name");
      description = XMLUtils.getSubnodeValue(node, "description");
      String multiplicity = XMLUtils.getSubnodeValue(node, "multiplicity");
      if(multiplicity == null || !(multiplicity.equalsIgnoreCase("One") || multiplicity.equalsIgnoreCase("Many")))
        throw new InvalidEJBAssemblyException("multiplicity of an ejb-relationship-role must be One or Many, not " + multiplicity, "10.3.12");
      many = multiplicity.equalsIgnoreCase("Many");
      cascadeDelete = XMLUtils.getSubnode(node, "cascade-delete") != null;

      Node sourceNode = XMLUtils.getSubnode(node, "relationship-role-source");
      if(sourceNode == null || XMLUtils.getSubnodeValue(sourceNode, "ejb-name") == null)
        throw new InvalidEJBAssemblyException("ejb-relationship-role without relationship-role-source", "10.3.12");
      source = new RoleSource(XMLUtils.getSubnodeValue(sourceNode, "ejb-name"));

      Node fieldNode = XMLUtils.getSubnode(node, "cmr-field");
      if(fieldNode != null)
        field = new CMRField(XMLUtils.getSubnodeValue(fieldNode, "cmr-field-name"), XMLUtils.getSubnodeValue(fieldNode, "cmr-field-type"), false);
    }

    public String getName()
    {
      return name != null ? name : source.name;
    }

    public boolean isMany()
    {
      return many;
    }

    public boolean isCascadeDelete()
    {
      return cascadeDelete;
    }

    public Role getPeer()
    {
      return peer;
    }

    public RoleSource getRoleSource()
    {
      return source;
    }

    /**
     * The field of this role's bean that holds the relation, or null when there is none.
     */
    public CMRField getRelation()
    {
      return field;
    }

    /**
     * True for the role named first in the ejb-relation.
     */
    boolean isFirst()
    {
      return relation.first == this;
    }

    void resolveSource(EJBDeploymentContext context)
      throws InstantiationException
    {
      BeanDescriptor bean = context.getBean(source.name);

      if(!(bean instanceof EntityBeanDescriptor))
        throw new InvalidEJBAssemblyException("relationship-role-source " + source.name + " is not an entity bean of this ejb-jar", "10.3.12");
      if(!((EntityBeanDescriptor)bean).isContainerManaged() || !((EntityBeanDescriptor)bean).isCMP2_0())
        throw new InvalidEJBAssemblyException("Entity bean " + source.name + " takes part in a relation but has no CMP 2.x persistence", "10.3.12");

      source.resolved = bean;
    }

    void resolveField(boolean synthetic)
      throws InstantiationException
    {
      EntityBeanDescriptor bean = (EntityBeanDescriptor)source.resolved;

      if(!synthetic && field != null)
        field.resolved = bean.addRelationField(field.name, this, false);
      else if(synthetic && field == null && many && peer.field != null)
      {
        String fieldName = "__" + (peer.source.name + "_" + peer.field.name).replaceAll("[^A-Za-z0-9_]", "_");

        field = new CMRField(fieldName, peer.many ? "java.util.Collection" : null, true);
        field.resolved = bean.addRelationField(fieldName, this, true);
      }
    }

    void writeXML(PrintWriter out, String indention)
    {
      out.println(indention + "<ejb-relationship-role>");
      if(description != null)
        out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
      if(name != null)
        out.println(indention + "\t<ejb-relationship-role-name>" + XMLUtils.encode(name) + "</ejb-relationship-role-name>");
      out.println(indention + "\t<multiplicity>" + (many ? "Many" : "One") + "</multiplicity>");
      if(cascadeDelete)
        out.println(indention + "\t<cascade-delete />");
      out.println(indention + "\t<relationship-role-source>\n" + indention + "\t\t<ejb-name>" + XMLUtils.encode(source.name) + "</ejb-name>\n" + indention + "\t</relationship-role-source>");

      if(field != null && !field.synthetic)
      {
        out.println(indention + "\t<cmr-field>");
        out.println(indention + "\t\t<cmr-field-name>" + XMLUtils.encode(field.name) + "</cmr-field-name>");
        if(field.type != null)
          out.println(indention + "\t\t<cmr-field-type>" + XMLUtils.encode(field.type) + "</cmr-field-type>");
        out.println(indention + "\t</cmr-field>");
      }

      out.println(indention + "</ejb-relationship-role>");
    }
  }

  /**
   * The relationship-role-source: the bean that plays a role.
   */
  public static class RoleSource
  {
    String name;
    BeanDescriptor resolved;

    RoleSource(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }

    public BeanDescriptor getResolved()
    {
      return resolved;
    }
  }

  /**
   * The cmr-field of a role (or the synthetic field standing in for it) and the container-managed
   * field it became.
   */
  public static class CMRField
  {
    String name;
    String type;
    boolean synthetic;
    ContainerManagedField resolved;

    CMRField(String name, String type, boolean synthetic)
      throws InstantiationException
    {
      if(name == null)
        throw new InvalidEJBAssemblyException("cmr-field without a cmr-field-name", "10.3.12");
      this.name = name;
      this.type = type;
      this.synthetic = synthetic;
    }

    public String getName()
    {
      return name;
    }

    /**
     * java.util.Collection, java.util.Set, or null for a single-valued field.
     */
    public String getType()
    {
      return type;
    }

    public ContainerManagedField getResolved()
    {
      return resolved;
    }

    public boolean isSynthetic()
    {
      return synthetic;
    }

    /**
     * True when the ejb-jar gives this role no cmr-field and the container made one up.
     */
    public boolean unspecifiedCMRField()
    {
      return synthetic;
    }
  }
}
