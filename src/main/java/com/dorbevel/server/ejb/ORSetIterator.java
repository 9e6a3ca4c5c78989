/*
 * Walks an ORSet's backing array directly, returning plain slots and the newValue of ChangedValue
 * slots and skipping removed markers. It reads one member ahead: the constructor and each next
 * fetch the following member, so hasNext only checks whether one is pending. lastPos holds the
 * index of the member that next last returned, so remove can hand it to ORSet.remove(int).
 */
package com.dorbevel.server.ejb;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ORSetIterator implements Iterator
{
  private ORSet set;
  private int pos;
  private int lastPos;
  private Object currentObject;

  public ORSetIterator (ORSet set)
  {
    this.set = set;
    getNextObject ();
  }

  public boolean hasNext ()
  {
    return this.currentObject != null;
  }

  public Object next ()
  {
    Object ob = this.currentObject;
    if (ob == null)
      throw new NoSuchElementException ();
    getNextObject ();
    return (ob);
  }

  protected void getNextObject ()
  {
    // Save position for remove function
    if (this.pos == 0)
    {
      this.lastPos =  -1;
    }
    else
    {
      this.lastPos = this.pos - 1;
    }
    do
    {
      if (this.pos >= this.set.objects.length)
      {
        this.currentObject = null;
        return;
      }
      Object ob = this.set.objects[this.pos++];
      if (!(ob instanceof ChangedValue))
      {
        this.currentObject = ob;
        return;
      }
      ChangedValue val = (ChangedValue)ob;
      if (val.newValue != null)
      {
        this.currentObject = val.newValue;
        return;
      }
    } while (true);
  }
  
  public void remove ()
  {
    // This throws when remove is called before the first next, because no member has been returned
    // yet.
    if (this.lastPos <0)
    {
      throw new NoSuchElementException ();
    }
    this.set.remove (this.lastPos);
  }
};
