/*
 * Parses one container-transaction element into its method descriptors and a numeric
 * trans-attribute, and writes it back as XML. getTransactionType turns attribute text into a code
 * by its index in NAMES, and getTransactionName turns a code back into text. The order of NAMES is
 * therefore the code table both directions depend on.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A container-transaction of the assembly descriptor: the methods it names and their
 * trans-attribute. The attribute codes are those of the generated wrappers: 1 Required,
 * 2 NotSupported, 3 Mandatory, 4 Supports, 5 Never, 6 RequiresNew.
 */
public class ContainerTransaction
  implements XMLizable
{
  /**
   * The index is the code. Slot 0 is empty because 0 marks a missing attribute, so lookups start
   * at index 1.
   */
  private static final String[] NAMES = { null, "Required", "NotSupported", "Mandatory", "Supports", "Never", "RequiresNew" };

  private String description;
  private List methods = new ArrayList();
  private int transactionType;

  public ContainerTransaction(Node node)
    throws InstantiationException
  {
    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      String name = child.getNodeName();

      if(name.equals("description"))
        description = XMLUtils.getStringValue(child);
      else if(name.equals("method"))
        methods.add(new MethodDescriptor(child));
      else if(name.equals("trans-attribute"))
        transactionType = getTransactionType(XMLUtils.getStringValue(child));
      else if(!XMLUtils.isCommentOrID(name))
        throw new InvalidEJBAssemblyException("Unknown container-transaction subtag: " + name, "17.4.1");
    }

    // transactionType stays 0 unless a trans-attribute child was read; when several appear, the
    // last one wins.
    if(transactionType == 0)
      throw new InvalidEJBAssemblyException("container-transaction without trans-attribute", "17.4.1");
  }

  public List getMethods()
  {
    return methods;
  }

  public int getTransactionType()
  {
    return transactionType;
  }

  /**
   * The code of a trans-attribute; "Requires New" and other spacings are accepted.
   */
  public static int getTransactionType(String name)
    throws InstantiationException
  {
    // Strips whitespace, underscores and hyphens before a case-insensitive match, e.g.
    // "requires_new" becomes "requiresnew" and matches index 6.
    String plain = name.replaceAll("[\\s_-]", "");

    for(int i = 1; i < NAMES.length; i++)
    {
      if(NAMES[i].equalsIgnoreCase(plain))
        return i;
    }

    throw new InvalidEJBAssemblyException("Unknown trans-attribute: '" + name + "'", "17.4.1");
  }

  public static String getTransactionName(int type)
  {
    // Codes outside 1 to 6, including the 0 of a missing attribute, give "unspecified".
    return type > 0 && type < NAMES.length ? NAMES[type] : "unspecified";
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<container-transaction>");
    if(description != null)
      out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    for(int i = 0; i < methods.size(); i++)
      ((MethodDescriptor)methods.get(i)).writeXML(out, indention + "\t");
    out.println(indention + "\t<trans-attribute>" + getTransactionName(transactionType) + "</trans-attribute>");
    out.println(indention + "</container-transaction>");
  }
}
