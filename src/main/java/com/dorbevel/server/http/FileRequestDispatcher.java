/*
 * Serves one cached static file through the servlet dispatch calls. forwardInternal runs the
 * application's filter chain when one matches the request URI, with the request pointing at this
 * dispatcher for the chain's duration, and otherwise calls serve directly; forward and include
 * also end in serve. serve picks the locale variant or the cached bytes, checks method, freshness
 * and Range, sets the headers and hands the body to write. write copies it either from memory or
 * from the file in 8192-byte blocks.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a static file: GET, HEAD and POST; 304 when not modified since If-Modified-Since; one
 * byte range (206, or 416 when unsatisfiable); gzip for cached text when the client accepts it;
 * the locale variant of the file when one exists. The application's filters run first.
 */
class FileRequestDispatcher implements RequestDispatcher
{
  FileInformation fileInformation;
  ByteString requestURI;
  private HttpApplication application;

  FileRequestDispatcher(HttpApplication application, FileInformation fileInformation, ByteString requestURI)
  {
    this.application = application;
    this.fileInformation = fileInformation;
    this.requestURI = requestURI;
  }

  public void forwardInternal(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws IOException, ServletException
  {
    if (application.autoJoinSession)
      request.getSession(true);

    FilterChain chain = application.filterMappings == null ? null : request.getFilter(requestURI, null);

    if (chain == null)
    {
      serve(request, response, false);
      return;
    }

    // The three post-filter fields are saved here and restored in the finally block, so a dispatch
    // nested inside another leaves the outer values intact even when a filter throws.
    Servlet previousServlet = request.currentPostFilterServlet;
    FileRequestDispatcher previousFile = request.currentPostFilterFile;
    boolean previousInclude = request.currentFilePostFilterInclude;

    request.currentPostFilterServlet = null;
    request.currentPostFilterFile = this;
    request.currentFilePostFilterInclude = false;

    try
    {
      chain.doFilter(request, response);
    }
    finally
    {
      request.currentPostFilterServlet = previousServlet;
      request.currentPostFilterFile = previousFile;
      request.currentFilePostFilterInclude = previousInclude;
    }
  }

  public void include(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    // An include skips the method check, the 304 answer and all headers, and writes the whole
    // file.
    serve(request, response, true);
  }

  public void forward(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    // Anything already buffered is dropped first, and the response is committed once the file is
    // written.
    response.resetBuffer();
    serve(request, response, false);
    response.flushBuffer();
  }

  void serve(ServletRequest genericRequest, ServletResponse genericResponse, boolean include)
    throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest) genericRequest;
    HttpServletResponse response = (HttpServletResponse) genericResponse;
    // A wrapped request is not a DorbevelHttpServletRequest, so the server thread's own request
    // object is used for localization and header checks.
    DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest
      ? (DorbevelHttpServletRequest) request
      : ((ApplicationServerThread) Thread.currentThread()).httpHandler.request;

    FileInformation info = fileInformation;
    File file = req.localize(info.file, info, false);
    byte[] data = info.data;

    // localize returns null when no variant exists; a variant is read from disk, since the cached
    // bytes belong to the base file.
    if (file == null)
      file = info.file;
    else
      data = null;

    long length = data == null ? file.length() : data.length;

    if (include)
    {
      write(response, file, data, 0, length, true);
      return;
    }

    String method = request.getMethod();

    if (method != "GET" && method != "HEAD" && method != "POST")
    {
      response.setHeader("Allow", "GET, HEAD, POST");
      response.sendError(405);
      return;
    }

    long lastModified = file.lastModified();

    // isNeeded decides from the request's freshness check; a 304 carries no body.
    if (!req.isNeeded(lastModified))
    {
      response.setStatus(304);
      return;
    }

    response.setDateHeader("Last-Modified", lastModified);
    response.setHeader("Accept-Ranges", "bytes");
    if (info.contentType != null)
      response.setContentType(info.contentType);

