/*
 * Turns each AJP13 packet arriving on a socket into an ordinary HTTP request head, so the shared
 * HttpRequestHandler machinery can serve it. run loops over requests on one connection.
 * getSocketOutputStream and then getSocketInputStream wrap the socket, and initRequest reads one
 * packet and dispatches on its command. For a forward request, initAJP rebuilds the request line
 * and headers into request.input, request.init parses them, and processRequest serves them.
 * initAJP and its readString, readHeaderString and readInt helpers share the inputPos cursor into
 * the packet buffer, so they must run in packet order on one thread. Shutdown, ping, failed
 * parsing or an I/O error ends the loop, and the socket is then closed.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.SingleReadBufferInputStream;
import com.dorbevel.security.MemoryUser;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.security.jazn.oc4j.JAZNUserManager;

/**
 *
 * This is the HttpRequestHandler for AJP connections. It contains
 * the AJP Protocol specifications and all the other AJP specific stuff.
 *
 */
public class AJPRequestHandler extends HttpRequestHandler {
  private static final int WAIT_COUNT = 1;
  /**
   * Indexed by the AJP method code byte. Slot 0 is null and initAJP rejects codes at or below 0 or
   * past the end, so codes 1 to 18 are accepted; for example, code 2 gives "GET". Entries are
   * string literals, so the later == checks against "GET" and "POST" compare interned constants.
   */
  private static final String[] METHODS = {
    null,        "OPTIONS",     "GET",     "HEAD",
    "POST",      "PUT",         "DELETE",  "TRACE",
    "CONNECT",   "PATCH",       "PROPFIND","PROPPATCH",
    "MKCOL",     "COPY",        "MOVE",    "LOCK",
    "UNLOCK",    "LOGOUT",      "GETTOKENCRED"};

  private AJPConnectionListener listener;
  /**
   * Holds one whole packet body, read by initRequest from offset 0; initAJP then parses it through
   * inputPos.
   */
  private byte [] buffer = new byte [8192];
  /**
   * Backing buffer passed to the AJPOutputStream when it is first created.
   */
  private byte [] outBuffer = new byte [10];
  /**
   * Read-ahead buffer for the SingleReadBufferInputStream that every packet and body read goes
   * through.
   */
  private byte [] readBuffer = new byte [4096];
  /**
   * Backing buffer for the AJPBodyInputStream; its size, 8186, matches the responseBufferSize that
   * run assigns to each application.
   */
  private byte [] inBuffer = new byte [8192 - 6];
  private InputStream  socketIn  = null;
  SingleReadBufferInputStream bufferIn = null;
  private OutputStream socketOut = null;
  private AJPBodyInputStream in;
  private AJPOutputStream out;
  /**
   * Read cursor into the packet buffer, shared by initAJP, readString, readHeaderString and
   * readInt. initAJP starts it at 1 to skip the command byte, and each helper advances it past
   * what it consumed.
   */
  private int inputPos;
  private static final byte AJP13_FORWARD_REQUEST = 2;
  private static final byte AJP13_SHUTDOWN        = 7;
  private static final byte AJP13_PING            = 9;
  private static final byte SC_A_CONTEXT          = 1;
  private static final byte SC_A_SERVLET_PATH     = 2;
  private static final byte SC_A_REMOTE_USER      = 3;
  private static final byte SC_A_AUTH_TYPE        = 4;
  private static final byte SC_A_QUERY_STRING     = 5;
  private static final byte SC_A_JVM_ROUTE        = 6;
  private static final byte SC_A_SSL_CERT         = 7;
  private static final byte SC_A_SSL_CIPHER       = 8;
  private static final byte SC_A_SSL_SESSION      = 9;
  private static final byte SC_A_REQ_ATTRIBUTE    = 10;
  private static final byte SC_A_SSL_KEY_SIZE     = 11;
  /**
   * Marks the end of the attribute list; as a signed byte it matches a 0xFF byte read from the
   * packet.
   */
  private static final byte SC_A_ARE_DONE         = -1;

