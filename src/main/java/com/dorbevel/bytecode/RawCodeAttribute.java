package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

/**
 * A method's Code attribute, kept as the attribute's raw bytes: max_stack (u2), max_locals (u2),
 * code_length (u4), the code, then the exception table and the nested attributes.
 */
public class RawCodeAttribute
{
  private byte[] info;

  public RawCodeAttribute(byte[] info)
  {
    this.info = info;
  }

  /** The method's bytecode. */
  public ByteString getCode()
  {
    int length = ((info[4] & 0xff) << 24) | ((info[5] & 0xff) << 16) | ((info[6] & 0xff) << 8) | (info[7] & 0xff);
    return new ByteString(info, 8, length);
  }
}
