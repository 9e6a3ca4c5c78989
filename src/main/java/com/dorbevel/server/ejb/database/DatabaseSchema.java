package com.dorbevel.server.ejb.database;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the server needs to know about one database product to create and use CMP tables, read
 * from a database-schema file that a data source names:
 * <pre>
 * &lt;database-schema name="H2" max-table-name-length="256"&gt;
 *   &lt;type-mapping type="java.lang.String" name="varchar(255)" /&gt;
 *   &lt;type-mapping type="byte[]" name="varbinary" /&gt;
 *   &lt;reserved-words&gt;order user ...&lt;/reserved-words&gt;
 * &lt;/database-schema&gt;
 * </pre>
 * Optional root attributes: not-null and primary-key (the column constraint texts). A type is
 * named as in Java source; the mapping for java.lang.Object is used for values stored serialized.
 */
public class DatabaseSchema
{
  private String name;
  private String path;
  private int maxTableNameLength;
  private String notNull;
  private String primaryKey;
  private Map types = new HashMap();
  private Set reservedWords = new HashSet();

  public DatabaseSchema(Node root, String path)
    throws InstantiationException
  {
    Element element = (Element)root;
    this.path = path;
    this.name = element.getAttribute("name");
    this.notNull = getAttribute(element, "not-null", "not null");
    this.primaryKey = getAttribute(element, "primary-key", "primary key");

    try
    {
      this.maxTableNameLength = Integer.parseInt(getAttribute(element, "max-table-name-length", "0"));
    }
    catch(NumberFormatException e)
    {
      throw new InstantiationException("Invalid max-table-name-length in database-schema " + path);
    }

    NodeList children = element.getChildNodes();

    for(int i = 0; i < children.getLength(); i++)
    {
      if(!(children.item(i) instanceof Element))
        continue;

      Element child = (Element)children.item(i);

      if(child.getTagName().equals("type-mapping"))
      {
        if(child.getAttribute("type").length() == 0 || child.getAttribute("name").length() == 0)
          throw new InstantiationException("type-mapping without type or name in database-schema " + path);

        types.put(child.getAttribute("type"), child.getAttribute("name"));
      }
      else if(child.getTagName().equals("reserved-words"))
      {
        StringTokenizer tokenizer = new StringTokenizer(child.getTextContent());

        while(tokenizer.hasMoreTokens())
          reservedWords.add(tokenizer.nextToken().toLowerCase());
      }
      else
        throw new InstantiationException("Unknown element <" + child.getTagName() + "> in database-schema " + path);
    }
  }

  private static String getAttribute(Element element, String name, String defaultValue)
  {
    String value = element.getAttribute(name);

    return value.length() == 0 ? defaultValue : value;
  }

  public String getName()
  {
    return name;
  }

  public String getPath()
  {
    return path;
  }

  /**
   * False for a reserved word of the database (in any case), which can not name a table or column.
   */
  public boolean isValid(String name)
  {
    return !reservedWords.contains(name.toLowerCase());
  }

  /**
   * 0 means no limit.
   */
  public int getMaxTableNameLength()
  {
    return maxTableNameLength;
  }

  public String getNotNullConstraint()
  {
    return notNull;
  }

  public String getPrimaryKeyConstraint()
  {
    return primaryKey;
  }

  /**
   * The column type for values of the Java type. Types without their own mapping are stored
   * serialized and get the java.lang.Object mapping; null when there is none either.
   */
  public String getSQLType(Class type)
  {
    String sqlType = (String)types.get(type.getCanonicalName());

    return sqlType != null ? sqlType : (String)types.get("java.lang.Object");
  }

  public String toString()
  {
    return name + " (" + path + ")";
  }
}