  /**
   * Read once when the class is initialized; when true, initAJP prints the rebuilt request head
   * and each attribute it parses.
   */
  public static final boolean AJP_DEBUG = SystemUtils.getSystemBoolean("ajp.debug", false);

  /**
   * The superclass is built with false, and AJP subclasses of request and response are installed.
   * The two are linked both ways, and the response also keeps a typed reference to the request,
   * because run and getSocketInputStream later cast these fields to their AJP types.
   */
  public AJPRequestHandler(HttpServer server){
    super(server, false);
    request = new AJPHttpServletRequest();
    response = new AJPHttpServletResponse();
    request.response = response;
    response.request = request;
    ((AJPHttpServletResponse) response).ajpRequest = (AJPHttpServletRequest) request;
  }

  /**
   * sets up the socket and the sites of the listener
   */
  public void init(Socket socket, AJPConnectionListener listener) {
    // Only the socket and the listener's site array are kept; both must be set before run is
    // called.
    this.socket = socket;
    this.site  = listener.sites;
  }

  /**
   * Handles an AJP connection on the current thread.
   */
  public void run() {
    this.run(Thread.currentThread());
  }

  /**
   * Handles an AJP connection on the given ApplicationServerThread.
   */
  public void run(Thread genericThread) {
    // The cast requires that the thread be an ApplicationServerThread; its httpHandler and state
    // are cleared once the connection ends.
    ApplicationServerThread thread = (ApplicationServerThread)genericThread;

    InputStream in = null;
    OutputStream out = null;

    try {
      try
      {
        // Order matters: getSocketOutputStream creates bufferIn and socketOut, which
        // getSocketInputStream then passes to the body stream. The response is then given
        // socketOut and this.out so it writes AJP packets to the same socket.
        out = getSocketOutputStream(socket);
        in = getSocketInputStream(socket);

        ((AJPHttpServletResponse) response).socketOut = socketOut;
        ((AJPHttpServletResponse) response).ajpOut = this.out;
        // These locals shadow the request and response fields for the rest of the connection.
        AJPHttpServletRequest request = (AJPHttpServletRequest) this.request;
        DorbevelHttpServletResponse response = this.response;
        boolean firstRequest = true;
        boolean processedRequest = false;
        try {
          // Each pass serves one request on the persistent connection; the loop is left only by
          // break or an exception.
          while (true){
            // When DMS metrics are enabled, phase state is cleared per request so the finally
            // block can tell whether the last request completed its metrics.
            if(ApplicationServer.DMS_GATE) {
              processedRequest = false;
              request.AJPRequest = true;
              processRequest = null;
              contextProcessRequest = null;
            }
            // From the second request on, request, response, body stream and the output stream's
            // close-buffer flag are reset before the next packet is read.
            if(!firstRequest) {
              response.resetState();
              request.reset();
              ((AJPBodyInputStream) in).resetState();
              this.out.setCloseBuffer(false);
            }


            // request.socket is cleared at the end of every pass, so preset runs for each request,
            // binding the request to the socket and the response to the output stream.
            if(request.socket == null) {
              request.preset(socket);
              response.preset(out);
            }


            try {
              // initRequest reads the next packet and returns false for shutdown, ping, or when
              // request.init declines, which ends the connection. The read is skipped if an
              // application is already set on the request.
              if(request.application == null) {
                if(!initRequest(request, in, out, site, oldStartPos, oldEndPos, false)) {
                  break;
                }
                if(ApplicationServer.DMS_GATE && parseRequest != null) {
                  parseRequest.stop(request.startParseToken);
                  parseRequest = null;
                }
              }

              request.site.hitsLastMinute++;
              // Matches the size of the body stream's buffer.
              if (request.application != null) request.application.responseBufferSize = 8192 - 6;

              // A false result from processRequest ends the connection instead of waiting for
              // another packet.
              if (processRequest(thread, request, response, in, out, false)==false) {
                break;
              }
              // Completes the AJP response for this request before the next packet is read.
              this.out.endRequest();
              if(ApplicationServer.DMS_GATE && processRequest != null) {
                processRequest.stop(request.startParseToken);
                contextProcessRequest.stop(request.startParseToken);
                processRequest = contextProcessRequest = null;
                processedRequest = true;
              }
            }
            catch(HttpException e) {
              // An HTTP error is reported through handleHttpException and then ends the
              // connection.
              if(HttpRequestHandler.DEBUG_HTTP_ERRORS) e.printStackTrace();
              handleHttpException(request, response, e);
              currentDispatcher = null;
              break;
            }
            firstRequest = false;
            request.socket = null;
          }
        }
        catch(IOException e) {
          // Rethrown so the outer handler clears the dispatcher and closes the socket.
          if(HttpRequestHandler.DEBUG_HTTP_ERRORS) {
            e.printStackTrace();
          }
          throw e;
        }
        finally {
          // Any DMS phase still open because the request did not finish is aborted with the same
          // token it was started with.
          if(ApplicationServer.DMS_GATE && !processedRequest) {
            if(processRequest != null) {
              ((PhaseEvent) processRequest).abort(request.startParseToken);
            }
            if(contextProcessRequest != null) {
              ((PhaseEvent) contextProcessRequest).abort(request.startParseToken);
            }
            if(parseRequest != null) {
              ((PhaseEvent) parseRequest).abort(request.startParseToken);
            }
          }
          if ((request.method == "POST")||(request.method == "PUT")){
            // try forcing the socket to close while also consuming the stream
            try {
              out.close();
              in.read(request.input,0,2);
            }catch (IOException e){
              // ignored
            }
          }
          // Request and response are reset and the socket closed on every exit from the loop,
          // normal or not; a failure to close is printed only under the debug flag.
          response.resetState();
          request.reset();
          request.socket = null;
          try {
            socket.close();
          }catch (Throwable t){
            if(HttpRequestHandler.DEBUG_HTTP_ERRORS) t.printStackTrace();
          }
        }

      }catch (IOException e){
        // I/O failures end the connection quietly, printing only under the debug flag, while other
        // throwables are logged through the application server.
        currentDispatcher = null;
        if(HttpRequestHandler.DEBUG_HTTP_ERRORS) e.printStackTrace();
        try {
          socket.close();
        }catch (Exception f){
          if(HttpRequestHandler.DEBUG_HTTP_ERRORS) f.printStackTrace();
        }
      }catch (Throwable e){
        currentDispatcher = null;
        server.getApplicationServer().log("Internal error in HttpServer", e);
      }
    }finally{

    // The per-connection buffers and stream references are dropped whatever the outcome.
    this.outBuffer = null;
    this.inBuffer = null;
    this.buffer = null;
    this.readBuffer = null;
    in = null;
    out = null;

    }
    // sets things to null as reference/cleanup
    thread.httpHandler = null;
    // The thread is detached from this handler and its state reset, and the handler's own reset
    // runs last.
    thread.state.reset(null);
    socket = null;
    this.request.socket = null;
    reset();
  }