    long from = 0;
    long to = length - 1;
    String range = req.getHeader(DorbevelHttpServletRequest.RANGE_HEADER);

    // Only a single "bytes=" range is honoured, and only when If-Range allows it; a list with
    // commas gets the full file.
    if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0 && rangeApplies(req, lastModified))
    {
      int dash = range.indexOf('-');

      try
      {
        String first = range.substring(6, dash).trim();
        String last = range.substring(dash + 1).trim();

        // With length 1000: "bytes=-200" gives 800-999, "bytes=100-" gives 100-999, and
        // "bytes=500-2000" is clipped to 500-999.
        if (first.length() == 0)
        {
          from = Math.max(0, length - Long.parseLong(last));
        }
        else
        {
          from = Long.parseLong(first);
          if (last.length() > 0)
            to = Math.min(to, Long.parseLong(last));
        }
      }
      catch (RuntimeException e)
      {
        // A malformed range, such as one without a dash or with a non-number, sets from past to,
        // which leads to 416.
        from = length;
      }

      if (from > to)
      {
        response.setHeader("Content-Range", "bytes */" + length);
        response.sendError(416);
        return;
      }

      response.setStatus(206);
      response.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + length);
    }
    else if (data != null && data.length > 0 && info.contentType != null && info.contentType.startsWith("text/") && req.canUseGzip())
    {
      data = info.getGzipData();
      to = data.length - 1;
      response.setHeader("Content-Encoding", "gzip");
    }

    // For a range of 800 to 999 this is 200.
    response.setContentLength((int) (to - from + 1));

    // HEAD gets the headers and length but no body.
    if (method != "HEAD")
      write(response, file, data, from, to - from + 1, false);
  }

  /**
   * With If-Range, the range is served only if the file was not modified since the given date.
   */
  private static boolean rangeApplies(DorbevelHttpServletRequest request, long lastModified)
  {
    try
    {
      // getDateHeader returns -1 when the header is absent; dates are compared in whole seconds
      // because HTTP dates carry no milliseconds.
      long date = request.getDateHeader(DorbevelHttpServletRequest.IF_RANGE_HEADER);
      return date == -1 || date / 1000 == lastModified / 1000;
    }
    catch (IllegalArgumentException e)
    {
      // An unparseable If-Range date means the full file is served.
      return false;
    }
  }

  /**
   * An include into a response whose writer is in use writes the text through that writer.
   */
  private static void write(HttpServletResponse response, File file, byte[] data, long from, long count, boolean include)
    throws IOException
  {
    OutputStream out = null;
    Writer writer = null;
    String encoding = response.getCharacterEncoding();

    try
    {
      out = response.getOutputStream();
    }
    catch (IllegalStateException e)
    {
      // getOutputStream fails once the writer is in use; only an include falls back to the writer,
      // a forward passes the failure on.
      if (!include)
        throw e;
      writer = response.getWriter();
    }

    if (data != null)
    {
      emit(out, writer, encoding, data, (int) from, (int) count);
      return;
    }

    InputStream in = new FileInputStream(file);
    try
    {
      byte[] buffer = new byte[8192];
      in.skip(from);
      while (count > 0)
      {
        // Reads at most the bytes still wanted and stops early at end of file.
        int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
        if (read < 0)
          break;
        emit(out, writer, encoding, buffer, 0, read);
        count -= read;
      }
    }
    finally
    {
      in.close();
    }
  }

  private static void emit(OutputStream out, Writer writer, String encoding, byte[] data, int offset, int length)
    throws IOException
  {
    // Bytes become text with the response encoding, or with ISO-8859-1 when none is set, which
    // maps each byte to one character.
    if (out != null)
      out.write(data, offset, length);
    else
      writer.write(new String(data, offset, length, encoding == null ? "ISO-8859-1" : encoding));
  }
}
