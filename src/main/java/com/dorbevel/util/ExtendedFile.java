package com.dorbevel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExtendedFile
{
  /**
   * Unpacks every entry of the archive under the directory, creating directories as needed; the
   * files keep the entries' modification times.
   */
  public static void unjar(File archive, String directory)
    throws IOException
  {
    File target = new File(directory);
    ZipFile zip = new ZipFile(archive);
    try
    {
      byte[] buffer = new byte[8192];
      for (Enumeration entries = zip.entries(); entries.hasMoreElements(); )
      {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        File file = new File(target, entry.getName());
        if (!file.toPath().normalize().startsWith(target.toPath().normalize()))
          throw new IOException("Entry outside target directory: " + entry.getName());

        if (entry.isDirectory())
        {
          file.mkdirs();
          continue;
        }
        file.getParentFile().mkdirs();

        InputStream in = zip.getInputStream(entry);
        OutputStream out = new FileOutputStream(file);
        try
        {
          int count;
          while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
        }
        finally
        {
          out.close();
          in.close();
        }
        if (entry.getTime() > 0)
          file.setLastModified(entry.getTime());
      }
    }
    finally
    {
      zip.close();
    }
  }
}