  /**
   * Opens fresh socket streams for this connection and wraps the input in a read-ahead stream over
   * readBuffer. The AJPOutputStream is created once and afterwards rebound with setNewState, so
   * one instance per handler carries over connections. Must run before getSocketInputStream.
   */
  protected OutputStream getSocketOutputStream(Socket socket) throws IOException {
    socketIn = null;
    socketOut = null;
    bufferIn = null;
    socketIn = socket.getInputStream();
    // buffer for reading
    bufferIn = new SingleReadBufferInputStream(socketIn, readBuffer);
    socketOut = socket.getOutputStream();

    if (out == null) {
      out = new AJPOutputStream(socketOut, outBuffer);
    }
    else {
      out.setNewState(socketOut);
    }

    return (out);
  }

  /**
   * Builds or rebinds the body stream over bufferIn and socketOut, so it depends on
   * getSocketOutputStream having run first; the body stream is also given the request.
   */
  protected InputStream getSocketInputStream(Socket socket) throws IOException {

    if (in == null) {
      in = new AJPBodyInputStream(request, bufferIn, socketOut, inBuffer);
    }
    else {
      in.setNewState(request, bufferIn, socketOut);
    }

    return (in);
  }


  /**
   * Resolves a User for the remote user name the AJP peer sent and attaches it to the request. The
   * string attribute is preferred over the remoteUser field when both are set. Lookup needs an
   * application with a user manager; otherwise nothing is set. A JAZN manager is asked with the
   * request as context, any other manager by name only. An unknown name becomes a MemoryUser built
   * from the name, and a failure building it is printed and leaves the user unset.
   */
  protected void loadRemoteUser(AJPHttpServletRequest request){
      User u=null;
      String ru=null;
      // don't create a "MemoryUser" unless there's a remoteUser
      if (request.remoteUser == null && request.remoteUserString == null){
          return;
      }

      // figure out which entry to use - String or ByteString
      ru = (request.remoteUserString!=null) ? request.remoteUserString.toString() : request.remoteUser.toString();
      UserManager um=null;

      if (request.application!=null)
        um = request.application.getUserManager();

      if (um!=null){
        // if the usermanager was JAZN
        if (um instanceof JAZNUserManager){
          u = ((JAZNUserManager) um).getUser(request,ru);
        }else{
          u = um.getUser(ru);
        }
        // fall back to a MemoryUser if the user is unknown
        try {
          if (u==null) {
            u = new MemoryUser(ru,null);
          }
        }catch (Exception e){
          e.printStackTrace();
        }
        if (u!=null){
          request.setRemoteUser(u);
        }
      }
  }

