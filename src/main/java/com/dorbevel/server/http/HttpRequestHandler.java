/*
 * Serves HTTP requests arriving on one accepted socket, looping over requests while the response
 * stays keep-alive. run(Thread) owns the connection: it sets socket options, parses each request
 * with request.init, hands it to processRequest, and on exit closes the socket, hands the handler
 * back to the listener unless it is the thread's cached one, and decrements the server's
 * running-handler count. processRequest matches the application root, blocks WEB-INF and META-INF,
 * checks IP access, handles form login, resolves a dispatcher, runs the access controller and
 * filters, dispatches, runs chained servlets, then logs and drains leftover input. The
 * request/response pair is built once and reused for every request, and DMS metrics started in
 * processRequest are stopped or aborted by run.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerThreadPool;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.util.AwareRunnable;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.security.AccessController;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.PhaseEventIntf;

public class HttpRequestHandler implements AwareRunnable
{
  /**
   * Read once at class load; when true, exceptions caught while handling connections and HTTP
   * errors print their stack traces.
   */
  public static final boolean DEBUG_HTTP_ERRORS = SystemUtils.getSystemBoolean("http.error.debug", false);

  private final static int WAIT_COUNT = 1;
    
  private final static com.dorbevel.util.ByteString SLASH_BYTESTRING = new com.dorbevel.util.ByteString("/");
  private final static com.dorbevel.util.ByteString FORM_LOGIN_STRING = new com.dorbevel.util.ByteString("/j_security_check");
  private final static com.dorbevel.util.ByteString NOT_FOUND_SERVLET_NAME = new com.dorbevel.util.ByteString("com.dorbevel.server.http.NotFoundServlet");
  /**
   * Filled lazily by handleNotFound from the first application that routes a 404 through filters,
   * then reused for every later application as well.
   */
  private static ServletInstanceInfo NOT_FOUND_SERVLET_INFO;

  /**
   * A list of all HttpSites served by this server.
   */
  public HttpSite[] site;
    
  /**
   * The socket that delivered the data.
   */
  public Socket socket;

  /**
   * A reference to the server that contains this handler.
   */
  public HttpServer server;

  /**
   * Input buffer positions saved from request.inputStartPos and inputEndPos at the end of
   * processRequest and handed to the next request.init on this connection; reset sets both back to
   * 0.
   */
  public int oldStartPos = 0;
  public int oldEndPos = 0;

  /**
   * One request/response pair, linked to each other, reused for every request this handler serves;
   * run resets both between requests.
   */
  public DorbevelHttpServletRequest request;
  public DorbevelHttpServletResponse response;

  /**
   * Dispatcher for the current request. When it is already non-null on entry to processRequest,
   * the IP check, form login, servlet resolution, access controller and filters are all skipped.
   * It is cleared at the end of processRequest and on error paths in run.
   */
  public RequestDispatcher currentDispatcher;

  // DMS Related
  protected PhaseEventIntf processRequest;
  /**
   * Per-application metrics started in processRequest for non-AJP requests; run stops them after a
   * completed request, or aborts them in its finally block when no stop happened.
   */
  protected PhaseEventIntf contextProcessRequest;
  protected PhaseEventIntf parseRequest;
 

  /**
   * Socket read timeout in milliseconds, read from a system integer property inside a privileged
   * action; the default is 15000, fifteen seconds.
   */
  protected static int soTimeout = ((Integer)AccessController.doPrivileged( 
                                    (java.security.PrivilegedAction)() -> Integer.getInteger( "oracle.j2ee.http.socket.timeout",
                                                           15000 ))).intValue();

  /**
   * SO_LINGER time from a system property; the default of -1, or any negative value, leaves the
   * linger option untouched in run.
   */
  protected static int soLinger = ((Integer)AccessController.doPrivileged( 
                                    (java.security.PrivilegedAction)() -> Integer.getInteger( "oracle.j2ee.http.socket.linger",
                                                           -1 ))).intValue();

  /**
   * With preset false the request and response stay null, and run dereferences this.request, so
   * they have to be supplied before the handler runs.
   */
  protected HttpRequestHandler (HttpServer server, boolean preset)
  {
    this.server = server;

    if (preset)
    {
      request = new DorbevelHttpServletRequest();
      response = new DorbevelHttpServletResponse();

      // Each side keeps a reference to the other so code given one of them can reach its partner.
      request.response = response;
      response.request = request;
    }
  }

  public HttpRequestHandler (HttpServer server)
  {
    this.server = server;

    request = new DorbevelHttpServletRequest();
    response = new DorbevelHttpServletResponse();

    // Same two-way link as in the preset constructor.
    request.response = response;
    response.request = request;
  }

  /**
   * Clears per-connection state so the handler can serve another socket; the request/response pair
   * is kept for reuse.
   */
  public void reset()
  {
    site = null;
    socket = null;

    oldStartPos = 0;
    oldEndPos = 0;
  }

  /**
   * Renames the thread only while the connection is served; if run(Thread) throws, for example
   * when the cast in it fails, the old name is not restored.
   */
  public void run ()
  {
    Thread currentThread = Thread.currentThread ();

    String oldName = currentThread.getName ();
    // give a real unique name
    currentThread.setName ("HttpRequestHandler-" + currentThread.hashCode());
    run (currentThread);
    currentThread.setName (oldName);
  }

  /**
   * genericThread must be an ApplicationServerThread. runningHandlers is decremented on every
   * exit, including after a failed init.
   */
  public void run (Thread genericThread)
  {
    // The outer try exists only so that runningHandlers is decremented on every exit path.
    try
    {
      ApplicationServerThread thread = (ApplicationServerThread)genericThread;
      ApplicationServerThreadPool threadPool = server.server.getThreadPool ();

      // Publishing this handler on the thread and the pool lets other code reach the handler
      // serving this thread; processRequest sets and clears thread.httpHandler again around each
      // request.
      thread.httpHandler = this;
      threadPool.httpHandler = this;

      boolean keepAliveWait = false;
      int tryCount = WAIT_COUNT;

      OutputStream output = null;
      InputStream  input  = null;

      try
      {
        // The timeout applies to every blocking read, including the wait for the next keep-alive
        // request.
        socket.setSoTimeout (soTimeout);

        if (soLinger >= 0) 
        {
          socket.setSoLinger (true, soLinger);
        } 
     
        output = socket.getOutputStream();
        input = socket.getInputStream();

        DorbevelHttpServletRequest  request    = this.request;
        DorbevelHttpServletResponse response   = this.response;
        boolean             firstReq       = true;
        // Tracks whether this request's metrics were stopped, so the finally block aborts only
        // metrics left open by a throw.
        boolean						processRequestStopCalled = false;

        try
        {
// Labelled so the breaks inside the nested try and catch blocks leave the whole loop.
while_loop:  
          while (true)
          {
            // Reset the request / response for subsequent pipelined requests
            if (!firstReq)
            {
              // Clears what the previous pipelined request left behind; the first request uses the
              // pair as run received it.
              response.resetState();
              request.reset();
            }
 
            firstReq = false;

            // Bind the request / response to the socket when not yet bound
            if (request.socket == null) {
              // request.socket is set back to null after every request, so this binding runs again
              // on each iteration.
              request.preset (socket);
              response.preset (output);
            }

            try
            {
              // A request with an application already attached is processed as it stands; only
              // unrouted requests are parsed by init.
              if (request.application == null)
              {
                if (ApplicationServer.DMS_GATE)
                {
                	// Per-request DMS state is cleared before parsing so the finally block never
                	// aborts metrics belonging to an earlier request.
                	processRequestStopCalled = false;
                	request.AJPRequest = false;
                	processRequest = null;
               		contextProcessRequest = null;
                  request.startParseToken = ApplicationServer.phaseEventFactory().getToken();
                }

                // init returning false ends the connection without processing; the finally block
                // then closes the socket.
                if (!request.init (input, output, site, oldStartPos, oldEndPos, false))
                {
                  break while_loop;
                }

                if (ApplicationServer.DMS_GATE)
                  request.stopParseToken = ApplicationServer.phaseEventFactory().getToken();
              }

              // Counts the request against the site that init selected.
              request.site.hitsLastMinute++;

              // Handle the request/response
              boolean mainThread = false;
       
              // With mainThread false, processRequest skips its dispatcher type and size checks,
              // so a false result here comes from the WEB-INF/META-INF block and ends the
              // connection.
              if (!processRequest (thread, request, response, input, output, mainThread))
              {
                break while_loop;
              }

              // Both metrics are stopped with the token taken before parsing, so the recorded
              // phase covers parsing plus processing.
              if (ApplicationServer.DMS_GATE)
              {
              	// metrics are started in processRequest
              	if (processRequest != null) 
              		processRequest.stop(request.startParseToken);
              	if (contextProcessRequest != null)
              		contextProcessRequest.stop(request.startParseToken);

              	processRequest = null;
              	contextProcessRequest = null;
              	processRequestStopCalled = true;
          	  }
            }
            catch (HttpException httpe)
            {
              // An HttpException produces an error response through handleHttpException and always
              // ends the connection.
              if (DEBUG_HTTP_ERRORS)
                httpe.printStackTrace ();

              handleHttpException (request, response, httpe);
              currentDispatcher = null;

              break while_loop;
            }

            // Set up for the next pipelined request
            request.socket = null;

            // Set keep alive status
            if (!response.keepAlive)
            {
              // Without keep-alive the loop serves only one request.
              break;
            }
          }
        }
        catch (IOException ioe)
        {
          if (DEBUG_HTTP_ERRORS)
            ioe.printStackTrace ();

          // Rethrown after the finally block runs, so the outer catch closes the socket again and
          // clears currentDispatcher.
          throw ioe;
        }
        finally 
        {
          // For POST or PUT on a connection that is not kept alive, output is flushed and up to
          // two pending bytes, the trailing CR LF, are read into the request buffer before the
          // input stream is closed.
          if ((request.method == "POST" ||
               request.method == "PUT") && !response.keepAlive)
          {
            try
            {
              output.flush();

              if (input.available() > 0)
              {
                // read CR LF
                input.read (request.input, 0, 2);
              }

              input.close();
            }
            catch (IOException ioe)
            {
              if (DEBUG_HTTP_ERRORS)
                ioe.printStackTrace ();
            }
          }
      
          // Runs on every exit from the loop, so a reused handler starts its next connection with
          // a clean pair.
          response.resetState();
          request.reset();

          // This is unnecessary, but a safety measure
          request.socket = null;

          try 
          {
            // The socket is closed on every loop exit; a failure here is only printed in debug
            // mode.
            socket.close();
          } 
          catch (Throwable t) 
          {
            if (DEBUG_HTTP_ERRORS)
              t.printStackTrace();
          }

          // If processRequest.start was called but processRequest.stop() 
          // wasn't, then an Error was thrown before the request was processed.  
          // So, abort the metrics that have started, otherwise, a leak may occur.
          if (ApplicationServer.DMS_GATE && !processRequestStopCalled)
          {
          	// Reached when a throw skipped the stop at the end of the loop body, so the open
          	// metrics are aborted rather than left running.
          	if (processRequest != null)
          		((PhaseEvent)processRequest).abort(request.startParseToken);
          	if (contextProcessRequest != null)
          		((PhaseEvent)contextProcessRequest).abort(request.startParseToken);
          	processRequest = null;
          	contextProcessRequest = null;
          }
        }
      }
      catch (IOException ioe)
      {
        // Covers IOExceptions from socket setup as well as from the loop; the socket may already
        // be closed by the inner finally, and closing a closed Socket has no effect.
        currentDispatcher = null;

        if (DEBUG_HTTP_ERRORS)
          ioe.printStackTrace ();

        try
        {
          socket.close ();
        }
        catch (Exception e)
        {
          if (DEBUG_HTTP_ERRORS)
            e.printStackTrace ();
        }
      }
      catch (Throwable t)
      {
        // Any other Throwable is logged through the application server, and the cleanup below
        // still runs.
        currentDispatcher = null;

        server.getApplicationServer ().log ("Internal error in HttpServer", t);
      }

      // The handler is detached from the thread; unless it is the thread's cached handler,
      // HttpConnectionListener.releaseHandler takes it back.
      thread.httpHandler = null;
      if (this != thread.httpHandlerCache)
      {
        HttpConnectionListener.releaseHandler (this);
      }
    
      // Clears per-thread state with no application before the handler is reset.
      thread.state.reset (null);

      this.request.socket = null;

      socket = null;

      input = null;
      output = null;

      reset ();
    }
    finally
    {
      // Decremented under handlerLock on every exit, including the exceptions that leave
      // run(Thread).
      synchronized (server.handlerLock) {
         server.runningHandlers--;
      }
    }
  }

  /**
   * Returns true when the response is finished and the connection may carry another request, and
   * false when the caller should stop: after the WEB-INF/META-INF block, or with mainThread true
   * when the dispatcher is not a FileRequestDispatcher or its file data is missing or larger than
   * MAX_SINGLETHREADED_SIZE. On those mainThread returns currentDispatcher stays set, so a later
   * call skips resolution and reuses it.
   */
  public boolean processRequest (ApplicationServerThread thread, DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, InputStream input, OutputStream output, boolean mainThread)
    throws IOException, ServletException, InstantiationException
  {
    try
    {
	    long resolveContextPhaseStart = 0;
	    // The token is taken before the application lookup so the resolve-context phase can be
	    // recorded afterwards.
	    if (ApplicationServer.DMS_GATE)
	    { resolveContextPhaseStart = ApplicationServer.phaseEventFactory().getToken();}

	    // Protective region (filter everything outside application)
	    if (request.application == null)
	    {
	      // A request that was not routed yet gets its application from the site by URI.
	      request.application = request.site.getApplication (request.requestURI);
	    }
	    
	    // When the application has a root and the URI lies outside it, a 404 is sent and true is
	    // returned, so the connection continues. Example: root "/shop" and URI "/blog/x" give a
	    // 404.
	    if (request.application.root != null && !request.requestURI.startsWith(request.application.root))
	    {
	      request.inApplicationContext = false;

        handleNotFound(request, response);

	      return true;
	    }
	    else
	    {
	      request.inApplicationContext = true;
	    }

	    if (ApplicationServer.DMS_GATE)
	    {
	      // Parse and resolve-context phases are recorded after the fact from saved tokens, while
	      // processRequest and contextProcessRequest stay open for run to stop; AJP requests get
	      // none of these metrics.
	      if (!request.AJPRequest)
	      {
	        // Setting up all default metrics for this request
	        parseRequest = request.application.getParseRequestMetric();
	        parseRequest.start(request.startParseToken);
	        parseRequest.stop (request.startParseToken, request.stopParseToken);
	        parseRequest = null;
	
	        PhaseEventIntf resolveContextPhase = request.application.getResolveContextMetric();
	        resolveContextPhase.start(resolveContextPhaseStart);
	        resolveContextPhase.stop(resolveContextPhaseStart);
	        resolveContextPhase = null;
	
	        processRequest = request.application.getProcessRequestMetric();
	        processRequest.start(request.startParseToken);
	        contextProcessRequest = request.application.getContextProcessRequestMetric();
	        contextProcessRequest.start(request.startParseToken);
	      }
	    }

	    if (request.application.root != null)
	    {
	      // The root is cut off in place, so the rest of processing sees an application-relative
	      // URI. Example: root "/shop" (length 5) and URI "/shop/cart" give offset +5 and length
	      // -5, leaving "/cart".
	      request.requestURI.offset += request.application.root.length;
	      request.requestURI.length -= request.application.root.length;
	    }
    }
    catch (InstantiationException e)
    {
      // An application that cannot be instantiated gets a raw 500 response written straight to the
      // socket output, with the message markup-encoded; the stream is closed and an IOException
      // ends the connection in run.
      PrintWriter errorWriter = new PrintWriter(new OutputStreamWriter(output), false);
      
      errorWriter.println("HTTP/1.1 500 Internal Server Error");
      errorWriter.println("Content-Type: text/html");
      errorWriter.println();

      errorWriter.println("<html><head><title>Error instantiating web-application</title></head><body><h1>Error instantiating web-application</h1>" + DorbevelHttpServletResponse.markupEncode(e.getMessage()) + "</body></html>");

      errorWriter.flush();
      errorWriter.close();
      output.close();

      throw new IOException (); // Stops the handling of this thread
    }

    // Deny direct access to WEB-INF and META-INF.
    com.dorbevel.util.ByteString uri = request.requestURI;

    // Case-insensitive match of the first path segment, starting one byte past the offset; the
    // segment has to end the URI or be followed by '/'. Example: "/web-inf/web.xml" matches,
    // "/WEB-INFO" does not because byte 8 is 'O'. The META-INF branch needs length 9.
    if (uri.length >= 8)
    {
      byte d = uri.data [uri.offset+1];

      if (((d == 'W' || d == 'w') &&
           (uri.data [uri.offset+2] == 'E' ||
            uri.data [uri.offset+2] == 'e') &&
           (uri.data [uri.offset+3] == 'B' ||
            uri.data [uri.offset+3] == 'b') &&
           uri.data [uri.offset+4] == '-' &&
           (uri.data [uri.offset+5] == 'I' ||
            uri.data [uri.offset+5] == 'i') &&
           (uri.data [uri.offset+6] == 'N' ||
            uri.data [uri.offset+6] == 'n') &&
           (uri.data [uri.offset+7] == 'F' ||
            uri.data [uri.offset+7] == 'f') &&
           (uri.length == 8 || uri.data [uri.offset+8] == '/')

          ) ||
          (uri.length >= 9 && (d == 'M' || d == 'm') &&
           (uri.data [uri.offset+2] == 'E' ||
            uri.data [uri.offset+2] == 'e') &&
           (uri.data [uri.offset+3] == 'T' ||
            uri.data [uri.offset+3] == 't') &&
           (uri.data [uri.offset+4] == 'A' ||
            uri.data [uri.offset+4] == 'a') &&
           uri.data [uri.offset+5] == '-' &&
           (uri.data [uri.offset+6] == 'I' ||
            uri.data [uri.offset+6] == 'i') &&
           (uri.data [uri.offset+7] == 'N' ||
            uri.data [uri.offset+7] == 'n') &&
           (uri.data [uri.offset+8] == 'F' ||
            uri.data [uri.offset+8] == 'f') &&
           (uri.length == 9 || uri.data [uri.offset+9] == '/')))
      {
        // A blocked request gets a 404, any POST or PUT body is drained, and the output is flushed
        // and closed; returning false makes run end the connection.
        try
        {
          thread.httpHandler = this;

          handleNotFound(request, response);

          if (request.method == "POST" || request.method == "PUT")
          {
            request.inputFetchStatus = 0;
            request.getInputStream ();

            request.servletIn.empty ();
          }

          if (response.writer != null)
          {
            response.writer.flush ();
          }

          if (!response.out.closed)
          {
            response.out.closeFinally();
          }
        }
        finally
        {
          thread.httpHandler = null;
        }

        return false;
      }
    }

    // The response buffer is resized to the application's configured size only when it differs.
    if (response.out.bufferLength != request.application.responseBufferSize)
    {
      response.setBufferSize (request.application.responseBufferSize);
    }

    // Set for the rest of the request and cleared near the end of processRequest.
    thread.httpHandler = this;

    // Reject requests from hosts outside the access region
    if (currentDispatcher == null && request.application.accessRegion != null && !request.application.accessRegion.allow (socket.getInetAddress ()))
    {
      response.sendError (403,
                          "Access forbidden from this IP/hostname");
    }
    else
    {
      boolean errorOccured = false;

      if (currentDispatcher == null)
      {
        PasswordAuthentication authentication;

        // Check for j_security_check
        if (request.requestURI.endsWith (FORM_LOGIN_STRING))
        {
          DorbevelHttpSession session = (DorbevelHttpSession)request.getSession(true);

          // bit 1: login requested
          final boolean sessionLogin = ((session.status & 1) != 0);

          if (sessionLogin)
          {
            // Bit 1 is cleared at once, so a login request is acted on only once per session.
            session.status &= ~1;

            authentication = FormHttpAuthenticator.getDefaultAuthentication(request);

            ByteString referer = request.getByteHeader(DorbevelHttpServletRequest.REFERER_HEADER);

            // When a login path was saved, the original URI, parameters and method are restored so
            // the user continues to the resource first asked for; bit 2 is set only if the login
            // form sent j_username, read before the parameters are replaced.
            if (session.loginPath != null && sessionLogin)
            {
              // Destroy login information in any case; bit 2: login pending
              session.status &= ~2;

              if (request.getParameter("j_username") != null)
              {
                session.status |= 2;
              }

              request.requestURI = session.loginPath;
              request.parameters = session.loginParameters;
              request.method = session.loginMethod;

              session.loginPath = null;
              session.loginParameters = null;
              session.loginMethod = null;
            }
            else
            {
              // Referer is as follows: http://127.0.0.1/region/file.html?aap=noot
              // We only want the last part of it.

              if (referer != null)
              {
                // Cut off query
                int i = referer.indexOf ('?');
                if (i > 0)
                {
                  referer = referer.substring (0, i);
                }

                // Now find it after the last slash
                if (referer != null)
                {
                   request.requestURI = request.requestURI.substring (0, request.requestURI.lastIndexOf ('/') + 1).concat (referer.substring (referer.lastIndexOf ('/') + 1));
                }
              }
              else
              {
                request.requestURI = request.requestURI.substring (0, request.requestURI.lastIndexOf ('/') + 1);
              }
            }

            // The user is looked up by name and must authenticate with the given password, with
            // null taken as ""; on failure remoteUser is cleared, and only a verified user is
            // stored in the session.
            if (authentication != null)
            {
              request.remoteUser = request.application.getUserManager ().getUser (authentication.getUserName ());

              char[] pass = authentication.getPassword ();

              if (request.remoteUser != null && !request.remoteUser.authenticate (pass == null ? "" : new String (pass)))
              {
                request.remoteUser = null;
              }
            }

            if (request.remoteUser != null)
              session.setUser (request.remoteUser);
          }
        }

        PhaseEventIntf resolveServlet = null;
        boolean resolveServletOK = false;
        long resolveServletPhaseStart = 0;
        // On a SecurityException or ServletException resolveServletOK stays false, so the finally
        // block aborts the resolve-servlet metric instead of leaving it open; only a
        // ServletException is reported to the client.
        try
        {
          if (ApplicationServer.DMS_GATE)
          {
            resolveServlet = request.application.getResolveServletMetric();
            resolveServletPhaseStart = resolveServlet.start();
          }

          currentDispatcher = request.application.getRequestDispatcher (request.requestURI, request, response);
          if (ApplicationServer.DMS_GATE)
          {
            resolveServlet.stop(resolveServletPhaseStart);
            resolveServlet = null;
          }
          resolveServletOK = true;
        }
        catch (SecurityException se)
        {
          errorOccured = true;
        }
        catch (ServletException se)
        {
          response.handleException (se, request);

          errorOccured = true;
        }
        finally
        {
          if (!resolveServletOK)
          {
            if (resolveServlet != null)
            {
              ((PhaseEvent)resolveServlet).abort(resolveServletPhaseStart);
            }
          }
        }

        if (request.application.accessController != null && !errorOccured)
        {
          try
          {
            // The access controller runs like a servlet. HttpIOException passes up as an
            // IOException, SecurityException (user not in role) is not logged, and every other
            // failure is logged; all failures end in authenticator.reject.
            request.application.accessController.service (request, response);
          }
          catch (Throwable t)
          {
            if (t instanceof HttpIOException)
              throw (IOException)t;

            // Not unusual; user not in role(s)
            if (!(t instanceof SecurityException))
            {
              request.application.log ("Error in access-controller", t);
            }

            request.application.getProtectedRegion (request.requestURI, request.method);
            request.application.authenticator.reject (request, response);
          }
        }

        if (request.application.orionFilter != null && !errorOccured)
        {
          ByteString servletPath = request.requestURI;

          // Filters run in array order when the path matches the prefix and the suffix, a null
          // meaning any. Once one writes output, sets a status or opens out.out, dispatch is
          // skipped, but later filters in the array still run.
          for (int i = 0; i < request.application.orionFilter.length; i++)
          {
            ServletFilter filter = request.application.orionFilter[i];

            try
            {
              //
              // Determine whether this filter applies to requested path
              //

              if (((filter.prefix == null) || servletPath.startsWith (filter.prefix)) &&
                  ((filter.suffix == null) || servletPath.endsWith (filter.suffix)))
              {
                filter.info.servlet.service (request, response);
              }
            }
            catch (Throwable t)
            {
              response.handleException (t);

              errorOccured = true;
            }

            // A filter that produced output or a status has handled the request
            if (response.out.bytesWritten > 0 || response.status != 0 || response.out.out != null)
            {
              errorOccured = true;
            }
          }
        }
      }

      if (!errorOccured)
      {
        if (currentDispatcher != null)
        {
          // Only the mainThread caller is limited to small file responses; for any other
          // dispatcher it gets false back and must handle the request another way.
          if (mainThread)
          {
            if (!(currentDispatcher instanceof FileRequestDispatcher))
            {
              return false;
            }

            FileRequestDispatcher fileDispatcher = (FileRequestDispatcher)currentDispatcher;

            if (fileDispatcher.fileInformation == null || fileDispatcher.fileInformation.data.length > HttpConnectionListener.MAX_SINGLETHREADED_SIZE)
            {
              return false;
            }
          }

          // Known dispatcher types go through forwardInternal; any Throwable is turned into an
          // error response rather than propagated.
          try
          {
            if (currentDispatcher instanceof FileRequestDispatcher)
            {
              ((FileRequestDispatcher)currentDispatcher).forwardInternal (request, response);
            }
            else if (currentDispatcher instanceof ServletRequestDispatcher)
            {
              ((ServletRequestDispatcher)currentDispatcher).forwardInternal (request, response);
            }
            else
            {
              currentDispatcher.forward (request, response);
            }
          }
          catch (Throwable t)
          {
            response.handleException (t);
          }
        }
        else
        {
          // Sites without a fixed application pick one again from the current URI, so the 404 goes
          // through the right application. The URI has lost the root of the one already chosen.
          if (request.site != null && request.site.application == null && request.application == null)
          {
            request.application = request.site.getApplication (request.requestURI);
          }

          handleNotFound(request, response);
        }
      }
    }

    // The response is closed before chaining so the previous servlet's output is complete.
    response.close();
      
    // Chained servlets
    while (response.chainingHandler != null)
    {
      // Each pass feeds the previous servlet's buffered output to the chained servlet as request
      // input, with its length and content type, and resets the response to uncommitted.
      // chainingHandler is cleared before service, so the loop ends unless the handler chains
      // again.
      byte [] data = ((ByteArrayOutputStream)response.out.out).toByteArray();

      request.in = new ByteArrayInputStream (data);
      request.servletIn = null;
        
      if (request.servletPath==null) {
        request.servletPath = request.requestURI;
      }
      request.servletInReader = null;
      request.contentLength = data.length;
      request.contentType = response.contentType;

      response.contentLength = -1;
      response.outputFetchStatus = 0;
      response.resetPrintWriter();
      response.committed = false;
      response.contentType = null;

      // Determine the correct output streams
      response.out.reset(response); 

      ServletInstanceInfo handler = response.chainingHandler;
      response.chainingHandler = null;

      ContextContainer oldLoader = thread.state.contextContainer;

      try
      {
        // The chained servlet runs with the request's application as context container; the old
        // one is restored even if service throws.
        thread.state.contextContainer = request.application;

        handler.servlet.service (request, response);
      }
      catch (Throwable t)
      {
        if (t instanceof HttpIOException)
          throw (IOException)t;

        response.chainingHandler = null;
        response.contentType = "text/html";

        response.handleException (t);
      }
      finally
      {
        thread.state.contextContainer = oldLoader;
      }

      response.close();
    }

    // Ends the session's request only after all chained servlets are done.
    HttpSession currentSession = request.getCurrentSession();
    if (currentSession != null)
    {
        DorbevelHttpSession session = (DorbevelHttpSession)currentSession;
        session.endRequest();
    }

    // Logging comes after chaining so it sees the final response.
    if (request.site.requestLogger != null)
    {
      request.site.requestLogger.log (request, response);
    }

    if (request.method == "POST" ||
        request.method == "PUT")
    {
      // Unread POST or PUT body is fetched and then emptied below, discarding what the servlet did
      // not read.
      request.inputFetchStatus = 0;
      request.getInputStream ();
       // Clear the POST data
    }

    if (request.servletIn != null)
    {
      request.servletIn.empty ();
    }

    // Saved for the next request.init on this connection.
    oldStartPos = request.inputStartPos;
    oldEndPos   = request.inputEndPos;

    thread.httpHandler = null;

    if (request.application != null)
    {
      thread.state.reset (request.application.application);
    }
    else
    {
      thread.state.reset (null);
    }

    // Cleared so the next request resolves its own dispatcher.
    currentDispatcher = null;

    return true;
  }

  /**
   * With filter mappings or a security filter, the 404 goes through a ServletRequestDispatcher to
   * NotFoundServlet so the filters see it; otherwise it is sent directly. Any Throwable, including
   * one from a null application, becomes an error response.
   */
  private void handleNotFound(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response) throws IOException
  {
    try
    {
      final HttpApplication application = request.application;

      if (application.filterMappings != null || application.securityFilter != null)
      {
        // If the application has defined servlet filters, redirect the error through the filters

        // Create a phony servlet dispatcher for service processing
        final ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(application);

        dispatcher.requestURI  = request.requestURI;
        dispatcher.servletPath = request.requestURI;

        if (NOT_FOUND_SERVLET_INFO == null)
        {
          NOT_FOUND_SERVLET_INFO = application.findServlet(NOT_FOUND_SERVLET_NAME);
        }

        dispatcher.info = NOT_FOUND_SERVLET_INFO;

        dispatcher.forwardInternal(request, response);
      }
      else
      {
        // If the application has no defined servlet filters, we send the 404 directly.
        NotFoundServlet.sendNotFound(request, response);
      }
    }
    catch (Throwable t)
    {
      response.handleException(t);
    }
  }

  /**
   * Splits on CR and LF and appends "<BR>\r\n" after each line; StringTokenizer merges consecutive
   * delimiters, so blank lines vanish. Example: "a\r\n\r\nb" gives "a<BR>\r\nb<BR>\r\n".
   * Characters are copied as they are.
   */
  public static String textToHTML (String text)
  {
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer (text, "\n\r");
    StringBuffer buffer = new StringBuffer ();

    while (tokenizer.hasMoreElements())
    {
      buffer.append (tokenizer.nextToken ());
      buffer.append ("<BR>\r\n");
    }

    return buffer.toString ();
  }

// *************************************************************************
  // Exception handling
// *************************************************************************

  public void handleHttpException (DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, HttpException httpe) throws IOException
  {
    // Only an uncommitted response can carry the error. The request is moved to the last site and
    // its default application, keeping the previous application if that one fails, and the URI is
    // pointed at "/" by sharing SLASH_BYTESTRING's data.
    if (!response.committed)
    {
      request.site = site[site.length - 1];

      try
      {
        request.application = request.site.getDefaultApplication ();
      }
      catch (InstantiationException ie)
      {
        request.site.log ("Error initializing default application: " + ie.getMessage ());
      }

      request.requestURI.data   = SLASH_BYTESTRING.data;
      request.requestURI.offset = SLASH_BYTESTRING.offset;
      request.requestURI.length = SLASH_BYTESTRING.length;

      response.sendError (httpe.getStatusCode());
    }
  }
}
