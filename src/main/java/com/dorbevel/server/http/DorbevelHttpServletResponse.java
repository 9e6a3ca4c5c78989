package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of the HTTP/1.0-1.1 path. Headers are kept until the body buffer first goes out;
 * then the status line and headers are written to the client stream given to preset, with a
 * Content-Length when the whole body is known, chunked coding for a longer HTTP/1.1 keep-alive
 * body, or else an end of connection. Setting a content type that the application chains to a
 * servlet (for example text/xml into an XSL servlet) sends the body to a ByteArrayOutputStream,
 * which the request handler feeds to that servlet as its request.
 */
public class DorbevelHttpServletResponse implements HttpServletResponse
{
  /**
   * The request header line of a client asking for HTTP/1.0 keep-alive, as the request stores it.
   */
  public static final byte[] CONNECTION_KEEP_ALIVE_CLIENT_HEADER = "connection: keep-alive".getBytes();
  static final byte[] CONNECTION_CLOSE_CLIENT_HEADER = "connection: close".getBytes();

  public DorbevelHttpServletRequest request;
  /**
   * 0 until set, meaning 200.
   */
  public int status;
  /**
   * The value given to setContentType.
   */
  public String contentType;
  /**
   * A Content-Type given as a plain header.
   */
  public String contentTypeHeader;
  public int contentLength = -1;
  public ByteString contentLocation;
  public boolean committed;
  public boolean keepAlive;
  public boolean isIncluded;
  /**
   * 0 nothing fetched, 1 the output stream, 2 the writer.
   */
  public byte outputFetchStatus;
  public PrintWriter writer;
  public DorbevelServletOutputStream out;
  public ServletInstanceInfo chainingHandler;
  /**
   * The session cookie to set: the bytes "name=" of the cookie, and its value.
   */
  public byte[] sessionCookiePrefix;
  public byte[] sessionCookieValue;

  OutputStream basicOut;
  final ByteArrayOutputStream head = new ByteArrayOutputStream(512);
  final ArrayList headerNames = new ArrayList();
  final ArrayList headerValues = new ArrayList();
  private Locale locale;
  private ServletInstanceInfo lastChainingHandler;

  public DorbevelHttpServletResponse()
  {
    out = new DorbevelServletOutputStream(this, 8192);
  }

  /**
   * Binds the response to the client stream.
   */
  public void preset(OutputStream raw)
  {
    basicOut = raw;
  }

  /**
   * The client stream itself, for a servlet that writes the whole reply (status line included).
   */
  public OutputStream getBasicOut()
  {
    return basicOut;
  }

  public void resetState()
  {
    status = 0;
    contentType = null;
    contentTypeHeader = null;
    contentLength = -1;
    contentLocation = null;
    committed = false;
    keepAlive = false;
    isIncluded = false;
    outputFetchStatus = 0;
    writer = null;
    chainingHandler = null;
    lastChainingHandler = null;
    sessionCookiePrefix = null;
    sessionCookieValue = null;
    locale = null;
    headerNames.clear();
    headerValues.clear();
    head.reset();
    out.reset(this);
  }

  public void resetPrintWriter()
  {
    writer = null;
  }

  /**
   * Ends the response: whatever is buffered goes out.
   */
  public void close()
    throws IOException
  {
    out.closeFinally();
  }

  // ***************************************************************************************
  // Committing
  // ***************************************************************************************

  /**
   * Called by the output stream the first time its buffer goes out. With closing set the buffer
   * holds the whole body.
   */
  void bind(boolean closing)
    throws IOException
  {
    out.out = basicOut;
    if (committed)
      return;
    int code = status == 0 ? 200 : status;
    boolean noBody = request.method == "HEAD" || code == 204 || code == 304 || code < 200;
    if (closing && contentLength < 0)
      contentLength = out.count;
    out.discard = noBody;
    writeHeaders(code, noBody);
  }

