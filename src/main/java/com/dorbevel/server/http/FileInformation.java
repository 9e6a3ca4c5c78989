package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * What the application caches about one static file: its type, size and date, its content when
 * small, the gzipped content once asked for, and which locale variants ("x_fr.html") exist.
 */
public class FileInformation
{
  /**
   * Files up to this size keep their content in memory.
   */
  static final int MAX_CACHED_SIZE = 65536;

  File file;
  String contentType;
  long lastModified;
  long length;
  public byte[] data;
  private byte[] gzipData;
  private Map localizedVersions;

  FileInformation(File file, String contentType) throws IOException
  {
    this.file = file;
    this.contentType = contentType;
    this.lastModified = file.lastModified();
    this.length = file.length();

    if (length <= MAX_CACHED_SIZE)
      data = IOUtils.getContent(file);
  }

  boolean isUpToDate()
  {
    return file.lastModified() == lastModified && file.length() == length;
  }

  synchronized byte[] getGzipData() throws IOException
  {
    if (gzipData == null)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length / 2 + 32);
      GZIPOutputStream out = new GZIPOutputStream(bytes);
      out.write(data);
      out.close();
      gzipData = bytes.toByteArray();
    }

    return gzipData;
  }

  /**
   * The variant of this file for the language in the low two bytes of localeID ("x_fr.html" for
   * "x.html"), or null when there is none. The answer is remembered.
   */
  public synchronized File getLocalizedVersion(int localeID)
  {
    Integer key = new Integer(localeID & 0xFFFF);

    if (localizedVersions == null)
      localizedVersions = new HashMap();
    else if (localizedVersions.containsKey(key))
      return (File) localizedVersions.get(key);

    String path = file.getPath();
    int dot = path.lastIndexOf('.');
    if (dot < path.lastIndexOf(File.separatorChar))
      dot = -1;
    String suffix = "_" + (char) ((localeID >> 8) & 0xFF) + (char) (localeID & 0xFF);
    File variant = new File(dot < 0 ? path + suffix : path.substring(0, dot) + suffix + path.substring(dot));

    if (!variant.isFile())
      variant = null;
    localizedVersions.put(key, variant);

    return variant;
  }
}
