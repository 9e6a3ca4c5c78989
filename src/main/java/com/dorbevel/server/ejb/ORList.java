package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lazily loaded list for a List cmp-field stored in its own table; the generated subclass loads
 * the entries (getObjects, or objects when it was built from a collection) and writes them back
 * (persist). Any change marks the whole list dirty, and persist then replaces the stored entries.
 */
public abstract class ORList
  extends AbstractList
  implements Replaceable
{
  public DorbevelEntityContext context;
  public Object primaryKey;
  protected Object[] objects;
  protected boolean dirty;
  private List elements;

  protected List getElements()
  {
    checkScope();
    if(elements == null)
    {
      if(objects == null)
        objects = getObjects();
      elements = new ArrayList(Arrays.asList(objects));
    }
    return elements;
  }

  public Object get(int index)
  {
    return getElements().get(index);
  }

  public int size()
  {
    return getElements().size();
  }

  public Object set(int index, Object element)
  {
    checkElement(element);
    List list = getElements();
    changed();
    return list.set(index, element);
  }

  public void add(int index, Object element)
  {
    checkElement(element);
    List list = getElements();
    changed();
    list.add(index, element);
    modCount++;
  }

  public Object remove(int index)
  {
    if(isImmutable())
      throw new UnsupportedOperationException("The entries of this list are immutable");
    List list = getElements();
    changed();
    modCount++;
    return list.remove(index);
  }

  private void checkElement(Object element)
  {
    if(element == null)
      throw new IllegalArgumentException("Illegal adding of null to a list cmp-field");
    if(isImmutable())
      throw new UnsupportedOperationException("The entries of this list are immutable");
  }

  private void changed()
  {
    dirty = true;
    markOwnerDirty();
  }

  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * A copy of the entries in place of this list, like ORCollection.
   */
  public Object getReplacement()
  {
    return new ArrayList(this);
  }

  public void __clearDirty()
  {
    dirty = false;
  }

  public void __setDirty(String name)
  {
    this.dirty = true;
  }

  public DorbevelEntityContext __getContext()
  {
    return context;
  }

  public abstract Object[] getObjects();

  /**
   * Marks the owner's field dirty, so the list is stored with the owner.
   */
  protected abstract void markOwnerDirty();

  public abstract void checkScope();

  public abstract boolean isImmutable();

  public abstract void persist(DataSourceConnection connection)
    throws SQLException;
}