  /**
   * Puts the status line and the headers in head, in front of the first body bytes.
   */
  protected void writeHeaders(int code, boolean noBody)
    throws IOException
  {
    int version = request.headerLineLength >= 3 ? request.getVersion() : 10;
    boolean alive = request.site != null && request.site.getConfig().getUseKeepAlives()
      && (version >= 11 ? !request.containsHeader(CONNECTION_CLOSE_CLIENT_HEADER) : request.containsKeepAlive());

    if (!noBody && contentLength < 0)
    {
      if (alive && version >= 11)
        out.chunked = true;
      else
        alive = false;
    }
    keepAlive = alive;

    head.reset();
    print("HTTP/1.1 " + code + " " + getReason(code) + "\r\n");
    head.write(DorbevelHttpServletRequest.HEADER_SERVER);
    head.write(HttpDateFormat.getDateHeader());
    String type = getContentTypeValue();
    if (type != null)
      printHeader("Content-Type", type);
    if (contentLength >= 0 && (!noBody || request.method == "HEAD"))
      printHeader("Content-Length", String.valueOf(contentLength));
    if (out.chunked)
      printHeader("Transfer-Encoding", "chunked");
    if (alive && version < 11)
      printHeader("Connection", "Keep-Alive");
    else if (!alive && version >= 11)
      printHeader("Connection", "close");
    if (contentLocation != null)
      printHeader("Content-Location", contentLocation.toString());
    String cookie = getSessionCookie();
    if (cookie != null)
      printHeader("Set-Cookie", cookie);
    for (int i = 0; i < headerNames.size(); i++)
      printHeader((String) headerNames.get(i), (String) headerValues.get(i));
    print("\r\n");
  }

  private void printHeader(String name, String value)
  {
    print(name);
    print(": ");
    print(value.replace('\r', ' ').replace('\n', ' '));
    print("\r\n");
  }

  private void print(String text)
  {
    for (int i = 0; i < text.length(); i++)
      head.write(text.charAt(i));
  }

  /**
   * The Content-Type to send; a text type without a charset gets the application's default
   * charset when it has one.
   */
  String getContentTypeValue()
  {
    String type = contentType != null ? contentType : contentTypeHeader;
    if (type != null && type.startsWith("text/") && type.indexOf("charset=") < 0
        && request.application != null && request.application.defaultCharSet != null)
      return type + ";charset=" + request.application.defaultCharSet;
    return type;
  }

  /**
   * "name=value; Path=root" of the session cookie to set, or null.
   */
  String getSessionCookie()
  {
    if (sessionCookiePrefix == null || sessionCookieValue == null)
      return null;
    HttpApplication application = request.session != null ? request.session.application : request.application;
    String path = application == null || application.root == null ? "/" : application.root.toString();
    return new String(sessionCookiePrefix, StandardCharsets.ISO_8859_1) + new String(sessionCookieValue, StandardCharsets.ISO_8859_1) + "; Path=" + path;
  }

  static String getReason(int code)
  {
    switch (code)
    {
      case 100: return "Continue";
      case 200: return "OK";
      case 201: return "Created";
      case 202: return "Accepted";
      case 204: return "No Content";
      case 206: return "Partial Content";
      case 301: return "Moved Permanently";
      case 302: return "Moved Temporarily";
      case 303: return "See Other";
      case 304: return "Not Modified";
      case 307: return "Temporary Redirect";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 406: return "Not Acceptable";
      case 408: return "Request Timeout";
      case 409: return "Conflict";
      case 410: return "Gone";
      case 411: return "Length Required";
      case 412: return "Precondition Failed";
      case 413: return "Request Entity Too Large";
      case 414: return "Request-URI Too Long";
      case 415: return "Unsupported Media Type";
      case 416: return "Requested Range Not Satisfiable";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      case 505: return "HTTP Version Not Supported";
      default: return code < 300 ? "OK" : code < 400 ? "Redirection" : code < 500 ? "Client Error" : "Server Error";
    }
  }

  // ***************************************************************************************
  // Output
  // ***************************************************************************************

  public ServletOutputStream getOutputStream()
  {
    if (outputFetchStatus == 2)
      throw new IllegalStateException("getWriter() has already been called for this response");
    outputFetchStatus = 1;
    return out;
  }

  public PrintWriter getWriter()
    throws IOException
  {
    if (outputFetchStatus == 1)
      throw new IllegalStateException("getOutputStream() has already been called for this response");
    if (writer == null)
    {
      try
      {
        writer = new PrintWriter(new ResponseWriter(out, Charset.forName(getCharacterEncoding())), false);
      }
      catch (IllegalArgumentException e)
      {
        throw new UnsupportedEncodingException(getCharacterEncoding());
      }
    }
    outputFetchStatus = 2;
    return writer;
  }

