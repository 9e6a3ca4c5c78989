package com.dorbevel.server.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

/**
 * The response handed to a resource included from a page: its writer and output stream write into
 * the page's current JspWriter (the innermost body content, if any) instead of the response. The
 * writer is made on first use, so that the page flushes it (and commits) only if it was used.
 */
public class JSPTagHttpServletResponse extends HttpServletResponseWrapper
{
  PrintWriter writer;
  private JspWriter out;
  private ServletOutputStream stream;

  public JSPTagHttpServletResponse(HttpServletResponse response, JspWriter out)
  {
    super(response);
    this.out = out;
  }

  public PrintWriter getWriter()
  {
    if (writer == null)
      writer = new PrintWriter(out);
    return writer;
  }

  public ServletOutputStream getOutputStream()
  {
    if (stream == null)
    {
      stream = new ServletOutputStream()
      {
        private CharsetDecoder decoder;
        private final ByteBuffer pending = ByteBuffer.allocate(16);
        private final CharBuffer chars = CharBuffer.allocate(16);

        public void write(int b) throws IOException
        {
          if (out instanceof JspCommonExtraWriter)
            ((JspCommonExtraWriter) out).writeByte(b);
          else
          {
            if (decoder == null)
              decoder = Charset.forName(getCharacterEncoding()).newDecoder()
                  .onMalformedInput(CodingErrorAction.REPLACE)
                  .onUnmappableCharacter(CodingErrorAction.REPLACE);
            pending.put((byte) b);
            pending.flip();
            decoder.decode(pending, chars, false);
            pending.compact();
            chars.flip();
            out.write(chars.array(), chars.arrayOffset() + chars.position(), chars.remaining());
            chars.clear();
          }
        }

        public void write(byte[] data, int offset, int length) throws IOException
        {
          if (out instanceof JspCommonExtraWriter)
            ((JspCommonExtraWriter) out).write(data, offset, length);
          else
            out.write(new String(data, offset, length, getCharacterEncoding()));
        }
      };
    }
    return stream;
  }

  public void flushBuffer() throws IOException
  {
    if (writer != null)
      writer.flush();
  }
}
