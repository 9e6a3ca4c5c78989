package com.dorbevel.io;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers and the small binary encodings of the ORMI wire.
 * A compressed int is the 32 bits, 7 at a time, low group first, with 0x80 set on every byte but
 * the last: 0..127 take exactly one byte and negative values take five. A UTF string is a
 * compressed int byte count (-1 for null) followed by the UTF-8 bytes.
 */
public class IOUtils
{
  public static byte[] getContent(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pipe(in, out);
    return out.toByteArray();
  }

  public static char[] getContent(Reader in) throws IOException
  {
    CharArrayWriter out = new CharArrayWriter();
    char[] buffer = new char[4096];
    int read;
    while ((read = in.read(buffer)) >= 0)
      out.write(buffer, 0, read);
    return out.toCharArray();
  }

  public static byte[] getContent(URL url) throws IOException
  {
    InputStream in = url.openStream();
    try
    {
      return getContent(in);
    }
    finally
    {
      in.close();
    }
  }

  public static byte[] getContent(File file) throws IOException
  {
    InputStream in = new FileInputStream(file);
    try
    {
      return getContent(in);
    }
    finally
    {
      in.close();
    }
  }

  public static byte[] getContent(String path) throws IOException
  {
    return getContent(new File(path));
  }

  /**
   * Writes data to a file URL (creating its directories) or to the output of any other URL.
   */
  public static void writeContent(URL url, byte[] data) throws IOException
  {
    OutputStream out;
    if (url.getProtocol().equals("file"))
    {
      File file = new File(url.getFile());
      makePath(file);
      out = new FileOutputStream(file);
    }
    else
    {
      URLConnection connection = url.openConnection();
      connection.setDoOutput(true);
      out = connection.getOutputStream();
    }
    try
    {
      out.write(data);
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Creates the directories above the given file.
   */
  public static void makePath(File file) throws IOException
  {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
      throw new IOException("Unable to create directory " + parent);
  }

  public static byte[] getSerialized(Object object) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(object);
    out.close();
    return bytes.toByteArray();
  }

  /**
   * Puts the instance id as a directory just above the file: "log/server.log" becomes
   * "log/<id>/server.log". A path already containing the id is returned as is.
   * With makeDirs the directories of the result are created; a failure shows when the file is opened.
   */
  public static String getInstancePath(String path, String instanceId, boolean makeDirs)
  {
    if (instanceId == null || path.indexOf(instanceId) >= 0)
      return path;

    int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
    String result = path.substring(0, slash + 1) + instanceId + (slash >= 0 ? path.charAt(slash) : File.separatorChar)
      + path.substring(slash + 1);

    if (makeDirs)
      new File(result).getAbsoluteFile().getParentFile().mkdirs();
    return result;
  }

  public static void pipe(InputStream in, OutputStream out) throws IOException
  {
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) >= 0)
      out.write(buffer, 0, read);
  }

  public static void readFully(InputStream in, byte[] data, int offset, int length) throws IOException
  {
    while (length > 0)
    {
      int read = in.read(data, offset, length);
      if (read < 0)
        throw new EOFException();
      offset += read;
      length -= read;
    }
  }

  private static int readByte(InputStream in) throws IOException
  {
    int value = in.read();
    if (value < 0)
      throw new EOFException();
    return value;
  }

  public static void writeCompressedInt(OutputStream out, int value) throws IOException
  {
    while ((value & ~0x7F) != 0)
    {
      out.write((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.write(value);
  }

  public static int readCompressedInt(InputStream in) throws IOException
  {
    int value = 0;
    for (int shift = 0; ; shift += 7)
    {
      int b = readByte(in);
      value |= (b & 0x7F) << shift;
      if (b < 0x80)
        return value;
      if (shift >= 28)
        throw new IOException("Malformed compressed int");
    }
  }

  public static void writeShort(OutputStream out, int value) throws IOException
  {
    out.write((value >>> 8) & 0xFF);
    out.write(value & 0xFF);
  }

  public static int readShort(InputStream in) throws IOException
  {
    return (short) ((readByte(in) << 8) | readByte(in));
  }

  public static void writeBoolean(OutputStream out, boolean value) throws IOException
  {
    out.write(value ? 1 : 0);
  }

  public static boolean readBoolean(InputStream in) throws IOException
  {
    return readByte(in) != 0;
  }

  public static void writeUTF(OutputStream out, String value) throws IOException
  {
    if (value == null)
    {
      writeCompressedInt(out, -1);
      return;
    }
    byte[] data = value.getBytes(StandardCharsets.UTF_8);
    writeCompressedInt(out, data.length);
    out.write(data);
  }

  public static String readUTF(InputStream in) throws IOException
  {
    int length = readCompressedInt(in);
    if (length < 0)
      return null;
    byte[] data = new byte[length];
    readFully(in, data, 0, length);
    return new String(data, StandardCharsets.UTF_8);
  }

  /**
   * The UTF encoding above has no length limit (unlike DataOutput.writeUTF), so long strings
   * share it.
   */
  public static void writeLongUTF(OutputStream out, String value) throws IOException
  {
    writeUTF(out, value);
  }

  public static String readLongUTF(InputStream in) throws IOException
  {
    return readUTF(in);
  }
}
