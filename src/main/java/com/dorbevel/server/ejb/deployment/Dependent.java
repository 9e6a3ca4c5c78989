/*
 * Holds a dependent element: its class, its name, an optional pk-field and its cmp-fields, and
 * acts as the context those fields resolve against. The fields are created without a mapping node.
 * ContainerManagedField finds a dependent by class name through EJBPackage.getDependent when a
 * field's type matches, then walks these fields to build the structure's parts. writeXML gives the
 * element back in the order it was read.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * A dependent object class of the ejb-jar (dependent-name, dependent-class, cmp-fields and
 * pk-field): an abstract class whose accessors the container implements, stored with the entity
 * that holds it.
 */
public class Dependent
  implements PrimaryKeyContext, XMLizable
{
  private EJBPackage jar;
  private String name;
  private String className;
  private String description;
  private String primaryKeyName;
  /**
   * Insertion order is kept so the cmp-fields are written back in document order and become parts
   * in that order.
   */
  private Set fields = new LinkedHashSet();

  public Dependent(EJBPackage jar, Node node)
    throws InstantiationException
  {
    this.jar = jar;
    description = XMLUtils.getSubnodeValue(node, "description");
    className = XMLUtils.getSubnodeValue(node, "dependent-class");
    name = XMLUtils.getSubnodeValue(node, "dependent-name");
    primaryKeyName = XMLUtils.getSubnodeValue(node, "pk-field");

    if(className == null)
      throw new InvalidEJBAssemblyException("dependent without a dependent-class", "22.5");
    // Without a dependent-name the simple class name is used, so "com.example.Address" gives
    // "Address". A name with no dot stays whole, since lastIndexOf returns -1.
    if(name == null)
      name = className.substring(className.lastIndexOf('.') + 1);

    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if(child.getNodeName().equals("cmp-field"))
        fields.add(new ContainerManagedField(null, this, XMLUtils.getSubnodeValue(child, "field-name")));
    }
  }

  public String getName()
  {
    return name;
  }

  EJBPackage getPackage()
  {
    return jar;
  }

  public String getClassName()
  {
    return className;
  }

  public ContainerManagedField getPrimaryKey()
  {
    // Null both without a pk-field and when the pk-field names no cmp-field.
    return primaryKeyName == null ? null : getContainerManagedField(primaryKeyName, this);
  }

  public Set getContainerManagedFields()
  {
    return fields;
  }

  /**
   * The context argument plays no part in the lookup; the first field with the name is returned.
   */
  public ContainerManagedField getContainerManagedField(String fieldName, PrimaryKeyContext context)
  {
    for(Iterator i = fields.iterator(); i.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)i.next();
      if(field.getName().equals(fieldName))
        return field;
    }

    return null;
  }

  /**
   * The dependent's name doubles as the table name that qualifies its fields' columns.
   */
  public String getTableName()
  {
    return name;
  }

  public boolean isPropertyMethod(Method method)
    throws IntrospectionException
  {
    // Introspects the method's declaring class and accepts the method when it is the getter or
    // setter of a property whose name, after EntityBeanDescriptor.getPropertyName, is a cmp-field
    // here.
    PropertyDescriptor[] properties = Introspector.getBeanInfo(method.getDeclaringClass()).getPropertyDescriptors();

    for(int i = 0; i < properties.length; i++)
    {
      if((method.equals(properties[i].getReadMethod()) || method.equals(properties[i].getWriteMethod())) &&
         getContainerManagedField(EntityBeanDescriptor.getPropertyName(properties[i].getName()), this) != null)
        return true;
    }

    return false;
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<dependent>");
    if(description != null)
      out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    out.println(indention + "\t<dependent-class>" + XMLUtils.encode(className) + "</dependent-class>");
    out.println(indention + "\t<dependent-name>" + XMLUtils.encode(name) + "</dependent-name>");
    for(Iterator i = fields.iterator(); i.hasNext(); )
      out.println(indention + "\t<cmp-field><field-name>" + XMLUtils.encode(((ContainerManagedField)i.next()).getName()) + "</field-name></cmp-field>");
    if(primaryKeyName != null)
      out.println(indention + "\t<pk-field>" + XMLUtils.encode(primaryKeyName) + "</pk-field>");
    out.println(indention + "</dependent>");
  }
}
