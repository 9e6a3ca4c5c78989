/*
 * Implements the JSP page context for one page invocation. initialize binds the servlet, request
 * and response, sets up the page's JSP writer and takes a charset from the response content type.
 * Attribute lookups then search predefined names and the page, request, session and application
 * scopes, in that order. Tags push and pop a stack of body-content writers, which decides what
 * getOut returns and where an included resource's output goes. When the request or response is not
 * the server's own type, the request or response held by the current ApplicationServerThread is
 * used instead. release clears per-request state but keeps the writer, which the next initialize
 * reinitializes instead of recreating.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class DorbevelPageContext extends PageContext
{
    private ServletContext context;
    private Servlet servlet;
    HttpServletRequest request;
    HttpServletResponse response;
    private DorbevelJSPFactory factory;
    /**
     * Page-scope attributes, created on the first page-scope set; null stands for an empty scope.
     */
    private HashMap attributes;
    private boolean needsSession;
    private String errorPageURL;
    private DorbevelJSPWriter out;
    /**
     * Stack of pushed body contents; slots at or above writersDepth keep old objects so pushBody
     * can reuse them.
     */
    private DorbevelBodyContent writers[];
    /**
     * Number of pushed bodies; 0 means the page writer out is the current writer.
     */
    private int writersDepth;
    /**
     * Charset parsed from the response content type in initialize, or null; each pushed body is
     * given it.
     */
    private String charSet;
    
    /**
     * Typed views of request and response, set only when initialize received the server's own
     * implementations, otherwise null.
     */
    DorbevelHttpServletRequest dorbevelRequest;
    DorbevelHttpServletResponse dorbevelResponse;

    /**
     * Maps the fixed javax.servlet.jsp.* names to this page's implicit objects and returns null
     * for any other name; the session name calls getSession(true), so asking for it creates a
     * session when none exists.
     */
    private
    Object getPredefinedAttribute (String name)
    {
       if ( name.equals("javax.servlet.jsp.jspApplication") )
           return context;
       else if ( name.equals("javax.servlet.jsp.jspPage") )
           return servlet;
       else if ( name.equals("javax.servlet.jsp.jspConfig") )
            return getServletConfig();
       else if ( name.equals("javax.servlet.jsp.jspRequest") )
            return request;
       else if ( name.equals("javax.servlet.jsp.jspResponse") )
            return response;
       else if ( name.equals("javax.servlet.jsp.jspException") )
            return getException();
       else if ( name.equals("javax.servlet.jsp.jspOut") )
            return out;
       else if ( name.equals("javax.servlet.jsp.jspPageContext") )
           return this;
       else if (name.equals("javax.servlet.jsp.jspSession") )
           return request.getSession(true);
       else return null;
    }



   /**
    * Returns the first non-null value found, searching predefined names, page, request, session
    * and then application scope.
    */
   public
   Object findAttribute (String name)
   {
       if ((name==null) || (name == ""))
	   return null;

       // A predefined name with a non-null value shadows an attribute of the same name in every
       // scope.
       Object value = getPredefinedAttribute(name);
       if (value != null)
	   return value;

       value = getAttribute(name);
       if (value != null)
	   return value;

       value = request.getAttribute(name);
       if (value != null)
	   return value;

       // getSession(false), so a lookup never creates a session.
       HttpSession session = request.getSession(false);

       if (session != null) {
	   value = session.getValue(name);
	   if (value != null)
	       return value;
       }

       return context.getAttribute(name);
   }

  /**
   * The cast requires the caller to run on an ApplicationServerThread; on any other thread it
   * throws ClassCastException.
   */
  public static
  DorbevelHttpServletRequest getThreadRequest()
  {
     ApplicationServerThread t = (ApplicationServerThread)Thread.currentThread();
     return t.httpHandler.request;
  }

  
  public static
  DorbevelHttpServletResponse getThreadResponse()
  {
     ApplicationServerThread t = (ApplicationServerThread)Thread.currentThread();
     return t.httpHandler.response;
  }
  

    public
    void initialize (Servlet servlet,
                     ServletRequest request,
                     ServletResponse response,
                     String errorPageURL,
                     boolean needsSession,
                     int bufferSize,
                     boolean autoFlush)
        throws java.io.IOException, IllegalStateException,
               IllegalArgumentException
    {
	// The factory is left null when the default JSP factory is some other implementation.
	this.factory = JspFactory.getDefaultFactory() instanceof DorbevelJSPFactory ? (DorbevelJSPFactory) JspFactory.getDefaultFactory() : null;
	this.servlet = servlet;
        // Keeping the typed reference, or null, lets later code choose between this response's
        // fields and the thread's response.
        if (request instanceof DorbevelHttpServletRequest)
          this.request = dorbevelRequest = (DorbevelHttpServletRequest)request;
        else {
          this.request = (HttpServletRequest)request;
          this.dorbevelRequest = null;
        }
	
        if (response instanceof DorbevelHttpServletResponse)
          this.response = dorbevelResponse = (DorbevelHttpServletResponse)response;
        else {
          this.response = (HttpServletResponse)response;
          this.dorbevelResponse = null;
        }

	this.needsSession		= needsSession;
	this.errorPageURL		= errorPageURL;
	this.context			= servlet.getServletConfig().getServletContext();

        // The first initialize creates the writer; later ones rebind the same writer to the new
        // output stream.
        if (out == null)
          this.out = new DorbevelJSPWriter (this, response.getOutputStream(),
                                          bufferSize, autoFlush);
        else
          out.initialize(response.getOutputStream(), bufferSize, autoFlush);

        // Example: for "text/html; charset=UTF-8" the ';' is at 9 and "charset=" at 11, no later
        // ';' exists, so the value runs from 19 to the end and charSet becomes "UTF-8". A
        // following ";x=y" would end it at that ';'. With no ';' or no "charset=", charSet is null
        // and the writer's charset is left unchanged.
        String contentType = (dorbevelResponse == null) ? getThreadResponse().contentType : dorbevelResponse.contentType;

        if (contentType != null && contentType != "text/html")
        {
          int pos = contentType.indexOf( ';' );

          if (pos >= 0)
          {
            int charSetDeclaration = contentType.indexOf( "charset=", pos + 1 );

            if (charSetDeclaration >= 0)
            {
              pos = contentType.indexOf( ';', charSetDeclaration + "charset=".length() );

              this.charSet = contentType.substring( charSetDeclaration + "charset=".length(), pos < 0 ? contentType.length() : pos ).trim();
              out.setCharSet( this.charSet );
            }
            else
              this.charSet = null;
          }
          else
            this.charSet = null;
        }
        else
          this.charSet = null;
          
        // A page that needs a session gets one created here, before it writes any output.
        if (needsSession)
	    this.request.getSession(true);
    }


    public
    void forward (String target)
        throws IOException, ServletException
    {
	// A relative target is resolved against the directory of the servlet path, or of the included
	// servlet path during an include: "/app/page.jsp" plus "next.jsp" gives "/app/next.jsp".
	if (!target.startsWith("/")) {
  	    String servletPath;
            if (dorbevelRequest != null)
	    {
		if (dorbevelRequest.includeServletPath == null)
		    servletPath = dorbevelRequest.getServletPath();
		else 
		    servletPath = dorbevelRequest.includeServletPath.toString();
	    }
	    else
	    {
		String servletPathAttr = (String) this.request.getAttribute("javax.servlet.include.servlet_path");
		if (servletPathAttr != null)
		    servletPath = servletPathAttr;
		else
		    servletPath = this.request.getServletPath();
	    }
	    target =
		servletPath.substring(0, servletPath.lastIndexOf('/') + 1).concat(target);
	}

        RequestDispatcher dispatcher = context.getRequestDispatcher(target);

        // A target with no dispatcher becomes an IllegalArgumentException.
        if (dispatcher == null)
          throw new IllegalArgumentException ("Resource " + target + " not found");

        // The buffered page output is discarded so that only the target's output is sent.
        out.clear();
        dispatcher.forward (request, response);
    }
    
    /**
     * Falls back to the thread's response when the bound response is not the server's own type.
     */
    public
    DorbevelHttpServletResponse getDorbevelResponse()
    {
        return (dorbevelResponse != null) ? dorbevelResponse : getThreadResponse();
    }


    public
    void include (String target)
        throws IOException, ServletException
    {
	// Resolves a relative target the same way forward does.
	if (!target.startsWith("/")) {
  	    String servletPath;
            if (dorbevelRequest != null)
	    {
		if (dorbevelRequest.includeServletPath == null)
		    servletPath = dorbevelRequest.getServletPath();
		else 
		    servletPath = dorbevelRequest.includeServletPath.toString();
	    }
	    else
	    {
		String servletPathAttr = (String) this.request.getAttribute("javax.servlet.include.servlet_path");
		if (servletPathAttr != null)
		    servletPath = servletPathAttr;
		else
		    servletPath = this.request.getServletPath();
	    }
	    target =
		servletPath.substring(0, servletPath.lastIndexOf('/') + 1).concat(target);
	}

        RequestDispatcher dispatcher = context.getRequestDispatcher (target);

        if (dispatcher == null)
          throw new IllegalArgumentException ("Resource " + target + " not found");

        // The included resource writes to this page's current writer,
        // which is the innermost body content if one is pushed.
        JSPTagHttpServletResponse res = new JSPTagHttpServletResponse (
          this.response, writersDepth > 0 ? writers[writersDepth - 1] : out);

	// Flushing in finally passes the included output to the enclosing writer even when the include
	// throws.
	try
	{
          dispatcher.include (request, res);
        }
	finally
	{
	  if ( res.writer != null )
 	    res.writer.flush();
	}
    }


    /**
     * Page scope reads the local map; session scope does not create a session; an unknown scope
     * returns null.
     */
    public
    Enumeration getAttributeNamesInScope(int scope)
    {
        switch(scope)
        {
        case PAGE_SCOPE:
            if(attributes == null)
                return Collections.enumeration(Collections.EMPTY_LIST);
            else
                return Collections.enumeration(attributes.keySet());

        case REQUEST_SCOPE:
            return request.getAttributeNames();

        case SESSION_SCOPE:
            HttpSession session = request.getSession(false);
            if (session != null)
              return Collections.enumeration
                  (Arrays.asList(session.getValueNames()));

            return Collections.enumeration(Collections.EMPTY_LIST);

        case APPLICATION_SCOPE:
            return context.getAttributeNames();
        }

        return null;
    }


    /**
     * Returns null when the attribute is unset or holds a Throwable that is not an Exception.
     */
    public
    Exception getException()
    {
        try {
            return (Exception) request.getAttribute("javax.servlet.jsp.jspException");
        }
        catch (ClassCastException e) {
            return null;
        }
    }

    public
    JspWriter       getOut()
    {
	// The innermost pushed body, or the page writer when no body is pushed.
	return writersDepth > 0 ? (JspWriter)writers [writersDepth-1] : (JspWriter)out;
    }
    public
    ServletConfig   getServletConfig()
    {
	return servlet.getServletConfig();
    }
    public
    Object          getPage()
    {
	return servlet;
    }
    public
    ServletContext  getServletContext()
    {
	return context;
    }
    public
    ServletRequest  getRequest()
    {
	return request;
    }
    public
    ServletResponse getResponse()
    {
	return response;
    }
    public
    HttpSession     getSession()
    {
	return request.getSession(false);
    }



    /**
     * Affects page scope only.
     */
    public
    void removeAttribute (String name)
    {
        if (attributes == null)
          return;
        attributes.remove(name);
    }


    /**
     * Session removal does not create a session; an unknown scope does nothing.
     */
    public
    void removeAttribute (String name, int scope)
    {
        HttpSession session;

        switch(scope)
        {
        case PAGE_SCOPE:
            if (attributes == null)
              return;
            attributes.remove(name);
            return;
        case REQUEST_SCOPE:
            // Removed by setting the attribute to null
            request.setAttribute (name, null);
            return;
        case SESSION_SCOPE:
            session = request.getSession(false);
            if (session != null)
              session.removeValue(name);
            return;
        case APPLICATION_SCOPE:
            context.removeAttribute(name);
            return;
        }
    }

    /**
     * Page scope counts a key even if its value is null, the other scopes need a non-null value; 0
     * means no scope holds the name. Predefined names are not reported as page scope here.
     */
    public
    int getAttributesScope(String name)
    {
        if(attributes != null && attributes.containsKey(name))
            return PAGE_SCOPE;

        if(request.getAttribute(name) != null)
	    return REQUEST_SCOPE;

	HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute(name) != null)
          return SESSION_SCOPE;

        if (context.getAttribute(name) != null)
          return APPLICATION_SCOPE;
        else
          return 0;
    }

    private
    boolean contains(String[] array, String value)
    {
	for (int i=0 ; i<array.length ; i++)
	    if (array [i].equals(value))
		return true;
	return false;
    }

    /**
     * Consumes the enumeration up to and including the first match.
     */
    private
    boolean contains(Enumeration enumeration, String value)
    {
	while (enumeration.hasMoreElements()) {
	    if (enumeration.nextElement().equals(value))
		return true;
	}
	return false;
    }


    public
    Object getAttribute(String name)
    {
	if ((name==null) || (name == ""))
	    return null;

	// Predefined names take priority over page attributes with the same name.
	Object value = getPredefinedAttribute(name);
	if (value != null)
	    return value;

	if (attributes == null)
	    return null;
        else
	    return attributes.get (name);
    }


    public
    Object getAttribute (String name, int scope)
    {
        switch (scope)
        {
        case PAGE_SCOPE:
            // Goes through getAttribute, so predefined names also resolve in page scope.
            return getAttribute(name);

        case REQUEST_SCOPE:
            return request.getAttribute(name);

        case SESSION_SCOPE:
            HttpSession session = request.getSession(false);
            if (session == null)
              return null;
            else
              return session.getValue(name);

        case APPLICATION_SCOPE:
            return context.getAttribute(name);
        }

        return null;
    }


    public
    void setAttribute (String name, Object o)
    {
        // A null value removes the page attribute instead of storing null.
        if (o == null) {
            removeAttribute(name);
            return;
        }

        if (attributes == null)
              attributes = new HashMap();

        attributes.put(name,o);
    }


    public
    void setAttribute (String name, Object o, int scope)
    {
	HttpSession session;

        switch (scope)
        {
        // Unlike the two-argument form, a null value is stored in page scope here rather than
        // removing the key.
        case PAGE_SCOPE:
            if (attributes == null)
                attributes = new HashMap();
            attributes.put(name,o);
            return;

        case REQUEST_SCOPE:
            request.setAttribute(name,o);
            return;

        case SESSION_SCOPE:
            // Session scope creates a session if none exists; an unknown scope is ignored.
            session = request.getSession(true);
            session.putValue(name,o);
            return;

        case APPLICATION_SCOPE:
            context.setAttribute(name,o);
            return;
        }
    }


    public
    void release()
    {
        // The writer, the writer stack and the factory are kept, so a later initialize and
        // pushBody can reuse them.
        attributes = null;
        request = null;
        response = null;
        writersDepth = 0;
    }


    public
    void handlePageException (Exception e)
        throws IOException, ServletException
    {
	handlePageThrowable(e);
    }

    public
    void handlePageException (Throwable e)
        throws IOException, ServletException
    {
	handlePageThrowable(e);
    }


    /**
     * Discards the buffered output, then includes the error page if one is set, and otherwise
     * passes the throwable to the server response's exception handling.
     */
    public
    void handlePageThrowable(Throwable e)
            throws  IOException, ServletException
    {
        out.clearBuffer();
        // An HttpIOException is rethrown at once and no error page is shown.
        if (e instanceof HttpIOException) {
	    throw (IOException) e;
	}

	// Include the error page, if one is set
	if (errorPageURL != null)
        {
            // The resolved URL is written back to the field, so later calls use the absolute form.
            if (!errorPageURL.startsWith("/"))
            {
              String uri = request.getServletPath();
              errorPageURL = uri.substring(0, uri.lastIndexOf('/') + 1).concat(errorPageURL);
            }

            RequestDispatcher dispatcher = context.getRequestDispatcher(errorPageURL);

            if (dispatcher != null)
            {
                try
                {
                    // The error page reads the throwable back through getException, which returns
                    // null if it is not an Exception.
                    request.setAttribute ("javax.servlet.jsp.jspException", e);

                    dispatcher.include (request,response);
                    return;
                }
                catch (Exception e2)
                {
                    // If including the error page fails, that failure replaces the original and is
                    // handled below.
                    e = e2;
                }
            }
	}

	DorbevelHttpServletRequest req = (request instanceof DorbevelHttpServletRequest) ? ( (DorbevelHttpServletRequest) request ) : getThreadRequest();
        DorbevelHttpServletResponse res = (response instanceof DorbevelHttpServletResponse) ? ( (DorbevelHttpServletResponse) response ) : getThreadResponse();
        res.handleException(e, req);
    }




    /**
     * The stack starts with 4 slots and doubles when full: the fifth push grows it to 8. A slot's
     * old body is cleared and reused.
     */
    public
    BodyContent pushBody()
    {
	if (writers == null)
	    writers = new DorbevelBodyContent[4];

	if (writersDepth >= writers.length) {
	    DorbevelBodyContent newWriters[] = new DorbevelBodyContent [writers.length * 2];
	    System.arraycopy(writers, 0, newWriters, 0, writers.length);
	    writers = newWriters;
	}

	if (writers[writersDepth] == null)
	    writers[writersDepth] = new DorbevelBodyContent();
	else
	    writers[writersDepth].clearBody();

	// Each body encloses the writer below it, and the bottom body encloses out, so output flows
	// down the stack to the page writer.
	if (writersDepth == 0)
	    writers[writersDepth].setEnclosingWriter(out);
	else
	    writers[writersDepth].setEnclosingWriter(writers[writersDepth-1]);
	
	writers[writersDepth].characterEncoding = this.charSet;	
	// Returns the new top, then raises the depth.
	return writers[writersDepth++];
    }




    /**
     * From depth 2 the pop leaves 1 and returns writers[0]; from depth 1 it returns out. Extra
     * pops keep the depth at 0 and return out.
     */
    public
    JspWriter popBody()
    {
	if (--writersDepth < 1) {
            writersDepth = 0;
	    return out;
	}
	else
	    return writers[writersDepth-1];
    }
}
