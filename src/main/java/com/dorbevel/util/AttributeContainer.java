/*
 * Gives access to an implementing object's attributes as a Map.
 */
package com.dorbevel.util;

import java.util.Map;

public interface AttributeContainer
{
  public Map getAttributes();
}
