package com.dorbevel.servlet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Collects the problems of parsing a document and applying a stylesheet to it, with their
 * locations, for XSLServlet's error page. Warnings are also written to the servlet context log,
 * since a transformation that succeeds does not show them. Fatal errors stop the work.
 */
public class XSLTransformationHandler
  implements ErrorHandler, ErrorListener
{
  private ServletContext context;
  private HttpServletRequest request;
  private StringBuffer problems = new StringBuffer();

  public XSLTransformationHandler(ServletContext context, HttpServletRequest request)
  {
    this.context = context;
    this.request = request;
  }

  /**
   * One line per problem; empty when there were none.
   */
  public String getProblems()
  {
    return problems.toString();
  }

  private void add(String kind, String systemId, int line, int column, String message)
  {
    problems.append(kind);
    if (systemId != null)
      problems.append(" in ").append(systemId);
    if (line >= 0)
      problems.append(" at line ").append(line).append(", column ").append(column);
    problems.append(": ").append(message).append('\n');
  }

  private void add(String kind, SAXParseException e)
  {
    add(kind, e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), e.getMessage());
  }

  private void add(String kind, TransformerException e)
  {
    SourceLocator locator = e.getLocator();
    if (locator == null)
      add(kind, null, -1, -1, e.getMessage());
    else
      add(kind, locator.getSystemId(), locator.getLineNumber(), locator.getColumnNumber(), e.getMessage());
  }

  public void warning(SAXParseException e)
  {
    add("Warning", e);
    context.log(request.getServletPath() + ": XML warning: " + e.getMessage());
  }

  public void error(SAXParseException e)
  {
    add("Error", e);
  }

  public void fatalError(SAXParseException e)
    throws SAXException
  {
    add("Fatal error", e);
    throw e;
  }

  public void warning(TransformerException e)
  {
    add("Warning", e);
    context.log(request.getServletPath() + ": XSL warning: " + e.getMessage());
  }

  public void error(TransformerException e)
  {
    add("Error", e);
  }

  public void fatalError(TransformerException e)
    throws TransformerException
  {
    add("Fatal error", e);
    throw e;
  }
}