  public String getCharacterEncoding()
  {
    String type = contentType != null ? contentType : contentTypeHeader;
    int index = type == null ? -1 : type.indexOf("charset=");
    if (index >= 0)
    {
      int end = type.indexOf(';', index);
      String charset = type.substring(index + 8, end < 0 ? type.length() : end).trim();
      if (charset.length() > 1 && charset.charAt(0) == '"')
        charset = charset.substring(1, charset.length() - 1);
      return charset;
    }
    if (request != null && request.application != null && request.application.defaultCharSet != null)
      return request.application.defaultCharSet;
    return "ISO-8859-1";
  }

  public void setBufferSize(int size)
  {
    if (committed || out.count > 0)
      throw new IllegalStateException("Content has already been written");
    out.setBufferLength(size);
  }

  public int getBufferSize()
  {
    return out.bufferLength;
  }

  public void flushBuffer()
    throws IOException
  {
    out.flush();
  }

  public void resetBuffer()
  {
    if (committed)
      throw new IllegalStateException("The response has already been committed");
    out.discardBuffer();
  }

  public boolean isCommitted()
  {
    return committed;
  }

  public void reset()
  {
    resetBuffer();
    status = 0;
    contentType = null;
    contentTypeHeader = null;
    contentLength = -1;
    locale = null;
    headerNames.clear();
    headerValues.clear();
  }

  // ***************************************************************************************
  // Status and headers
  // ***************************************************************************************

  public void setStatus(int code)
  {
    if (!isIncluded)
      status = code;
  }

  public void setStatus(int code, String message)
  {
    setStatus(code);
  }

  public void setContentLength(int length)
  {
    if (!isIncluded && !committed)
      contentLength = length;
  }

  /**
   * A type the application chains to a servlet diverts the body to a buffer for that servlet,
   * unless the output is already on its way or that servlet produced it.
   */
  public void setContentType(String type)
  {
    if (isIncluded)
      return;
    contentType = type;
    if (type == null || committed || out.out != null || request.application == null)
      return;
    int end = type.indexOf(';');
    ServletInstanceInfo handler = request.application.getChainingServlet((end < 0 ? type : type.substring(0, end)).trim());
    if (handler != null && handler != lastChainingHandler)
    {
      chainingHandler = lastChainingHandler = handler;
      out.out = new ByteArrayOutputStream();
    }
  }

  public void setLocale(Locale locale)
  {
    if (isIncluded || committed || locale == null)
      return;
    this.locale = locale;
    setHeader("Content-Language", locale.getCountry().length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry());
  }

  public Locale getLocale()
  {
    return locale == null ? Locale.getDefault() : locale;
  }

  public boolean containsHeader(String name)
  {
    if (name.equalsIgnoreCase("Content-Type"))
      return contentType != null || contentTypeHeader != null;
    if (name.equalsIgnoreCase("Content-Length"))
      return contentLength >= 0;
    return indexOfHeader(name) >= 0;
  }

  private int indexOfHeader(String name)
  {
    for (int i = 0; i < headerNames.size(); i++)
      if (name.equalsIgnoreCase((String) headerNames.get(i)))
        return i;
    return -1;
  }

  /**
   * A null value removes the header.
   */
  public void setHeader(String name, String value)
  {
    if (isIncluded)
      return;
    if (name.equalsIgnoreCase("Content-Type"))
    {
      contentTypeHeader = value;
      if (value != null)
        setContentType(value);
      else
        contentType = null;
      return;
    }
    if (name.equalsIgnoreCase("Content-Length"))
    {
      try
      {
        setContentLength(value == null ? -1 : Integer.parseInt(value.trim()));
      }
      catch (NumberFormatException e)
      {
      }
      return;
    }
    for (int i; (i = indexOfHeader(name)) >= 0; )
    {
      headerNames.remove(i);
      headerValues.remove(i);
    }
    if (value != null)
    {
      headerNames.add(name);
      headerValues.add(value);
    }
  }