  /**
   * Reads one AJP13 packet and dispatches on its command code.
   */
  protected boolean initRequest(AJPHttpServletRequest request, InputStream ajpIn, OutputStream out, HttpSite[] site, int oldStartPos, int oldEndPos, boolean returnFalseIfNotBuffer) throws HttpIOException, HttpException, IOException{

    // Each packet starts with two fixed header bytes, then a two-byte big-endian length; any other
    // leading bytes raise IOException and end the connection.
    if ((bufferIn.read() != 0x12) || (bufferIn.read() != 0x34)){
      throw new IOException("Invalid packet header");
    }

    int lengthHigh = bufferIn.read();
    int lengthLow = bufferIn.read();
    // Example: length bytes 0x01 and 0x2C give (1 << 8) + 44 = 300, so 300 bytes are then read
    // into buffer from offset 0.
    int length = ((lengthHigh & 0xFF) << 8) + (lengthLow & 0xFF);
    if(AJPBodyInputStream.AJP_IO_DEBUG) System.out.println("AJP: Input request length is: "+length);
    IOUtils.readFully(bufferIn, buffer, 0, length);

    int pos = 0;
    // The first body byte is the command; the DMS token taken next is used by every metric for
    // this request.
    int command = buffer[pos++];
    if(ApplicationServer.DMS_GATE) {
      request.startParseToken = ApplicationServer.phaseEventFactory().getToken();
    }

    if (command == AJP13_FORWARD_REQUEST){
      // Forward requests are rebuilt into request.input by initAJP and then parsed by request.init
      // over the range it recorded. A remote user from the attributes is resolved only after init,
      // since loadRemoteUser needs the application set by then.
      initAJP(request,buffer, length, site);
      if (site==null) throw new NullPointerException("sites was null");
      boolean retVal = request.init(in, out, site, 0, request.inputEndPos, returnFalseIfNotBuffer);
      if (request.remoteUserString!=null || request.remoteUser!=null)
        loadRemoteUser(request);
      return retVal;
    } else if(command == AJP13_SHUTDOWN){
      // A shutdown command stops the whole application server, not just this connection.
      server.getApplicationServer().destroy("Shutdown signal received from AJP13 peer");
      return false;
    } else if(command == AJP13_PING) {
      // A ping is answered with a single zero byte, and the output is then closed.
      out.write(0);
      out.close();
      return false;
    } else {
      throw new IOException("Invalid AJP code: "+command);
    }
  }

