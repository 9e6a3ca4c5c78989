/*
 * A JSP body-content buffer that keeps output as encoded bytes in a growable array, with pos
 * marking the end of the valid data. Strings and char arrays are encoded as they are written. A
 * null or ISO-8859-1 encoding takes one byte per char, UTF-8 goes through the inline encoder, and
 * other encodings use a cached sun.io.CharToByteConverter when that class is loadable, else
 * String.getBytes. getReader, getString and writeOut decode with the same encoding; writeOut
 * copies bytes straight to this server's own writers. The clear methods only reset pos and never
 * shrink the array.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import sun.io.CharToByteConverter;

public class DorbevelBodyContent extends BodyContent
  implements JspCommonExtraWriter
{
  private static final char[] TRUE_ARRAY  = "true".toCharArray();
  private static final char[] FALSE_ARRAY = "false".toCharArray();

  protected JspWriter enclosingWriter;
  /**
   * Allocated lazily by assureSpace, or by getReader; bytes from 0 up to pos are the content.
   */
  protected byte[] buffer;
  protected int pos;
  protected String characterEncoding;

  static Class sunCTBConverter = null;

  /**
   * Probes for the converter class once; if it cannot be loaded, print(String) with other
   * encodings falls back to String.getBytes.
   */
  static
  {
    try
    {
      sunCTBConverter = Class.forName("sun.io.CharToByteConverter");
    }
    catch (Exception e)
    {
    }
  }

  public DorbevelBodyContent()
  {
    // Starts without an enclosing writer; setEnclosingWriter supplies it.
    super(null);
  }

  /**
   * Decodes with characterEncoding, or the platform default charset when it is null or unsupported.
   */
  public Reader getReader()
  {
    if (buffer == null)
      buffer = new byte[100];
    if (characterEncoding != null)
    {
      try
      {
        return new InputStreamReader(new ByteArrayInputStream(buffer,0,pos), characterEncoding);
      }
      catch (UnsupportedEncodingException e)
      {
      }
    }
    return new InputStreamReader(new ByteArrayInputStream(buffer,0,pos));
  }

  /**
   * For these server's own writers the bytes are passed on directly with no decode and re-encode.
   * Other writers get a String decoded with characterEncoding, or with the platform default if it
   * is null. An unsupported encoding throws out of this method.
   */
  public void writeOut(Writer out) throws IOException
  {
    if (buffer == null)
      return;
    if (out instanceof DorbevelBodyContent)
    {
      ((DorbevelBodyContent)out).write(buffer, 0, pos);
    }
    else
    {
      if (out instanceof DorbevelJSPWriter)
      {
        ((DorbevelJSPWriter)out).write(buffer, 0, pos);
      }
      else
      {
        out.write(characterEncoding == null ? new String(buffer, 0, pos)
                  : new String(buffer, 0, pos, characterEncoding));
      }
    }
  }

  public String getString()
  {
    if (buffer == null)
      return "";
    try
    {
      // An unsupported encoding is caught and the bytes are decoded with the platform default
      // instead.
      return (characterEncoding == null) ?
        new String(buffer, 0, pos) : new String(buffer, 0, pos, characterEncoding);
    }
    catch (IOException ex)
    {
    }
    return new String(buffer, 0, pos);
  }

  public void clearBody()
  {
    pos = 0;
    // Also forces the cached converter to be reset before the next body uses it.
    ctbConverterInit = false;
  }

  public void clearBuffer()
  {
    pos = 0;
  }

  public void clear()
  {
    pos = 0;
  }

  public void close()
  {
  }

  public void flush()
  {
  }

  public int getBufferSize()
  {
    // Reports the bytes held, not a capacity.
    return pos;
  }

  public int getRemaining()
  {
    return 0;
  }

  public boolean isAutoFlush()
  {
    return autoFlush;
  }

  public void newLine()
  {
    // Line ends are always CR LF, whatever the encoding.
    write((byte)'\r');
    write((byte)'\n');
  }

  public void print(boolean b)
  {
    write(b ? DorbevelJSPWriter.TRUE_ARRAY : DorbevelJSPWriter.FALSE_ARRAY);
  }

  public void print(char[] c) throws IOException
  {
    print(c, 0, c.length);
  }

  public void write(byte[] b)
  {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int offset, int length)
  {
    assureSpace(length);
    System.arraycopy(b, offset, buffer, pos, length);
    pos += length;
  }

  /**
   * Starts at 200 bytes and doubles until the request fits. For example, pos 150 and a 300-byte
   * request need 350 bytes, so the array grows from 200 to 400 and then 800.
   */
  private final void assureSpace(int length)
  {
    if (buffer == null)
      buffer = new byte[200];
    while (length > buffer.length-pos)
    {
      byte[] newBuffer = new byte[buffer.length*2];
      System.arraycopy(buffer,0,newBuffer,0,buffer.length);
      buffer = newBuffer;
    }
  }

  public void print(char[] array, int offset, int length) throws IOException
  {
    if (array == null)
      return;
    // Reserves one byte per char; the UTF-8 branch tops up as it goes.
    assureSpace(length);
    if (characterEncoding == null ||
        characterEncoding.equalsIgnoreCase("iso-8859-1") ||
        characterEncoding.equalsIgnoreCase("iso8859_1"))
    {
      ArrayUtils.copyArray(array, offset, buffer, pos, length);
      pos += length;
    }
    else if (characterEncoding.equalsIgnoreCase("utf-8"))
    {
      int c;
      for (int i=0; i<length; i++)
      {
        // assureSpace(length) reserved only one byte per char. Topping up whenever fewer than 4
        // are free keeps room for a 4-byte sequence.
        if (buffer.length - pos < 4)
          assureSpace(10);

        c = array[offset + i];

        // NUL chars are dropped and nothing is written for them.
        if (c == 0)
          continue;
        else if (c >= 0x00000001 && c <= 0x0000007f)
          buffer[pos++] = (byte) c;
        else if (Character.isHighSurrogate((char) c) && i + 1 < length
                 && Character.isLowSurrogate(array[offset + i + 1]))
        {
          c = Character.toCodePoint((char) c, array[offset + ++i]);
          buffer[pos++] = (byte) (0xf0 | ((c >> 18) & 0x07));
          buffer[pos++] = (byte) (0x80 | ((c >> 12) & 0x3f));
          buffer[pos++] = (byte) (0x80 | ((c >>  6) & 0x3f));
          buffer[pos++] = (byte) (0x80 | ((c >>  0) & 0x3f));
        }
        else if (c > 0x000007ff)
        {
          buffer[pos++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
          buffer[pos++] = (byte) (0x80 | ((c >>  6) & 0x3f));
          buffer[pos++] = (byte) (0x80 | ((c >>  0) & 0x3f));
        }
        else
        {
          // Chars from U+0080 to U+07FF take two bytes, e.g. U+00E9 gives C3 A9.
          buffer[pos++] = (byte) (0xc0 | ((c >>  6) & 0x1f));
          buffer[pos++] = (byte) (0x80 | ((c >>  0) & 0x3f));
        }
      }
    }
    else // inefficient, fall back to the standard method
    {
      // Other encodings go through print(String), which chooses between the converter and
      // getBytes.
      print(new String(array, offset, length));
    }
  }

  public void print(String string) throws IOException
  {
    if (string == null) return;
    int stringLength = string.length();
    assureSpace(stringLength);
    int i, c;

    if (characterEncoding == null ||
        characterEncoding.equalsIgnoreCase("iso-8859-1") ||
        characterEncoding.equalsIgnoreCase("iso8859_1"))
    {
      // The cast keeps only the low 8 bits of each char, e.g. U+0141 is stored as 0x41.
      for (i=0; i<stringLength; i++)
        buffer[pos++] = (byte) string.charAt(i);
    }
    else if (characterEncoding.equalsIgnoreCase("utf-8"))
    {
      for (i=0; i<stringLength; i++)
      {
        // Same UTF-8 scheme as the char-array print.
        if (buffer.length - pos < 4)
          assureSpace(10);

        c = string.charAt(i);

        if (c == 0)
          continue;
        else if (c >= 0x00000001 && c <= 0x0000007f)
          buffer[pos++] = (byte) c;
        else if (Character.isHighSurrogate((char) c) && i + 1 < stringLength
                 && Character.isLowSurrogate(string.charAt(i + 1)))
        {
          c = Character.toCodePoint((char) c, string.charAt(++i));
          buffer[pos++] = (byte) (0xf0 | ((c >> 18) & 0x07));
          buffer[pos++] = (byte) (0x80 | ((c >> 12) & 0x3f));
          buffer[pos++] = (byte) (0x80 | ((c >>  6) & 0x3f));
          buffer[pos++] = (byte) (0x80 | ((c >>  0) & 0x3f));
        }
        else if (c > 0x000007ff)
        {
          buffer[pos++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
          buffer[pos++] = (byte) (0x80 | ((c >>  6) & 0x3f));
          buffer[pos++] = (byte) (0x80 | ((c >>  0) & 0x3f));
        }
        else
        {
          buffer[pos++] = (byte) (0xc0 | ((c >>  6) & 0x1f));
          buffer[pos++] = (byte) (0x80 | ((c >>  0) & 0x3f));
        }
      }
    }
    else // inefficient, fall back to the standard method
    {
      // getCTBConverter may throw UnsupportedEncodingException out of print. If the converter
      // class is missing, or no converter is cached, the bytes come from String.getBytes.
      if (sunCTBConverter != null)
        getCTBConverter();
      if (ctbConverter != null)
      {
        // Space is reserved for the worst case of the encoding; convertAny returns the number of
        // bytes it wrote, which advances pos.
        assureSpace(stringLength * ctbConverterMaxBytesPerChar);
        pos += ctbConverter.convertAny(string.toCharArray(),0,stringLength,buffer,pos,buffer.length);
      }
      else
        write(string.getBytes(characterEncoding));
    }
  }

  public void print(double v) throws IOException
  {
    print(String.valueOf(v));
  }

  public void print(long v) throws IOException
  {
    print(String.valueOf(v));
  }

  public void print(float v) throws IOException
  {
    print(String.valueOf(v));
  }

  public void print(int v)
  {
    // 20 bytes covers any int's digits and sign; writeInt returns the new end position.
    assureSpace(20);
    pos = ArrayUtils.writeInt(buffer,pos,v);
  }

  public void print(Object o) throws IOException
  {
    print((o == null) ? "null" : o.toString());
  }

  public void println()
  {
    newLine();
  }

  public void print(char c)
  {
    try
    {
      // If encoding fails, the low 8 bits of the char are written as a single byte.
      print(String.valueOf(c));
    }
    catch (IOException e)
    {
      write((byte)c);
    }
  }

  public void write(byte c)
  {
    assureSpace(1);
    buffer[pos++] = c;
  }

  public void println(double v) throws IOException
  {
    print(v);
    newLine();
  }

  public void println(long v) throws IOException
  {
    print(v);
    newLine();
  }

  public void println(float v) throws IOException
  {
    print(v);
    newLine();
  }

  public void println(int v)
  {
    print(v);
    newLine();
  }

  public void println(Object o) throws IOException
  {
    print(o);
    newLine();
  }

  public void println(String s) throws IOException
  {
    print(s);
    newLine();
  }

  public void println(char v)
  {
    print(v);
    newLine();
  }

  public void println(char[] v) throws IOException
  {
    print(v);
    newLine();
  }

  public void println(boolean b)
  {
    print(b);
    newLine();
  }

  public void write(char[] c) throws IOException
  {
    print(c);
  }

  public void write(char[] c, int offset, int length) throws IOException
  {
    print(c, offset, length);
  }

  public void write(int i)
  {
    // The int is treated as a char and encoded like any other char.
    print((char)i);
  }

  /**
   * Writes the low 8 bits as a raw byte with no encoding.
   */
  public void writeByte(int i)
  {
    assureSpace(1);
    buffer[pos++] = (byte)i;
  }

  public void write(String s) throws IOException
  {
    print(s);
  }

  public void write(String s, int offset, int length)
  {
    try
    {
      // The third argument is a length, so the substring ends at offset + length; on failure the
      // slice is written in the platform default encoding.
      print(s.substring(offset, length+offset));
    }
    catch (IOException e)
    {
      write(s.substring(offset, length+offset).getBytes());
    }
  }

  public void setEnclosingWriter(JspWriter w)
  {
    enclosingWriter = w;
  }

  public JspWriter getEnclosingWriter()
  {
    return enclosingWriter;
  }

  public void setCharacterEncoding(String characterEncoding)
  {
    this.characterEncoding = characterEncoding;
  }

  public String getCharacterEncoding()
  {
    return characterEncoding;
  }

  /**
   * Reuses the cached converter when the encoding matches either its canonical name or the name it
   * was requested by. A reused converter is reset once per body, until clearBody clears the flag.
   * Otherwise a new converter is created and cached together with its names and maximum bytes per
   * char.
   */
  private void getCTBConverter() throws UnsupportedEncodingException
  {
    if (ctbConverter != null
        && (ctbConverterEncoding.equalsIgnoreCase(characterEncoding)
            || ctbConverterEncodingAlias.equalsIgnoreCase(characterEncoding)))
    {
      if (ctbConverterInit)
        return;
      ctbConverter.reset();
    }
    else
    {
      ctbConverter = CharToByteConverter.getConverter(characterEncoding);
      ctbConverterEncoding = ctbConverter.getCharacterEncoding();
      ctbConverterEncodingAlias = characterEncoding;
      ctbConverterMaxBytesPerChar = ctbConverter.getMaxBytesPerChar();
    }
    ctbConverterInit = true;
  }

  /**
   * Converter cache shared by successive prints; ctbConverterInit records whether it has been
   * reset since the last clearBody.
   */
  private CharToByteConverter ctbConverter;
  private boolean ctbConverterInit = false;
  private String ctbConverterEncoding;
  private String ctbConverterEncodingAlias;
  private int ctbConverterMaxBytesPerChar;
}
