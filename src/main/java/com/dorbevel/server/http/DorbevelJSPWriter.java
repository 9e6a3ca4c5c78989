/*
 * Buffers JSP page output as bytes and encodes printed text itself. With no charset or ISO-8859-1
 * it keeps the low byte of each char, UTF-8 is encoded inline, and any other charset goes through
 * a cached sun.io converter or String.getBytes. Every write reserves room through assureSpace,
 * which throws without autoFlush, grows the buffer, or flushes. jspflush hands the buffered bytes
 * to writeOut, which counts them in bytesFlushed so clear can refuse once output reached the
 * client. initialize resets the buffer, counters and charset so one writer can serve another
 * stream.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ArrayUtils;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

import sun.io.CharToByteConverter;
import sun.io.ConversionBufferFullException;

public class DorbevelJSPWriter
  extends JspWriter
  implements JspCommonExtraWriter
{
  public static final int DEFAULT_BUFFER_SIZE = 8192;
  /**
   * Raw bytes for print(boolean), written with no charset conversion.
   */
  static final byte[] TRUE_ARRAY = "true".getBytes();
  static final byte[] FALSE_ARRAY = "false".getBytes();
  /**
   * checkCharSet swaps a response encoding equal to this name, ignoring case, for the Java name
   * below.
   */
  static String THAI_CHARSET_IANA = "TIS-620";
  static String THAI_CHARSET_JAVA = "TIS620";
  /**
   * Set in the static block; while null, isOrionStream returns false for every stream.
   */
  static Class orionOutputStream = null;
  /**
   * checkCharSet prepares a converter only when this class loaded.
   */
  static Class sunCTBConverter = null;
  protected boolean closed;
  /**
   * Pending output; null after construction with a size of zero or less, until assureSpace
   * allocates 200 bytes.
   */
  protected byte[] buffer;
  /**
   * Next free index in buffer; the bytes before it have not been sent.
   */
  protected int pos;
  /**
   * Bytes handed to the output stream since the last initialize; clear throws once this is above
   * zero.
   */
  protected int bytesFlushed;
  private OutputStream out;
  protected String charSet;
  private DorbevelPageContext context;
  private ServletResponse response;
  /**
   * Copied from the application's jspPrintNull; decides whether a null string or object prints
   * "null" or nothing.
   */
  protected boolean printNullStr;
  /**
   * While true, checkCharSet keeps charSet instead of reading the response encoding.
   */
  protected boolean explicitCharSet;
  /**
   * Requested size after DEFAULT_BUFFER is mapped; assureSpace tests it against NO_BUFFER and
   * UNBOUNDED_BUFFER, while bufferSize follows growth.
   */
  protected int givenBufferSize;
  private boolean isOrionOutputStream;
  /**
   * Cached converter; getCTBConverter reuses it while charSet equals either its canonical encoding
   * or the alias it was created from.
   */
  private CharToByteConverter ctbConverter = null;
  /**
   * Cleared by the constructor and initialize so the cached converter is reset once before its
   * first use on a new stream.
   */
  private boolean ctbConverterInit;
  private String ctbConverterEncoding;
  private String ctbConverterEncodingAlias;
  
  static
  {
    // Optional classes; left null when they cannot be loaded
    try
    {
      orionOutputStream = Class.forName("com.dorbevel.server.http.DorbevelServletOutputStream");
      // Both lookups share one try, so a failure on the first leaves the second null as well.
      sunCTBConverter = Class.forName("sun.io.CharToByteConverter");
    }
    catch (Exception e) {}
  }
  
  public DorbevelJSPWriter(DorbevelPageContext context, ServletOutputStream out, int bufferSize, boolean autoFlush)
  {
    super(bufferSize, autoFlush);
    // super has stored the raw size; the field is overwritten below once DEFAULT_BUFFER becomes
    // 8192.
    if (bufferSize == DEFAULT_BUFFER) {
      bufferSize = DEFAULT_BUFFER_SIZE;
    }
    this.bufferSize = bufferSize;
    givenBufferSize = bufferSize;
    this.context = context;
    this.out = out;
    response = context.getResponse();
    printNullStr = ((HttpApplication)context.getServletContext()).jspPrintNull;
    explicitCharSet = false;
    if (bufferSize > 0) {
      buffer = new byte[bufferSize];
    }
    // Decided once per stream so writeOut and writeByte need only test a flag.
    isOrionOutputStream = isOrionStream(out);
    
    ctbConverterInit = false;
  }
  
  /**
   * Prepares this writer for a new stream. The byte array is kept only when its length already
   * equals the requested size, so a buffer grown by increaseBuffer is replaced by a fresh one.
   */
  void initialize(ServletOutputStream out, int bufferSize, boolean autoFlush)
  {
    if (bufferSize == DEFAULT_BUFFER) {
      bufferSize = DEFAULT_BUFFER_SIZE;
    }
    this.out = out;
    this.bufferSize = bufferSize;
    givenBufferSize = bufferSize;
    this.autoFlush = autoFlush;
    if ((buffer == null) || (buffer.length != bufferSize)) {
      if (bufferSize > 0) {
        buffer = new byte[bufferSize];
      } else {
        buffer = null;
      }
    }
    charSet = null;
    closed = false;
    pos = 0;
    bytesFlushed = 0;
    
    response = context.getResponse();
    printNullStr = ((HttpApplication)context.getServletContext()).jspPrintNull;
    explicitCharSet = false;
    
    isOrionOutputStream = isOrionStream(out);
    
    ctbConverterInit = false;
  }
  
  private static boolean isOrionStream(OutputStream out)
  {
    if (orionOutputStream == null) {
      return false;
    }
    return orionOutputStream.isInstance(out);
  }
  
  public void setExplicitCharSet(String charSet)
  {
    explicitCharSet = true;
    this.charSet = charSet;
  }
  
  /**
   * Runs at the start of each text print, so an encoding set on the response partway through a
   * page changes how later text is encoded.
   */
  protected void checkCharSet()
    throws UnsupportedEncodingException
  {
    if (!explicitCharSet)
    {
      String temp = response.getCharacterEncoding();
      if (temp.equalsIgnoreCase(THAI_CHARSET_IANA)) {
        charSet = THAI_CHARSET_JAVA;
      } else {
        charSet = response.getCharacterEncoding();
      }
    }
    // Only charsets outside ISO-8859-1 and UTF-8 need the converter, and then only when its class
    // loaded.
    if ((isNonDefaultCharSet()) && (sunCTBConverter != null)) {
      getCTBConverter();
    }
  }
  
  /**
   * Drops buffered bytes only while nothing has been flushed; clearBuffer below drops them
   * regardless.
   */
  public void clear()
    throws IOException
  {
    if (bytesFlushed > 0) {
      throw new IOException("Data has already been flushed to the client");
    }
    pos = 0;
  }
  
  public void clearBuffer()
    throws IOException
  {
    pos = 0;
  }
  
  public void close()
    throws IOException
  {
    // A 302 response whose declared content length is already below the buffered plus written
    // bytes is closed without flushing the buffer.
    if ((context.dorbevelResponse != null) && (context.dorbevelResponse.status == 302) && (context.dorbevelResponse.contentLength >= 0) && (context.dorbevelResponse.contentLength < pos + context.dorbevelResponse.out.bytesWritten))
    {
      closed = true;
      return;
    }
    // A second close does nothing, while flush on a closed writer throws.
    if (closed) {
      return;
    }
    // When the request has no originalApplication, the response's PrintWriter is flushed first so
    // its bytes count in bytesWritten. If headers are not committed, the length is then set to
    // buffered plus written bytes, e.g. 120 buffered and 30 written gives 150.
    if ((context.dorbevelRequest != null) && (context.dorbevelRequest.originalApplication == null)) {
      try
      {
        PrintWriter writer = ((DorbevelHttpServletResponse)context.response).writer;
        if (writer != null) {
          writer.flush();
        }
      }
      catch (Throwable t) {}
      if ((context.dorbevelResponse != null) && (!context.dorbevelResponse.committed)) {
        context.response.setContentLength(pos + context.dorbevelResponse.out.bytesWritten);
      }
    }
    // Flushes before setting closed, because jspflush throws on a closed writer.
    jspflush();
    closed = true;
  }
  
  public void flush()
    throws IOException
  {
    jspflush();
    // jspflush only moves bytes into the stream; this then asks the response to push its own
    // buffer to the client.
    response.flushBuffer();
  }
  
  private void jspflush()
    throws IOException
  {
    if (closed) {
      throw new IOException("The Writer is closed");
    }
    if (pos > 0)
    {
      writeOut(buffer, 0, pos);
      pos = 0;
    }
  }
  
  public int getBufferSize()
  {
    if (buffer != null) {
      return buffer.length;
    }
    return 0;
  }
  
  public int getRemaining()
  {
    if (buffer != null) {
      // bufferSize tracks buffer.length after growth, so this stays in step with the real array.
      return bufferSize - pos;
    }
    return 0;
  }
  
  public boolean isAutoFlush()
  {
    return autoFlush;
  }
  
  /**
   * Writes CR LF as the bytes 13 and 10.
   */
  public void newLine()
    throws IOException
  {
    if (closed) {
      throw new IOException("The Writer is closed");
    }
    if (buffer != null)
    {
      // With fewer than two bytes free, overflow is an error without autoFlush; otherwise the
      // buffer is flushed.
      if (pos >= buffer.length - 1)
      {
        if (!autoFlush) {
          throw new IOException("buffer overflow");
        }
        jspflush();
      }
      // If the flush made room, both bytes go straight in; otherwise write(int) handles each byte
      // with its own overflow check.
      if (pos < buffer.length - 1)
      {
        assureSpace(2);
        buffer[(pos++)] = 13;
        buffer[(pos++)] = 10;
      }
      else
      {
        write(13);
        write(10);
      }
    }
    else
    {
      write(13);
      write(10);
    }
  }
  
  public void print(boolean b)
    throws IOException
  {
    if (b) {
      write(TRUE_ARRAY);
    } else {
      write(FALSE_ARRAY);
    }
  }
  
  public void write(byte[] data)
    throws IOException
  {
    write(data, 0, data.length);
  }
  
  /**
   * Every byte leaving the buffer passes through one of the writeOut methods or writeByte's
   * unbuffered branch, which is how bytesFlushed counts them.
   */
  private void writeOut(byte[] data, int start, int length)
    throws IOException
  {
    bytesFlushed += length;
    if (isOrionOutputStream)
    {
      DorbevelServletOutputStream eout = (DorbevelServletOutputStream)out;
      
      // The server's own stream also receives this writer with the bytes.
      eout.write(data, start, length, this);
    }
    else
    {
      out.write(data, start, length);
    }
  }
  
  private void writeOut(int i)
    throws IOException
  {
    bytesFlushed += 1;
    if (isOrionOutputStream)
    {
      DorbevelServletOutputStream eout = (DorbevelServletOutputStream)out;
      
      eout.write(i, this);
    }
    else
    {
      out.write(i);
    }
  }
  
  /**
   * Stores a raw byte with no charset handling, unlike write(int), which re-encodes values above
   * 127.
   */
  public void writeByte(int i)
    throws IOException
  {
    if (closed) {
      throw new IOException("The Writer is closed");
    }
    if (buffer != null)
    {
      assureSpace(1);
      buffer[(pos++)] = ((byte)i);
    }
    else
    {
      bytesFlushed += 1;
      if (isOrionOutputStream)
      {
        DorbevelServletOutputStream eout = (DorbevelServletOutputStream)out;
        
        eout.write(i, this);
      }
      else
      {
        out.write(i);
      }
    }
  }
  
  public void writeAssured(byte[] data, int start, int length)
    throws IOException
  {
    // Reserving first means write finds enough free room and never reaches its overflow exception.
    assureSpace(length);
    write(data, start, length);
  }
  
  public void writeByteAssured(int i)
    throws IOException
  {
    assureSpace(1);
    writeByte(i);
  }
  
  public void write(byte[] data, int start, int length)
    throws IOException
  {
    if (closed) {
      throw new IOException("The Writer is closed");
    }
    if (buffer != null)
    {
      // When the bytes do not fit, the writer throws without autoFlush and otherwise flushes
      // first, so earlier output keeps its order.
      if (length > buffer.length - pos)
      {
        if (!autoFlush) {
          throw new IOException("buffer overflow");
        }
        jspflush();
      }
      // After the flush, a chunk larger than the whole buffer bypasses it; e.g. 10000 bytes with
      // an 8192-byte buffer go straight to the stream.
      if (length > buffer.length) {
        writeOut(data, start, length);
      } else {
        System.arraycopy(data, start, buffer, pos, length);
        pos += length;
      }
    }
    else
    {
      writeOut(data, start, length);
    }
  }
  
  public void print(char c)
    throws IOException
  {
    write(String.valueOf(c));
  }
  
  public void print(char[] c)
    throws IOException
  {
    print(c, 0, c.length);
  }
  
  public void print(double d)
    throws IOException
  {
    write(String.valueOf(d));
  }
  
  public void print(float f)
    throws IOException
  {
    write(String.valueOf(f));
  }
  
  public void print(int i)
    throws IOException
  {
    if (bufferSize > 0)
    {
      // Twenty bytes cover the sign and every digit of an int. ArrayUtils.writeInt formats into
      // the buffer, and its result becomes the new pos.
      assureSpace(20);
      pos = ArrayUtils.writeInt(buffer, pos, i);
    }
    else
    {
      print(String.valueOf(i));
    }
  }
  
  public void print(long l)
    throws IOException
  {
    write(String.valueOf(l));
  }
  
  public void print(Object object)
    throws IOException
  {
    if (object == null)
    {
      // Without printNullStr a null object writes nothing.
      if (printNullStr) {
        print("null");
      }
    }
    else
    {
      write(object.toString());
    }
  }
  
  public void println()
    throws IOException
  {
    newLine();
  }
  
  public void println(char c)
    throws IOException
  {
    print(c);
    newLine();
  }
  
  public void println(char[] c)
    throws IOException
  {
    print(c);
    newLine();
  }
  
  public void println(boolean b)
    throws IOException
  {
    print(b);
    newLine();
  }
  
  public void println(double d)
    throws IOException
  {
    print(d);
    newLine();
  }
  
  public void println(float f)
    throws IOException
  {
    print(f);
    newLine();
  }
  
  public void println(int i)
    throws IOException
  {
    print(i);
    newLine();
  }
  
  public void println(long l)
    throws IOException
  {
    print(l);
    newLine();
  }
  
  public void println(Object object)
    throws IOException
  {
    print(object);
    newLine();
  }
  
  public void println(String string)
    throws IOException
  {
    print(string);
    newLine();
  }
  
  public void write(char[] c)
    throws IOException
  {
    print(c, 0, c.length);
  }
  
  public void print(char[] array, int offset, int length)
    throws IOException
  {
    if (closed) {
      throw new IOException("The Writer is closed");
    }
    // The charset is settled before the null check, so even a null array refreshes it.
    checkCharSet();
    if (array == null) {
      return;
    }
    // Unbuffered writers encode the whole slice with String.getBytes and pass it to write(byte[]),
    // which sends it to the stream.
    if (bufferSize < 1)
    {
      if (charSet != null) {
        write(new String(array, offset, length).getBytes(charSet));
      } else {
        write(new String(array, offset, length).getBytes());
      }
      return;
    }
    // Single-byte path: exactly length bytes are reserved and each char becomes one byte.
    if ((charSet == null) || (charSet.equalsIgnoreCase("iso-8859-1")) || (charSet.equalsIgnoreCase("iso8859_1")))
    {
      assureSpace(length);
      
      ArrayUtils.copyArray(array, offset, buffer, pos, length);
      
      pos += length;
    }
    else if ((charSet.equalsIgnoreCase("utf-8")) || (charSet.equalsIgnoreCase("utf8")))
    {
      assureSpace(length);
      for (int i = 0; i < length; i++)
      {
        // A char takes at most three bytes and a surrogate pair four, so the buffer is topped up
        // before fewer than four bytes remain. The earlier assureSpace reserves one byte per char.
        if (buffer.length - pos < 4) {
          assureSpace(10);
        }
        int c = array[offset + i];
        // NUL chars are dropped and produce no bytes.
        if (c == 0) {
          continue;
        }
        // 1..127 gives one byte, 128..2047 gives two, above that three. Example: 0xE9 gives C3 A9
        // and 0x20AC gives E2 82 AC. A surrogate pair gives the four bytes of its code point.
        if ((c >= 1) && (c <= 127))
        {
          buffer[(pos++)] = ((byte)c);
        }
        else if ((Character.isHighSurrogate((char)c)) && (i + 1 < length) && (Character.isLowSurrogate(array[offset + i + 1])))
        {
          c = Character.toCodePoint((char)c, array[offset + ++i]);
          buffer[(pos++)] = ((byte)(0xF0 | c >> 18 & 0x7));
          buffer[(pos++)] = ((byte)(0x80 | c >> 12 & 0x3F));
          buffer[(pos++)] = ((byte)(0x80 | c >> 6 & 0x3F));
          buffer[(pos++)] = ((byte)(0x80 | c >> 0 & 0x3F));
        }
        else if (c > 2047)
        {
          buffer[(pos++)] = ((byte)(0xE0 | c >> 12 & 0xF));
          buffer[(pos++)] = ((byte)(0x80 | c >> 6 & 0x3F));
          buffer[(pos++)] = ((byte)(0x80 | c >> 0 & 0x3F));
        }
        else
        {
          buffer[(pos++)] = ((byte)(0xC0 | c >> 6 & 0x1F));
          buffer[(pos++)] = ((byte)(0x80 | c >> 0 & 0x3F));
        }
      }
    }
    else
    {
      // With a converter, text is encoded straight into the buffer. Reserving length bytes is only
      // a first guess, and convertAndWriteCharacters asks for more room when it runs out.
      if (ctbConverter != null)
      {
        assureSpace(length);
        convertAndWriteCharacters(array, offset, length);
      }
      else
      {
        write(new String(array, offset, length).getBytes(charSet));
      }
    }
  }
  
  public void print(String string)
    throws IOException
  {
    if (closed) {
      throw new IOException("The Writer is closed");
    }
    // Without printNullStr a null string writes nothing; otherwise the text "null" is encoded like
    // any other string.
    if (string == null) {
      if (!printNullStr) {
        return;
      }
      string = "null";
    }
    int i = 0;
    checkCharSet();
    if (bufferSize < 1)
    {
      if (charSet != null) {
        write(string.getBytes(charSet));
      } else {
        write(string.getBytes());
      }
      return;
    }
    int stringLength = string.length();
    if ((charSet == null) || (charSet.equalsIgnoreCase("iso-8859-1")) || (charSet.equalsIgnoreCase("iso8859_1")))
    {
      assureSpace(stringLength);
      for (i = 0; i < stringLength; i++) {
        // The cast keeps only the low 8 bits of each char, e.g. 0x20AC becomes 0xAC.
        buffer[(pos++)] = ((byte)string.charAt(i));
      }
    }
    else if ((charSet.equalsIgnoreCase("utf-8")) || (charSet.equalsIgnoreCase("utf8")))
    {
      assureSpace(stringLength);
      for (i = 0; i < stringLength; i++)
      {
        // The same top-up rule and byte layout as the char[] version of print.
        if (buffer.length - pos < 4) {
          assureSpace(10);
        }
        int c = string.charAt(i);
        if (c == 0) {
          continue;
        }
        if ((c >= 1) && (c <= 127))
        {
          buffer[(pos++)] = ((byte)c);
        }
        else if ((Character.isHighSurrogate((char)c)) && (i + 1 < stringLength) && (Character.isLowSurrogate(string.charAt(i + 1))))
        {
          c = Character.toCodePoint((char)c, string.charAt(++i));
          buffer[(pos++)] = ((byte)(0xF0 | c >> 18 & 0x7));
          buffer[(pos++)] = ((byte)(0x80 | c >> 12 & 0x3F));
          buffer[(pos++)] = ((byte)(0x80 | c >> 6 & 0x3F));
          buffer[(pos++)] = ((byte)(0x80 | c >> 0 & 0x3F));
        }
        else if (c > 2047)
        {
          buffer[(pos++)] = ((byte)(0xE0 | c >> 12 & 0xF));
          buffer[(pos++)] = ((byte)(0x80 | c >> 6 & 0x3F));
          buffer[(pos++)] = ((byte)(0x80 | c >> 0 & 0x3F));
        }
        else
        {
          buffer[(pos++)] = ((byte)(0xC0 | c >> 6 & 0x1F));
          buffer[(pos++)] = ((byte)(0x80 | c >> 0 & 0x3F));
        }
      }
    }
    else
    {
      if (ctbConverter != null)
      {
        assureSpace(stringLength);
        // The converter needs a char array, so the string is copied into one.
        convertAndWriteCharacters(string.toCharArray(), 0, stringLength);
      }
      else
      {
        write(string.getBytes(charSet));
      }
    }
  }
  
  public void write(char[] c, int offset, int length)
    throws IOException
  {
    print(c, offset, length);
  }
  
  public void write(int i)
    throws IOException
  {
    if (closed) {
      throw new IOException("The Writer is closed");
    }
    // A char above 127 is encoded in the charset like any printed text
    if ((char)i > 127) {
      print((char)i);
      return;
    }
    if (buffer != null)
    {
      // Flushes, or throws without autoFlush, once one byte or fewer is free.
      if (pos >= buffer.length - 1)
      {
        if (!autoFlush) {
          throw new IOException("buffer overflow");
        }
        jspflush();
      }
      buffer[(pos++)] = ((byte)i);
    }
    else
    {
      writeOut(i);
    }
  }
  
  public void write(String string)
    throws IOException
  {
    print(string);
  }
  
  public void write(String string, int offset, int length)
    throws IOException
  {
    // The whole string is copied to an array, then only the slice from offset is printed.
    write(string.toCharArray(), offset, length);
  }
  
  /**
   * Unlike setExplicitCharSet, this leaves explicitCharSet unchanged, so if that flag is false the
   * next checkCharSet replaces the value with the response encoding.
   */
  public void setCharSet(String charSet)
  {
    this.charSet = charSet;
  }
  
  /**
   * Makes room for length more bytes after pos. A writer created unbuffered gets a 200-byte array
   * on first use.
   */
  private final void assureSpace(int length)
    throws IOException
  {
    if (buffer == null) {
      buffer = new byte[200];
    }
    // Only a bounded size can overflow: without autoFlush this throws. When the server stream's
    // jspWriter is this writer, the buffer grows instead. Otherwise it is flushed, and the growth
    // below still covers a request larger than the whole buffer.
    if ((givenBufferSize != NO_BUFFER) && (givenBufferSize != UNBOUNDED_BUFFER) && (length > bufferSize - pos))
    {
      if (!autoFlush) {
        throw new IOException("buffer overflow");
      }
      if (isOrionOutputStream)
      {
        // Grow instead of flushing while this writer owns the output stream
        DorbevelServletOutputStream eout = (DorbevelServletOutputStream)out;
        if (eout.jspWriter == this)
        {
          increaseBuffer(length);
          return;
        }
        jspflush();
      }
      else
      {
        jspflush();
      }
    }
    increaseBuffer(length);
  }
  
  /**
   * Doubles the array until length bytes fit after pos, e.g. 8192 bytes with pos 8000 and length
   * 500 become 16384. bufferSize then matches, so getRemaining and assureSpace's bound see the new
   * size.
   */
  private void increaseBuffer(int length)
  {
    while (length > buffer.length - pos)
    {
      byte[] newBuffer = new byte[buffer.length * 2];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      buffer = newBuffer;
    }
    bufferSize = buffer.length;
  }
  
  private void getCTBConverter()
    throws UnsupportedEncodingException
  {
    // A cached converter for the same charset is reset only once per stream, while
    // ctbConverterInit stays false. Any other charset gets a new converter, and getConverter
    // throws UnsupportedEncodingException for an unknown name.
    if ((ctbConverter != null) && ((ctbConverterEncoding.equalsIgnoreCase(charSet)) || (ctbConverterEncodingAlias.equalsIgnoreCase(charSet))))
    {
      if (ctbConverterInit) {
        return;
      }
      ctbConverter.reset();
    }
    else
    {
      ctbConverter = CharToByteConverter.getConverter(charSet);
      ctbConverterEncoding = ctbConverter.getCharacterEncoding();
      ctbConverterEncodingAlias = charSet;
    }
    ctbConverterInit = true;
  }
  
  private boolean isNonDefaultCharSet()
  {
    // True for any named charset that print handles with neither the single-byte path nor the
    // inline UTF-8 path.
    return (charSet != null) && (!charSet.equalsIgnoreCase("iso-8859-1")) && (!charSet.equalsIgnoreCase("iso8859_1")) && (!charSet.equalsIgnoreCase("utf-8")) && (!charSet.equalsIgnoreCase("utf8"));
  }
  
  /**
   * Converts straight into the buffer from pos up to its end. When the converter reports the
   * buffer full, conversion resumes from the char where it stopped, after assureSpace reserves
   * room for the remaining chars at the converter's largest bytes per char. A later full buffer
   * with no char consumed throws instead of looping.
   */
  private void convertAndWriteCharacters(char[] cbuf, int off, int len)
    throws IOException
  {
    int charIndex = off;
    int end = off + len;
    
    boolean isBufferFlushed = false;
    while (charIndex < end) {
      try
      {
        // convertAny returns the bytes it wrote, which advance pos.
        pos += ctbConverter.convertAny(cbuf, charIndex, end, buffer, pos, buffer.length);
        
        charIndex = end;
      }
      catch (ConversionBufferFullException e)
      {
        // nextByteIndex is an absolute index into the buffer, since the conversion started at pos.
        pos = ctbConverter.nextByteIndex();
        int nextCharIndex = ctbConverter.nextCharIndex();
        if ((nextCharIndex == charIndex) && (isBufferFlushed)) {
          throw new CharConversionException("Converter malfunction : buffer too small");
        }
        charIndex = nextCharIndex;
        int remainChars = end - charIndex;
        assureSpace(remainChars * ctbConverter.getMaxBytesPerChar());
        
        isBufferFlushed = true;
      }
    }
  }
}