  public void initAJP(AJPHttpServletRequest request, byte[] data, int length, HttpSite[] sites) throws IOException {
    // Position 0 holds the command byte already read by initRequest, so parsing starts at the
    // method code.
    inputPos = 1;

    int methodCode = data[inputPos++];
    if (methodCode <= 0 || methodCode >= METHODS.length){
      throw new IOException("Invalid method code");
    }

    String method = METHODS[methodCode];

    String protocol = null;

    // do a little fast-path optimization :-)
    if (data[inputPos]==(byte)0x00 && data[inputPos+1]==(byte)0x08 && data[inputPos+2]==(byte)0x48 && data[inputPos+3]==(byte)0x54 && data[inputPos+4]==(byte)0x54 && data[inputPos+5]==(byte)0x50 && data[inputPos+6]==(byte)0x2F && data[inputPos+7]==(byte)0x31 && data[inputPos+8]==(byte)0x2E){
      // When the fixed prefix matches, the digit after it picks one of two literal protocols,
      // which the later == checks recognise; a protocol read by readString instead is copied
      // character by character.
      if(data[inputPos+9]==(byte)0x31) {
        protocol = "HTTP/1.1";
      } else if(data[inputPos+9] == (byte)0x30) {
        protocol = "HTTP/1.0";
      }
      // Skips the whole matched string field: two length bytes, the text and its trailing
      // terminator byte, the same span readString would consume.
      inputPos += 11;
    }

    if(protocol == null) protocol = readString(data).toString();


    // Field order after the protocol is fixed: request URI, remote address, remote host, one
    // string that is read and dropped, port, and a one-byte secure flag where any nonzero value
    // means secure.
    ByteString requestURI = readString(data);


    request.remoteAddress = readString(data);
    request.remoteHost    = readString(data);
    readString(data);
    request.port          = readInt(data);
    request.secure        = (data[inputPos++] != 0);

    // The request head is rebuilt as HTTP text in request.input so the shared HTTP parser can read
    // it. Example: method code 2, URI "/a" and one Host header "x" give "GET /a HTTP/1.1\r\nHost:
    // x\r\n\r\n".
    int resultPos = 0;
    byte [] resultData = request.input;

    // These == tests match because method always comes from the METHODS literals; other methods
    // are copied character by character.
    if (method == "GET"){
      resultData[resultPos++] = (byte) 'G';
      resultData[resultPos++] = (byte) 'E';
      resultData[resultPos++] = (byte) 'T';
    }else if (method == "POST"){
      resultData[resultPos++] = (byte) 'P';
      resultData[resultPos++] = (byte) 'O';
      resultData[resultPos++] = (byte) 'S';
      resultData[resultPos++] = (byte) 'T';
    }else{
      // For "non-common" strings - simpler to use charAt here
      for (int i = 0; i < method.length(); i++){
        resultData[resultPos++] = (byte) method.charAt(i);
      }
    }

    resultData[resultPos++] = (byte) ' ';
    // The URI bytes are copied raw, with no decoding, between the two spaces.
    System.arraycopy(requestURI.data, requestURI.offset, resultData, resultPos, requestURI.length);
    resultPos += requestURI.length;
    resultData[resultPos++] = (byte) ' ';

    if (protocol == "HTTP/1.1"){
      resultData[resultPos++] = (byte) 'H';
      resultData[resultPos++] = (byte) 'T';
      resultData[resultPos++] = (byte) 'T';
      resultData[resultPos++] = (byte) 'P';
      resultData[resultPos++] = (byte) '/';
      resultData[resultPos++] = (byte) '1';
      resultData[resultPos++] = (byte) '.';
      resultData[resultPos++] = (byte) '1';
    }else if (protocol == "HTTP/1.0"){
      resultData[resultPos++] = (byte) 'H';
      resultData[resultPos++] = (byte) 'T';
      resultData[resultPos++] = (byte) 'T';
      resultData[resultPos++] = (byte) 'P';
      resultData[resultPos++] = (byte) '/';
      resultData[resultPos++] = (byte) '1';
      resultData[resultPos++] = (byte) '.';
      resultData[resultPos++] = (byte) '0';
    }else{
      for (int i = 0; i < protocol.length(); i++) {
        resultData[resultPos++] = (byte) protocol.charAt(i);
      }
    }

    resultData[resultPos++] = (byte) 13;
    resultData[resultPos++] = (byte) 10;

    // The header count is a two-byte big-endian value. Each header is a name, which may be a
    // one-byte code, and a value, each written by readHeaderString straight into the output.
    int numHeaders = readInt(data);
    for (int i=0;i<numHeaders;i++){
      resultPos = readHeaderString(data, resultData, resultPos);
      resultData[resultPos++] = (byte) ':';
      resultData[resultPos++] = (byte) ' ';
      resultPos = readHeaderString(data, resultData, resultPos);
      resultData[resultPos++] = (byte) 13;
      resultData[resultPos++] = (byte) 10;
    }

      // The blank line ends the header block; inputEndPos marks the end of the bytes request.init
      // will parse.
      resultData[resultPos++] = (byte) 13;
      resultData[resultPos++] = (byte) 10;
    request.inputStartPos = 0;
    request.inputEndPos = resultPos;

    if(AJP_DEBUG) {
      System.out.println("*********** AJP REQUEST *****************");
      System.out.print(new String(resultData, 0, resultPos));
      System.out.println("*********** AJP REQUEST DONE ************");
    }

    // SSL fields are replaced on every request because the request object is reused across the
    // connection's requests; certificates are appended to the new list as they arrive.
    request.sslCertificate = new ArrayList(3);
    request.sslCipher = null;
    request.sslSession = null;

    PhaseEventIntf resolveContext = null;
    long resolveContextToken = 0;

    if(ApplicationServer.DMS_GATE) {
      resolveContextToken = ApplicationServer.phaseEventFactory().getToken();
    }

    // resolve the application for the request URI; failures are ignored
    try
    {
        // The application is resolved from the first entry of the handler's site array, using the
        // raw request URI.
        if(request.application == null && site != null && site[0]!=null){
          request.application = site[0].getApplication(requestURI);
        }
    }
    catch(Exception e)
    {
    }

    // With DMS enabled and an application found, resolve-context is recorded as an empty phase,
    // and the parse, process and context-process phases start on the request's token. run stops
    // them after the request or aborts them in its finally block.
    if(ApplicationServer.DMS_GATE && request.application != null) {
      resolveContext = request.application.getResolveContextMetric();
      resolveContext.start(resolveContextToken);
      resolveContext.stop(resolveContextToken);
      resolveContext = null;

      parseRequest = request.application.getParseRequestMetric();
      parseRequest.start(request.startParseToken);
      processRequest = request.application.getProcessRequestMetric();
      processRequest.start(request.startParseToken);
      contextProcessRequest = request.application.getContextProcessRequestMetric();
      contextProcessRequest.start(request.startParseToken);
    }

    // process attributes
    for(;;){
      // Attribute codes are read until the end marker; each attribute's payload is consumed in
      // full so the cursor lands on the next code.
      int code = data[inputPos++];
      if(AJP_DEBUG) System.out.println("AJP: Command: "+code);
      if (code == SC_A_ARE_DONE) break;

      String env=null;
      String val=null;
      ByteString t;

      switch (code){
        case SC_A_CONTEXT:
          // The context string is read only to advance the cursor.
          t=readString(data);
          break;
        case SC_A_SERVLET_PATH:
          request.servletPath  = readString(data);
          break;
        case SC_A_REMOTE_USER:
          request.remoteUserString = readString(data);
          if(AJP_DEBUG) System.out.println("AJP: Remote User: "+request.remoteUserString.toString());
          break;
        case SC_A_AUTH_TYPE:
          request.authType = readString(data);
          if(AJP_DEBUG) System.out.println("AJP: authType: "+request.authType.toString());
          break;
        case SC_A_QUERY_STRING:
          request.queryString = readString(data);
          if(AJP_DEBUG && request.queryString!=null) System.out.println("AJP: Query string: "+request.queryString.toString());
          break;
        case SC_A_JVM_ROUTE:
          request.jvmRoute = readString(data);
          if(AJP_DEBUG) System.out.println("AJP: jvmRoute: "+request.jvmRoute.toString());
          break;
        case SC_A_SSL_CERT:
          request.sslCertificate.add(readString(data));
          if(AJP_DEBUG && request.sslCertificate != null) System.out.println("AJP: SSL Certificate: "+request.sslCertificate.get(request.sslCertificate.size() - 1).toString());
          break;
        case SC_A_SSL_CIPHER:
          request.sslCipher = readString(data);
          if(AJP_DEBUG && request.sslCipher != null) System.out.println("AJP: SSL Cipher: "+request.sslCipher.toString());
          break;
        case SC_A_SSL_SESSION:
          request.sslSession = readString(data);
          break;
        case SC_A_REQ_ATTRIBUTE:
          env = null;
          val = null;

          // Either string may be null when its length marker is 255; a null name is dropped, while
          // a null value is stored.
          t=readString(data);
          if (t!=null) env=t.toString();

          t=readString(data);
          if (t!=null) val=t.toString();
        
          if(AJP_DEBUG) System.out.println("Adding ("+env+","+val+") (env,val) pair");

          if (request.attributes==null) request.attributes = new HashMap();
          if (env!=null) request.attributes.put(env,val);

          break;
        case SC_A_SSL_KEY_SIZE:
          // The key size is a two-byte integer and is skipped.
          readInt(data);
          break;
        default:
          // the other attributes (secret, stored method) are strings
          readString(data);
          break;
      }
    }
  }

