package com.dorbevel.client.textcleaner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Rewrites the line ends of text files to one separator: every file under a directory (and its
 * subdirectories) whose name ends with one of the given suffixes.
 */
public class TextCleaner
{
  private final File directory;
  private final byte[] lineSeparator;
  private final boolean verbose;
  private final List suffixes;

  public TextCleaner(File directory, String lineSeparator, boolean verbose, List suffixes)
  {
    this.directory = directory;
    this.lineSeparator = lineSeparator.getBytes();
    this.verbose = verbose;
    this.suffixes = suffixes;
  }

  public void clean() throws IOException
  {
    clean(directory);
  }

  private void clean(File dir) throws IOException
  {
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      if (Files.isSymbolicLink(file.toPath()))
        continue;
      if (file.isDirectory())
        clean(file);
      else if (matches(file.getName()))
        cleanFile(file);
    }
  }

  private boolean matches(String name)
  {
    for (int i = 0; i < suffixes.size(); i++)
      if (name.endsWith((String) suffixes.get(i)))
        return true;
    return false;
  }

  /**
   * Replaces CR LF, CR and LF by the separator; the file is written only if that changes it.
   */
  private void cleanFile(File file) throws IOException
  {
    byte[] data = Files.readAllBytes(file.toPath());
    ByteArrayOutputStream result = new ByteArrayOutputStream(data.length + data.length / 20);
    for (int i = 0; i < data.length; i++)
    {
      byte b = data[i];
      if (b == '\r' || b == '\n')
      {
        result.write(lineSeparator);
        if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n')
          i++;
      }
      else
        result.write(b);
    }
    byte[] cleaned = result.toByteArray();
    if (Arrays.equals(data, cleaned))
      return;
    if (verbose)
      System.out.println("Cleaning " + file);
    Files.write(file.toPath(), cleaned);
  }
}
