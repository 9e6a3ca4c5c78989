package com.dorbevel.server.rmi;

import com.dorbevel.naming.DelayedBinding;

import javax.naming.NamingException;

/**
 * A value bound in an RMIContext with its distribution mode: bit 1 replicated to the cluster,
 * bit 2 permanent, bit 4 kept as deserialized.
 */
public class RMIBinding
{
  private Object value;
  private int mode;

  public RMIBinding(Object value, int mode)
  {
    this.value = value;
    this.mode = mode;
  }

  /**
   * The value; a DelayedBinding gives its instance.
   */
  public Object getValue()
    throws NamingException
  {
    if (value instanceof DelayedBinding)
      return ((DelayedBinding) value).getInstance();

    return value;
  }

  /**
   * The value as bound; a DelayedBinding is not resolved.
   */
  Object getBoundValue()
  {
    return value;
  }

  /**
   * True while the value is still the serialized form received from the cluster.
   */
  public boolean isByteArray()
  {
    return value instanceof byte[];
  }

  public int getDistributionMode()
  {
    return mode;
  }
}
