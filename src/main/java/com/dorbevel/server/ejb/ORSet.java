/*
 * A lazily loaded, change-tracking set of related objects, backed by an array in which each slot
 * holds either a plain loaded member or a ChangedValue. Subclasses supply the stored contents
 * through getObjects, which iterator, size, add, remove and clear call on first use, and write
 * changes through persist. A removal with cmr true keeps the slot as a ChangedValue whose newValue
 * is null and counts it in deleted, so size is the array length minus deleted. ORSetIterator reads
 * objects directly and removes through the protected remove(int).
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;

public abstract class ORSet extends AbstractSet implements Replaceable
{
  public DorbevelEntityContext context;
  public Object primaryKey;
  /**
   * Backing slots, null until getObjects fills them. A plain value is an unchanged member. A
   * ChangedValue whose newValue is null marks a removed member, and one with a newValue holds a
   * member added or replaced through cmr.
   */
  protected Object[] objects;
  /**
   * Counts removed slots that still occupy the array. For example, with 3 loaded members and one
   * cmr removal, the length is 3, deleted is 1 and size is 2.
   */
  protected int deleted;
  /**
   * Set by cmr-side changes and clear; within this class only __clearDirty resets it.
   */
  protected boolean dirty;

  /**
   * Builds a plain HashSet by iterating this set, so only live members are copied and removed
   * slots are left out.
   */
  public Object getReplacement ()
  {
    return (new HashSet (this));
  }

  public Iterator iterator ()
  {
    if (this.objects == null)
    {
      this.objects = getObjects ();
    }
    return (new ORSetIterator (this));
  }

  public void clear ()
  {
    if (this.objects == null)
    {
      this.objects = getObjects ();
    }
    // Slots that are already ChangedValue only lose their newValue, while plain slots are wrapped
    // so the old value stays recorded. Slots already removed are skipped, so deleted is not
    // counted twice.
    for (int i = 0; i < this.objects.length; i++)
    {
      if (this.objects[i] instanceof ChangedValue)
      {
        ChangedValue v = (ChangedValue)this.objects[i];
        if (v.newValue != null)
        {
          notifyRemovedObject (v.newValue);
          v.newValue = null;
          deleted++;
        }
      }
      else
      {
        notifyRemovedObject (this.objects[i]);
        this.objects[i] = new ChangedValue (this.objects[i], null);
        deleted++;
      }
    }
    this.dirty = true;
  }

  public int size ()
  {
    if (this.objects == null)
    {
      this.objects = getObjects ();
    }
    return (this.objects.length - this.deleted);
  }
  
  public boolean add (Object object)
  {
    return (add (object, true));
  }

  /**
   * With cmr true the set is marked dirty, notifyAddedObject runs and the new member is stored as
   * a ChangedValue. With cmr false, as updateManyToMany uses it, the member is stored as a plain
   * slot with no notice and no dirty flag.
   */
  public boolean add (Object object, boolean cmr)
  {
    if (object == null)
      throw new IllegalArgumentException ("Illegal adding of null to a collection cmr-field, see the EJB specification 10.3.8");

    if (this.objects == null)
    {
      this.objects = getObjects ();
    }
    // This is set before the duplicate search, so adding a member that is already present with cmr
    // true still marks the set dirty.
    if (cmr)
      this.dirty = true;
    int i;
    for (i = 0; i < this.objects.length; i++)
    {
      Object val = this.objects[i];
      if (val instanceof ChangedValue)
      {
        ChangedValue v = (ChangedValue)val;
        if (v.newValue != null)
        {
          // An equal live member is overwritten in place by the given instance and false is
          // returned, so duplicates never grow the array. Removed slots are not matched, so
          // re-adding a removed member appends a new slot.
          if (object.equals (v.newValue))
          {
            v.newValue = object;
            return (false);
          }
        }
      }
      else
      {
        if (object.equals (val))
        {
          this.objects[i] = object;
          return (false);
        }
      }
    }

    if (cmr)
      notifyAddedObject (object);

    Object[] old = this.objects;
    // The array grows by exactly one slot per add. For example, length 3 with one removed slot
    // becomes length 4, and size becomes 3.
    this.objects = new Object[this.objects.length + 1];
    System.arraycopy (old, 0, this.objects, 0, old.length);
    if (cmr)
    {
      this.objects[old.length] = new ChangedValue (null, object);
    }
    else
    {
      this.objects[old.length] = object;
    }
    return (true);
  }
  
  /**
   * Called by ORSetIterator.remove with the index of the member it last returned. dirty is set
   * even when the slot is already removed and nothing else changes.
   */
  protected void remove (int pos)
  {
    this.dirty = true; 

    // This function is only called, if this.objects is already filled
    // with values, no need to call ORSet.getObjects ()
    if (this.objects[pos] instanceof ChangedValue)
    {
      if (((ChangedValue)this.objects[pos]).newValue == null)
        return;
      notifyRemovedObject (((ChangedValue)this.objects[pos]).newValue);
      deleted++;
      ((ChangedValue)this.objects[pos]).newValue = null;
    }
    else
    {
      notifyRemovedObject (this.objects[pos]);
      deleted++;
      this.objects[pos] = new ChangedValue (this.objects[pos], null);
    }
  }

  public boolean remove (Object object)
  {
    return (remove (object, true));
  }
  
  public boolean remove (Object object, boolean cmr)
  {
    try
    {
      if (this.objects == null)
      {
        this.objects = getObjects ();
      }
      // With cmr false, a matching live slot is cut out of the array, with no notice, no dirty
      // flag and no change to deleted. With cmr true, the slot is kept as a removal marker
      // instead.
      if (cmr ==false)
      {
        int i;
        for (i = 0; i < this.objects.length; i++)
        {
          Object val = this.objects[i];
          if (val instanceof ChangedValue)
          {
            ChangedValue v = (ChangedValue)val;
            if (v.newValue != null)
            {
              if ((object == v.newValue) || (object.equals (v.newValue)))
              {
                // Remove the old object and fill the gap in objects 
                Object[] old = this.objects;
                // For example, removing index 1 from length 4 copies slot 0, then copies slots 2
                // and 3 into 1 and 2, giving length 3.
                this.objects = new Object[this.objects.length - 1];
                System.arraycopy (old, 0, this.objects, 0, i);
                System.arraycopy (old, i + 1, this.objects, i, old.length - (i + 1));
                return (true);
              }
            }
          }
          else
          {
            if ((object == val) || (object.equals (val)))
            {
              // Remove the old object and fill the gap in objects 
              Object[] old = this.objects;
              this.objects = new Object[this.objects.length - 1];
              System.arraycopy (old, 0, this.objects, 0, i);
              System.arraycopy (old, i + 1, this.objects, i, old.length - (i + 1));
              return (true);
            }
          }
        }
        return (false);
      }

      // Same as above, but marks the object as removed and notifies
      int i;
      for (i = 0; i < this.objects.length; i++)
      {
        Object val = this.objects[i];
        if (val instanceof ChangedValue)
        {
          ChangedValue v = (ChangedValue)val;
          if (v.newValue != null)
          {
            if ((object == v.newValue) || (object.equals (v.newValue)))
            {
              notifyRemovedObject (v.newValue);
              v.newValue = null;
              deleted++;
              this.dirty = true;
              return (true);
            }
          }
        }
        else
        {
          if ((object == val) || (object.equals (val)))
          {
            notifyRemovedObject (val);
            this.objects[i] = new ChangedValue (val, null);
            deleted++;
            this.dirty = true;
            return (true);
          }
        }
      }
      return (false);
    }
    catch (Throwable th)
    {
      throw th;
    }
  }

  public boolean isDirty ()
  {
    return (this.dirty);
  }

  protected abstract boolean isImmutable ();

  public abstract Object[] getObjects ();

  public abstract void persist (DataSourceConnection con) 
    throws SQLException;

  /**
   * Drops every ChangedValue slot, whether it marks a removal or a cmr add, but only when deleted
   * is nonzero. Each gap is filled with the last slot, so member order is not kept.
   */
  protected void clearRemoved ()
  {
    if (this.deleted == 0)
    {
      return;
    }
    int size = this.objects.length;
    for (int i = 0; i < size; i++)
    {
      if (this.objects[i] instanceof ChangedValue)
      {
        // i-- rechecks the slot just moved in. For example, [a, X, b, c] with X a ChangedValue
        // becomes [a, c, b].
        this.objects[i] = this.objects[--size]; // Move the last entry into the gap
        i--;
      }
    }
    if (size != this.objects.length)
    {
      Object[] newval = new Object[size];
      System.arraycopy (this.objects, 0, newval, 0, size);
      this.objects = newval;
    }
    this.deleted = 0;
  }

  public void __clearDirty ()
  {
    this.dirty = false;
  }

  /**
   * The argument is ignored; any call simply marks the set dirty.
   */
  public void __setDirty (Object o)
  {
    this.dirty = true;
  }

  /**
   * Passes cmr false, so the change is applied with no notify hooks. A removal cuts the slot out
   * rather than leaving a marker.
   */
  public void updateManyToMany (Object related, boolean add)
  {
    if (add)
    {
      add (related, false);
    }
    else
    {
      remove (related, false);
    }
  }

  public void initializeObject (Object o)
  {
  }

  /**
   * These are hooks for subclasses. By default, an add with cmr true only runs initializeObject,
   * and a removal does nothing.
   */
  public void notifyAddedObject (Object o)
  {
    initializeObject (o);
  }
  
  public void notifyRemovedObject (Object o)
  {
  }
  
  public DorbevelEntityContext __getContext ()
  {
    return (this.context);
  }
}
