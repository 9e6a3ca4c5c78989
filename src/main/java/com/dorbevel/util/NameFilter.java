package com.dorbevel.util;

public interface NameFilter
{
  public boolean implies(String name);
}
