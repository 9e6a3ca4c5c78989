package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import oracle.dms.instrument.NounIntf;

import org.w3c.dom.Node;

/**
 * A method element: ejb-name, an optional method-intf, a method-name ("*" for all) and optional
 * method-params. The kinds of the interface are 1 remote, 2 home, 3 local, 4 local home, and 0
 * for any.
 */
public class MethodDescriptor
  implements XMLizable
{
  private static final String[] INTERFACES = { null, "Remote", "Home", "Local", "LocalHome" };

  private String ejbName;
  private String description;
  private int kind;
  private String name = "*";
  private String[] parameterNames;

  public MethodDescriptor(Node node)
    throws InstantiationException
  {
    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      String nodeName = child.getNodeName();

      if(nodeName.equals("ejb-name"))
        ejbName = XMLUtils.getStringValue(child);
      else if(nodeName.equals("description"))
        description = XMLUtils.getStringValue(child);
      else if(nodeName.equals("method-name"))
        name = XMLUtils.getStringValue(child);
      else if(nodeName.equals("method-intf"))
      {
        String intf = XMLUtils.getStringValue(child);

        for(int i = 1; i < INTERFACES.length; i++)
        {
          if(INTERFACES[i].equalsIgnoreCase(intf))
            kind = i;
        }

        if(kind == 0)
          throw new InvalidEJBAssemblyException("Unknown method-intf: '" + intf + "'", "21.4.5");
      }
      else if(nodeName.equals("method-params"))
      {
        List names = new ArrayList();

        for(Node param = child.getFirstChild(); param != null; param = param.getNextSibling())
        {
          if(param.getNodeName().equals("method-param"))
            names.add(XMLUtils.getStringValue(param));
        }

        parameterNames = (String[])names.toArray(new String[names.size()]);
      }
      else if(!XMLUtils.isCommentOrID(nodeName))
        throw new InvalidEJBAssemblyException("Unknown method subtag: " + nodeName, "21.4.5");
    }
  }

  public MethodDescriptor(String bean, Method method, int kind)
  {
    this.ejbName = bean;
    this.kind = kind;
    this.name = method.getName();

    Class[] types = method.getParameterTypes();
    parameterNames = new String[types.length];

    for(int i = 0; i < types.length; i++)
      parameterNames[i] = ClassUtils.getSourceNotation(types[i], 0);
  }

  public String getEJBName()
  {
    return ejbName;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The parameter types as written in the descriptor, or null when any parameters match.
   */
  public String[] getParameterNames()
  {
    return parameterNames;
  }

  /**
   * 0 when this element does not name the method of the bean on that interface kind, otherwise
   * how specifically it does: a wildcard gives less than a name, a name less than a name with
   * parameters, and naming the interface adds one.
   */
  public int implies(String bean, Method method, int kind)
  {
    if(ejbName != null && bean != null && !ejbName.equals(bean))
      return 0;

    if(this.kind != 0 && kind != 0 && this.kind != kind)
      return 0;

    int level;

    if(name.equals("*"))
      level = 1;
    else if(!name.equals(method.getName()))
      return 0;
    else if(parameterNames == null)
      level = 2;
    else
    {
      Class[] types = method.getParameterTypes();

      if(types.length != parameterNames.length)
        return 0;

      for(int i = 0; i < types.length; i++)
      {
        if(!parameterNames[i].trim().equals(ClassUtils.getSourceNotation(types[i], 0)) && !parameterNames[i].trim().equals(types[i].getName()))
          return 0;
      }

      level = 3;
    }

    return level * 2 + (this.kind != 0 ? 1 : 0);
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<method>");
    if(description != null)
      out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    if(ejbName != null)
      out.println(indention + "\t<ejb-name>" + XMLUtils.encode(ejbName) + "</ejb-name>");
    if(kind != 0)
      out.println(indention + "\t<method-intf>" + INTERFACES[kind] + "</method-intf>");
    out.println(indention + "\t<method-name>" + XMLUtils.encode(name) + "</method-name>");

    if(parameterNames != null)
    {
      out.println(indention + "\t<method-params>");
      for(int i = 0; i < parameterNames.length; i++)
        out.println(indention + "\t\t<method-param>" + XMLUtils.encode(parameterNames[i]) + "</method-param>");
      out.println(indention + "\t</method-params>");
    }

    out.println(indention + "</method>");
  }

  /**
   * The DMS noun of a bean method, under the noun of its bean.
   */
  public static NounIntf getTheMethodNoun(NounIntf beanNoun, String methodName)
  {
    return ApplicationServer.nounFactory().create(beanNoun, methodName, "oc4j_ejb_method");
  }
}
