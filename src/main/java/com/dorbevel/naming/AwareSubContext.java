package com.dorbevel.naming;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.util.LengthContainer;

import java.io.IOException;

import javax.naming.Context;

/**
 * A SubContext of a context that knows entry lengths and times; those questions go to the parent
 * with the sub prefix.
 */
public class AwareSubContext
extends SubContext
implements LengthContainer, LastModifiedContainer
{
  public AwareSubContext(Context parent, String name)
  {
    super(parent, name);
  }

  public long getLength(String name)
  throws  IOException
  { return ((LengthContainer) context).getLength(root.concat(name)); }

  public long getLastModified(String name)
  throws  IOException
  { return ((LastModifiedContainer) context).getLastModified(root.concat(name)); }

  public boolean setLastModified(String name, long time)
  throws  IOException
  { return ((LastModifiedContainer) context).setLastModified(root.concat(name), time); }
}
