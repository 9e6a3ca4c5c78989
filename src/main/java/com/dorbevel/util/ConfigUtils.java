package com.dorbevel.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Resolves the paths written in configuration files.
 */
public class ConfigUtils
{
  /**
   * Resolves path against the URL of the file that names it. A path with a protocol ("http:...")
   * is taken as it is, an absolute file path as a file URL. The path is not URL-encoded, so
   * getFile() of the result gives back a usable file name.
   */
  public static URL getURL(URL base, String path)
    throws IOException
  {
    if (path == null)
      throw new MalformedURLException("No path given");

    int colon = path.indexOf(':');
    if (colon > 1 && path.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.-]*"))
      return new URL(path);

    String filePath = path.replace(File.separatorChar, '/');
    if (base == null || new File(path).isAbsolute())
      return new URL("file", "", new File(path).getAbsolutePath().replace(File.separatorChar, '/'));
    return new URL(base, filePath);
  }

  /**
   * The URLs of one library path entry, resolved against the directory URL: a directory gives
   * itself (as a directory URL) followed by the .jar and .zip files in it, in name order; anything
   * else gives its own URL. A path that cannot be made into a URL gives none.
   */
  public static URL[] getLenientURLs(String path, String baseDirectory)
  {
    List urls = new ArrayList();
    try
    {
      URL url = getURL(baseDirectory == null ? null : new URL(baseDirectory), path.trim());
      File file = url.getProtocol().equals("file") ? new File(url.getFile()) : null;

      if (file != null && file.isDirectory())
      {
        if (!url.getFile().endsWith("/"))
          url = new URL(url, url.getFile() + "/");
        urls.add(url);

        String[] names = file.list();
        Arrays.sort(names);
        for (int i=0; i<names.length; i++)
        {
          String lower = names[i].toLowerCase();
          if ((lower.endsWith(".jar") || lower.endsWith(".zip")) && new File(file, names[i]).isFile())
            urls.add(new URL(url, names[i]));
        }
      }
      else
        urls.add(url);
    }
    catch (IOException e)
    {
    }
    return (URL[]) urls.toArray(new URL[urls.size()]);
  }
}
