package com.dorbevel.server.ejb;

import java.util.List;
import java.util.Vector;

/**
 * The value of a java.util.Vector cmp-field stored in its own table: the entries of the field's
 * O/R list. A changed field is written back as a whole (see TableView.appendPersist).
 */
public class ORVector extends Vector
{
  public ORVector(List list)
  {
    super(list);
  }
}
