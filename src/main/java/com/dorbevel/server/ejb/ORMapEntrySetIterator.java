package com.dorbevel.server.ejb;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks map.objects as key/value pairs, with the key at even index pos and the value at pos + 1,
 * so pos always moves by 2.
 */
public class ORMapEntrySetIterator implements Iterator
{
  private ORMap map;
  private int pos;
  private ORMapEntry current;

  public ORMapEntrySetIterator (ORMap map)
  {
    this.map = map;
    initCurrent ();
  }

  public void remove ()
  {
    if (this.pos > this.map.objects.length)
      throw new NoSuchElementException (String.valueOf (this.pos / 2));
    this.map.remove (this.pos);
    this.pos -= 2;
    initCurrent ();
  }

  public boolean hasNext ()
  {
    return this.current != null;
  }

  public Object next ()
  {
    Object ob = this.current;
    if (ob == null)
      throw new NoSuchElementException ();
    initCurrent ();
    return (ob);
  }

  /**
   * Looks ahead to the next live pair. A null value, or a ChangedValue with a null newValue,
   * counts as removed and is skipped. When no pair is left, current stays null.
   */
  protected void initCurrent ()
  {
    while (this.pos < this.map.objects.length)
    {
      Object val = this.map.objects[this.pos + 1];
      if ((val != null) && ((!(val instanceof ChangedValue)) || (((ChangedValue)val).newValue != null)))
      {
        this.current = new ORMapEntry (this.map, this.map.objects[this.pos], this.pos);
        this.pos += 2;
        return;
      }
      this.pos += 2;
    }
    this.current = null;
  }
}
