package com.dorbevel.compiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A compiled class: its name and class file bytes. The bytes may be left on disk (path) and read on
 * first use.
 */
public class CompiledObject
{
  private String name;
  private byte[] data;
  private String path;

  public CompiledObject(String name, byte[] data)
  {
    this(name, data, null);
  }

  public CompiledObject(String name, byte[] data, String path)
  {
    this.name = name;
    this.data = data;
    this.path = path;
  }

  public String getName()
  {
    return name;
  }

  /** The path of the class file, or null if the bytes were given directly. */
  public String getPath()
  {
    return path;
  }

  public synchronized byte[] getData() throws IOException
  {
    if (data == null && path != null)
      data = Files.readAllBytes(new File(path).toPath());
    return data;
  }

  public String toString()
  {
    return name;
  }
}
