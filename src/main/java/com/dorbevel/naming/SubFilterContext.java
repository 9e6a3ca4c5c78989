/*
 * Filter context that mounts subContext at boundName over a root context. A name equal to the
 * bound name returns subContext itself. Names below it go to subContext with the prefix removed,
 * and all other names go to the root context. close closes both contexts.
 */
package com.dorbevel.naming;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class SubFilterContext
  extends FilterContext
{
  protected Context subContext;
  protected Name boundName;
  protected String boundNameString;
  
  public SubFilterContext(Context root, Context subContext, Name boundName)
  { 
    super(root);
    this.subContext = subContext;
    this.boundName = boundName;
    boundNameString = boundName.toString();
  }
  
  public Object lookup(Name name) throws NamingException
  {
    if (name.size() >= boundName.size() && name.getPrefix(boundName.size()).equals(boundName))
      if (name.size() == boundName.size())
        return subContext;
      else
        return subContext.lookup(name.getSuffix(boundName.size()));
    else
      return getContext().lookup(name);
  }
  
  public Object lookup(String name) throws NamingException
  {
    if (name.startsWith(boundNameString)) 
    {
      if (name.length() == boundNameString.length())
       return subContext;
      else 
        if (name.charAt(boundNameString.length()) == '/') 
          return subContext.lookup(name.substring(boundNameString.length() + 1));
    }
    return getContext().lookup(name);
  }
  
  
  public void close() throws NamingException
  {
    getContext().close();
    subContext.close();
  }
}