  public void addHeader(String name, String value)
  {
    if (isIncluded || value == null)
      return;
    if (name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-Length"))
    {
      setHeader(name, value);
      return;
    }
    headerNames.add(name);
    headerValues.add(value);
  }

  public void setDateHeader(String name, long date)
  {
    setHeader(name, HttpDateFormat.format(date));
  }

  public void addDateHeader(String name, long date)
  {
    addHeader(name, HttpDateFormat.format(date));
  }

  public void setIntHeader(String name, int value)
  {
    setHeader(name, String.valueOf(value));
  }

  public void addIntHeader(String name, int value)
  {
    addHeader(name, String.valueOf(value));
  }

  public void addCookie(Cookie cookie)
  {
    StringBuffer value = new StringBuffer();
    boolean v1 = cookie.getVersion() > 0;
    value.append(cookie.getName()).append('=');
    value.append(v1 ? '"' + String.valueOf(cookie.getValue()) + '"' : String.valueOf(cookie.getValue()));
    if (v1)
    {
      value.append("; Version=").append(cookie.getVersion());
      if (cookie.getComment() != null)
        value.append("; Comment=\"").append(cookie.getComment()).append('"');
    }
    if (cookie.getDomain() != null)
      value.append("; Domain=").append(cookie.getDomain());
    if (cookie.getMaxAge() >= 0)
    {
      if (v1)
        value.append("; Max-Age=").append(cookie.getMaxAge());
      else
        value.append("; Expires=").append(cookie.getMaxAge() == 0
          ? "Thu, 01 Jan 1970 00:00:10 GMT" : HttpDateFormat.format(System.currentTimeMillis() + cookie.getMaxAge() * 1000L));
    }
    if (cookie.getPath() != null)
      value.append("; Path=").append(cookie.getPath());
    if (cookie.getSecure())
      value.append("; Secure");
    addHeader("Set-Cookie", value.toString());
  }

  // ***************************************************************************************
  // URL rewriting
  // ***************************************************************************************

  /**
   * Adds ;jsessionid= to a URL of this server when the session did not come from a cookie.
   */
  public String encodeURL(String url)
  {
    DorbevelHttpSession session = request.getCurrentSession();
    if (url == null || session == null || request.requestedSessionFromCookie)
      return url;
    if (url.indexOf("://") >= 0 && !url.startsWith(request.getScheme() + "://" + request.getServerName()))
      return url;
    int end = url.length();
    for (int i = 0; i < url.length(); i++)
      if (url.charAt(i) == '?' || url.charAt(i) == '#')
      {
        end = i;
        break;
      }
    return url.substring(0, end) + ";jsessionid=" + session.getId() + url.substring(end);
  }

  public String encodeRedirectURL(String url)
  {
    return encodeURL(url);
  }

  public String encodeUrl(String url)
  {
    return encodeURL(url);
  }

  public String encodeRedirectUrl(String url)
  {
    return encodeURL(url);
  }

  // ***************************************************************************************
  // Errors and redirects
  // ***************************************************************************************

  public void sendError(int code)
    throws IOException
  {
    sendError(code, null);
  }

  /**
   * Replaces the buffered body with an error page and ends the response; headers already set
   * (WWW-Authenticate, Allow, Retry-After) are kept.
   */
  public void sendError(int code, String message)
    throws IOException
  {
    if (isIncluded)
      return;
    if (committed)
      throw new IllegalStateException("The response has already been committed");
    if (sendErrorPage(code, null, message))
      return;
    String title = code + " " + getReason(code);
    sendPage(code, title, message == null ? title : markupEncode(message));
  }

  /**
   * Forwards to the web.xml error page of the status or exception, with the javax.servlet.error
   * request attributes; false when there is none, or it failed, or this already is an error page.
   */
  private boolean sendErrorPage(int code, Throwable t, String message)
  {
    HttpApplication application = request == null ? null : request.application;
    if (application == null || request.getAttribute("javax.servlet.error.status_code") != null)
      return false;
    String location = t == null ? application.getConfig().getErrorPage(code) : application.getConfig().getErrorPage(t);
    RequestDispatcher dispatcher = location == null ? null : application.getRequestDispatcher(location);
    if (dispatcher == null)
      return false;
    request.setAttribute("javax.servlet.error.status_code", Integer.valueOf(code));
    request.setAttribute("javax.servlet.error.message", message);
    request.setAttribute("javax.servlet.error.request_uri", request.getRequestURI());
    if (t != null)
    {
      request.setAttribute("javax.servlet.error.exception", t);
      request.setAttribute("javax.servlet.error.exception_type", t.getClass());
      request.setAttribute("javax.servlet.jsp.jspException", t);
    }
    try
    {
      writer = null;
      status = code;
      dispatcher.forward(request, this);
      return true;
    }
    catch (Exception e)
    {
      application.log("Error in error page " + location, e);
      return false;
    }
  }

  /**
   * A relative location is made absolute against the request URL.
   */
  public void sendRedirect(String location)
    throws IOException
  {
    if (isIncluded)
      return;
    if (committed)
      throw new IllegalStateException("The response has already been committed");
    int colon = location.indexOf(':');
    boolean absolute = colon > 0;
    for (int i = 0; i < colon && absolute; i++)
      absolute = Character.isLetterOrDigit(location.charAt(i)) || "+-.".indexOf(location.charAt(i)) >= 0;
    if (!absolute)
    {
      StringBuffer url = request.getRequestURL();
      int pathStart = url.indexOf("/", url.indexOf("://") + 3);
      if (location.startsWith("/"))
        url.setLength(pathStart < 0 ? url.length() : pathStart);
      else
        url.setLength(url.lastIndexOf("/") + 1);
      location = url.append(location).toString();
    }
    setHeader("Location", location);
    sendPage(302, "Moved Temporarily", "This document has moved <A HREF=\"" + markupEncode(location) + "\">here</A>.");
  }

  /**
   * Writes a small HTML page as the whole body, with the given status, and closes the output.
   */
  private void sendPage(int code, String title, String body)
    throws IOException
  {
    if (chainingHandler != null && !committed)
    {
      chainingHandler = null;
      out.out = null;
    }
    out.discardBuffer();
    writer = null;
    status = code;
    contentType = "text/html";
    contentTypeHeader = null;
    byte[] page = ("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><H1>" + title + "</H1>" + body + "</BODY></HTML>\r\n").getBytes("ISO-8859-1");
    contentLength = page.length;
    out.write(page, 0, page.length);
    out.closeFinally();
  }

  public void handleException(Throwable t)
    throws IOException
  {
    handleException(t, request);
  }

  /**
   * Logs the failure and answers 500 (503 for an UnavailableException), with the stack trace when
   * the application runs in development mode. After output has gone out, or inside an include,
   * the message is added to the page instead. A failure of the client connection is rethrown.
   */
  public void handleException(Throwable t, DorbevelHttpServletRequest request)
    throws IOException
  {
    if (t instanceof HttpIOException)
      throw (IOException) t;
    while (t instanceof ServletException && ((ServletException) t).getRootCause() != null && !(t instanceof UnavailableException))
      t = ((ServletException) t).getRootCause();

    HttpApplication application = request == null ? null : request.application;
    if (application != null)
      application.log("Error in " + (request.requestURI == null ? "request" : request.requestURI.toString()), t);
    else if (HttpRequestHandler.DEBUG_HTTP_ERRORS)
      t.printStackTrace();

    String text = t.toString();
    if (application != null && application.development)
    {
      StringWriter trace = new StringWriter();
      t.printStackTrace(new PrintWriter(trace));
      text = trace.toString();
    }
    text = "<PRE>" + markupEncode(text) + "</PRE>";

    if (committed || isIncluded)
    {
      byte[] data = text.getBytes("ISO-8859-1");
      out.write(data, 0, data.length);
      return;
    }
    int code = t instanceof UnavailableException ? 503 : 500;
    if (sendErrorPage(code, t, t.getMessage()))
      return;
    sendPage(code, code + " " + getReason(code), text);
  }

  /**
   * Escapes the characters that would start or end markup or an attribute value.
   */
  public static String markupEncode(String text)
  {
    if (text == null)
      return "";
    StringBuffer result = new StringBuffer(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '<')
        result.append("&lt;");
      else if (c == '>')
        result.append("&gt;");
      else if (c == '"')
        result.append("&quot;");
      else
        result.append(c);
    }
    return result.toString();
  }

  /**
   * The writer of getWriter: it encodes at once into the output stream, so it holds nothing that
   * resetBuffer, an include or a chained servlet could miss.
   */
  static class ResponseWriter extends Writer
  {
    private OutputStream out;
    private Charset charset;

    ResponseWriter(OutputStream out, Charset charset)
    {
      this.out = out;
      this.charset = charset;
    }

    public void write(char[] data, int offset, int length)
      throws IOException
    {
      byte[] bytes = new String(data, offset, length).getBytes(charset);
      out.write(bytes, 0, bytes.length);
    }

    public void write(String text, int offset, int length)
      throws IOException
    {
      byte[] bytes = text.substring(offset, offset + length).getBytes(charset);
      out.write(bytes, 0, bytes.length);
    }

    public void write(int c)
      throws IOException
    {
      write(String.valueOf((char) c), 0, 1);
    }

    public void flush()
      throws IOException
    {
      out.flush();
    }

    public void close()
      throws IOException
    {
      out.close();
    }
  }
}
