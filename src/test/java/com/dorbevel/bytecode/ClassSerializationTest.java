/*
 * Reads this test's own nested class file with ClassSerialization, finds two methods by name and
 * checks their code bytes. Then it asks which referenced class falls under a package prefix.
 */
package com.dorbevel.bytecode;

import static org.junit.Assert.*;

import com.dorbevel.util.ByteString;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Reading method code as EntityBeanCompilation does, and package references as
 * RestrictedContextClassLoader checks them.
 */
public class ClassSerializationTest
{
  static class Sample
  {
    int value;

    int get() { return value; }

    void nothing() { }

    Object list() { return new java.util.ArrayList(); }
  }

  @Test
  public void readsMethodCode() throws Exception
  {
    ClassSerialization serialization = new ClassSerialization();
    // The class file is read as a resource next to the test class, under its binary name with the
    // '$'.
    DataInputStream in = new DataInputStream(Sample.class.getResourceAsStream("ClassSerializationTest$Sample.class"));
    ClassData data = serialization.read(Sample.class.getName(), in, null, 3, true);
    in.close();

    // These stay null if a method is not found, and the length checks below then fail with a
    // NullPointerException.
    ByteString nothing = null, get = null;
    for (int i = 0; i < data.methodCount; i++)
    {
      // The descriptor check ensures that this picks the no-argument void method.
      if (data.methods[i].name.equals(new ByteString("nothing")) && data.methods[i].descriptor.equals(new ByteString("()V")))
        nothing = data.methods[i].getCodeAttribute().getCode();
      if (data.methods[i].name.equals(new ByteString("get")))
        get = data.methods[i].getCodeAttribute().getCode();
    }
    assertEquals(1, nothing.length);
    assertEquals((byte) 177, nothing.data[nothing.offset]); // return
    assertEquals(5, get.length); // aload_0, getfield #n, ireturn
    // The last of the five bytes must be the ireturn opcode.
    assertEquals((byte) 172, get.data[get.offset + 4]);

    // For a prefix the class references, this returns a referenced class name under it; for a
    // prefix it never references, it returns null.
    assertEquals(new ByteString("java/util/ArrayList"), serialization.accessesPackage(new ByteString("java/util/")));
    assertNull(serialization.accessesPackage(new ByteString("javax/")));
  }
}
