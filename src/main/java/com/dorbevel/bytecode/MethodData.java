package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

/**
 * A method of a class file: access flags, name, descriptor and Code attribute.
 */
public class MethodData
{
  public int access;
  public ByteString name;
  public ByteString descriptor;
  RawCodeAttribute code;

  /** The Code attribute, or null for abstract and native methods. */
  public RawCodeAttribute getCodeAttribute()
  {
    return code;
  }
}
