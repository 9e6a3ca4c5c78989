package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

/**
 * The parts of a class file read by ClassSerialization.
 */
public class ClassData
{
  /** The class name in internal form (a/b/C). */
  public ByteString name;
  public int methodCount;
  public MethodData[] methods;
}
