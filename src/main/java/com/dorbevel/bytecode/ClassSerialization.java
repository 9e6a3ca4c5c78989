package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads class files. The constant pool of the last class read is kept, for accessesPackage.
 */
public class ClassSerialization
{
  /** Mode bit: read the constant pool and the class's name (always done). */
  public static final int CONSTANTS = 1;
  /** Mode bit: also read the fields and methods, with the methods' Code attributes. */
  public static final int MEMBERS = 2;

  private static final ByteString CODE = new ByteString("Code");

  private byte[] tags;
  private ByteString[] strings;
  private int[] references;

  /**
   * Reads a class file. The mode is a combination of CONSTANTS and MEMBERS. With checkName the
   * class must be the named one (a.b.C). The result is filled into data, or a new ClassData when
   * data is null.
   */
  public ClassData read(String name, DataInputStream in, ClassData data, int mode, boolean checkName)
    throws IOException
  {
    if (in.readInt() != 0xCAFEBABE)
      throw new ClassFormatError(name + " is not a class file");
    in.readUnsignedShort();
    in.readUnsignedShort();

    int count = in.readUnsignedShort();
    tags = new byte[count];
    strings = new ByteString[count];
    references = new int[count];
    for (int i = 1; i < count; i++)
    {
      tags[i] = in.readByte();
      switch (tags[i])
      {
        case 1:
          byte[] text = new byte[in.readUnsignedShort()];
          in.readFully(text);
          strings[i] = new ByteString(text, 0, text.length);
          break;
        case 7: case 8: case 16: case 19: case 20:
          references[i] = in.readUnsignedShort();
          break;
        case 15:
          in.readUnsignedByte();
          references[i] = in.readUnsignedShort();
          break;
        case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
          references[i] = in.readUnsignedShort();
          in.readUnsignedShort();
          break;
        case 5: case 6:
          in.readLong();
          i++;
          break;
        default:
          throw new ClassFormatError(name + ": unknown constant pool tag " + tags[i]);
      }
    }

    if (data == null)
      data = new ClassData();
    in.readUnsignedShort();
    data.name = getClassName(in.readUnsignedShort());
    if (checkName && !data.name.equals(new ByteString(name.replace('.', '/'))))
      throw new ClassFormatError(name + " is " + data.name);
    if ((mode & MEMBERS) == 0)
      return data;

    in.readUnsignedShort();
    in.readFully(new byte[2 * in.readUnsignedShort()]);
    readMembers(in, null);
    data.methodCount = in.readUnsignedShort();
    data.methods = new MethodData[data.methodCount];
    readMembers(in, data.methods);
    return data;
  }

  /** Reads fields (methods == null: skipped) or methods. */
  private void readMembers(DataInputStream in, MethodData[] methods) throws IOException
  {
    int count = methods == null ? in.readUnsignedShort() : methods.length;
    for (int i = 0; i < count; i++)
    {
      MethodData method = new MethodData();
      method.access = in.readUnsignedShort();
      method.name = strings[in.readUnsignedShort()];
      method.descriptor = strings[in.readUnsignedShort()];
      for (int attributes = in.readUnsignedShort(); attributes > 0; attributes--)
      {
        ByteString attribute = strings[in.readUnsignedShort()];
        byte[] info = new byte[in.readInt()];
        in.readFully(info);
        if (methods != null && attribute.equals(CODE))
          method.code = new RawCodeAttribute(info);
      }
      if (methods != null)
        methods[i] = method;
    }
  }

  private ByteString getClassName(int index)
  {
    if (index <= 0 || index >= tags.length || tags[index] != 7)
      throw new ClassFormatError("Bad class reference " + index);
    return strings[references[index]];
  }

  /**
   * The first class of the package (internal form, e.g. com/x/) that the last class read refers
   * to, or null.
   */
  public ByteString accessesPackage(ByteString packageName)
  {
    for (int i = 1; tags != null && i < tags.length; i++)
    {
      if (tags[i] != 7)
        continue;
      ByteString className = strings[references[i]];
      int start = 0;
      int end = className.length;
      while (start < end && className.charAt(start) == '[')
        start++;
      if (start > 0 && start < end && className.charAt(start) == 'L')
      {
        start++;
        end--;
      }
      ByteString referenced = new ByteString(className.data, className.offset + start, end - start);
      if (referenced.startsWith(packageName))
        return referenced;
    }
    return null;
  }
}
