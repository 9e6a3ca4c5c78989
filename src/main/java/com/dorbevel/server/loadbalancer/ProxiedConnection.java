/*
 * Relays HTTP/1.x traffic between one client socket and one backend socket, one request and one
 * response at a time, on a thread from the load balancer's pool. run alternates readClient, which
 * reads a request head, picks a backend on the first request and forwards the head and any
 * Content-Length body, with readServer, which reads the response head, records its session against
 * the backend and forwards the body as chunked, Content-Length, or until the backend closes. Bytes
 * read past the end of a message stay in clientBuffer or serverBuffer, with their lengths, for the
 * next call. init must reset the fields before each reuse, and run hands the object back through
 * releaseConnection when done.
 */
package com.dorbevel.server.loadbalancer;

import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ProxiedConnection implements Runnable
{
  /**
   * Header names keep their trailing colon and must be lowercase, because equalsIgnoreCase only
   * folds an uppercase byte from the data onto a lowercase byte of the name.
   */
  static final ByteString CONTENTLENGTH_HEADER = new ByteString("content-length:");
  static final ByteString TRANSFERENCODING_HEADER = new ByteString("transfer-encoding:");
  static final ByteString CONNECTION_HEADER = new ByteString("connection:");
  static final ByteString CHUNKED = new ByteString("Chunked");
  static final ByteString CLOSE = new ByteString("Close");
  
  /**
   * Holds only the interim status line and one header without the closing blank line; readClient
   * appends the date header and a final CRLF before sending it.
   */
  static final byte[]  POST_RESPONSE = "HTTP/1.1 100 Continue\r\nServer: Oracle9iAS (9.0.3.0.0) Containers for J2EE\r\n".getBytes();

  public LoadBalancer loadBalancer;
  public Socket clientSocket;
  public Socket serverSocket;
  public boolean closed;
  public BackendServer server;
  /**
   * Starts at 4096 bytes and may be replaced by a doubled copy; clientBufferLength counts the
   * valid bytes, including any bytes of a following request, carried from one readClient call to
   * the next.
   */
  public byte[] clientBuffer = new byte[4096];
  int clientBufferLength;
  public byte[] serverBuffer = new byte[4096];
  int serverBufferLength;
  
  public InputStream clientIn;
  public InputStream serverIn;
  public OutputStream clientOut;
  public OutputStream serverOut;
  
  public String requestMethod;
  
  public ProxiedConnection(LoadBalancer loadBalancer)
  {
    this.loadBalancer = loadBalancer;
  }
  
  /**
   * Clears every per-connection field so a released instance can serve a new client, although
   * grown buffers keep their size, then launches the instance on the pool, whose thread calls run.
   */
  public void init(Socket clientSocket)
    throws IOException
  {
    this.clientSocket = clientSocket;
    this.serverSocket = null;
    this.closed = false;
    this.server = null;
    this.clientBufferLength = 0;
    this.serverBufferLength = 0;
    this.clientIn = null;
    this.serverIn = null;
    this.clientOut = null;
    this.serverOut = null;
    this.requestMethod = null;
    
    // A client read blocked for more than 15 seconds throws a SocketTimeoutException, which run
    // treats like any other IOException and ends the connection.
    clientSocket.setSoTimeout(15*1000);

    loadBalancer.getThreadPool().launch(this);
  }
  
  public InputStream getClientIn()
    throws IOException
  {
    if (clientIn == null)
      clientIn = clientSocket.getInputStream();
    
    return clientIn;
  }

  public InputStream getServerIn()
    throws IOException
  {
    if (serverIn == null)
      serverIn = serverSocket.getInputStream();
    
    return serverIn;
  }
  
  public OutputStream getClientOut()
    throws IOException
  {
    if (clientOut == null)
      clientOut = clientSocket.getOutputStream();
    
    return clientOut;
  }

  public OutputStream getServerOut()
    throws IOException
  {
    if (serverOut == null)
      serverOut = serverSocket.getOutputStream();
    
    return serverOut;
  }
  
  /**
   * Loops until either side reports false, then closes both sockets and releases this object; an
   * IOException ends the connection without any reply.
   */
  public void run()
  {
    try {
      for (;;) {
        if (!readClient())
          break;
        
        if (!readServer())
          break;
      }
    } catch (IOException ioEx) {
    } catch (InterruptedException intEx) {
      // An InterruptedException out of readClient is answered with a bare 503 status before the
      // connection is torn down.
      try {
	getClientOut().write("HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes());
	getClientOut().close();
      } catch (IOException ioEx) {
      }
    }

    try {
      // Comparing with == works because getRequestMethod returns the string literals for these
      // methods; after a POST or PUT the output is half-closed and client input is drained until
      // end of stream or timeout, so unread body bytes are consumed before the socket is closed.
      if (requestMethod == "POST" || requestMethod == "PUT") {
	clientSocket.shutdownOutput();
	while (getClientIn().read(clientBuffer, 0, 2) >= 0)
	  ;
      }
    } catch (IOException ioEx) {
    }

    try {
      clientSocket.close();
    } catch (IOException ioEx) {
    }
    
    try {
      if (serverSocket != null)
	serverSocket.close();
    } catch (IOException ioEx) {
    }
    
    loadBalancer.releaseConnection(this);
  }

  /**
   * Returns true when the connection may carry another request and false when it must end, either
   * on a Connection close, on disabled keep-alives, on backend end of stream, or after an error
   * reply.
   */
  public boolean readServer()
    throws IOException
  {
    boolean lostTrack = false;
    boolean endOfRequests = false;

    InputStream in = getServerIn();
    OutputStream out = getClientOut();
    byte[] buffer = serverBuffer;
    int length = serverBufferLength;

    try {
      int responseEnd = -1;
      // Bytes kept from the previous call, such as those after a dropped 100 response, may already
      // hold a complete head, so they are checked before reading.
      if (length != 0)
	responseEnd = StreamReader.getRequestEnd(buffer, 0, length);
      for (;;) {
	if (responseEnd >= 0)
	  break;

	int previousPos = length;
	
	length = in.read(buffer, previousPos, buffer.length - previousPos);
	if (length < 0) {
	  return false;
	}
	
	length += previousPos;

	responseEnd = StreamReader.getRequestEnd(buffer, 0, length);

	// Increase the size of the buffer when possible and needed.
	if (responseEnd < 0 && length > buffer.length - 2024) {
	  if (buffer.length >= 65536) {
	    out.write("HTTP/1.1 500 Misconfigured Server\r\n\r\n".getBytes());
	    out.close();
	    return false;
	  }
	  else {
	    byte[] newBuffer = new byte [buffer.length * 2];
	    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
	    buffer = newBuffer;
	  }
	}
      }
      
      // Lets a subclass inspect the complete response head before anything is forwarded; here it
      // does nothing.
      readServerExistingBuffer(buffer, responseEnd);
      
      ByteString sessionID = StreamReader.getSessionFromRequest(buffer, 0, responseEnd);

      // Pins the session found in the response head to the backend this connection uses.
      if (sessionID != null)
	loadBalancer.defaultSiteBalancer.setServerForSession(sessionID, server);

      ByteString contentLengthString = getRequestHeader(buffer, 0, responseEnd, CONTENTLENGTH_HEADER);

      ByteString keepAliveString = getRequestHeader(buffer, 0, responseEnd, CONNECTION_HEADER);
      boolean endAfterThis = (keepAliveString != null && keepAliveString.equalsIgnoreCase(CLOSE));
      if (endAfterThis)
	endOfRequests = true;
      else if (! loadBalancer.getUseKeepAlives()) {
	// An existing Connection value is overwritten in place: "keep-alive" (10 bytes) becomes
	// "Close" (5), so length and responseEnd both drop by 5; without the header nothing is added,
	// yet the connection still ends.
	if (keepAliveString != null) {
	  int oldLength = length;
	  length = rewriteHeadersToClose(buffer, 0, length, keepAliveString);
	  responseEnd -= oldLength - length;
	}
	endOfRequests = true;
      }
      
      ByteString encoding = getRequestHeader(buffer, 0, responseEnd, TRANSFERENCODING_HEADER);
      // Writes the head, moves the buffered body to the front, then handles one chunk per pass,
      // writing each chunk-size line together with the CRLF that ended the previous chunk's data.
      if (encoding != null && encoding.equalsIgnoreCase(CHUNKED)) {
	out.write(buffer, 0, responseEnd);
	int pos;
	if (responseEnd < length) {
	  System.arraycopy(buffer, responseEnd, buffer, 0, length - responseEnd);
	  length = length - responseEnd;
	  pos = 0;
	}
	else {
	  length = 0;
	  pos = 0;
	}
	
	boolean first = true;
	for (;;) {
	  // Reads more until the buffer front holds the whole size line, since the parse below needs
	  // every hex digit plus the two bytes after them.
	  if (! isDigitAndLineFeed(buffer, 0, length, first)) {
	    int i = in.read(buffer, length, buffer.length - length);
	    if (i < 0)
	      throw new IOException("abrupt end");
	    length += i;
	    continue;
	  }
	  
	  if (! first)
	    pos += 2;
	  
	  // Parse the hexadecimal chunk size.
	  int chunkLength = 0;
	  // Example: "1a\r\n" gives 1*16 + 10 = 26, and pos ends at 4, just past the two bytes
	  // following the digits.
	  for (;;) {
	    if (buffer[pos] >= '0' && buffer[pos] <= '9') {
	      chunkLength *= 16;
	      chunkLength += buffer[pos] - '0';
	    }
	    else if (buffer[pos] >= 'a' && buffer[pos] <= 'f') {
	      chunkLength *= 16;
	      chunkLength += buffer[pos] - 'a' + 10;
	    }
	    else if (buffer[pos] >= 'A' && buffer[pos] <= 'F') {
	      chunkLength *= 16;
	      chunkLength += buffer[pos] - 'A' + 10;
	    }
	    else {
	      pos += 2;
	      break;
	    }
	    pos++;
	  }
	  
	  if (chunkLength == 0)
	    break;
	  
	  out.write(buffer, 0, pos);
	  if (pos < length) {
	    System.arraycopy(buffer, pos, buffer, 0, length - pos);
	    length = length - pos;
	    pos = 0;
	  }
	  else {
	    length = 0;
	    pos = 0;
	  }
		  
	  // Copies at most the bytes still owed for this chunk from the buffer, refilling from offset
	  // 0 when it runs dry; a chunk ending exactly at the buffer end makes it block for more,
	  // which the trailing CRLF provides.
	  for (int read = 0; read < chunkLength; ) {
	    int lengthToWriteOut = length - pos;
	    
	    if (lengthToWriteOut > chunkLength - read)
	      lengthToWriteOut = chunkLength - read;
	    
	    if (lengthToWriteOut > 0)
	      out.write(buffer, pos, lengthToWriteOut);

	    pos += lengthToWriteOut;
	    read += lengthToWriteOut;
	    
	    if (pos < length)
	      continue;
	    
	    int i = in.read(buffer, 0, buffer.length);
	    length = i;
	    pos = 0;
	    
	    if (length < 0)
	      throw new IOException("abrupt end");
	  }
	  
	  if (pos < length) {
	    System.arraycopy(buffer, pos, buffer, 0, length - pos);
	    length = length - pos;
	  }
	  
	  pos = 0;
	  first = false;
	}
	
	// Past the zero-size line, two more bytes are taken as the final CRLF: for a last piece
	// "\r\n0\r\n\r\n", pos goes 2 to 3 to 5 to 7, and all 7 bytes are written.
	pos += 2;
	
	for (;;) {
	  if (length >= pos)
	    break;

	  int read = in.read(buffer, length, buffer.length - length);
	  if (read < 0)
	    throw new IOException("premature end");
	  length += read;
	}
	
	out.write(buffer, 0, pos);
	
	if (pos < length) {
	  System.arraycopy(buffer, pos, buffer, 0, length - pos);
	  length = length - pos;
	  pos = 0;
	}
	else {
	  length = 0;
	  pos = 0;
	}
	out.flush();
	out.flush();
 	if (endOfRequests)
 	  return false;          
 	else
          return true;
      }
      
      // read counts body bytes already buffered after the head; if the whole body is there, head
      // and body go out in one write and any later bytes stay buffered, otherwise the rest is
      // streamed at most one buffer-length per read.
      if (contentLengthString != null && hasBody(requestMethod, getResponseStatus(buffer, 0, responseEnd))) {
	int contentLength = contentLengthString.getInt();
	int read = length - responseEnd;

	if (read >= contentLength) {
	  read = contentLength;
	  out.write(buffer, 0, responseEnd + contentLength);
          out.flush();

	  if (responseEnd + read < length) {
	    System.arraycopy(buffer, responseEnd + read, buffer, 0, length - (responseEnd + read));
	    length = length - (responseEnd + read);
	  }
	  else
	    length = 0;

	  if (endOfRequests)
	    return false;
	  else
	    return true;
	}
	else {
	  out.write(buffer, 0, length);
	  length = 0;
	  for (;;) {
	    if (read >= contentLength)
	      break;
	    
	    int lengthToRead = contentLength - read;
	    
	    if (lengthToRead > buffer.length)
	      lengthToRead = buffer.length;
	    
	    int readSize = in.read(buffer, 0, lengthToRead);
	    if (readSize < 0)
	      throw new IOException("abrupt stream end");
	    out.write(buffer, 0, readSize);
	    
	    read += readSize;
	  }
	  out.flush();
	  if (endOfRequests)
	    return false;
	  else
	    return true;
	}
      }
      
      int status = getResponseStatus(buffer, 0, responseEnd);
      // The backend's 100 head is dropped rather than forwarded, and the next response is handled
      // by a recursive call; the fields are set first because that call starts from them, and the
      // locals are reloaded because its finally block may have replaced them.
      if (status == 100) {
        if (responseEnd < length) {
          System.arraycopy(buffer, responseEnd, buffer, 0, length - responseEnd);
          length = length - responseEnd;
        }
        else 
          length = 0;
        serverBuffer = buffer;
        serverBufferLength = length;
        
        boolean readMoreAfter = readServer();
        buffer = serverBuffer;
        length = serverBufferLength;
        
        if (readMoreAfter)
          return true;
        else
          return false;
      }
      
      // HEAD replies and 1xx, 204 and 304 statuses end at the head, so only the head goes out and
      // any following bytes are kept.
      if (! hasBody(requestMethod, status)) {
        out.write(buffer, 0, responseEnd);
	out.flush();
	if (length != responseEnd) {
	  System.arraycopy(buffer, responseEnd, buffer, 0, length - responseEnd);
	  length = length - responseEnd;
	  if (endOfRequests)
	    return false;
	  else
	    return true;
	}
	else {
	  length = 0;
	  if (endOfRequests)
	    return false;
	  else
	    return true;
	}
      }

      // With no usable length or chunking the body runs until the backend closes, so everything is
      // relayed and the connection ends.
      out.write(buffer, 0, length);
      
      while ((length = in.read(buffer, 0, buffer.length)) >= 0) {
	out.write(buffer, 0, length);
      }
      
      length = 0;
      return false;
    }
    finally {
      // Stored on every exit so the next call resumes with the possibly larger buffer and the
      // bytes not yet forwarded.
      serverBuffer = buffer; // In case it was resized.
      serverBufferLength = length;
    }
  }

  protected void readServerExistingBuffer(byte[] buffer, int responseEnd) throws IOException {}
  
  /**
   * Returns false after sending an error reply and true once one full request has been forwarded
   * and flushed.
   */
  public boolean readClient()
    throws IOException, InterruptedException
  {
    requestMethod = null;
    byte[] buffer = clientBuffer;
    InputStream in = getClientIn();
    int length = clientBufferLength;
    
    try {
      int endOfRequest = -1;
      if (length != 0)
	endOfRequest = StreamReader.getRequestEnd(buffer, 0, length);

      ByteString sessionID = null;

      for (;;) {
	if (endOfRequest >= 0)
	  break;
	
	int previousPos = length;
	
	length = in.read(buffer, previousPos, buffer.length - previousPos);
	// End of stream before a complete head gets a 400 reply, including a client that closes an
	// idle connection without sending anything.
	if (length < 0) {
	  getClientOut().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
          getClientOut().close();
	  return false;
	}
	
	length += previousPos;

	endOfRequest = StreamReader.getRequestEnd(buffer, 0, length);
	
	if (endOfRequest > 0)
	  break;
	
	// Increase the size of the buffer when possible and needed.
	if (length > buffer.length - 2024) {
	  if (buffer.length >= 32768) {
	    getClientOut().write("HTTP/1.1 413 Request Entity Too Large\r\n\r\n".getBytes());
            getClientOut().close();
	    return false;
	  }
	  else {
	    byte[] newBuffer = new byte [buffer.length * 2];
	    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
	    buffer = newBuffer;
	  }
	}
      }
      
	
      requestMethod = getRequestMethod(buffer, 0, endOfRequest);
      
      // For an HTTP/1.1 POST the proxy sends its own 100 Continue with the current date, which is
      // why readServer drops the backend's 100 response.
      if (requestMethod == "POST" && getRequestVersion(buffer, 0, endOfRequest) >= 11) {
        byte[] dateHeader = HttpDateFormat.getDateHeader();
        byte[] postResponse = new byte[POST_RESPONSE.length + dateHeader.length + 2];
        System.arraycopy(POST_RESPONSE, 0, postResponse, 0, POST_RESPONSE.length);
        System.arraycopy(dateHeader, 0, postResponse, POST_RESPONSE.length, dateHeader.length);
        postResponse[postResponse.length - 2] = '\r';
        postResponse[postResponse.length - 1] = '\n';
        getClientOut().write(postResponse);
        getClientOut().flush();
      }
      
      ByteString contentLengthString = getRequestHeader(buffer, 0, endOfRequest, CONTENTLENGTH_HEADER);
      ByteString requestEncoding = getRequestHeader(buffer, 0, endOfRequest, TRANSFERENCODING_HEADER);

      // Only Content-Length bodies are forwarded, so any Transfer-Encoding or a negative length is
      // refused with a 400 reply.
      if (requestEncoding != null ||
          (contentLengthString != null && contentLengthString.getInt() < 0)) {
	getClientOut().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
        getClientOut().close();
	return false;
      }

      // The backend is chosen only for the first request on a connection, from the session and
      // client address; later requests reuse the same socket.
      if (serverSocket == null) {
	sessionID = StreamReader.getSessionFromRequest(buffer, 0, length);
	Socket serverSocket = loadBalancer.getServerSideSocket(null, clientSocket.getInetAddress(), sessionID, this);
	this.serverSocket = serverSocket;
      }
      
      OutputStream out = getServerOut();

      out.write(buffer, 0, endOfRequest);
	
      int pos = endOfRequest;
	
      if (contentLengthString != null) {
	int contentLength = contentLengthString.getInt();
	  
	if (contentLength > 0) {
	  // Example: a length of 100 with 30 bytes buffered writes those 30, refills from offset 0,
	  // and stops once 70 more are written; pos then marks the first byte of any next request.
	  for (int read = 0; read < contentLength; ) {
	    int lengthInBuffer = length - pos;
	      
	    if (lengthInBuffer >= contentLength - read) {
	      out.write(buffer, pos, contentLength - read);
	      pos += contentLength - read;
	      read += contentLength - read;
	    }
	    else {
	      out.write(buffer, pos, lengthInBuffer);
	      read += lengthInBuffer;
	      pos = 0;
		
	      length = in.read(buffer, 0, buffer.length);
	      if (length < 0)
		throw new IOException("Premature client post end");
	    }
	  }
	}
      }
	
      if (pos == 0 || pos >= length) {
	length = 0;
	pos = 0;
      }
      else {
	// Bytes past the body belong to a following request and are moved to the front for the next
	// readClient call.
	System.arraycopy(buffer, pos, buffer, 0, length - pos);
	length = length - pos;
	pos = 0;
      }
	
      out.flush();
	
      return true;
    } finally {
      clientBuffer = buffer; // In case it was resized.
      clientBufferLength = length;
    }
  }

  /**
   * Closes the client streams and the backend socket and marks the connection closed; run does its
   * own cleanup and does not call this.
   */
  public void close()
  {
    try {
      getClientIn().close();
      getClientOut().close();
    } catch (IOException ioEx) {
    }
    
    try {
      if (serverSocket != null)
	serverSocket.close();
    } catch (IOException ioEx) {
    }

    closed = true;
  }
  
  /**
   * GET, POST, PUT and DELETE are matched by prefix and returned as literals so callers can
   * compare with ==; anything else becomes a new string up to the first space or line break.
   */
  public static String getRequestMethod(byte[] data, int start, int end)
  {
    int pos;

    if (end > start + 6) {
      if (data[start] == 'G' &&
	  data[start + 1] == 'E' &&
	  data[start + 2] == 'T')
	return "GET";
      else if (data[start] == 'P' &&
	       data[start + 1] == 'O' &&
	       data[start + 2] == 'S' &&
	       data[start + 3] == 'T')
	return "POST";
      else if (data[start] == 'P' &&
	       data[start + 1] == 'U' &&
	       data[start + 2] == 'T')
	return "PUT";
      else if (data[start] == 'D' &&
	       data[start + 1] == 'E' &&
	       data[start + 2] == 'L' &&
	       data[start + 3] == 'E' &&
	       data[start + 4] == 'T' &&
	       data[start + 5] == 'E')
	return "DELETE";
    }
    
    for (pos = start; pos < end; pos++) {
      if (data[pos] == ' ' || data[pos] == '\r' || data[pos] == '\n')
	break;
    }

    return new String(data, start, pos - start);
  }  

  /**
   * Scans for a CRLF followed by the name, so the first line never matches; the value skips
   * leading spaces and runs to the next CR, so "Content-Length: 42" gives "42", and
   * rewriteHeadersToClose indexes data by the value's offset.
   */
  public static ByteString getRequestHeader(byte[] data, int pos, int end, ByteString name)
  {
    byte firstChar = name.data[name.offset];
    
    for (;;) {
      if (pos >= end)
	break;
      
      if (data[pos++] == '\r' && pos < end - 3 && data[pos++] == '\n' &&
	  equalsIgnoreCase(firstChar, data[pos])) {
	int stringPos;
	for (stringPos = 0; stringPos < name.length && pos < end; stringPos++) {
	  if (! equalsIgnoreCase(name.data[name.offset + stringPos], data[pos++]))
	    break;
	}
	
	if (stringPos == name.length) {
	  while (pos < end && data[pos] == ' ')
	    pos++;
	  int startPos = pos;
	  
	  while (pos < end && data[pos] != '\r')
	    pos++;
	  
	  return new ByteString(data, startPos, pos - startPos);
	}
      }
    }

    return null;
  }
  
  /**
   * True when, after skipping two bytes if not first, at least one hex digit is followed by two
   * more bytes within end; "1a\r\n" with end 4 passes, "1a\r" does not, and those two bytes are
   * not checked.
   */
  public static boolean isDigitAndLineFeed(byte[] data, int pos, int end, boolean first)
  {
    if (! first) {
      pos += 2;
      if (pos >= end)
	return false;
    }

    boolean containedSum = false;

    for (;;) {
      if (pos >= end)
	return false;
      
      if (data[pos] >= '0' && data[pos] <= '9')
	;
      else if (data[pos] >= 'a' && data[pos] <= 'f')
	;
      else if (data[pos] >= 'A' && data[pos] <= 'F')
	;  
      else
	break;
      
      containedSum = true;
      pos++;
    }
    
    pos += 2;

    return containedSum && pos <= end;
  }

  /**
   * Skips the first 9 bytes, the length of "HTTP/1.1 ", and reads decimal digits, so "HTTP/1.1 204
   * No Content" gives 204.
   */
  public static int getResponseStatus(byte[] data, int pos, int end)
  {
    pos += 9;
    int result = 0;

    while (data[pos] >= '0' && data[pos] <= '9') {
      result *= 10;
      result += data[pos] - '0';

      pos++;
    }

    return result;
  }
  
  /**
   * Writes "Close" over the value, shifts the rest of the data left by the size difference and
   * returns the new end.
   */
  public static int rewriteHeadersToClose(byte[] data, int start, int end, ByteString originalHeader)
  {
    if (originalHeader == null)
      return end;
    
    System.arraycopy(CLOSE.data, CLOSE.offset, data, originalHeader.offset, CLOSE.length);
    
    int diff = originalHeader.length - CLOSE.length;
    
    System.arraycopy(data, originalHeader.offset + originalHeader.length,
		     data, originalHeader.offset + CLOSE.length,
		     end - (originalHeader.offset + originalHeader.length));
    
    end = end - diff;
    
    return end;
  }

  public static boolean hasBody(String method, int code)
  {
    return ! ("HEAD".equals(method) ||
	      code == 304 ||
	      code == 204 ||
	      (code >= 100 && code < 200));
  }

  /**
   * Reads the digits three and one bytes before the end of the first line, so "GET / HTTP/1.1\r\n"
   * gives 11; a line shorter than three bytes counts as 10.
   */
  public static int getRequestVersion(byte[] buffer, int start, int end)
  {
    int pos;

    for (pos = start; pos < end; pos++) {
      if (buffer[pos] == '\r' || buffer[pos] == '\n')
	break;
    }

    if (pos < start + 3)
      return 10;

    return (buffer[pos - 3] - '0') * 10 + (buffer[pos - 1] - '0');
  }
  
  /**
   * Not symmetric: a must match exactly or be the lowercase form of an uppercase b, so ('c', 'C')
   * is true but ('C', 'c') is false.
   */
  public static boolean equalsIgnoreCase(byte a, byte b)
  {
    return a == b || (b >= 'A' && b <= 'Z' && a == b + 'a' - 'A');
  }
}
