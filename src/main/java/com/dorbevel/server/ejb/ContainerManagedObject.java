package com.dorbevel.server.ejb;

/**
 * Implemented by the generated persistence managers and the O/R maps: objects whose fields the
 * container stores, tracking which of them changed.
 */
public interface ContainerManagedObject
{
  public void __clearDirty();

  /**
   * Marks the named field dirty; generated code passes the interned field-name literal.
   */
  public void __setDirty(String field);

  /**
   * Called by a dependent object that changed. Persistence managers track their fields by name
   * only, so by default the report is ignored; a map marks itself dirty.
   */
  public default void __setDirty(Object referer)
  {
  }

  public DorbevelEntityContext __getContext();
}
