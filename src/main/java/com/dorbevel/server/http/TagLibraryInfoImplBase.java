/*
 * Builds JSP tag-library metadata from a descriptor stream. The constructor parses the XML,
 * requires a taglib root, fills the library fields and turns each tag element into a TagInfo
 * through createTag. Every element is looked up by its hyphenated name first and its older name
 * second, through value. Subclasses choose the library's URN by implementing getAndSet, which the
 * constructor calls while the object is still being built.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tag library read from its descriptor (TLD 1.1 or 1.2 element names). The descriptor is read
 * from TagLibraryArchive.currentIn, which the caller sets under its lock, and closed; TagExtraInfo
 * classes are loaded through the thread's context class loader. A descriptor that cannot be read
 * gives an IllegalArgumentException.
 */
public abstract class TagLibraryInfoImplBase extends TagLibraryInfo
{
  protected TagLibraryInfoImplBase(String prefix, String uri)
  {
    super(prefix, uri);
    // The stream comes from a static field rather than a parameter, so it must be set before this
    // constructor runs. It is closed here whatever the outcome.
    InputStream in = TagLibraryArchive.currentIn;
    Node root;
    try
    {
      // A read failure and a parse failure both surface as IllegalArgumentException, so callers
      // deal with a single exception type.
      root = XMLUtils.getRootNode(IOUtils.getContent(in), null, "tag library descriptor " + uri);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Error reading tag library descriptor " + uri + ": " + e.getMessage());
    }
    catch (InstantiationException e)
    {
      throw new IllegalArgumentException(e.getMessage());
    }
    finally
    {
      // Closing runs after success and after failure alike. An exception from close is dropped so
      // that it cannot hide the parse result or the error already being thrown.
      try
      {
        in.close();
      }
      catch (IOException e)
      {
      }
    }
    if (!root.getNodeName().equals("taglib"))
      throw new IllegalArgumentException("Not a tag library descriptor: " + uri);

    tlibversion = value(root, "tlib-version", "tlibversion");
    jspversion = value(root, "jsp-version", "jspversion");
    shortname = value(root, "short-name", "shortname");
    info = value(root, "description", "info");
    // The uri element is optional. Without it, getAndSet is not called and urn keeps whatever the
    // superclass constructor left.
    String id = value(root, "uri", null);
    if (id != null)
    {
      URL location = null;
      try
      {
        location = new URL(uri);
      }
      catch (MalformedURLException e)
      {
        // "webApp://" names of module descriptors are no URLs
      }
      // getAndSet runs inside the superclass constructor, so any fields the subclass initialises
      // itself are not yet set when it is called.
      urn = getAndSet(id, location);
    }

    List tagList = new ArrayList();
    NodeList children = root.getChildNodes();
    // Only direct children named tag are collected, in document order; the order of the resulting
    // TagInfo array follows the descriptor.
    for (int i = 0; i < children.getLength(); i++)
      if (children.item(i).getNodeName().equals("tag"))
        tagList.add(createTag(children.item(i)));
    tags = (TagInfo[]) tagList.toArray(new TagInfo[tagList.size()]);
  }

  /**
   * Called with the uri element of the descriptor and the descriptor's location (null if it is
   * no URL); returns the URN the library is known by.
   */
  protected abstract String getAndSet(String id, URL urn);

  private TagInfo createTag(Node node)
  {
    String name = value(node, "name", null);
    String tagClass = value(node, "tag-class", "tagclass");
    // A tag without a name or a class aborts the whole library, not just that tag.
    if (name == null || tagClass == null)
      throw new IllegalArgumentException("A tag in " + uri + " lacks its name or class");
    String bodyContent = value(node, "body-content", "bodycontent");

    TagExtraInfo extraInfo = null;
    String teiClass = value(node, "tei-class", "teiclass");
    if (teiClass != null)
    {
      try
      {
        // The class is loaded and initialised through the context class loader, so classes visible
        // to the current web application can be found. Any failure aborts the library, including a
        // class that is not a TagExtraInfo (the cast is inside the try).
        extraInfo = (TagExtraInfo) Class.forName(teiClass, true, Thread.currentThread().getContextClassLoader()).newInstance();
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException("Unable to create the TagExtraInfo " + teiClass + " of tag " + name + ": " + e);
      }
    }

    List attributes = new ArrayList();
    List variables = new ArrayList();
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      // required and rtexprvalue are true only for true or yes in any case; an absent element
      // means false.
      if (child.getNodeName().equals("attribute"))
        attributes.add(new TagAttributeInfo(value(child, "name", null), isTrue(value(child, "required", null)),
                                            value(child, "type", null), isTrue(value(child, "rtexprvalue", null))));
      else if (child.getNodeName().equals("variable"))
      {
        String className = value(child, "variable-class", null);
        String declare = value(child, "declare", null);
        String scope = value(child, "scope", null);
        // Defaults: the class is java.lang.String when absent; declare is true when absent or when
        // it is true/yes; scope is NESTED unless it is exactly AT_BEGIN or AT_END. For example,
        // scope at_end (lower case) gives NESTED.
        variables.add(new TagVariableInfo(value(child, "name-given", null), value(child, "name-from-attribute", null),
                                          className == null ? "java.lang.String" : className,
                                          declare == null || isTrue(declare),
                                          "AT_BEGIN".equals(scope) ? VariableInfo.AT_BEGIN
                                          : "AT_END".equals(scope) ? VariableInfo.AT_END : VariableInfo.NESTED));
      }
    }

    // A missing body-content defaults to JSP, and the description falls back to the older info
    // element.
    return new TagInfo(name, tagClass, bodyContent == null ? TagInfo.BODY_CONTENT_JSP : bodyContent,
                       value(node, "description", "info"), this, extraInfo,
                       (TagAttributeInfo[]) attributes.toArray(new TagAttributeInfo[attributes.size()]),
                       value(node, "display-name", null), value(node, "small-icon", null), value(node, "large-icon", null),
                       (TagVariableInfo[]) variables.toArray(new TagVariableInfo[variables.size()]));
  }

  /** The text of the first child element named name (or, failing that, oldName), or null. */
  private static String value(Node node, String name, String oldName)
  {
    String value = XMLUtils.getSubnodeValue(node, name);
    if (value == null && oldName != null)
      value = XMLUtils.getSubnodeValue(node, oldName);
    return value;
  }

  private static boolean isTrue(String value)
  {
    return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
  }
}
