/*
 * Serves an HTML index of a directory's entries. include writes a table: a parent link unless the
 * request is for "/", then one row per entry with a link, a size in kilobytes for files and the
 * modification time. WEB-INF is hidden at the application root, and a direct listing of the
 * context's /WEB-INF/ gets a 404. forward binds the request to this dispatcher's application,
 * creates a session if the application asks for that, and then runs include.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class DirectoryRequestDispatcher implements RequestDispatcher
{
  /**
   * One formatter is shared by all listings; DateFormat is not thread-safe, hence the lock around
   * format below.
   */
  private static DateFormat dateFormat = DateFormat.getDateTimeInstance();

  private File file;
  private HttpApplication application;
  /**
   * True when the directory is the web application's root, the only case where the WEB-INF entry
   * is skipped.
   */
  private boolean appRoot;
  
  public DirectoryRequestDispatcher(File file, HttpApplication application, boolean appRoot)
  {
    this.file = file;
    this.application = application;
    this.appRoot = appRoot;
  }

  // Escapes markup characters so request paths and file names are shown as text
  private static String escapeHtml(String text)
  {
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i=0; i<text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }
  
  public void include (ServletRequest genericRequest, ServletResponse genericResponse)
    throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest)genericRequest;
    HttpServletResponse response = (HttpServletResponse)genericResponse;

    if (request.getCharacterEncoding() != null)
      response.setContentType("text/html;charset="+request.getCharacterEncoding());
    else
      response.setContentType("text/html;");

    String requestURI;
    // Falls back to the servlet path when the request implementation throws ClassCastException
    // here.
    try
    {
      requestURI = request.getRequestURI();
    }
    catch (ClassCastException e)
    {
      requestURI = request.getServletPath();
    }
    
    // With context "/app" and URI "/app/WEB-INF/", the part after the context is "/WEB-INF/", so
    // the listing is refused. Deeper paths under WEB-INF are not matched by this check.
    if (requestURI.endsWith("/WEB-INF/") && requestURI.substring(request.getContextPath().length()).equals("/WEB-INF/"))
    {
      response.sendError(404);
      return;
    }
    
    // True when the URI has no trailing slash, so each child link needs a "/" between directory
    // and name.
    boolean appendDelimeter = !requestURI.endsWith("/");
    
    boolean isRoot = requestURI.equals("/");
    
    // listFiles returns null when the path is not a directory or cannot be read; both give a 404.
    File[] files = file.listFiles();
    if (files == null)
    {
      response.sendError(404);
      return;
    }
    
    StringBuffer buffer = new StringBuffer();
    
    response.setContentType("text/html");
    
    buffer.append("<HTML><HEAD><TITLE>Index of ");
    // The title and heading show the decoded path, escaped so that characters in it cannot form
    // markup.
    buffer.append(escapeHtml(URLDecoder.decode(requestURI)));
    buffer.append("</TITLE></HEAD><BODY>");
    buffer.append("<H1>Index of ");
    buffer.append(escapeHtml(URLDecoder.decode(requestURI)));
    buffer.append("</H1>");
    buffer.append("<TABLE COLS=3>");
    
    // Done after the title so only the links carry %20. The decoded text above shows spaces as
    // spaces.
    requestURI = StringUtils.replace(requestURI, ' ', "%20");
    
    if (!isRoot)
    {
      // Parent link, e.g. "/app/docs/" loses its trailing slash to give "/app/docs", then is cut
      // after the last slash to give "/app/".
      String uri = requestURI;
      
      if (!appendDelimeter)
        uri = uri.substring(0, uri.length()-1);
      uri = uri.substring(0, uri.lastIndexOf("/")+1);
      
      buffer.append("<TR><TD WIDTH=150><A HREF=\"");
      buffer.append(escapeHtml(uri));
      buffer.append("\">..</A></TD><TD WIDTH=100 ALIGN=RIGHT>");
      buffer.append("</TD><TD WIDTH=200 ALIGN=RIGHT>");
      buffer.append("</TD></TR>");
    }
    
    for (int i=0; i<files.length; i++)
    {
      if (appRoot && files[i].getName().equals("WEB-INF"))
        continue;
      
      boolean directory = files[i].isDirectory();
      
      buffer.append("<TR><TD WIDTH=150><A HREF=\"");
      buffer.append(escapeHtml(requestURI));
      if (appendDelimeter)
        buffer.append('/');
      // URL-encoded for the link (a space as %20: a + in a path is a plus), HTML-escaped for the visible text.
      buffer.append(URLEncoder.encode(files[i].getName()).replace("+", "%20"));
      if (directory)
        buffer.append('/');
      buffer.append("\">");
      buffer.append(escapeHtml(files[i].getName()));
      buffer.append("</A></TD><TD WIDTH=100 ALIGN=RIGHT>");
      if (!directory)
      {
        // Rounds up to whole kilobytes of 1000 bytes: 0 bytes gives 0kB, 1 to 1000 give 1kB, and
        // 1001 gives 2kB.
        buffer.append((files[i].length()+999)/1000);
        buffer.append("kB");
      }
      buffer.append("</TD><TD WIDTH=200 ALIGN=RIGHT>");
      synchronized (dateFormat)
      {
        buffer.append(dateFormat.format(new Date(files[i].lastModified())));
      }
      buffer.append("</TD></TR>");
    }
    
    buffer.append("</TABLE></BODY></HTML>");
    
    PrintWriter out = response.getWriter();
    out.print(buffer.toString());
    out.flush();
  }

  public void forward(ServletRequest genericRequest, ServletResponse genericResponse)
    throws IOException, ServletException
  {
    // Requests of another type cannot take the application and are listed without it.
    try
    {
      ((DorbevelHttpServletRequest)genericRequest).application = application;
    }
    catch (ClassCastException e)
    {
      // ignore
    }
    
    if (application.autoJoinSession)
      ((HttpServletRequest)genericRequest).getSession(true);
    
    include(genericRequest, genericResponse);
  }
}