  /**
   * Reads a length-prefixed string at inputPos into a new ByteString. A high length byte of 255
   * means null, and then only the two length bytes are consumed. Otherwise the cursor moves past
   * the text and one trailing terminator byte; for example, bytes 0x00 0x03 'a' 'b' 'c' 0x00 give
   * a three-byte string and advance inputPos by 6.
   */
  private ByteString readString(byte[] data) {
    int lengthHigh = data[inputPos++]&0xFF;
    int lengthLow  = (char) data[inputPos++]&0xFF;
    if (lengthHigh == 255) return null;

    int length = (lengthHigh << 8)+lengthLow;

    ByteString result = new ByteString(length);
    result.length = length;
    System.arraycopy(data, inputPos, result.data, 0, length);
    inputPos += length+1;
    return result;
  }

  /**
   * Writes one header name or value into result at pos and returns the position after it. A high
   * length byte of 0xa0 marks a coded common header name: the low byte selects the name, only the
   * two code bytes are consumed, and an unknown low byte raises IOException. Any other pair is a
   * big-endian length, and the text is copied and the cursor moved past its terminator byte.
   */
  private int readHeaderString(byte[] data, byte[] result, int pos) throws IOException{
    int lengthHigh = data[inputPos++]&0xFF;
    int lengthLow  = (char) data[inputPos++]&0xFF;
    if (lengthHigh == 160){

      switch (lengthLow){
        case 0x1:
          result[pos++] = (byte) 'A';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'p';
          result[pos++] = (byte) 't';
          return pos;
        case 0x2:
          result[pos++] = (byte) 'A';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'p';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) '-';
          result[pos++] = (byte) 'C';
          result[pos++] = (byte) 'h';
          result[pos++] = (byte) 'a';
          result[pos++] = (byte) 'r';
          result[pos++] = (byte) 's';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 't';
          return pos;
        case 0x3:
          result[pos++] = (byte) 'A';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'p';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) '-';
          result[pos++] = (byte) 'E';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'd';
          result[pos++] = (byte) 'i';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 'g';
          return pos;
        case 0x4:
          result[pos++] = (byte) 'A';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'p';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) '-';
          result[pos++] = (byte) 'L';
          result[pos++] = (byte) 'a';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 'g';
          result[pos++] = (byte) 'u';
          result[pos++] = (byte) 'a';
          result[pos++] = (byte) 'g';
          result[pos++] = (byte) 'e';
          return pos;
        case 0x5:
          result[pos++] = (byte) 'A';
          result[pos++] = (byte) 'u';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) 'h';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'r';
          result[pos++] = (byte) 'i';
          result[pos++] = (byte) 'z';
          result[pos++] = (byte) 'a';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) 'i';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'n';
          return pos;
        case 0x6:
          result[pos++] = (byte) 'C';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'c';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) 'i';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'n';
          return pos;
        case 0x7:
          result[pos++] = (byte) 'C';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) '-';
          result[pos++] = (byte) 'T';
          result[pos++] = (byte) 'y';
          result[pos++] = (byte) 'p';
          result[pos++] = (byte) 'e';
          return pos;
        case 0x8:
          result[pos++] = (byte) 'C';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) '-';
          result[pos++] = (byte) 'L';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 'g';
          result[pos++] = (byte) 't';
          result[pos++] = (byte) 'h';
          return pos;
        case 0x9:
          result[pos++] = (byte) 'C';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'k';
          result[pos++] = (byte) 'i';
          result[pos++] = (byte) 'e';
          return pos;
        case 0xa:
          result[pos++] = (byte) 'C';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 'k';
          result[pos++] = (byte) 'i';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) '2';
          return pos;
        case 0xb:
          result[pos++] = (byte) 'H';
          result[pos++] = (byte) 'o';
          result[pos++] = (byte) 's';
          result[pos++] = (byte) 't';
          return pos;
        case 0xc:
          result[pos++] = (byte) 'P';
          result[pos++] = (byte) 'r';
          result[pos++] = (byte) 'a';
          result[pos++] = (byte) 'g';
          result[pos++] = (byte) 'm';
          result[pos++] = (byte) 'a';
          return pos;
        case 0xd:
          result[pos++] = (byte) 'R';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'f';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'r';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'r';
          return pos;
        case 0xe:
          result[pos++] = (byte) 'U';
          result[pos++] = (byte) 's';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'r';
          result[pos++] = (byte) '-';
          result[pos++] = (byte) 'A';
          result[pos++] = (byte) 'g';
          result[pos++] = (byte) 'e';
          result[pos++] = (byte) 'n';
          result[pos++] = (byte) 't';
          return pos;
        default:
          throw (new IOException("Unknown 0xa0 escape code: "+lengthLow));
      }
    }

    // Example: length bytes 0x00 and 0x09 copy nine bytes and advance inputPos by ten, counting
    // the terminator.
    int length = (lengthHigh << 8)+lengthLow;

    System.arraycopy(data, inputPos, result, pos, length);
    pos+=length;
    inputPos += length+1;
    return pos;
  }

  /**
   * Reads a two-byte big-endian unsigned value and advances inputPos by 2; for example, 0x1F 0x90
   * gives 31 * 256 + 144 = 8080.
   */
  private int readInt(byte[] data) {
    return (((int) data[inputPos++] & 0xFF) << 8) + ((int) data[inputPos++] & 0xFF);
  }
}
