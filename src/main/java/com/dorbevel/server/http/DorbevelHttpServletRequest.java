/*
 * Implements the servlet request for a server connection. init reads the request line and headers
 * from the socket stream into one reusable byte array and rewrites the request target in place: it
 * percent-decodes the path, removes dot segments and repeated slashes, and splits off the query
 * and a ';' session segment. It also lower-cases header names, replaces each line end with the
 * next line's length prefix, and then picks the virtual site. Header, cookie, parameter, locale
 * and user accessors scan that array on demand and cache what they derive in fields. Parameters
 * combine the query string with a form-encoded POST body, and getInputStream and getReader exclude
 * each other. Sessions come from the application's built-in store (found by cookie, URL segment or
 * SSL session) or from an external session manager. preset must supply the socket before init,
 * setResponse must run before session work, and reset clears per-request state so the object can
 * serve the next request.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.ChunkedInputStream;
import com.dorbevel.io.IOUtils;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.Base64Utils;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DorbevelHttpServletRequest implements HttpServletRequest, AddressContainer {
    /**
     * Created on the first call to getCertificate and then shared by every request object, because
     * the field is static.
     */
    private static CertificateFactory certificateFactory;
    private static final int STATE_PROTOCOL = 0;
    private static final int STATE_HOST = 1;
    private static final int STATE_DONE = 2;
    /**
     * Boxed 200 that getAttribute("response.status") returns when the response status is 0 or 200,
     * so the common case allocates nothing.
     */
    private static final Integer INTEGER_200 = new Integer(200);
    /**
     * Interim response line that init sends when a POST arrives with protocol version 1.1 or
     * higher and sendPostContinue agrees. It is followed by HEADER_SERVER, a date header and an
     * empty line.
     */
    public static final byte[] POST_RESPONSE = "HTTP/1.1 100 Continue\r\n".getBytes();
    public static final byte[] HEADER_SERVER;
    /**
     * Lookup keys are lower case and end with the colon because init lower-cases every header name
     * in place and the scanners compare the key byte by byte from the start of each line.
     * Including the colon means "range:" does not match a "content-range:" line, and "host:"
     * cannot match a longer name that begins with "host".
     */
    static final byte[] ETAG_HEADER = "etag:".getBytes();
    static final byte[] IF_MODIFIED_SINCE_HEADER = "if-modified-since:".getBytes();
    static final byte[] IF_MATCH_HEADER = "if-match:".getBytes();
    static final byte[] IF_NONE_MATCH_HEADER = "if-none-match:".getBytes();
    static final byte[] IF_UNMODIFIED_SINCE_HEADER = "if-unmodified-since:".getBytes();
    static final byte[] IF_RANGE_HEADER = "if-range:".getBytes();
    static final byte[] CONTENT_TYPE_HEADER = "content-type:".getBytes();
    static final byte[] CONTENT_LENGTH_HEADER = "content-length:".getBytes();
    static final byte[] COOKIE_HEADER = "cookie:".getBytes();
    static final byte[] HOST_HEADER = "host:".getBytes();
    static final byte[] AUTHORIZATION_HEADER = "authorization:".getBytes();
    static final byte[] CONTENT_ENCODING_HEADER = "content-encoding:".getBytes();
    static final byte[] ACCEPT_CHARSET_HEADER = "accept-charset:".getBytes();
    static final byte[] ACCEPT_LANGUAGE_HEADER = "accept-language:".getBytes();
    static final byte[] CONTENT_RANGE_HEADER = "content-range:".getBytes();
    static final byte[] RANGE_HEADER = "range:".getBytes();
    static final byte[] REFERER_HEADER = "referer:".getBytes();
    static final byte[] ACCEPT_ENCODING_HEADER = "accept-encoding:".getBytes();
    static final byte[] TRANSFER_ENCODING_HEADER = "transfer-encoding:".getBytes();
    /**
     * States of the request-target scanner in init: path bytes, the query after '?', and the
     * path-parameter segment after ';' that can carry the session id.
     */
    private static final int READING_URI = 0;
    private static final int READING_QUERY = 1;
    private static final int READING_SESSION = 2;
    public static final boolean ENFORCE_MINIMUM_ID_LENGTH = true;
    private static ByteString CHUNKED;
    /**
     * Values of inputFetchStatus, where 0 means the body has not been requested yet. Once one of
     * these is set, the other accessor (getInputStream or getReader) throws IllegalStateException.
     */
    public static final byte INPUT_INPUTSTREAM = 1;
    public static final byte INPUT_READER = 2;
    private static final byte[] SESSION_ID = "jsessionid".getBytes();
    /**
     * getRequestedSessionIdBytes matches this cookie name case-sensitively: it finds a 'J' and
     * then compares the remaining bytes.
     */
    private static final byte[] SESSION_ID_UPPERCASE = "JSESSIONID".getBytes();
    /**
     * Chosen in init from the site array and consulted for the secure flag, the posing port, the
     * host and the user lookups. reset leaves it in place.
     */
    HttpSite site;
    HttpApplication application;
    /**
     * Set by preset before init. init reads its local address to choose a site, and the SSL,
     * session and certificate code casts it to SSLSocket on secure sites.
     */
    Socket socket;
    /**
     * Raw connection stream saved by init; the body streams read from it after the bytes that were
     * buffered along with the headers.
     */
    InputStream in;
    DorbevelServletInputStream servletIn;
    BufferedReader servletInReader;
    /**
     * Holds the request line, the rewritten length-prefixed header block and any body bytes read
     * along with the headers. init replaces it with a doubled copy when the headers do not fit.
     * reset does not shrink it, so a grown array is reused for later requests on the same object.
     */
    byte[] input = new byte[8192];
    /**
     * Offset of the first header's two-byte length prefix, which sits where the request line's CR
     * LF used to be. Every header scanner starts here and follows the prefixes until it reaches a
     * zero length.
     */
    int headerLineLength;
    /**
     * Request-line end computed from the write cursor rather than the read cursor. It differs from
     * headerLineLength when init shortened the request target in place, and getHeadersFormatted
     * uses that difference.
     */
    int headerLineRealLength;
    /**
     * Offset where the request line begins, after any empty lines skipped before it.
     */
    int headerStartPos;
    /**
     * Cached Content-Length, where 0 also means "not parsed yet". A real length of 0 is therefore
     * read from the headers again on each call.
     */
    int contentLength;
    String contentType;
    /**
     * Host name without its port. init sets it from an absolute request URI, or getHostnameHeader
     * sets it lazily from the Host header. The absolute-URI value wins because getHostnameHeader
     * only reads the header while this is null.
     */
    ByteString hostHeader;
    /**
     * Header overrides set through "header."-prefixed attributes, keyed by the upper-cased name. A
     * value identical to the "<reset-header>" literal, compared by reference, marks a header as
     * removed.
     */
    HashMap dynamicHeaders;
    byte inputFetchStatus;
    ByteString includeRequestURI;
    HttpApplication originalApplication;
    ByteString includeQueryString;
    ByteString includeServletPath;
    ByteString includeServletName;
    private Cookie[] cookies;
    String method;
    /**
     * init fills this object's data, offset and length to point into input instead of allocating.
     * localize may swap in a new ByteString, so reset restores defaultRequestURI so that the next
     * init writes into the object owned by this request.
     */
    ByteString requestURI = new ByteString();
    ByteString defaultRequestURI = this.requestURI;
    /**
     * Kept as raw bytes, escapes included. getQueryString decodes it with the request charset, and
     * parseParameters hands the byte range to the application's query parser.
     */
    ByteString queryString;
    ByteString firstQueryString;
    ByteString servletPath;
    ByteString pathInfo;
    ByteString includePathInfo;
    String servletName;
    ByteString authType;
    ByteString jvmRoute;
    HashMap attributes;
    /**
     * Each value is either a String or, for repeated names, a String[]; getParameter and
     * getParameterValues handle both shapes. null means not parsed yet or nothing to parse, so the
     * accessors call parseParameters again.
     */
    Map parameters;
    /**
     * Unmodifiable view over parameters built by getParameterMap. parseParameters clears it so the
     * next call wraps the new map.
     */
    Map immutableParameters;
    Map includeParameters;
    User remoteUser;
    public boolean requestedSessionFromCookie;
    boolean requestedSessionFromURL;
    private boolean requestedSessionIdValid;
    /**
     * Used only when the application has no sessionManager; otherwise externalSession holds the
     * manager's session.
     */
    DorbevelHttpSession session;
    HttpSession externalSession;
    public Servlet currentPostFilterServlet;
    public FileRequestDispatcher currentPostFilterFile;
    public boolean currentFilePostFilterInclude;
    /**
     * Stack of reusable DorbevelFilterChain links; filterChainCacheCount is the number of live
     * entries. getFilter pops links to build a chain and pushes them back.
     */
    public int filterChainCacheCount;
    public DorbevelFilterChain[] filterChainCache;
    DorbevelHttpServletResponse response;
    /**
     * Range [inputStartPos, inputEndPos) of body bytes that init read together with the headers.
     * parsePostData and createServletInputStream consume it by advancing inputStartPos.
     */
    int inputStartPos;
    int inputEndPos;
    /**
     * Bounds of the ';' path-parameter segment: the start is just after the ';' and the end is
     * exclusive. A start of 0 means no segment was seen.
     */
    int sessionIDStart;
    int sessionIDEnd;
    protected Locale locale;
    protected String characterEncoding;
    /**
     * When readPostedData is false, parseParameters ignores the body (see the ...WithoutPostedData
     * helpers). isPostedDataProcessed turns true once parsePostData has consumed the body, so
     * parseParameters does not try to read it again.
     */
    protected boolean readPostedData = true;
    private boolean isPostedDataProcessed = false;
    /**
     * While true, getRequestURI prefixes the application's root to the stored path.
     */
    boolean inApplicationContext = true;
    protected long startParseToken;
    protected long stopParseToken;
    protected boolean AJPRequest;
    private static final String HTTP_SECURE_SCHEME_KEY = "oc4j.secure.scheme";
    private static final String HTTP_SCHEME = "http";
    /**
     * Read once in the static initializer from the system property named by
     * HTTP_SECURE_SCHEME_KEY, defaulting to "https". getScheme returns it for secure sites.
     */
    private static final String HTTP_SECURE_SCHEME;
    /**
     * Created on first use by getDateHeader(byte[]) and kept with the request object.
     * SimpleDateFormat is not thread-safe, which is why the array belongs to an instance rather
     * than the class.
     */
    protected SimpleDateFormat[] formats;
    
    /**
     * getSession uses this response to set the session cookie prefix and value, and getAttribute
     * reads its status and length, so it must be set before those calls.
     */
    public void setResponse(DorbevelHttpServletResponse response) {
        this.response = response;
    }
    
    /**
     * Validates the name by decoding a one-byte array with it, so an unknown charset throws
     * UnsupportedEncodingException before any field changes. Cached parameters are dropped only
     * when the encoding actually changes, from null to a name or from one name to another. The
     * next parameter access then re-parses the query and body bytes with the new charset.
     */
    @Override
    public void setCharacterEncoding(String characterEncoding) throws UnsupportedEncodingException {
        final byte[] buffer = new byte[1];
        buffer[0] = 97;
        new String(buffer, characterEncoding);
        if (this.characterEncoding == null) {
            if (characterEncoding != null) {
                this.parameters = null;
            }
        }
        else if (characterEncoding == null || !this.characterEncoding.equals(characterEncoding)) {
            this.parameters = null;
        }
        this.characterEncoding = characterEncoding;
    }
    
    /**
     * Must run before init, because init's site selection and many accessors read the socket's
     * addresses.
     */
    public void preset(final Socket socket) {
        this.socket = socket;
    }
    
    /**
     * Clears per-request state so the object can be reused. The input array, socket, site,
     * response, filter chain cache and date formats are kept.
     */
    public void reset() {
        // Restores the object owned by this request, since localize may have replaced requestURI
        // and init writes into requestURI's fields rather than allocating.
        if (this.requestURI != this.defaultRequestURI) {
            this.requestURI = this.defaultRequestURI;
        }
        this.dynamicHeaders = null;
        this.characterEncoding = null;
        this.sessionIDStart = 0;
        this.sessionIDEnd = 0;
        this.servletIn = null;
        this.servletInReader = null;
        this.headerLineLength = 0;
        this.headerLineRealLength = 0;
        this.headerStartPos = 0;
        this.contentLength = 0;
        this.contentType = null;
        this.hostHeader = null;
        this.inputFetchStatus = 0;
        this.application = null;
        this.includeRequestURI = null;
        this.originalApplication = null;
        this.includeQueryString = null;
        this.includeServletPath = null;
        this.includeServletName = null;
        this.cookies = null;
        this.method = null;
        this.queryString = null;
        this.firstQueryString = null;
        this.servletPath = null;
        this.pathInfo = null;
        this.includePathInfo = null;
        this.servletName = null;
        this.attributes = null;
        this.parameters = null;
        this.remoteUser = null;
        this.authType = null;
        this.jvmRoute = null;
        this.requestedSessionFromCookie = false;
        this.requestedSessionFromURL = false;
        this.requestedSessionIdValid = false;
        this.session = null;
        this.externalSession = null;
        this.inputStartPos = 0;
        this.inputEndPos = 0;
        this.locale = null;
        this.readPostedData = true;
        this.isPostedDataProcessed = false;
    }
    
    /**
     * Reads into input from bytesRead onward, never past max, until the byte at bytePos is
     * present, and returns the new fill count. Example: with bytesRead 10 and bytePos 12 it keeps
     * reading until at least 13 bytes are buffered. End of stream returns -1, or throws a 400 when
     * throwIfEnd is set; callers set it once they are inside the request line.
     */
    private static int readChunk(final InputStream in, final byte[] input, int bytesRead, final int bytePos, final int max, final boolean throwIfEnd) throws IOException, HttpException {
        while (bytesRead <= bytePos) {
            int readThisTurn = in.read(input, bytesRead, max - bytesRead);
            if (readThisTurn <= 0) {
                if (readThisTurn < 0) {
                    if (throwIfEnd) {
                        throw new HttpException(400, "Corrupt request, not properly terminated");
                    }
                    return -1;
                }
                else if (bytesRead >= max) {
                    throw new HttpException(400, "Too long request header");
                }
            }
            bytesRead += readThisTurn;
        }
        return bytesRead;
    }

    /**
     * Parses the request line and the headers. Each header line is prefixed in place with its
     * two-byte length; a zero length marks the end of the headers.
     */
    boolean init(final InputStream in, final OutputStream out, final HttpSite[] sites, int oldInputStartPos, int oldInputEndPos, final boolean returnFalseIfNotBuffer) throws HttpIOException, HttpException {
        // Breaking out of headerParsed is the only way to reach site selection and return true.
        // Every other exit either returns false, meaning no complete request is available (end of
        // stream, an IOException, or more data needed while returnFalseIfNotBuffer is set), or
        // throws HttpException carrying the status to send.
        headerParsed: {
            try {
                byte[] input = this.input;
                // Tracks which part of the request target the scanner is in; it starts in the
                // path.
                int reading = READING_URI;
                try {
                    int readThisTurn;
                    // Bytes already buffered between the given old positions are moved to the
                    // front and parsed before anything new is read. Example: an old range of 300
                    // to 420 copies 120 bytes to offset 0.
                    if (oldInputStartPos < oldInputEndPos) {
                        readThisTurn = oldInputEndPos - oldInputStartPos;
                        if (oldInputStartPos != 0) {
                            System.arraycopy(input, oldInputStartPos, input, 0, readThisTurn);
                        }
                    }
                    else {
                        // In buffer-only mode the method does not block on the stream. With
                        // nothing buffered it reports false at once, and every later point that
                        // needs more data does the same.
                        if (returnFalseIfNotBuffer) {
                            return false;
                        }
                        // The first read takes at most 2048 bytes; later reads through readChunk
                        // are capped at 4096 while in the request line.
                        readThisTurn = in.read(input, 0, 2048);
                    }
                    if (readThisTurn < 0) {
                        return false;
                    }
                    // When the first site's server has a requestWriter, the first chunk is echoed
                    // to it as text decoded with the platform default charset.
                    if (sites[0].server.requestWriter != null) {
                        sites[0].server.requestWriter.println(new String(input, 0, readThisTurn));
                    }
                    int bytesRead = readThisTurn;
                    this.in = in;
                    // Three cursors are used: bytePos reads, pos writes the rewritten request
                    // target, and lineLengthPos marks where the current header's two-byte length
                    // prefix will be stored.
                    int lineLengthPos = 0;
                    int pos = 0;
                    int bytePos = 0;
                    // Guard used throughout: if the byte at bytePos is not buffered yet, either
                    // give up (buffer-only mode) or read more, and treat end of stream as no
                    // request.
                    if (bytesRead <= bytePos && (returnFalseIfNotBuffer || (bytesRead = readChunk(in, input, bytesRead, bytePos, 4096, false)) < 0)) {
                        return false;
                    }
                    do {
                        // 13 is CR. Leading CR LF pairs before the request line are stepped over
                        // two bytes at a time.
                        if (input[bytePos] != 13) {
                            do {
                                if (bytesRead > bytePos) {
                                    this.input = input;
                                    this.headerStartPos = bytePos;
                                    methodDone: {
                                        // Fast path for "GET " by its byte values ('G','E','T','
                                        // '), which leaves bytePos on the first byte of the
                                        // request target.
                                        if (input[bytePos] == 71 && input[bytePos + 1] == 69 && input[bytePos + 2] == 84 && input[bytePos + 3] == 32) {
                                            this.method = "GET";
                                            bytePos += 4;
                                        }
                                        else if (input[bytePos] == 80 && input[bytePos + 1] == 85 && input[bytePos + 2] == 84) {
                                            this.method = "PUT";
                                            bytePos += 4;
                                        }
                                        else {
                                            // Any other method is copied byte by byte into chars
                                            // until a space; the 32-byte array bounds the name
                                            // length.
                                            if (input[bytePos] != 80 || input[bytePos + 1] != 79 || input[bytePos + 2] != 83 || input[bytePos + 3] != 84) {
                                                final byte[] chars = new byte[32];
                                                int methodPos = 0;
                                                do {
                                                    if (input[bytePos + methodPos] == 32) {
                                                        bytePos += methodPos + 1;
                                                        // Decoded as ISO-8859-1 so that each byte maps to
                                                        // one char.
                                                        this.method = newISOString(chars, 0, methodPos);
                                                        // known methods are replaced by their literals so they can be compared by identity
                                                        if (this.method.equals("DELETE")) {
                                                            this.method = "DELETE";
                                                            break methodDone;
                                                        }
                                                        if (this.method.equals("HEAD")) {
                                                            this.method = "HEAD";
                                                            break methodDone;
                                                        }
                                                        if (this.method.equals("OPTIONS")) {
                                                            this.method = "OPTIONS";
                                                            break methodDone;
                                                        }
                                                        if (this.method.equals("TRACE")) {
                                                            this.method = "TRACE";
                                                            break methodDone;
                                                        }
                                                        if (this.method.equals("GET")) {
                                                            this.method = "GET";
                                                            break methodDone;
                                                        }
                                                        if (this.method.equals("POST")) {
                                                            this.method = "POST";
                                                            break methodDone;
                                                        }
                                                        if (this.method.equals("PUT")) {
                                                            this.method = "PUT";
                                                        }
                                                        break methodDone;
                                                    }
                                                    chars[methodPos] = input[bytePos + methodPos];
                                                    if (methodPos++ == 32) {
                                                        throw new HttpException(400, "Request method too long");
                                                    }
                                                } while (bytesRead > bytePos + methodPos || !returnFalseIfNotBuffer && (bytesRead = readChunk(in, input, bytesRead, bytePos + methodPos, 4096, false)) >= 0);
                                                return false;
                                            }
                                            // "POST" is matched by its four letters, and five
                                            // bytes skip the name and the separator.
                                            this.method = "POST";
                                            bytePos += 5;
                                        }
                                    }
                                    if (bytesRead <= bytePos && (returnFalseIfNotBuffer || (bytesRead = readChunk(in, input, bytesRead, bytePos, 4096, false)) < 0)) {
                                        return false;
                                    }
                                    // From here pos is the write cursor for the request target.
                                    // Escapes are decoded, and dot segments and repeated slashes
                                    // are removed, by copying bytes back over the same array, so
                                    // pos stays at or behind bytePos and the path shrinks in
                                    // place.
                                    pos = bytePos;
                                    int startPos = bytePos;
                                    if (input[bytePos++] != 47) {
                                        // absolute URI: skip the scheme and take the host part as host header
                                        ++pos;
                                        if (bytesRead <= bytePos && (returnFalseIfNotBuffer || (bytesRead = readChunk(in, input, bytesRead, bytePos, 4096, false)) < 0)) {
                                            return false;
                                        }
                                        int state = STATE_PROTOCOL;
                                        int hostStart = 0;
                                        while (input[bytePos] != 32) {
                                            final byte currentChar = input[bytePos];
                                            input[pos] = currentChar;
                                            switch (currentChar) {
                                                case 58:
                                                    if (state == STATE_PROTOCOL) {
                                                        state = STATE_HOST;
                                                        hostStart = pos + 3;
                                                        ++bytePos;
                                                        if (input[bytePos] != 47) {
                                                            throw new HttpException(400, "Illegal URL");
                                                        }
                                                        ++pos;
                                                        ++bytePos;
                                                        if (input[bytePos] != 47) {
                                                            throw new HttpException(400, "Illegal URL");
                                                        }
                                                        ++pos;
                                                        break;
                                                    }
                                                case 47: {
                                                    if (state != STATE_HOST) {
                                                        throw new HttpException(400, "Illegal URL");
                                                    }
                                                    ByteString hostString = new ByteString(input, hostStart, pos - hostStart);
                                                    // A port after the host name is cut off, the same as
                                                    // getHostnameHeader does for a Host header.
                                                    if (hostString.indexOf(':') >= 0) {
                                                        hostString = hostString.substring(0, hostString.indexOf(':'));
                                                    }
                                                    this.hostHeader = hostString;
                                                    state = STATE_DONE;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            if (state == STATE_DONE) {
                                                break;
                                            }
                                            ++pos;
                                            if (bytesRead <= ++bytePos && (returnFalseIfNotBuffer || (bytesRead = readChunk(in, input, bytesRead, bytePos, 4096, false)) < 0)) {
                                                return false;
                                            }
                                        }
                                        // Reaching the separating space before a '/' closed the
                                        // host means the target had no path, which is rejected.
                                        if (state != STATE_DONE) {
                                            throw new HttpException(400, "Illegal URL");
                                        }
                                        // The path starts at the '/' that ended the host; bytePos
                                        // steps past it so the main loop sees the next byte.
                                        pos = bytePos;
                                        startPos = bytePos;
                                        ++bytePos;
                                    }
                                    ++pos;
                                    // From here throwIfEnd is true, so end of stream inside the
                                    // request line becomes a 400 instead of a silent false.
                                    if (bytesRead <= bytePos && (returnFalseIfNotBuffer || (bytesRead = readChunk(in, input, bytesRead, bytePos, 4096, true)) < 0)) {
                                        return false;
                                    }
                                    // Set when the request line ends without a protocol version;
                                    // it changes how many bytes are skipped after the target.
                                    boolean zeroDotNineRequest = false;
                                    do {
                                        int i;
                                        // A space ends the request target, and whichever part was
                                        // open is stored. For the session segment, sessionIDStart
                                        // skips the ';' itself.
                                        if (input[bytePos] == 32) {
                                            switch (reading) {
                                                case READING_URI: {
                                                    this.requestURI.data = input;
                                                    this.requestURI.offset = startPos;
                                                    this.requestURI.length = pos - startPos;
                                                    break;
                                                }
                                                case READING_QUERY: {
                                                    this.queryString = (this.firstQueryString = new ByteString(input, startPos, pos - startPos));
                                                    break;
                                                }
                                                case READING_SESSION: {
                                                    this.sessionIDStart = startPos + 1;
                                                    this.sessionIDEnd = pos;
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                            // Dot segments at the very end of the path have no
                                            // following '/' to trigger the in-loop handling, so
                                            // they are resolved here. "/a/." becomes "/a/",
                                            // "/a/b/.." becomes "/a/", "/a/.." becomes "/", and
                                            // "/.." is rejected with 400.
                                            if (this.requestURI.length > 1) {
                                                int index = this.requestURI.offset + this.requestURI.length - 1;
                                                if (this.requestURI.data[index] == 46 && --index >= 0) {
                                                    if (this.requestURI.data[index] == 47) {
                                                        --this.requestURI.length;
                                                    }
                                                    else if (this.requestURI.data[index] == 46 && --index >= 0 && this.requestURI.data[index] == 47) {
                                                        if (index == this.requestURI.offset) {
                                                            throw new HttpException(400, "Invalid path");
                                                        }
                                                        for (--index; index >= this.requestURI.offset && this.requestURI.data[index] != 47; --index) {}
                                                        if (index > this.requestURI.offset) {
                                                            this.requestURI.length = index - this.requestURI.offset + 1;
                                                        }
                                                        else {
                                                            this.requestURI.length = 1;
                                                        }
                                                    }
                                                }
                                            }
                                            // For a versioned request the 9 bytes " HTTP/1.x" are
                                            // skipped, leaving bytePos on the request line's CR.
                                            // That CR LF pair is reused as the first header's
                                            // two-byte length prefix, which is why
                                            // headerLineLength equals this position.
                                            if (!zeroDotNineRequest) {
                                                bytePos += 9;
                                                this.headerLineRealLength = pos + 9;
                                            }
                                            else {
                                                bytePos += 2;
                                                this.headerLineRealLength = pos + 2;
                                            }
                                            this.headerLineLength = bytePos;
                                            lineLengthPos = bytePos;
                                            bytePos += 2;
                                            // True while scanning a header name, so only the name
                                            // is lower-cased and the value keeps its case.
                                            boolean beforeColon = true;
                                            while (true) {
                                                if (bytesRead <= bytePos) {
                                                    // More header bytes are needed. A nearly full buffer
                                                    // doubles until the count exceeds the first site's
                                                    // requestMaxSize (413), and end of stream here is a
                                                    // 400.
                                                    for (; bytesRead <= bytePos; bytesRead += readThisTurn) {
                                                        if (bytesRead >= input.length - 1) {
                                                            if (bytesRead > sites[0].requestMaxSize) {
                                                                throw new HttpException(413, null);
                                                            }
                                                            final byte[] smallInput = input;
                                                            input = this.input = new byte[smallInput.length * 2];
                                                            System.arraycopy(smallInput, 0, input, 0, smallInput.length);
                                                        }
                                                        if (returnFalseIfNotBuffer) {
                                                            return false;
                                                        }
                                                        readThisTurn = in.read(input, bytesRead, input.length - 1 - bytesRead);
                                                        if (readThisTurn < 0) {
                                                            throw new HttpException(400, "Not properly terminated");
                                                        }
                                                    }
                                                }
                                                i = input[bytePos];
                                                if (beforeColon) {
                                                    // header names are lower-cased in place
                                                    if (i >= 65 && i <= 90) {
                                                        input[bytePos] -= -32;
                                                    }
                                                    else if (i == 58) {
                                                        beforeColon = false;
                                                    }
                                                }
                                                // For a bare LF line end, the rest of the buffer
                                                // shifts right by one byte so the line end takes two
                                                // bytes like CR LF, and the byte is then handled as
                                                // CR. Two bytes are needed because each line end is
                                                // overwritten by the next line's length prefix.
                                                if (i == 10) {
                                                    ++bytesRead;
                                                    if (bytesRead >= input.length - 1) {
                                                        if (bytesRead > sites[0].requestMaxSize) {
                                                            throw new HttpException(413, null);
                                                        }
                                                        final byte[] smallInput = input;
                                                        input = this.input = new byte[smallInput.length * 2];
                                                        System.arraycopy(smallInput, 0, input, 0, smallInput.length);
                                                    }
                                                    System.arraycopy(input, bytePos, input, bytePos + 1, bytesRead - bytePos);
                                                    i = 13;
                                                }
                                                // CR ends a header line. If nothing was scanned
                                                // since the prefix, the line is empty and the header
                                                // block is complete: the prefix gets length 0, and
                                                // bytePos moves past CR LF to the first body byte.
                                                if (i == 13) {
                                                    if (bytePos == lineLengthPos + 2) {
                                                        input[lineLengthPos] = 0;
                                                        input[lineLengthPos + 1] = 0;
                                                        bytePos += 2;
                                                        // The LF of the final empty line may not be buffered
                                                        // yet. It is read, with the whole array as the
                                                        // limit, before the body position is recorded.
                                                        if (bytePos > bytesRead) {
                                                            if (returnFalseIfNotBuffer) {
                                                                return false;
                                                            }
                                                            bytesRead = readChunk(in, input, bytesRead, bytePos - 1, input.length, true);
                                                            if (bytesRead < 0) {
                                                                return false;
                                                            }
                                                        }
                                                        // The protocol digits sit 3 and 1 bytes before
                                                        // headerLineLength, and major*10 + minor >= 11 means
                                                        // HTTP/1.1 or later. The identity comparison with
                                                        // "POST" works because method was set from literals
                                                        // above.
                                                        if (this.method == "POST" && (input[this.headerLineLength - 3] - 48) * 10 + (input[this.headerLineLength - 1] - 48) >= 11 && this.sendPostContinue()) {
                                                            final byte[] dateHeader = HttpDateFormat.getDateHeader();
                                                            final byte[] responseData = new byte[DorbevelHttpServletRequest.POST_RESPONSE.length + DorbevelHttpServletRequest.HEADER_SERVER.length + dateHeader.length + 2];
                                                            int responsePos = 0;
                                                            System.arraycopy(DorbevelHttpServletRequest.POST_RESPONSE, 0, responseData, 0, DorbevelHttpServletRequest.POST_RESPONSE.length);
                                                            responsePos += DorbevelHttpServletRequest.POST_RESPONSE.length;
                                                            System.arraycopy(DorbevelHttpServletRequest.HEADER_SERVER, 0, responseData, responsePos, DorbevelHttpServletRequest.HEADER_SERVER.length);
                                                            responsePos += DorbevelHttpServletRequest.HEADER_SERVER.length;
                                                            System.arraycopy(dateHeader, 0, responseData, responsePos, dateHeader.length);
                                                            responsePos += dateHeader.length;
                                                            responseData[responsePos++] = 13;
                                                            responseData[responsePos++] = 10;
                                                            out.write(responseData);
                                                            out.flush();
                                                        }
                                                        // Everything after the empty line that was already
                                                        // read is body data, kept for parsePostData and
                                                        // createServletInputStream.
                                                        this.inputStartPos = bytePos;
                                                        this.inputEndPos = bytesRead;
                                                        break headerParsed;
                                                    }
                                                    // A non-empty line is closed by storing its length,
                                                    // measured from its own prefix to the CR, low byte
                                                    // first in the prefix; the CR becomes the next
                                                    // line's prefix. Example: "host: a" is 7 bytes, so
                                                    // the prefix stores 9 (2 prefix bytes plus 7), and
                                                    // the extra increment skips the LF.
                                                    beforeColon = true;
                                                    input[lineLengthPos] = (byte)(bytePos - lineLengthPos);
                                                    input[lineLengthPos + 1] = (byte)((bytePos - lineLengthPos) / 256);
                                                    lineLengthPos = bytePos;
                                                    ++bytePos;
                                                }
                                                ++bytePos;
                                                // Running past the array end doubles a small buffer,
                                                // while a buffer already larger than 8096 bytes is
                                                // rejected with 413.
                                                if (bytePos >= input.length) {
                                                    if (input.length > 8096) {
                                                        throw new HttpException(413, null);
                                                    }
                                                    final byte[] oldArray = input;
                                                    input = this.input = new byte[oldArray.length * 2];
                                                    System.arraycopy(oldArray, 0, input, 0, oldArray.length);
                                                }
                                            }
                                        }
                                        // The current byte is copied to the write position first;
                                        // the cases below may overwrite it or move pos back.
                                        byte currentChar = input[bytePos];
                                        input[pos] = currentChar;
                                        switch (currentChar) {
                                            // A bare LF in the request line shifts the buffer
                                            // right by one to make room for a two-byte line end,
                                            // then is handled like CR.
                                            case 10:
                                                System.arraycopy(input, bytePos, input, bytePos + 1, bytesRead - bytePos);
                                                ++bytesRead;
                                            case 13: {
                                                // line ends without protocol version: treat it as an HTTP/0.9 request
                                                input[bytePos] = 32;
                                                --bytePos;
                                                --pos;
                                                zeroDotNineRequest = true;
                                                break;
                                            }
                                            // Escapes are decoded only in the path; the query and
                                            // session segments keep them for later parsers. The
                                            // two hex digits form one byte written at pos, so
                                            // "%41" gives 4*16 + 1 = 65, 'A'. Lower- and
                                            // upper-case hex digits are both accepted.
                                            case 37:
                                                if (reading != READING_URI) {
                                                    break;
                                                }
                                                if (bytesRead <= ++bytePos && (returnFalseIfNotBuffer || (bytesRead = readChunk(in, input, bytesRead, bytePos, 4096, true)) < 0)) {
                                                    return false;
                                                }
                                                i = input[bytePos++];
                                                if (i != 117) {
                                                    int highBits;
                                                    if (i >= 48 && i <= 57) {
                                                        highBits = (i - 48) * 16;
                                                    }
                                                    else if (i >= 97 && i <= 102) {
                                                        highBits = (i + 10 - 97) * 16;
                                                    }
                                                    else {
                                                        highBits = (i + 10 - 65) * 16;
                                                    }
                                                    if (bytesRead <= bytePos && (returnFalseIfNotBuffer || (bytesRead = readChunk(in, input, bytesRead, bytePos, 4096, true)) < 0)) {
                                                        return false;
                                                    }
                                                    i = input[bytePos];
                                                    if (i >= 48 && i <= 57) {
                                                        input[pos] = (byte)(highBits + (i - 48));
                                                    }
                                                    else if (i >= 97 && i <= 102) {
                                                        input[pos] = (byte)(highBits + (i + 10 - 97));
                                                    }
                                                    else {
                                                        input[pos] = (byte)(highBits + (i + 10 - 65));
                                                    }
                                                }
                                                // A decoded NUL byte in the path is rejected.
                                                if (input[pos] == 0 && reading == READING_URI) {
                                                    throw new HttpException(400, "Invalid path");
                                                }
                                                currentChar = input[pos];
                                                break;
                                            // In the path a '/' collapses "//" to one slash, drops
                                            // "/./", and for "/../" moves pos back to the slash
                                            // before the previous segment. So "/a//b" gives
                                            // "/a/b", "/a/./b" gives "/a/b", "/x/a/../b" gives
                                            // "/x/b", and "/a/../b" gives "/b". A ".." right after
                                            // the first slash, as in "/../x", is rejected.
                                            case 47:
                                                if (reading == READING_URI) {
                                                    if (pos > startPos && input[pos - 1] == 47) {
                                                        --pos;
                                                        break;
                                                    }
                                                    if (pos > startPos + 1 && input[pos - 1] == 46 && input[pos - 2] == 47) {
                                                        pos -= 2;
                                                        break;
                                                    }
                                                    if (pos > startPos + 2 && input[pos - 1] == 46 && input[pos - 2] == 46 && input[pos - 3] == 47) {
                                                        int prevSegmentStart = pos - 4;
                                                        if (prevSegmentStart <= startPos) {
                                                            throw new HttpException(400, "Invalid path");
                                                        }
                                                        while (prevSegmentStart >= startPos && input[prevSegmentStart] != 47) {
                                                            --prevSegmentStart;
                                                        }
                                                        if (prevSegmentStart > startPos) {
                                                            pos = prevSegmentStart;
                                                            break;
                                                        }
                                                        pos = startPos;
                                                    }
                                                }
                                                break;
                                            // A ';' outside the query closes the path and opens
                                            // the session segment. startPos is the ';' position,
                                            // and sessionIDStart later adds 1 to skip it.
                                            case 59:
                                                if (reading == READING_QUERY) {
                                                    break;
                                                }
                                                if (reading == READING_URI) {
                                                    this.requestURI.data = input;
                                                    this.requestURI.offset = startPos;
                                                    this.requestURI.length = pos - startPos;
                                                }
                                                reading = READING_SESSION;
                                                startPos = pos;
                                                break;
                                            // A '?' closes the path or the session segment and
                                            // starts the query after it. Later '?' bytes stay
                                            // inside the query, since in that state only the state
                                            // is reassigned.
                                            case 63:
                                                if (reading == READING_URI) {
                                                    this.requestURI.data = input;
                                                    this.requestURI.offset = startPos;
                                                    this.requestURI.length = pos - startPos;
                                                    startPos = pos + 1;
                                                }
                                                else if (reading == READING_SESSION) {
                                                    this.sessionIDStart = startPos + 1;
                                                    this.sessionIDEnd = pos;
                                                    startPos = pos + 1;
                                                }
                                                reading = READING_QUERY;
                                                break;
                                            // A backslash in the path is rejected.
                                            case 92:
                                                if (reading == READING_URI) {
                                                    throw new HttpException(400, "Invalid path");
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        ++pos;
                                    } while (bytesRead > ++bytePos || !returnFalseIfNotBuffer && (bytesRead = readChunk(in, input, bytesRead, bytePos, 4096, true)) >= 0);
                                    return false;
                                }
                            } while (!returnFalseIfNotBuffer && (bytesRead = readChunk(in, input, bytesRead, bytePos + 6, 4096, false)) >= 0);
                            return false;
                        }
                        // skip leading empty lines
                        bytePos += 2;
                    } while (bytesRead > bytePos || !returnFalseIfNotBuffer && (bytesRead = readChunk(in, input, bytesRead, bytePos, 4096, false)) >= 0);
                    return false;
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                    throw new HttpException(413, null);
                }
            }
            catch (IOException e) {
                return false;
            }
        }
        // With several sites, the first one in array order is chosen whose host-name list, if it
        // has one, contains the Host name ignoring case, and whose particularAddress, if set,
        // equals the socket's local address. Sites with host-name lists are skipped when the
        // request carries no Host. If nothing matches, site is not assigned here.
        ByteString localHostHeader = null;
        if (sites.length > 1) {
            int x = 0;
            while (x < sites.length) {
                if (sites[x].hostNameHeader != null) {
                    if (localHostHeader == null) {
                        localHostHeader = this.getHostnameHeader();
                        if (localHostHeader == null) {
                            ++x;
                            continue;
                        }
                    }
                    boolean containedName = false;
                    for (int y = 0; y < sites[x].hostNameHeader.length; ++y) {
                        if (sites[x].hostNameHeader[y].equalsIgnoreCase(localHostHeader)) {
                            containedName = true;
                            break;
                        }
                    }
                    if (!containedName) {
                        ++x;
                        continue;
                    }
                }
                if (sites[x].particularAddress != null && !sites[x].particularAddress.equals(this.socket.getLocalAddress())) {
                    ++x;
                    continue;
                }
                this.site = sites[x];
                break;
            }
        }
        else {
            // A single site is taken without any host or address check.
            this.site = sites[0];
        }
        return true;
    }
    
    /**
     * ISO-8859-1 maps each byte to the char of the same value, so header bytes come through
     * unchanged. The platform-default fallback runs only if that charset is reported as
     * unsupported.
     */
    private String newISOString(final byte[] bytes, final int offset, final int len) {
        try {
            return new String(bytes, offset, len, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException ex) {
            if (HttpRequestHandler.DEBUG_HTTP_ERRORS) {
                System.out.println("Encoding Warning:");
                ex.printStackTrace();
            }
            return new String(bytes, offset, len);
        }
    }
    
    /**
     * Overrides from dynamicHeaders come first, keyed by the upper-cased name, and the reset
     * marker hides the header. Otherwise the name is converted to the buffer's key form, lower
     * case plus ':', so "Content-Type" becomes "content-type:". Each char is cast to a byte for
     * the comparison.
     */
    @Override
    public String getHeader(final String name) {
        if (this.dynamicHeaders != null) {
            final String value = (String)this.dynamicHeaders.get(name.toUpperCase());
            if (value != null) {
                if (value == "<reset-header>") {
                    return null;
                }
                return value;
            }
        }
        final int stringLength = name.length();
        final byte[] byteArray = new byte[stringLength + 1];
        for (int i = 0; i < stringLength; ++i) {
            byteArray[i] = (byte)name.charAt(i);
            if (byteArray[i] >= 65 && byteArray[i] <= 90) {
                byteArray[i] -= -32;
            }
        }
        byteArray[stringLength] = 58;
        return this.getHeader(byteArray);
    }
    
    /**
     * Unlike getHeader(String), this reads only the parsed header bytes, not the dynamicHeaders
     * overrides.
     */
    @Override
    public Enumeration getHeaders(final String name) {
        final int stringLength = name.length();
        final byte[] byteArray = new byte[stringLength + 1];
        for (int i = 0; i < stringLength; ++i) {
            byteArray[i] = (byte)name.charAt(i);
            if (byteArray[i] >= 65 && byteArray[i] <= 90) {
                byteArray[i] -= -32;
            }
        }
        byteArray[stringLength] = 58;
        return this.getHeaders(byteArray);
    }
    
    /**
     * Uses the same key conversion; see getDateHeader(byte[]) for parsing and the -1 result.
     */
    @Override
    public long getDateHeader(final String name) {
        final int stringLength = name.length();
        final byte[] byteArray = new byte[stringLength + 1];
        for (int i = 0; i < stringLength; ++i) {
            byteArray[i] = (byte)name.charAt(i);
            if (byteArray[i] >= 65 && byteArray[i] <= 90) {
                byteArray[i] -= -32;
            }
        }
        byteArray[stringLength] = 58;
        return this.getDateHeader(byteArray);
    }
    
    /**
     * Walks every header line from headerLineLength, following the length prefixes to the
     * zero-length terminator, and collects the value of each line whose name matches, in request
     * order. name must be in key form, lower case with ':'. An out-of-range index ends the walk
     * and returns what was collected.
     */
    public Enumeration getHeaders(final byte[] name) {
        List values = null;
        try {
            int lineStart = this.headerLineLength;
            int pos = lineStart + 2;
            final int stringLength = name.length;
            final byte[] input = this.input;
            while (true) {
                // The length prefix is decoded as the low byte plus 256 times the high byte, the
                // same order init writes.
                final int lineLength = ((char)input[lineStart] & 0xFF) + input[lineStart + 1] * 256;
                if (lineLength == 0) {
                    if (values == null) {
                        return Collections.enumeration(Collections.EMPTY_SET);
                    }
                    return Collections.enumeration(values);
                }
                nextLine: {
                    // Only lines longer than the key can hold it. The name bytes start two bytes
                    // after lineStart, past the prefix.
                    if (lineLength > stringLength) {
                        do {
                            if (input[pos] != name[pos - lineStart - 2]) {
                                break nextLine;
                            }
                            ++pos;
                        } while (pos - lineStart - 2 != stringLength);
                        if (values == null) {
                            values = new ArrayList();
                        }
                        int i;
                        // One optional space after the colon is skipped; otherwise pos steps back
                        // so the value starts right after the colon. The value is the rest of the
                        // line: for "host: a", with stored length 9, it is the single byte "a".
                        if (input[pos] == 32) {
                            i = pos + 1;
                        }
                        else {
                            --pos;
                            i = pos + 1;
                        }
                        final int start = i;
                        final int length = lineStart + lineLength - pos - 1;
                        values.add(this.newISOString(input, start, length));
                    }
                }
                lineStart += lineLength;
                pos = lineStart + 2;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            if (values == null) {
                return Collections.enumeration(Collections.EMPTY_SET);
            }
            return Collections.enumeration(values);
        }
    }
    
    /**
     * Returns the first matching line only, or null when absent; matching is the same as in
     * getHeaders(byte[]).
     */
    public String getHeader(final byte[] name) {
        try {
            int lineStart = this.headerLineLength;
            int pos = lineStart + 2;
            final int stringLength = name.length;
            final byte[] input = this.input;
            while (true) {
                final int lineLength = ((char)input[lineStart] & 0xFF) + input[lineStart + 1] * 256;
                if (lineLength == 0) {
                    break;
                }
                nextLine: {
                    if (lineLength > stringLength) {
                        do {
                            if (input[pos] != name[pos - lineStart - 2]) {
                                break nextLine;
                            }
                            ++pos;
                        } while (pos - lineStart - 2 != stringLength);
                        int i;
                        if (input[pos] == 32) {
                            i = pos + 1;
                        }
                        else {
                            --pos;
                            i = pos + 1;
                        }
                        return this.newISOString(input, i, lineStart + lineLength - pos - 1);
                    }
                }
                lineStart += lineLength;
                pos = lineStart + 2;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return null;
    }
    
    /**
     * Same search as getHeader(byte[]), but the value comes back as a ByteString over the input
     * array's bytes instead of a decoded String. The Host, Cookie, Transfer-Encoding and
     * Accept-Encoding lookups use it.
     */
    public ByteString getByteHeader(final byte[] name) {
        try {
            int lineStart = this.headerLineLength;
            int pos = lineStart + 2;
            final int stringLength = name.length;
            final byte[] input = this.input;
            while (true) {
                final int lineLength = ((char)input[lineStart] & 0xFF) + input[lineStart + 1] * 256;
                if (lineLength == 0) {
                    break;
                }
                nextLine: {
                    if (lineLength > stringLength) {
                        do {
                            if (input[pos] != name[pos - lineStart - 2]) {
                                break nextLine;
                            }
                            ++pos;
                        } while (pos - lineStart - 2 != stringLength);
                        int i;
                        if (input[pos] == 32) {
                            i = pos + 1;
                        }
                        else {
                            --pos;
                            i = pos + 1;
                        }
                        return new ByteString(input, i, lineStart + lineLength - pos - 1);
                    }
                }
                lineStart += lineLength;
                pos = lineStart + 2;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return null;
    }
    
    /**
     * Packs a locale as two language chars in the low 16 bits and two country chars in the high 16
     * bits, the same form as the locales cache key. Example: "en-US" gives 101*256 + 110 +
     * 85*16777216 + 83*65536 = 1431528814. The authenticated user's locale wins when the
     * application enables it. Otherwise only the first tag of the first Accept-Language line is
     * read, with '-' or '_' before the country. -1 means none was found.
     */
    public int getLocaleID() {
        if (this.application.retrieveLocaleFromUser) {
            this.getUserPrincipalInternal();
            if (this.remoteUser != null) {
                final Locale locale = this.remoteUser.getLocale();
                if (locale != null) {
                    // The user's locale is also cached in the locale field as a side effect.
                    this.locale = locale;
                    final String language = locale.getLanguage();
                    final String country = locale.getCountry();
                    int response = 0;
                    if (language != null) {
                        response = language.charAt(0) * 256 + language.charAt(1);
                    }
                    if (country != null && country.length() > 1) {
                        response += country.charAt(0) * 16777216 + country.charAt(1) * 65536;
                    }
                    return response;
                }
            }
        }
        try {
            int lineStart = this.headerLineLength;
            int pos = lineStart + 2;
            final byte[] input = this.input;
            while (true) {
                final int lineLength = ((char)input[lineStart] & 0xFF) + input[lineStart + 1] * 256;
                if (lineLength == 0) {
                    break;
                }
                nextLine: {
                    if (lineLength > DorbevelHttpServletRequest.ACCEPT_LANGUAGE_HEADER.length) {
                        do {
                            if (input[pos] != DorbevelHttpServletRequest.ACCEPT_LANGUAGE_HEADER[pos - lineStart - 2]) {
                                break nextLine;
                            }
                            ++pos;
                        } while (pos - lineStart - 2 != DorbevelHttpServletRequest.ACCEPT_LANGUAGE_HEADER.length);
                        // Leading spaces are skipped while at least four bytes of the line remain.
                        while (input[pos] == 32 && lineLength - (pos - lineStart - 2) >= 4) {
                            ++pos;
                        }
                        if (lineLength - (pos - lineStart - 2) >= 4) {
                            // A '-' or '_' at offset 2 with more bytes after it means a
                            // language-country tag; otherwise only the two language letters are
                            // used.
                            if (lineLength - (pos - lineStart - 2) > 4 && (input[pos + 2] == 45 || input[pos + 2] == 95)) {
                                return input[pos] * 256 + input[pos + 1] + input[pos + 3] * 16777216 + input[pos + 4] * 65536;
                            }
                            if (lineLength - (pos - lineStart - 2) >= 4) {
                                return input[pos] * 256 + input[pos + 1];
                            }
                        }
                    }
                }
                lineStart += lineLength;
                pos = lineStart + 2;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
        return -1;
    }
    
    /**
     * An absent header gives -1. A present value is tried against the three patterns from
     * initHttpDateFormats in order, and the first that parses gives milliseconds since the epoch.
     * If none parses, IllegalArgumentException is thrown.
     */
    public long getDateHeader(final byte[] name) {
        try {
            int lineStart = this.headerLineLength;
            int pos = lineStart + 2;
            final int stringLength = name.length;
            final byte[] input = this.input;
            String value = null;
            while (true) {
                final int lineLength = ((char)input[lineStart] & 0xFF) + input[lineStart + 1] * 256;
                if (lineLength == 0) {
                    return -1L;
                }
                nextLine: {
                    if (lineLength > stringLength) {
                        do {
                            if (input[pos] != name[pos - lineStart - 2]) {
                                break nextLine;
                            }
                            ++pos;
                        } while (pos - lineStart - 2 != stringLength);
                        int i;
                        if (input[pos] == 32) {
                            i = pos + 1;
                        }
                        else {
                            --pos;
                            i = pos + 1;
                        }
                        // Decoded with the platform default charset, unlike the other header
                        // accessors.
                        value = new String(input, i, lineStart + lineLength - pos - 1);
                        if (this.formats == null) {
                            this.initHttpDateFormats();
                        }
                        int formatIndex = 0;
                        while (formatIndex < this.formats.length) {
                            try {
                                return this.formats[formatIndex].parse(value).getTime();
                            }
                            catch (ParseException ex) {
                                ++formatIndex;
                            }
                        }
                        throw new IllegalArgumentException(new StringBuffer().append("Invalid date format: ").append(value).toString());
                    }
                }
                lineStart += lineLength;
                pos = lineStart + 2;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return -1L;
        }
    }
    
    /**
     * Decides whether a resource last modified at lastModified must be sent, from the first
     * If-Modified-Since or If-Unmodified-Since line found. With If-Modified-Since it returns true
     * only when the header date is earlier, and with If-Unmodified-Since only when it is later.
     * Both sides are cut to whole seconds because HTTP dates carry none: lastModified 1000500 and
     * a header of 1000000 ms both give 1000, so If-Modified-Since yields false. No header, or an
     * unparsable date, yields true.
     */
    public boolean isNeeded(final long lastModified) {
        try {
            int lineStart = this.headerLineLength;
            // pos starts five bytes into the line, past the prefix and "if-". The key is compared
            // from its fourth byte, because the "if-" bytes are tested directly in the condition
            // below.
            int pos = lineStart + 5;
            final byte[] input = this.input;
            while (true) {
                final int lineLength = ((char)input[lineStart] & 0xFF) + input[lineStart + 1] * 256;
                nextLine: {
                    if (lineLength > 4 && input[pos - 3] == 105 && input[pos - 2] == 102 && input[pos - 1] == 45) {
                        do {
                            // A mismatch against "if-modified-since:" rewinds to the same offset
                            // and tries "if-unmodified-since:"; failing both moves on to the next
                            // line.
                            if (input[pos] != DorbevelHttpServletRequest.IF_MODIFIED_SINCE_HEADER[pos - lineStart - 2]) {
                                pos = lineStart + 5;
                                do {
                                    if (input[pos] != DorbevelHttpServletRequest.IF_UNMODIFIED_SINCE_HEADER[pos - lineStart - 2]) {
                                        break nextLine;
                                    }
                                    ++pos;
                                } while (pos - lineStart - 2 != DorbevelHttpServletRequest.IF_UNMODIFIED_SINCE_HEADER.length);
                                try {
                                    int i;
                                    if (input[pos] == 32) {
                                        i = pos + 1;
                                    }
                                    else {
                                        --pos;
                                        i = pos + 1;
                                    }
                                    return HttpDateFormat.parse(input, i, lineStart + lineLength - pos - 1).getTime() / 1000L > lastModified / 1000L;
                                }
                                catch (ParseException ex) {
                                    return true;
                                }
                            }
                            ++pos;
                        } while (pos - lineStart - 2 != DorbevelHttpServletRequest.IF_MODIFIED_SINCE_HEADER.length);
                        try {
                            int i;
                            if (input[pos] == 32) {
                                i = pos + 1;
                            }
                            else {
                                --pos;
                                i = pos + 1;
                            }
                            return HttpDateFormat.parse(input, i, lineStart + lineLength - pos - 1).getTime() / 1000L < lastModified / 1000L;
                        }
                        catch (ParseException ex2) {
                            return true;
                        }
                    }
                }
                // The terminator is checked after the match attempt because its zero length
                // already fails the length test there.
                if (lineLength == 0) {
                    break;
                }
                lineStart += lineLength;
                pos = lineStart + 5;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return true;
        }
        return true;
    }
    
    /**
     * The view is built once and reused until parseParameters clears it, and an empty map from
     * ObjectUtils stands in when there are no parameters. An IOException while reading the body
     * becomes IllegalStateException, since the servlet method cannot throw it.
     */
    @Override
    public Map getParameterMap() {
        try {
            if (this.parameters == null || this.immutableParameters == null) {
                if (this.parameters == null) {
                    this.parseParameters();
                }
                if (this.immutableParameters == null) {
                    if (this.parameters == null) {
                        this.immutableParameters = ObjectUtils.getEmptyMap();
                    }
                    else {
                        this.immutableParameters = Collections.unmodifiableMap(this.parameters);
                    }
                }
            }
            return this.immutableParameters;
        }
        catch (IOException e) {
            throw new IllegalStateException(new StringBuffer().append("IOException: ").append(e.getMessage()).toString());
        }
    }
    
    /**
     * Unlike the other scanners, this matches a whole header line. The line length without its
     * prefix must equal the length of name; the first byte must match exactly and the rest
     * ignoring ASCII case. containsKeepAlive passes the response class's keep-alive line. The
     * terminator's stored 0 becomes -2 here and ends the search with false.
     */
    public boolean containsHeader(final byte[] name) {
        try {
            int lineStart = this.headerLineLength + 2;
            int pos = 0;
            final int stringLength = name.length;
            final byte[] input = this.input;
            int lineLength = this.headerLineLength;
            try {
                while (true) {
                    lineLength = ((char)input[lineStart - 2] & 0xFF) + input[lineStart - 1] * 256 - 2;
                    if (lineLength < 0) {
                        return false;
                    }
                    nextLine: {
                        if (lineLength == stringLength && input[pos + lineStart] == name[pos]) {
                            if (++pos == stringLength) {
                                return true;
                            }
                            do {
                                if (input[pos + lineStart] != name[pos]) {
                                    byte lineChar = input[pos + lineStart];
                                    if (lineChar >= 65 && lineChar <= 90) {
                                        lineChar += 32;
                                    }
                                    byte nameChar = name[pos];
                                    if (nameChar >= 65 && nameChar <= 90) {
                                        nameChar += 32;
                                    }
                                    if (lineChar != nameChar) {
                                        break nextLine;
                                    }
                                }
                            } while (++pos != stringLength);
                            return true;
                        }
                    }
                    lineStart += lineLength + 2;
                    pos = 0;
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }
    
    /**
     * Secure sites report the configured secure scheme, others "http".
     */
    @Override
    public String getScheme() {
        return this.isSecure() ? DorbevelHttpServletRequest.HTTP_SECURE_SCHEME : "http";
    }
    
    /**
     * The port the site presents itself as, which getRequestURL also uses, rather than the
     * socket's local port.
     */
    @Override
    public int getServerPort() {
        return this.site.posingAsPort;
    }
    
    /**
     * Parses every Cookie line once and caches the result; returns null when there is no Cookie
     * header. '$'-prefixed attributes before the first cookie of a line become defaults for later
     * cookies on that line; after a cookie they apply to the latest cookie. Example: $Version=1;
     * a=x; $Path=/p; b="y" gives cookie a with version 1 and path /p, and cookie b with value y
     * and version 1. A trailing name without '=' gets an empty value.
     */
    @Override
    public Cookie[] getCookies() {
        if (this.cookies == null) {
            final Enumeration cookieHeaders = this.getHeaders(DorbevelHttpServletRequest.COOKIE_HEADER);
            if (!cookieHeaders.hasMoreElements()) {
                return null;
            }
            String cookieHeader = null;
            int nr = 0;
            // Cookies are collected in a 30-slot array that doubles when full. nr carries over
            // between Cookie lines, so all lines end up in one array.
            Cookie[] collectCookies = new Cookie[30];
            while (cookieHeaders.hasMoreElements()) {
                cookieHeader = (String)cookieHeaders.nextElement();
                try {
                    int oldPos = 0;
                    int pos = 0;
                    final int headerLength = cookieHeader.length();
                    Cookie cookie = null;
                    boolean defaultSecure = false;
                    String defaultComment = null;
                    int defaultMaxAge = 0;
                    String defaultDomain = null;
                    String defaultPath = null;
                    int defaultVersion = 0;
                    while (pos < headerLength) {
                        String cookieValue = null;
                        char currentChar;
                        // Separating ';' and spaces are skipped. The name then runs to a space,
                        // '=', '"' or ';'.
                        for (currentChar = cookieHeader.charAt(pos); currentChar == ';' || currentChar == ' '; currentChar = cookieHeader.charAt(pos)) {
                            ++pos;
                        }
                        oldPos = pos;
                        while (currentChar != ' ' && currentChar != '=' && currentChar != '\"' && currentChar != ';' && pos < headerLength - 1) {
                            currentChar = cookieHeader.charAt(++pos);
                        }
                        String cookieName;
                        // A name that reaches the last character of the line has no value and ends
                        // the line.
                        if (pos == headerLength - 1) {
                            cookieName = cookieHeader.substring(oldPos, headerLength);
                            cookieValue = "";
                            pos = headerLength;
                        }
                        else {
                            cookieName = cookieHeader.substring(oldPos, pos);
                            if (currentChar == ';') {
                                cookieValue = "";
                            }
                            oldPos = ++pos;
                            currentChar = cookieHeader.charAt(pos);
                        }
                        if (cookieName.equalsIgnoreCase("$Secure")) {
                            if (cookie != null) {
                                cookie.setSecure(true);
                            }
                            else {
                                defaultSecure = true;
                            }
                        }
                        else {
                            if (cookieValue == null) {
                                // Quoted values run to the closing quote, after which trailing
                                // quotes and ';' are skipped. Unquoted values run to the next ';'.
                                if (currentChar == '\"') {
                                    do {
                                        ++pos;
                                    } while (cookieHeader.charAt(pos) != '\"');
                                    cookieValue = cookieHeader.substring(oldPos + 1, pos);
                                    ++pos;
                                    while (pos < headerLength && (cookieHeader.charAt(pos) == '\"' || cookieHeader.charAt(pos) == ';')) {
                                        ++pos;
                                    }
                                }
                                else {
                                    while (++pos < headerLength && cookieHeader.charAt(pos) != ';') {}
                                    cookieValue = cookieHeader.substring(oldPos, pos);
                                }
                            }
                            if (cookieName.charAt(0) == '$') {
                                if (cookieName.equalsIgnoreCase("$Comment")) {
                                    if (cookie != null) {
                                        cookie.setComment(cookieValue);
                                    }
                                    else {
                                        defaultComment = cookieValue;
                                    }
                                }
                                else if (cookieName.equalsIgnoreCase("$Max-Age")) {
                                    // A non-numeric $Max-Age or $Version throws
                                    // NumberFormatException, which ends parsing of that line
                                    // through the catch below.
                                    if (cookie != null) {
                                        cookie.setMaxAge(Integer.parseInt(cookieValue));
                                    }
                                    else {
                                        defaultMaxAge = Integer.parseInt(cookieValue);
                                    }
                                }
                                else if (cookieName.equalsIgnoreCase("$Domain")) {
                                    if (cookie != null) {
                                        cookie.setDomain(cookieValue);
                                    }
                                    else {
                                        defaultDomain = cookieValue;
                                    }
                                }
                                else if (cookieName.equalsIgnoreCase("$Path")) {
                                    if (cookie != null) {
                                        cookie.setPath(cookieValue);
                                    }
                                    else {
                                        defaultPath = cookieValue;
                                    }
                                }
                                else if (cookieName.equalsIgnoreCase("$Version")) {
                                    if (cookie != null) {
                                        cookie.setVersion(Integer.parseInt(cookieValue));
                                    }
                                    else {
                                        defaultVersion = Integer.parseInt(cookieValue);
                                    }
                                }
                            }
                            else {
                                cookie = new Cookie(cookieName, cookieValue);
                                if (nr >= collectCookies.length) {
                                    final Cookie[] newCookies = new Cookie[collectCookies.length * 2];
                                    System.arraycopy(collectCookies, 0, newCookies, 0, nr);
                                    collectCookies = newCookies;
                                }
                                collectCookies[nr++] = cookie;
                                if (defaultSecure) {
                                    cookie.setSecure(true);
                                }
                                if (defaultComment != null) {
                                    cookie.setComment(defaultComment);
                                }
                                if (defaultMaxAge != 0) {
                                    cookie.setMaxAge(defaultMaxAge);
                                }
                                if (defaultDomain != null) {
                                    cookie.setDomain(defaultDomain);
                                }
                                if (defaultPath != null) {
                                    cookie.setPath(defaultPath);
                                }
                                // A default version of 0 is not applied, and the next pair is
                                // parsed.
                                if (defaultVersion == 0) {
                                    continue;
                                }
                                cookie.setVersion(defaultVersion);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    this.cookies = new Cookie[nr];
                    System.arraycopy(collectCookies, 0, this.cookies, 0, nr);
                    continue;
                }
                finally {
                    // The cached array is rebuilt after each line so it holds exactly nr cookies.
                    this.cookies = new Cookie[nr];
                    System.arraycopy(collectCookies, 0, this.cookies, 0, nr);
                }
            }
        }
        return this.cookies;
    }
    
    /**
     * During an include or forward, the original application's root is used as the prefix. Spaces
     * and bytes below 16 are percent-encoded with lower-case hex. Because Java bytes are signed,
     * every byte of 0x80 and above also counts as below 16, so a byte 0xC3 becomes "%c3" and a
     * space "%20". The new buffer is sized for the worst case of three output bytes per input
     * byte.
     */
    @Override
    public String getRequestURI() {
        HttpApplication app = this.originalApplication;
        if (app == null) {
            app = this.application;
        }
        ByteString uri;
        if (app.root != null && this.inApplicationContext) {
            uri = app.root.concat(this.requestURI);
        }
        else {
            uri = this.requestURI;
        }
        final int start = uri.offset;
        final int end = uri.offset + uri.length;
        final byte[] data = uri.data;
        boolean needsEncoding = false;
        for (int i = start; i < end; ++i) {
            final byte b = data[i];
            if (b == 32 || b < 16) {
                needsEncoding = true;
                break;
            }
        }
        if (needsEncoding) {
            final ByteString newURI = new ByteString(uri.length * 3);
            int newURIPos = 0;
            for (int i = start; i < end; ++i) {
                if (data[i] < 16 || data[i] == 32) {
                    final int higher = ((char)data[i] & 0xF0) >> 4;
                    final int lower = data[i] & 0xF;
                    newURI.data[newURIPos++] = 37;
                    if (higher >= 10) {
                        newURI.data[newURIPos++] = (byte)(higher - 10 + 97);
                    }
                    else {
                        newURI.data[newURIPos++] = (byte)(higher + 48);
                    }
                    if (lower >= 10) {
                        newURI.data[newURIPos++] = (byte)(lower - 10 + 97);
                    }
                    else {
                        newURI.data[newURIPos++] = (byte)(lower + 48);
                    }
                }
                else {
                    newURI.data[newURIPos++] = data[i];
                }
            }
            newURI.length = newURIPos;
            uri = newURI;
        }
        return uri.toString();
    }
    
    /**
     * Returns the request held by the current thread's HTTP handler in ThreadState.
     */
    public static DorbevelHttpServletRequest getOriginalRequest() {
        final ThreadState state = ThreadState.getCurrentState();
        return state.applicationThread.httpHandler.request;
    }
    
    /**
     * Without a mapped servlet path, a file being served after filters supplies its request URI;
     * otherwise the result is null.
     */
    @Override
    public String getServletPath() {
        if (this.servletPath == null) {
            if (this.currentPostFilterFile != null) {
                return this.currentPostFilterFile.requestURI.toString();
            }
            return null;
        }
        else {
            return this.servletPath.toString();
        }
    }
    
    public String getIncludeServletPath() {
        if (this.includeServletPath == null) {
            return null;
        }
        return this.includeServletPath.toString();
    }
    
    /**
     * Decoded with the request's character encoding; if that charset is unknown, the platform
     * default is used.
     */
    @Override
    public String getPathInfo() {
        try {
            if (this.pathInfo != null) {
                return this.pathInfo.toString(this.getInternalCharacterEncoding());
            }
            return null;
        }
        catch (IOException e) {
            return this.pathInfo.toString();
        }
    }
    
    /**
     * Maps the path info to a file-system path through the application.
     */
    @Override
    public String getPathTranslated() {
        if (this.pathInfo == null) {
            return null;
        }
        return this.application.getRealPath(this.pathInfo.toString());
    }
    
    /**
     * The raw query bytes are decoded with the request charset on each call, falling back to the
     * platform default for an unknown charset.
     */
    @Override
    public String getQueryString() {
        if (this.queryString != null) {
            try {
                return this.queryString.toString(this.getInternalCharacterEncoding());
            }
            catch (UnsupportedEncodingException e) {
                return this.queryString.toString();
            }
        }
        return null;
    }
    
    /**
     * getUserPrincipalInternal falls back to the server's anonymous user, so anonymous access is
     * reported here as null.
     */
    @Override
    public String getRemoteUser() {
        final Principal user = this.getUserPrincipalInternal();
        if (user == null) {
            throw new InternalError("getUserPrincipalInternal() returned null");
        }
        final ApplicationServer appServer = this.site.server.getApplicationServer();
        final User anonUser = appServer.getAnonymousUser();
        if (anonUser.equals(user)) {
            return null;
        }
        return user.getName();
    }
    
    /**
     * A missing or non-numeric Content-Length gives -1. Surrounding whitespace is handled by a
     * second parse of the trimmed value: "42 " fails the first parse and caches 42 on the second.
     */
    @Override
    public int getContentLength() {
        if (this.contentLength != 0) {
            return this.contentLength;
        }
        final String contentLengthHeader = this.getHeader(DorbevelHttpServletRequest.CONTENT_LENGTH_HEADER);
        if (contentLengthHeader == null) {
            return -1;
        }
        try {
            return this.contentLength = Integer.parseInt(contentLengthHeader);
        }
        catch (NumberFormatException e) {
            try {
                return this.contentLength = Integer.parseInt(contentLengthHeader.trim());
            }
            catch (NumberFormatException e2) {
                return -1;
            }
        }
    }
    
    /**
     * Cached after the first lookup; it reads the parsed header only, not dynamicHeaders
     * overrides.
     */
    @Override
    public String getContentType() {
        if (this.contentType != null) {
            return this.contentType;
        }
        return this.contentType = this.getHeader(DorbevelHttpServletRequest.CONTENT_TYPE_HEADER);
    }
    
    /**
     * Takes the text after the last space in the bytes before headerLineLength, which is the
     * protocol token of the request line.
     */
    @Override
    public String getProtocol() {
        final String firstLine = this.newISOString(this.input, 1, this.headerLineLength - 1);
        return firstLine.substring(firstLine.lastIndexOf(32) + 1, firstLine.length());
    }
    
    /**
     * A single String value is wrapped in a one-element array, while a stored array is returned as
     * it is, so callers receive the parameter map's own array.
     */
    @Override
    public String[] getParameterValues(final String name) {
        try {
            if (this.parameters == null) {
                this.parseParameters();
            }
            if (this.parameters == null) {
                return null;
            }
            final Object value = this.parameters.get(name);
            if (value == null) {
                return null;
            }
            if (value.getClass().isArray()) {
                return (String[])value;
            }
            final String[] array = new String[1];
            array[0] = (String)value;
            return array;
        }
        catch (IOException e) {
            throw new IllegalStateException(new StringBuffer().append("IOException: ").append(e.getMessage()).toString());
        }
    }
    
    /**
     * Uses the host name from the request (absolute URI or Host header, port removed), then the
     * site's configured host, then the host name of the socket's local address.
     */
    @Override
    public String getServerName() {
        if (this.getHostnameHeader() != null) {
            return this.hostHeader.toString();
        }
        final String host = this.site.getHost();
        if (host != null) {
            return host;
        }
        return this.socket.getLocalAddress().getHostName();
    }
    
    @Override
    public Enumeration getParameterNames() {
        try {
            if (this.parameters == null) {
                this.parseParameters();
            }
            if (this.parameters == null) {
                return Collections.enumeration(Collections.EMPTY_LIST);
            }
            return Collections.enumeration(this.parameters.keySet());
        }
        catch (IOException e) {
            throw new IllegalStateException(new StringBuffer().append("IOException: ").append(e.getMessage()).toString());
        }
    }
    
    /**
     * Both come from the socket's peer address; no forwarding headers are consulted.
     */
    @Override
    public String getRemoteAddr() {
        return this.socket.getInetAddress().getHostAddress();
    }
    
    @Override
    public String getRemoteHost() {
        return this.socket.getInetAddress().getHostName();
    }
    
    public String getRealPath(final String path) {
        return this.application.getRealPath(path);
    }
    
    /**
     * The stream is created once and returned on every later call; asking for it after getReader
     * throws IllegalStateException.
     */
    @Override
    public ServletInputStream getInputStream() {
        if (this.inputFetchStatus != 0 && this.inputFetchStatus != INPUT_INPUTSTREAM) {
            throw new IllegalStateException("Reader already requested");
        }
        if (this.servletIn != null) {
            return this.servletIn;
        }
        this.createServletInputStream();
        this.inputFetchStatus = INPUT_INPUTSTREAM;
        return this.servletIn;
    }
    
    /**
     * For "Transfer-Encoding: chunked" (the whole value compared ignoring case, so "gzip, chunked"
     * does not count), body bytes already buffered are placed in front of the connection stream
     * and marked consumed. The result is wrapped in a chunk decoder with no length limit (-1).
     * Otherwise the stream over the connection gets the Content-Length, or 0 when it is unknown.
     */
    private void createServletInputStream() {
        final ByteString transferEncoding = this.getByteHeader(DorbevelHttpServletRequest.TRANSFER_ENCODING_HEADER);
        boolean chunked = false;
        if (transferEncoding != null) {
            if (DorbevelHttpServletRequest.CHUNKED == null) {
                DorbevelHttpServletRequest.CHUNKED = new ByteString("chunked");
            }
            chunked = transferEncoding.equalsIgnoreCase(DorbevelHttpServletRequest.CHUNKED);
        }
        if (chunked) {
            InputStream rawIn;
            if (this.inputStartPos < this.inputEndPos) {
                final ByteArrayInputStream bytesIn = new ByteArrayInputStream(this.input, this.inputStartPos, this.inputEndPos - this.inputStartPos);
                this.inputStartPos = this.inputEndPos;
                rawIn = new SequenceInputStream(bytesIn, this.in);
            }
            else {
                rawIn = this.in;
            }
            this.servletIn = new DorbevelServletInputStream(this, new ChunkedInputStream(rawIn), -1);
        }
        else {
            int contentLength = this.getContentLength();
            if (contentLength < 0) {
                contentLength = 0;
            }
            this.servletIn = new DorbevelServletInputStream(this, this.in, contentLength);
        }
    }
    
    /**
     * Builds parameters from the query string and, for a POST whose Content-Type contains
     * "application/x-www-form-urlencoded", from the body, adding the body pairs to the query's
     * map. The body is skipped when readPostedData is false or it was already consumed. A
     * malformed query gives an empty Hashtable, and a malformed body is ignored. With neither a
     * query nor a form body, parameters stays null. Parameters from an include dispatch are merged
     * last.
     */
    void parseParameters() throws IOException {
        this.immutableParameters = null;
        // method is compared by reference because init stores known method names as literals.
        boolean isPost = this.method == "POST";
        if (!this.readPostedData || this.isPostedDataProcessed) {
            isPost = false;
        }
        if (isPost) {
            final String contentType = this.getHeader(DorbevelHttpServletRequest.CONTENT_TYPE_HEADER);
            if (contentType == null || contentType.indexOf("application/x-www-form-urlencoded") < 0) {
                isPost = false;
            }
        }
        if (this.queryString != null) {
            try {
                this.parameters = this.application.getQueryParser().parseQueryString(this.queryString.data, this.queryString.offset, this.queryString.offset + this.queryString.length, this.getInternalCharacterEncoding());
            }
            catch (IllegalArgumentException e) {
                this.parameters = new Hashtable();
            }
            try {
                if (isPost) {
                    // The body stream is created before parsing so that parsePostData can see
                    // whether bytes were already read through it.
                    if (this.servletIn == null) {
                        this.createServletInputStream();
                    }
                    if (this.parameters == null) {
                        this.parameters = this.parsePostData();
                    }
                    else {
                        HttpQueryParser.addQueryParameters(this.parameters, this.parsePostData());
                    }
                }
            }
            catch (IllegalArgumentException ex) {}
        }
        else if (this.method == "POST") {
            // For a POST without a query string the body stream is created even when the body is
            // not form data.
            try {
                if (this.servletIn == null) {
                    this.createServletInputStream();
                }
                if (isPost) {
                    this.parameters = this.parsePostData();
                }
            }
            catch (IllegalArgumentException ex2) {}
        }
        if (this.includeParameters != null) {
            GetParametersRequestDispatcher.augment(this.parameters, this.includeParameters);
        }
    }
    
    /**
     * Fast path: when the whole body is already in the buffer and nothing has been read through
     * the stream, the bytes are parsed in place. inputStartPos advances past them, and the
     * stream's count grows by the length so it treats them as consumed. Example: a buffered range
     * of 400 to 450 with Content-Length 30 parses 400 to 430 and leaves 430 as the new start.
     * Otherwise exactly Content-Length bytes are read through the stream in 8 KB pieces, or
     * everything up to end of stream when the length is unknown.
     */
    protected Map parsePostData() throws IOException {
        if (this.servletIn == null) {
            this.createServletInputStream();
        }
        final int contentLength = this.getContentLength();
        if (contentLength >= 0 && this.inputStartPos + contentLength <= this.inputEndPos && this.servletIn.bytesRead == 0) {
            this.isPostedDataProcessed = true;
            this.servletIn.bytesRead += contentLength;
            final int start = this.inputStartPos;
            this.inputStartPos += contentLength;
            return this.application.getQueryParser().parseQueryString(this.input, start, start + contentLength, this.getInternalCharacterEncoding());
        }
        byte[] target;
        if (contentLength >= 0) {
            final byte[] buffer = new byte[8192];
            final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(Math.min(contentLength, buffer.length));
            int readSoFar = 0;
            while (readSoFar < contentLength) {
                final int readThisTurn = this.servletIn.read(buffer, 0, Math.min(buffer.length, contentLength - readSoFar));
                // Fewer bytes than Content-Length before end of stream is reported as
                // HttpIOException.
                if (readThisTurn < 0) {
                    throw new HttpIOException("Premature end of POST data");
                }
                bytesOut.write(buffer, 0, readThisTurn);
                readSoFar += readThisTurn;
            }
            target = bytesOut.toByteArray();
            this.isPostedDataProcessed = true;
        }
        else {
            target = IOUtils.getContent(this.servletIn);
            this.isPostedDataProcessed = true;
        }
        return this.application.getQueryParser().parseQueryString(target, 0, target.length, this.getInternalCharacterEncoding());
    }
    
    /**
     * Returns the live map, which is null until parameters are parsed; changes to it show through
     * getParameterMap's view.
     */
    public Map getMutableParameters() {
        return this.parameters;
    }
    
    /**
     * A repeated parameter returns its first value.
     */
    @Override
    public String getParameter(final String name) {
        try {
            if (this.parameters == null) {
                this.parseParameters();
            }
            if (this.parameters == null) {
                return null;
            }
            final Object result = this.parameters.get(name);
            if (result == null) {
                return null;
            }
            if (result.getClass().isArray()) {
                return ((String[])result)[0];
            }
            return (String)result;
        }
        catch (IOException e) {
            throw new IllegalStateException(new StringBuffer().append("IOException: ").append(e.getMessage()).toString());
        }
    }
    
    /**
     * The reader is cached and decodes with getInternalCharacterEncoding, falling back to the
     * platform default for an unknown charset. Calling it after getInputStream throws
     * IllegalStateException.
     */
    @Override
    public BufferedReader getReader() {
        if (this.servletInReader != null) {
            return this.servletInReader;
        }
        if (this.inputFetchStatus != 0 && this.inputFetchStatus != INPUT_READER) {
            throw new IllegalStateException("InputStream already requested");
        }
        if (this.servletIn == null) {
            this.createServletInputStream();
        }
        final String encoding = this.getInternalCharacterEncoding();
        try {
            this.servletInReader = new BufferedReader(new InputStreamReader(this.servletIn, encoding));
        }
        catch (UnsupportedEncodingException e) {
            this.servletInReader = new BufferedReader(new InputStreamReader(this.servletIn));
        }
        this.inputFetchStatus = INPUT_READER;
        return this.servletInReader;
    }
    
    /**
     * An explicit setCharacterEncoding wins. Next comes the charset parameter of Content-Type, cut
     * at the next ';' and trimmed, so "text/plain; charset=UTF-8; x=y" gives "UTF-8". Last is the
     * application default. The match index must be above 0, so a header that begins with
     * "charset=" is not used.
     */
    @Override
    public String getCharacterEncoding() {
        if (this.characterEncoding != null) {
            return this.characterEncoding;
        }
        final String contentType = this.getHeader(DorbevelHttpServletRequest.CONTENT_TYPE_HEADER);
        if (contentType == null) {
            return this.application.defaultCharSet;
        }
        int encodingIndex;
        if ((encodingIndex = contentType.indexOf("charset=")) > 0) {
            final int encodingIndexEnd = contentType.indexOf(59, encodingIndex);
            return contentType.substring(encodingIndex + 8, (encodingIndexEnd < 0) ? contentType.length() : encodingIndexEnd).trim();
        }
        return this.application.defaultCharSet;
    }
    
    @Override
    public String getMethod() {
        return this.method;
    }
    
    /**
     * Resolves the user first. A stored authType wins; otherwise a non-anonymous user gets the
     * authenticator's type mapped to the servlet constants, and an anonymous user gets null.
     */
    @Override
    public String getAuthType() {
        this.getUserPrincipalInternal();
        if (this.authType != null) {
            return getAuthConstantFor(this.authType.toString());
        }
        if (this.getRemoteUser() == null) {
            return null;
        }
        return getAuthConstantFor(this.application.authenticator.getAuthType());
    }
    
    /**
     * Maps "SSL" (exact case) to CLIENT_CERT, and the standard names ignoring case to the servlet
     * API constants; the first character picks which name to test. Unknown names are returned
     * unchanged, and null or empty gives null.
     */
    private static String getAuthConstantFor(final String authType) {
        if (authType == null || authType.length() == 0) {
            return null;
        }
        switch (authType.charAt(0)) {
            case 'S': {
                if (authType.equals("SSL")) {
                    return "CLIENT_CERT";
                }
                break;
            }
            case 'b':
            case 'B': {
                if (authType.equalsIgnoreCase("BASIC")) {
                    return "BASIC";
                }
                break;
            }
            case 'c':
            case 'C': {
                if (authType.equalsIgnoreCase("CLIENT_CERT")) {
                    return "CLIENT_CERT";
                }
                break;
            }
            case 'd':
            case 'D': {
                if (authType.equalsIgnoreCase("DIGEST")) {
                    return "DIGEST";
                }
                break;
            }
            case 'f':
            case 'F': {
                if (authType.equalsIgnoreCase("FORM")) {
                    return "FORM";
                }
                break;
            }
        }
        return authType;
    }
    
    /**
     * An absent header gives -1, and a non-numeric value throws NumberFormatException. Overrides
     * apply because the lookup goes through getHeader(String).
     */
    @Override
    public int getIntHeader(final String name) {
        final String header = this.getHeader(name);
        if (header == null) {
            return -1;
        }
        return Integer.parseInt(header);
    }
    
    /**
     * Names are reported upper-cased. Without overrides the buffer is enumerated lazily. With
     * overrides a list is built from the buffer, names marked reset are removed, and overridden
     * names not already present are added.
     */
    @Override
    public Enumeration getHeaderNames() {
        if (this.dynamicHeaders == null) {
            return this.new HeaderNameEnumeration(this.input, this.headerLineLength);
        }
        final byte[] input = this.input;
        int currentPos = this.headerLineLength;
        final List names = new ArrayList();
        try {
            while (input[currentPos] != 0 || input[currentPos + 1] != 0) {
                int linePos = currentPos + 2;
                while (input[linePos++] != 58) {}
                final String name = this.newISOString(input, currentPos + 2, linePos - currentPos - 3).toUpperCase();
                names.add(name);
                currentPos += ((char)input[currentPos] & 0xFF) + input[currentPos + 1] * 256;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {}
        if (this.dynamicHeaders != null) {
            final Iterator iterator = this.dynamicHeaders.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry entry = (Map.Entry)iterator.next();
                if (entry.getValue() == "<reset-header>") {
                    names.remove(entry.getKey().toString());
                }
                else {
                    if (names.contains(entry.getKey())) {
                        continue;
                    }
                    names.add(entry.getKey());
                }
            }
        }
        return Collections.enumeration(names);
    }
    
    /**
     * Inside an include, the include attribute names that getAttribute answers are added to the
     * stored names; path_info, servlet_path and query_string only when they have values.
     */
    @Override
    public Enumeration getAttributeNames() {
        if (this.includeRequestURI != null) {
            final List list = (this.attributes == null) ? new ArrayList() : new ArrayList(this.attributes.keySet());
            if (!list.contains("javax.servlet.include.request_uri")) {
                list.add("javax.servlet.include.request_uri");
            }
            if (!list.contains("javax.servlet.include.context_path")) {
                list.add("javax.servlet.include.context_path");
            }
            if (this.includeServletPath != null && !list.contains("javax.servlet.include.servlet_path")) {
                list.add("javax.servlet.include.servlet_path");
            }
            if (this.includePathInfo != null && !list.contains("javax.servlet.include.path_info")) {
                list.add("javax.servlet.include.path_info");
            }
            if (this.queryString != null && !list.contains("javax.servlet.include.query_string")) {
                list.add("javax.servlet.include.query_string");
            }
            return Collections.enumeration(list);
        }
        if (this.attributes == null) {
            return Collections.enumeration(Collections.EMPTY_LIST);
        }
        return Collections.enumeration(this.attributes.keySet());
    }
    
    /**
     * Neither looks up nor creates a session; it returns only the one already attached, if it is
     * not invalidated.
     */
    DorbevelHttpSession getCurrentSession() {
        if (HttpApplication.DEBUG_HTTP_SESSIONS) {
            System.out.println(new StringBuffer().append("DorbevelHttpServletRequest.getCurrentSession(), session=").append(this.session).toString());
        }
        if (this.session != null && !this.session.invalidated) {
            return this.session;
        }
        return null;
    }
    
    @Override
    public HttpSession getSession() {
        return this.getSession(true);
    }
    
    /**
     * Without an external sessionManager, the built-in store is used in this order: a current
     * session that is neither invalidated nor timed out; on secure sites, a session kept in the
     * SSL session under "session-" plus the root; then the requested id. A session found by id is
     * used unless the site is secure and the application is not shared. A session failing the
     * hostmask check is dropped and, with create, replaced. beginRequest runs on sessions resolved
     * after the first check.
     */
    @Override
    public HttpSession getSession(final boolean create) {
        if (this.application.sessionManager == null) {
            if (this.session != null) {
                if (this.session.invalidated) {
                    this.session = null;
                }
                else {
                    if (!this.session.isTimedOut()) {
                        return this.session;
                    }
                    this.session.invalidate();
                    this.session = null;
                }
            }
            // On a socket that is not an SSLSocket the cast fails, and the ClassCastException
            // skips this lookup.
            if (this.site.secure) {
                try {
                    this.session = (DorbevelHttpSession)((SSLSocket)this.socket).getSession().getValue(new StringBuffer().append("session-").append(this.application.root).toString());
                    if (this.session != null) {
                        if (this.session.invalidated) {
                            this.session = null;
                        }
                        else {
                            if (!this.session.isTimedOut()) {
                                this.session.beginRequest();
                                return this.session;
                            }
                            this.session.invalidate();
                            this.session = null;
                        }
                    }
                }
                catch (ClassCastException ex) {}
            }
            final ByteString rId = this.getRequestedSessionIdBytes();
            ByteString requestedId = null;
            if (rId != null) {
                // the part after a '.' is the JVM route
                int idEnd;
                // So a requested id "abc.r1" looks up "abc". When jvmRoute is set, the response
                // cookie value is reset to the bare id.
                for (idEnd = 0; idEnd < rId.length() && rId.charAt(idEnd) != '.'; ++idEnd) {}
                requestedId = rId.substring(0, idEnd);
                if (this.jvmRoute != null) {
                    this.response.sessionCookiePrefix = this.application.sessionCookiePrefix;
                    System.arraycopy(requestedId.getBytes(), 0, this.response.sessionCookieValue = new byte[idEnd], 0, idEnd);
                }
            }
            if (requestedId != null) {
                final DorbevelHttpSession session = this.application.getExistingSession(requestedId);
                if (session == null) {
                    requestedId = null;
                }
                else if (!this.site.secure || this.application.shared) {
                    this.session = session;
                }
            }
            if (this.session != null && this.session.isTimedOut()) {
                this.session.invalidate();
                this.session = null;
            }
            if (this.session != null) {
                // A non-zero sessionHostmask ties a session to client addresses accepted by
                // isValidIP; on a mismatch the session is discarded rather than used.
                if (this.application.sessionHostmask != 0 && !this.session.isValidIP(this.socket.getInetAddress().getAddress(), this.application.sessionHostmask)) {
                    this.session = null;
                    if (create) {
                        this.application.createSession(this, this.response, null, this.site.secure && !this.application.shared);
                    }
                }
                else {
                    this.requestedSessionIdValid = true;
                }
            }
            else if (create) {
                this.application.createSession(this, this.response, null, this.site.secure && !this.application.shared);
            }
            // On secure sites the session is stored in the SSL session and linked back, so a later
            // request on the same SSL session finds it through the lookup above even without a
            // cookie.
            if (this.site.secure) {
                try {
                    if (this.session != null) {
                        final SSLSession sslSession = ((SSLSocket)this.socket).getSession();
                        sslSession.putValue(new StringBuffer().append("session-").append(this.application.root).toString(), this.session);
                        this.session.sslSession = sslSession;
                    }
                }
                catch (ClassCastException ex2) {}
            }
            if (this.session != null) {
                this.session.beginRequest();
            }
            return this.session;
        }
        // External manager path: the current external session is reused while the manager reports
        // it valid. Otherwise the requested id is looked up, and with create a new session is made
        // and its id set as the response cookie value.
        if (this.externalSession != null && this.application.sessionManager.isValid(this.externalSession)) {
            return this.externalSession;
        }
        final ByteString requestedId = this.getRequestedSessionIdBytes();
        if (requestedId != null) {
            this.externalSession = this.application.sessionManager.getSession(requestedId.toString());
        }
        if (this.externalSession != null) {
            this.requestedSessionIdValid = true;
            return this.externalSession;
        }
        if (create) {
            this.externalSession = this.application.sessionManager.createSession();
            this.response.sessionCookiePrefix = this.application.sessionCookiePrefix;
            this.response.sessionCookieValue = this.externalSession.getId().getBytes();
        }
        return this.externalSession;
    }
    
    @Override
    public String getRequestedSessionId() {
        final ByteString id = this.getRequestedSessionIdBytes();
        if (id != null) {
            return id.toString();
        }
        return null;
    }
    
    /**
     * Sources are tried in order: the first Cookie line, a path segment of the form ";name=value",
     * and on secure sites the SSL session id. Cookie and URL ids shorter than 32 characters are
     * ignored. The SSL id is Base64-encoded with '/' replaced by '_'. requestedSessionFromCookie
     * or requestedSessionFromURL is set as a side effect.
     */
    public ByteString getRequestedSessionIdBytes() {
        final ByteString cookieHeader = this.getByteHeader(DorbevelHttpServletRequest.COOKIE_HEADER);
        if (cookieHeader != null) {
            final int length = cookieHeader.length();
            try {
                // readTo keeps the start index far enough from the end for the name comparison;
                // lookups past the end are swallowed by the catch below.
                for (int readTo = length - DorbevelHttpServletRequest.SESSION_ID_UPPERCASE.length, i = 0; i < readTo; ++i) {
                    if (cookieHeader.charAt(i) == 'J') {
                        int x = 1;
                        while (x < DorbevelHttpServletRequest.SESSION_ID_UPPERCASE.length && cookieHeader.charAt(i + x) == DorbevelHttpServletRequest.SESSION_ID_UPPERCASE[x]) {
                            ++x;
                        }
                        i += x;
                        if (x >= DorbevelHttpServletRequest.SESSION_ID_UPPERCASE.length) {
                            // Spaces, '=' and quotes between the name and the value are skipped,
                            // and the value ends at ';' or '"'.
                            while (i < length && cookieHeader.charAt(i) == ' ') {
                                ++i;
                            }
                            while (i < length && cookieHeader.charAt(i) == '=') {
                                ++i;
                            }
                            while (i < length && cookieHeader.charAt(i) == ' ') {
                                ++i;
                            }
                            while (i < length && cookieHeader.charAt(i) == '\"') {
                                ++i;
                            }
                            for (x = 0; i + x < length; ++x) {
                                final char c = cookieHeader.charAt(i + x);
                                if (c == ';' || c == '\"') {
                                    break;
                                }
                            }
                            // Example: a 31-character value is skipped and the search continues
                            // along the line.
                            if (x >= 32) {
                                this.requestedSessionFromCookie = true;
                                return cookieHeader.substring(i, i + x);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        // In the path segment the id is everything after the first '=' up to the segment end; the
        // parameter name before it is not checked.
        if (this.sessionIDStart > 0) {
            for (int i = this.sessionIDStart; i < this.sessionIDEnd; ++i) {
                if (this.input[i] == 61) {
                    if (this.sessionIDEnd - ++i >= 32) {
                        this.requestedSessionFromURL = true;
                        return new ByteString(this.input, i, this.sessionIDEnd - i);
                    }
                }
            }
        }
        if (this.site.secure) {
            try {
                final SSLSession sslSession = ((SSLSocket)this.socket).getSession();
                if (sslSession != null) {
                    final char[] rawData = Base64Utils.encode(sslSession.getId());
                    final ByteString id = new ByteString(rawData);
                    if (id.indexOf('/') >= 0) {
                        return id.replace('/', '_');
                    }
                    return id;
                }
            }
            catch (ClassCastException ex2) {}
        }
        return null;
    }
    
    /**
     * The flag is set during id resolution, so getSession(false) runs first; it creates no
     * session.
     */
    @Override
    public boolean isRequestedSessionIdValid() {
        this.getSession(false);
        return this.requestedSessionIdValid;
    }
    
    /**
     * getSession(false) runs first because the cookie flag is set while the id is resolved.
     */
    @Override
    public boolean isRequestedSessionIdFromCookie() {
        this.getSession(false);
        return this.requestedSessionFromCookie;
    }
    
    /**
     * Delegates to isRequestedSessionIdFromURL.
     */
    @Override
    public boolean isRequestedSessionIdFromUrl() {
        return this.isRequestedSessionIdFromURL();
    }
    
    @Override
    public boolean isRequestedSessionIdFromURL() {
        this.getSession(false);
        return this.requestedSessionFromURL;
    }
    
    /**
     * A name starting with "header." also sets a header override under the rest of the name,
     * upper-cased, with null marking it removed. The attribute is then stored under that shortened
     * name, not the original. Example: ("header.X-Foo", "1") makes getHeader("x-foo") return "1"
     * and stores the attribute "X-FOO". A null value removes the attribute. An empty name throws
     * inside the try, which is ignored before the attribute step.
     */
    @Override
    public void setAttribute(String name, final Object value) {
        try {
            if (name.charAt(0) == 'h' && name.startsWith("header.")) {
                name = name.substring("header.".length()).toUpperCase();
                if (this.dynamicHeaders == null) {
                    this.dynamicHeaders = new HashMap();
                }
                if (value == null) {
                    this.dynamicHeaders.put(name, "<reset-header>");
                }
                else {
                    this.dynamicHeaders.put(name, value.toString());
                }
            }
        }
        catch (IndexOutOfBoundsException ex) {}
        if (value == null) {
            if (this.attributes == null) {
                return;
            }
            this.attributes.remove(name);
            return;
        }
        if (this.attributes == null) {
            this.attributes = new HashMap();
        }
        this.attributes.put(name, value);
    }
    
    /**
     * Each peer certificate is re-created from its encoded form through an X.509
     * CertificateFactory. An empty chain gives null, and a non-SSL socket gives
     * IllegalArgumentException. An unverified peer or a decoding failure gives a RuntimeException
     * carrying the message.
     */
    public X509Certificate[] getCertificate() throws IllegalArgumentException, RuntimeException {
        try {
            if (DorbevelHttpServletRequest.certificateFactory == null) {
                DorbevelHttpServletRequest.certificateFactory = CertificateFactory.getInstance("X.509");
            }
            final java.security.cert.Certificate[] encodedCerts = ((SSLSocket)this.socket).getSession().getPeerCertificates();
            final X509Certificate[] certs = new X509Certificate[encodedCerts.length];
            if (encodedCerts.length == 0) {
                return null;
            }
            for (int i = 0; i < certs.length; ++i) {
                certs[i] = (X509Certificate)DorbevelHttpServletRequest.certificateFactory.generateCertificate(new ByteArrayInputStream(encodedCerts[i].getEncoded()));
            }
            return certs;
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException("Must use a JSSE-compliant SSL engine in order to access the X509 cert");
        }
        catch (CertificateException e2) {
            throw new RuntimeException(new StringBuffer().append("Certificate error: ").append(e2.getMessage()).toString());
        }
        catch (SSLPeerUnverifiedException e4) {
            throw new RuntimeException(new StringBuffer().append("SSLPeerUnverifiedException error: ").append(e4.getMessage()).toString());
        }
    }
    
    public String getCipherSuite() {
        return ((SSLSocket)this.socket).getSession().getCipherSuite();
    }
    
    /**
     * Derives the key size from a fragment of the cipher suite name: "_WITH_RC4_128_" gives 128
     * and "_WITH_3DES_EDE_CBC_" gives 168. Names matching none of the listed fragments, and null,
     * give 0.
     */
    public Integer getCipherKeySize() {
        final String cipherSuite = this.getCipherSuite();
        if (cipherSuite != null) {
            if (cipherSuite.indexOf("_WITH_NULL_") >= 0) {
                return new Integer(0);
            }
            if (cipherSuite.indexOf("_WITH_IDEA_CBC_") >= 0) {
                return new Integer(128);
            }
            if (cipherSuite.indexOf("_WITH_RC2_CBC_40_") >= 0) {
                return new Integer(40);
            }
            if (cipherSuite.indexOf("_WITH_RC4_40_") >= 0) {
                return new Integer(40);
            }
            if (cipherSuite.indexOf("_WITH_RC4_128_") >= 0) {
                return new Integer(128);
            }
            if (cipherSuite.indexOf("_WITH_DES40_CBC_") >= 0) {
                return new Integer(40);
            }
            if (cipherSuite.indexOf("_WITH_DES_CBC_") >= 0) {
                return new Integer(56);
            }
            if (cipherSuite.indexOf("_WITH_3DES_EDE_CBC_") >= 0) {
                return new Integer(168);
            }
        }
        return new Integer(0);
    }
    
    /**
     * Names under "javax.servlet" are answered from the connection or include state: the SSL names
     * only on secure sites, and the include names only while includeRequestURI is set.
     * "response.status" reports 0 as 200, "response.length" gives the response length, and
     * "request.header" gives text starting at the request line. Names not recognised, including
     * the SSL names on a plain site, fall through to the attribute map.
     */
    @Override
    public Object getAttribute(final String name) {
        if (name.startsWith("javax.servlet")) {
            if (this.isSecure()) {
                if (name.equals("javax.servlet.request.X509Certificate")) {
                    return this.getCertificate();
                }
                if (name.equals("javax.servlet.request.cipher-suite") || name.equals("javax.servlet.request.cipher_suite")) {
                    return this.getCipherSuite();
                }
                if (name.equals("javax.servlet.request.key-size") || name.equals("javax.servlet.request.key_size")) {
                    return this.getCipherKeySize();
                }
            }
            if (name.equals("javax.servlet.include.request_uri")) {
                if (this.includeRequestURI != null) {
                    if (this.application.root != null) {
                        // The included path is reported with the current application's root in
                        // front, like getRequestURI does.
                        return this.application.root.concat(this.includeRequestURI).toString();
                    }
                    return this.includeRequestURI.toString();
                }
                else {
                    return null;
                }
            }
            else if (name.equals("javax.servlet.include.context_path")) {
                if (this.includeRequestURI != null && this.originalApplication != null) {
                    return this.application.contextPath;
                }
                return null;
            }
            else if (name.equals("javax.servlet.include.path_info")) {
                if (this.includeRequestURI != null) {
                    if (this.includePathInfo != null) {
                        return this.includePathInfo.toString();
                    }
                    return null;
                }
                else {
                    return null;
                }
            }
            else if (name.equals("javax.servlet.include.servlet_path")) {
                if (this.includeRequestURI != null) {
                    return this.getIncludeServletPath();
                }
                return null;
            }
            else if (name.equals("javax.servlet.include.query_string")) {
                if (this.includeRequestURI != null && this.queryString != null) {
                    return this.queryString.toString();
                }
                return null;
            }
        }
        else {
            if (name.equals("response.status")) {
                if (this.response.status == 0 || this.response.status == 200) {
                    return DorbevelHttpServletRequest.INTEGER_200;
                }
                return new Integer(this.response.status);
            }
            else if (name.equals("response.length")) {
                return new Integer(this.response.contentLength);
            }
            if (name.equals("request.header")) {
                return this.newISOString(this.input, this.headerStartPos, this.headerStartPos + this.headerLineLength);
            }
        }
        if (this.attributes == null) {
            return null;
        }
        return this.attributes.get(name);
    }
    
    static {
        // The Server header text comes from the http.server.header system property, or else a
        // built-in default. It ends in CR LF so init can copy it straight into the 100 Continue
        // response.
        final String serverHeader = new StringBuffer().append("Server: ").append((System.getProperty("http.server.header") == null) ? "Oracle9iAS (9.0.3.0.0) Containers for J2EE" : System.getProperty("http.server.header")).append("\r\n").toString();
        HEADER_SERVER = serverHeader.getBytes();
        HTTP_SECURE_SCHEME = System.getProperty("oc4j.secure.scheme", "https");
    }
    
    /**
     * Lazily walks the length-prefixed header lines of the array given at construction, stopping
     * at the zero-length terminator. Each name is the text before the first ':' in its line,
     * upper-cased.
     */
    private class HeaderNameEnumeration implements Enumeration
    {
        private int currentPos;
        private byte[] input;
        
        public HeaderNameEnumeration(final byte[] input, final int headerLineLength) {
            this.input = input;
            this.currentPos = headerLineLength;
        }
        
        @Override
        public boolean hasMoreElements() {
            return this.input[this.currentPos] != 0 || this.input[this.currentPos + 1] != 0;
        }
        
        @Override
        public Object nextElement() {
            if (this.input[this.currentPos] == 0 && this.input[this.currentPos + 1] == 0) {
                throw new NoSuchElementException();
            }
            int linePos = this.currentPos + 2;
            while (this.input[linePos++] != 58) {}
            final String name = DorbevelHttpServletRequest.this.newISOString(this.input, this.currentPos + 2, linePos - this.currentPos - 3).toUpperCase();
            this.currentPos += ((char)this.input[this.currentPos] & 0xFF) + this.input[this.currentPos + 1] * 256;
            return name;
        }
    }
    
    /**
     * Rebuilds the request line and header lines as text, with CR LF after each, for logging. When
     * the request target was shortened in place, a length derived from headerLineRealLength is
     * used for the first line, because bytes after the compacted target are left over. Any failure
     * returns a dump of the whole buffer followed by the stack trace.
     */
    public String getHeadersFormatted() {
        try {
            final StringBuffer buffer = new StringBuffer();
            if (this.headerLineLength != this.headerLineRealLength) {
                buffer.append(this.newISOString(this.input, this.headerStartPos, this.headerLineRealLength - 9));
            }
            else {
                buffer.append(this.newISOString(this.input, this.headerStartPos, this.headerLineLength));
            }
            buffer.append("\r\n");
            int lineStart = this.headerLineLength;
            while (true) {
                final int lineLength = ((char)this.input[lineStart] & 0xFF) + this.input[lineStart + 1] * 256;
                if (lineLength <= 0) {
                    break;
                }
                buffer.append(this.newISOString(this.input, lineStart + 2, lineLength - 2));
                buffer.append("\r\n");
                lineStart += lineLength;
            }
            return buffer.toString();
        }
        catch (Throwable t) {
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            final PrintWriter errorWriter = new PrintWriter(byteOut);
            t.printStackTrace(errorWriter);
            return new StringBuffer().append("Error parsing input: ").append(new String(this.input, 0, this.input.length)).append("\n\n\n").append(new String(byteOut.toByteArray())).toString();
        }
    }
    
    @Override
    public boolean isSecure() {
        return this.site.secure;
    }
    
    /**
     * Lists locales from Accept-Language in header order; q-values are dropped rather than used to
     * sort. Tokens are split on commas, spaces and colons, and only 2-character and 5-character
     * forms such as "en" or "en-US" are kept. Without the header the JVM default locale is the
     * only entry. Locales are cached in the static map under the packed id used by getLocaleID.
     */
    @Override
    public Enumeration getLocales() {
        final String acceptLanguages = this.getHeader(DorbevelHttpServletRequest.ACCEPT_LANGUAGE_HEADER);
        if (acceptLanguages == null) {
            return Collections.enumeration(Collections.singleton(Locale.getDefault()));
        }
        final List userLocales = new ArrayList();
        final StringTokenizer tokenizer = new StringTokenizer(acceptLanguages, ", :");
        while (tokenizer.hasMoreElements()) {
            String element = tokenizer.nextToken();
            if (element.length() >= 5) {
                final int qValueIndex = element.indexOf(59);
                if (qValueIndex > -1) {
                    element = element.substring(0, qValueIndex);
                }
            }
            if (element.length() != 2 && element.length() != 5) {
                continue;
            }
            // Same packing as getLocaleID: for "de-AT", ('d'<<8) + 'e' plus ('A'<<24) + ('T'<<16).
            int id = (element.charAt(0) << 8) + element.charAt(1);
            if (element.length() > 4) {
                id += (element.charAt(3) << 24) + (element.charAt(4) << 16);
            }
            Locale locale = (Locale)DorbevelHttpServletRequest.locales.get(new Integer(id));
            if (locale == null) {
                final char[] localeName = new char[2];
                localeName[0] = (char)(id >> 8 & 0xFF);
                localeName[1] = (char)(id & 0xFF);
                String country = "";
                if ((id & 0xFFFF0000) != 0x0) {
                    final char[] countryName = new char[2];
                    countryName[0] = (char)(id >> 24 & 0xFF);
                    countryName[1] = (char)(id >> 16 & 0xFF);
                    country = new String(countryName);
                }
                locale = new Locale(new String(localeName), country);
                DorbevelHttpServletRequest.locales.put(new Integer(id), locale);
            }
            userLocales.add(locale);
        }
        return Collections.enumeration(userLocales);
    }
    
    /**
     * Shared by all request objects and threads, hence the synchronized wrapper. An entry is added
     * for each distinct packed id seen.
     */
    private static final Map locales = Collections.synchronizedMap(new HashMap());
    
    /**
     * Checked in order: the cached locale, the authenticated user's locale when the application
     * enables it, and the first Accept-Language tag via getLocaleID. The JVM default is the
     * fallback and is not cached.
     */
    @Override
    public Locale getLocale() {
        if (this.locale == null) {
            if (this.application.retrieveLocaleFromUser) {
                this.getUserPrincipalInternal();
                if (this.remoteUser != null) {
                    this.locale = this.remoteUser.getLocale();
                    if (this.locale != null) {
                        return this.locale;
                    }
                }
            }
            final int id = this.getLocaleID();
            if (id != -1) {
                this.locale = (Locale)DorbevelHttpServletRequest.locales.get(new Integer(id));
                if (this.locale == null) {
                    final char[] localeName = new char[2];
                    localeName[0] = (char)(id >> 8 & 0xFF);
                    localeName[1] = (char)(id & 0xFF);
                    String country = "";
                    if ((id & 0xFFFF0000) != 0x0) {
                        final char[] countryName = new char[2];
                        countryName[0] = (char)(id >> 24 & 0xFF);
                        countryName[1] = (char)(id >> 16 & 0xFF);
                        country = new String(countryName);
                    }
                    this.locale = new Locale(new String(localeName), country);
                    DorbevelHttpServletRequest.locales.put(new Integer(id), this.locale);
                }
            }
            if (this.locale == null) {
                return Locale.getDefault();
            }
        }
        return this.locale;
    }
    
    /**
     * During an include or forward, the original application's context path is reported.
     */
    @Override
    public String getContextPath() {
        if (this.originalApplication != null) {
            return this.originalApplication.contextPath;
        }
        return this.application.contextPath;
    }
    
    @Override
    public boolean isUserInRole(final String role) {
        return this.application.isUserInRole(this.getUserPrincipalInternal(), role, this);
    }
    
    /**
     * Returns the first peer certificate, or null on a socket that is not an SSLSocket, an
     * unverified peer or an empty chain.
     */
    public X509Certificate getExtensionCertificate() {
        try {
            final java.security.cert.Certificate[] certs = ((SSLSocket)this.socket).getSession().getPeerCertificates();
            if (certs == null || certs.length == 0) {
                return null;
            }
            return (X509Certificate)certs[0];
        }
        catch (ClassCastException e) {
            return null;
        }
        catch (SSLPeerUnverifiedException e2) {
            return null;
        }
    }
    
    /**
     * The user is cached under "user" in the SSL session, so later requests on that SSL session
     * skip the lookup. Otherwise it is found through the user manager by the certificate's issuer
     * DN and serial number. Errors are logged and give null.
     */
    public User getSSLUser() {
        if (!(this.socket instanceof SSLSocket)) {
            return null;
        }
        final SSLSession session = ((SSLSocket)this.socket).getSession();
        User user = (User)session.getValue("user");
        if (user != null) {
            return user;
        }
        final X509Certificate cert = this.getExtensionCertificate();
        try {
            if (cert != null) {
                user = this.application.getUserManager().getUser(cert.getIssuerDN().getName(), cert.getSerialNumber());
            }
            if (user != null) {
                session.putValue("user", user);
            }
            return user;
        }
        catch (Throwable t) {
            this.application.log("Error in UserManager", t);
            return null;
        }
    }
    
    @Override
    public Principal getUserPrincipal() {
        final Principal principal = this.getUserPrincipalInternal();
        if (principal == this.site.server.getApplicationServer().getAnonymousUser()) {
            return null;
        }
        return principal;
    }
    
    /**
     * Resolved once per request. On secure sites the certificate user comes first. Next come the
     * authenticator's credentials, accepted only if the user exists and authenticate succeeds (a
     * missing password is tried as ""). Then a user stored on the session is used, and finally the
     * server's anonymous user. A user found through credentials is also set on the session, if one
     * is attached. A null result raises InternalError.
     */
    public User getUserPrincipalInternal() {
        if (this.remoteUser == null) {
            // Attaches an existing session so that its user can be used below; no session is
            // created here.
            this.getSession(false);
            if (this.remoteUser == null) {
                if (this.site.secure) {
                    this.remoteUser = this.getSSLUser();
                }
                if (this.remoteUser == null) {
                    final PasswordAuthentication authentication = this.application.authenticator.getAuthentication(this);
                    if (authentication != null) {
                        try {
                            this.remoteUser = this.application.getUserManager().getUser(authentication.getUserName());
                        }
                        catch (Throwable t) {
                            this.application.log("Error in UserManager", t);
                        }
                        if (this.remoteUser != null && !this.remoteUser.authenticate((authentication.getPassword() == null) ? "" : new String(authentication.getPassword()))) {
                            this.remoteUser = null;
                        }
                        if (this.remoteUser != null && this.session != null) {
                            this.session.setUser(this.remoteUser);
                        }
                    }
                }
            }
            if (this.remoteUser == null) {
                if (this.session != null && this.session.user != null) {
                    this.remoteUser = this.session.user;
                }
                if (this.remoteUser == null) {
                    final ApplicationServer appServer = this.site.server.getApplicationServer();
                    this.remoteUser = appServer.getAnonymousUser();
                }
            }
        }
        if (this.remoteUser == null) {
            throw new InternalError("User was null");
        }
        return this.remoteUser;
    }
    
    /**
     * Relative paths resolve against the directory of the include servlet path, else of the
     * servlet path, else of the request URI. Example: servlet path "/a/b.jsp" with "c.jsp" gives
     * "/a/c.jsp".
     */
    @Override
    public RequestDispatcher getRequestDispatcher(final String path) {
        if (!path.startsWith("/")) {
            if (this.includeServletPath != null) {
                return this.application.getRequestDispatcher(this.includeServletPath.substring(0, this.includeServletPath.lastIndexOf('/') + 1).toString().concat(path));
            }
            ByteString servletPath = this.servletPath;
            if (servletPath == null) {
                servletPath = this.requestURI;
            }
            return this.application.getRequestDispatcher(servletPath.substring(0, servletPath.lastIndexOf('/') + 1).toString().concat(path));
        }
        else {
            return this.application.getRequestDispatcher(path);
        }
    }
    
    /**
     * Looks for a locale-specific variant of a file and returns it, or null. With file information
     * the variant comes from it, and with changeURI '_' plus the two language letters is appended
     * to the end of the request URI. Without it, "_xx" is inserted before the last '.' of the path
     * and the file must exist: "/docs/index.html" with English becomes "/docs/index_en.html". The
     * request URI gets the same insertion.
     */
    public File localize(final File requestedFile, final FileInformation fileInformation, final boolean changeURI) {
        final int localeID = this.getLocaleID();
        if (localeID != -1) {
            if (fileInformation != null) {
                final File newFile = fileInformation.getLocalizedVersion(localeID);
                if (newFile != null) {
                    if (changeURI) {
                        final byte[] newRequestURIByteArray = new byte[this.requestURI.length + 3];
                        System.arraycopy(this.requestURI.data, this.requestURI.offset, newRequestURIByteArray, 0, this.requestURI.length);
                        newRequestURIByteArray[this.requestURI.length] = 95;
                        newRequestURIByteArray[this.requestURI.length + 1] = (byte)(localeID >> 8);
                        newRequestURIByteArray[this.requestURI.length + 2] = (byte)localeID;
                        this.requestURI = new ByteString(newRequestURIByteArray);
                    }
                    return newFile;
                }
            }
            else {
                final String filePath = requestedFile.getPath();
                int fileDotPos = filePath.lastIndexOf(46);
                final String localizedPath;
                if (fileDotPos == -1) {
                    localizedPath = new StringBuffer().append(filePath).append('_').append((char)(localeID >> 8)).append((char)(localeID & 0xFF)).toString();
                }
                else {
                    localizedPath = new StringBuffer().append(filePath.substring(0, fileDotPos)).append('_').append((char)(localeID >> 8)).append((char)(localeID & 0xFF)).append(filePath.substring(fileDotPos)).toString();
                }
                final File localizedFile = new File(localizedPath);
                if (localizedFile.exists()) {
                    if (changeURI) {
                        String newRequestURI = this.requestURI.toString();
                        fileDotPos = newRequestURI.lastIndexOf(46);
                        if (fileDotPos == -1) {
                            newRequestURI = new StringBuffer().append(newRequestURI).append('_').append((char)(localeID >> 8)).append((char)(localeID & 0xFF)).toString();
                        }
                        else {
                            newRequestURI = new StringBuffer().append(newRequestURI.substring(0, fileDotPos)).append('_').append((char)(localeID >> 8)).append((char)(localeID & 0xFF)).append(newRequestURI.substring(fileDotPos)).toString();
                        }
                        this.requestURI = new ByteString(newRequestURI);
                    }
                    return localizedFile;
                }
            }
        }
        return null;
    }
    
    /**
     * The value is cached with any port removed, so "host1:8080" becomes "host1". A host already
     * taken from an absolute request URI is kept.
     */
    public ByteString getHostnameHeader() {
        if (this.hostHeader == null) {
            this.hostHeader = this.getByteHeader(DorbevelHttpServletRequest.HOST_HEADER);
            if (this.hostHeader != null) {
                final int colonPos = this.hostHeader.indexOf(':');
                if (colonPos >= 0) {
                    this.hostHeader = this.hostHeader.substring(0, colonPos);
                }
            }
        }
        return this.hostHeader;
    }
    
    /**
     * Re-encodes the parsed parameters as a form body using URLEncoder's platform-default
     * encoding. Repeated values become "a=1&a=2", or "a=1,2" with commaSeparateMultipleValues.
     * Unparsed parameters give an empty array.
     */
    public byte[] getPostParams(final boolean commaSeparateMultipleValues) throws IOException {
        if (this.parameters == null) {
            return new byte[0];
        }
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        final Iterator iterator = this.parameters.entrySet().iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            if (!first) {
                byteOut.write(38);
            }
            first = false;
            final Map.Entry entry = (Map.Entry)iterator.next();
            final String key = entry.getKey().toString();
            final Object value = entry.getValue();
            if (value instanceof String) {
                writeVar(byteOut, key, (String)value);
            }
            else {
                if (!(value instanceof String[])) {
                    continue;
                }
                final String[] valueStrings = (String[])value;
                if (commaSeparateMultipleValues) {
                    byteOut.write(URLEncoder.encode(key).getBytes());
                    byteOut.write(61);
                    for (int i = 0; i < valueStrings.length; ++i) {
                        if (i > 0) {
                            byteOut.write(44);
                        }
                        byteOut.write(URLEncoder.encode(valueStrings[i]).getBytes());
                    }
                }
                else {
                    for (int i = 0; i < valueStrings.length; ++i) {
                        if (i > 0) {
                            byteOut.write(38);
                        }
                        writeVar(byteOut, key, valueStrings[i]);
                    }
                }
            }
        }
        return byteOut.toByteArray();
    }
    
    /**
     * Writes one key=value pair, both parts URL-encoded.
     */
    public static final void writeVar(final OutputStream out, final String key, final String value) throws IOException {
        out.write(URLEncoder.encode(key).getBytes());
        out.write(61);
        out.write(URLEncoder.encode(value).getBytes());
    }
    
    /**
     * With form authentication a session is created first so that the user survives later
     * requests; any attached session records the user.
     */
    public void setRemoteUser(final User user) {
        this.remoteUser = user;
        if (this.application.authenticator instanceof FormHttpAuthenticator) {
            this.getSession(true);
        }
        if (this.session != null) {
            this.session.setUser(user);
        }
    }
    
    public HttpApplication getApplication() {
        return this.application;
    }
    
    public InetAddress getInetAddress() {
        return this.socket.getInetAddress();
    }
    
    /**
     * Decodes '+' to a space and "%xx" to the char of that value, so "a%20b+c" gives "a b c". Bad
     * hex throws IllegalArgumentException, and an escape cut short at the end is copied as it is.
     */
    private static String parseName(final String s, final StringBuffer sb) {
        sb.setLength(0);
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            switch (c) {
                case '+': {
                    sb.append(' ');
                    break;
                }
                case '%': {
                    try {
                        sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
                        i += 2;
                        continue;
                    }
                    catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Bad % encoding");
                    }
                    catch (StringIndexOutOfBoundsException e2) {
                        final String rest = s.substring(i);
                        sb.append(rest);
                        if (rest.length() == 2) {
                            ++i;
                            continue;
                        }
                        continue;
                    }
                }
                default: {
                    sb.append(c);
                    break;
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * For "header." names only the header override is marked removed, and the attribute map is not
     * touched.
     */
    @Override
    public void removeAttribute(String name) {
        try {
            if (name.charAt(0) == 'h' && name.startsWith("header.")) {
                name = name.substring("header.".length()).toUpperCase();
                if (this.dynamicHeaders == null) {
                    this.dynamicHeaders = new HashMap();
                }
                this.dynamicHeaders.put(name, "<reset-header>");
                return;
            }
        }
        catch (IndexOutOfBoundsException ex) {}
        if (this.attributes == null) {
            return;
        }
        this.attributes.remove(name);
    }
    
    /**
     * True when "gzip" appears followed by the end of the value or a ','. So "gzip, deflate" and
     * "deflate,gzip" match and "gzip;q=0" does not; "x-gzip" also matches because the search does
     * not require a token start.
     */
    public boolean canUseGzip() {
        final ByteString data = this.getByteHeader(DorbevelHttpServletRequest.ACCEPT_ENCODING_HEADER);
        if (data == null) {
            return false;
        }
        final int end = data.offset + data.length;
        final byte[] content = data.data;
        for (int i = data.offset; i < end - 3; ++i) {
            if (content[i] == 103 && content[i + 1] == 122 && content[i + 2] == 105 && content[i + 3] == 112 && (i + 4 == end || content[i + 4] == 44)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads the digits 3 and 1 bytes before headerLineLength, so "HTTP/1.1" gives 11 and
     * "HTTP/1.0" gives 10. Non-digits, as for a request line without a version, give 10.
     */
    public final int getVersion() {
        final byte first = this.input[this.headerLineLength - 3];
        if (first >= 48 && first <= 57) {
            final byte second = this.input[this.headerLineLength - 1];
            if (second >= 48 && second <= 57) {
                return (first - 48) * 10 + (second - 48);
            }
            return 10;
        }
        else {
            return 10;
        }
    }
    
    public boolean containsKeepAlive() {
        return this.containsHeader(DorbevelHttpServletResponse.CONNECTION_KEEP_ALIVE_CLIENT_HEADER);
    }
    
    /**
     * Subclasses can return false to stop init from sending the interim 100 Continue response.
     */
    protected boolean sendPostContinue() {
        return true;
    }
    
    /**
     * Used wherever request bytes are decoded; it falls back to ISO-8859-1 only when both the
     * request and the application default are null.
     */
    String getInternalCharacterEncoding() {
        final String charset = this.getCharacterEncoding();
        if (charset == null) {
            return "ISO-8859-1";
        }
        return charset;
    }
    
    @Override
    public StringBuffer getRequestURL() {
        final StringBuffer url = new StringBuffer();
        final String scheme = this.getScheme();
        int port = this.getServerPort();
        if (port < 0) {
            port = 80;
        }
        url.append(scheme);
        url.append("://");
        url.append(this.getServerName());
        if ((scheme.equals("http") && port != 80) || (scheme.equals("https") && port != 443)) {
            url.append(':');
            url.append(port);
        }
        url.append(this.getRequestURI());
        return url;
    }
    
    /**
     * Walks the application's filter mappings in order and keeps those whose prefix, suffix and
     * servlet name all match. Filter instances are created on first use through the application's
     * filter config; in development mode a stale config resets the application and reloads it. The
     * first match goes into a fresh head link, and later matches fill links taken from
     * filterChainCache or newly made. Returns null when nothing matches.
     */
    public FilterChain getFilter(final ByteString requestURI, final ByteString servletName) throws ServletException {
        final RuntimeFilterMapping[] filterMappings = this.application.filterMappings;
        if (filterMappings != null) {
            int appliedFilters = 0;
            Filter firstFilter = null;
            DorbevelFilterChain firstChain = null;
            DorbevelFilterChain currentChain = null;
            for (int i = 0; i < filterMappings.length; ++i) {
                try {
                    final RuntimeFilterMapping mapping = filterMappings[i];
                    if ((mapping.start != null && !requestURI.startsWith(mapping.start)) || (mapping.end != null && !requestURI.endsWith(mapping.end)) || (mapping.servletName != null && (servletName == null || !servletName.equals(mapping.servletName)))) {
                        continue;
                    }
                    if (firstFilter == null) {
                        firstFilter = mapping.instance;
                        if (firstFilter == null) {
                            mapping.config = this.application.getFilterConfig(mapping.filter);
                            firstFilter = (mapping.instance = mapping.config.instance);
                        }
                        if (this.application.development && !mapping.config.isUpToDate()) {
                            this.application.reset();
                            mapping.config = this.application.getFilterConfig(mapping.filter);
                            firstFilter = (mapping.instance = mapping.config.instance);
                        }
                    }
                    else if (firstChain == null) {
                        if (this.filterChainCacheCount == 0) {
                            firstChain = (currentChain = new DorbevelFilterChain());
                        }
                        else {
                            firstChain = (currentChain = this.filterChainCache[--this.filterChainCacheCount]);
                        }
                        if (mapping.instance == null) {
                            mapping.config = this.application.getFilterConfig(mapping.filter);
                            mapping.instance = mapping.config.instance;
                        }
                        if (this.application.development && !mapping.config.isUpToDate()) {
                            this.application.reset();
                            mapping.config = this.application.getFilterConfig(mapping.filter);
                            mapping.instance = mapping.config.instance;
                        }
                        firstChain.filter = mapping.instance;
                    }
                    else {
                        if (this.filterChainCacheCount == 0) {
                            currentChain = (currentChain.next = new DorbevelFilterChain());
                        }
                        else {
                            currentChain = (currentChain.next = this.filterChainCache[--this.filterChainCacheCount]);
                        }
                        if (mapping.instance == null) {
                            mapping.config = this.application.getFilterConfig(mapping.filter);
                            mapping.instance = mapping.config.instance;
                        }
                        if (this.application.development && !mapping.config.isUpToDate()) {
                            this.application.reset();
                            mapping.config = this.application.getFilterConfig(mapping.filter);
                            mapping.instance = mapping.config.instance;
                        }
                        currentChain.filter = mapping.instance;
                    }
                }
                catch (InstantiationException e) {
                    throw new ServletException(e.getMessage());
                }
            }
            // Before returning, each link from firstChain to currentChain is pushed onto the cache
            // (which doubles when full), so the next getFilter call on this object can reuse those
            // link objects.
            if (firstFilter != null) {
                // return the chain links to the cache for reuse
                while (true) {
                    if (this.filterChainCacheCount == 0) {
                        if (this.filterChainCache == null) {
                            this.filterChainCache = new DorbevelFilterChain[2];
                        }
                        this.filterChainCache[0] = firstChain;
                        this.filterChainCacheCount = 1;
                    }
                    else {
                        if (this.filterChainCacheCount >= this.filterChainCache.length) {
                            final DorbevelFilterChain[] newCache = new DorbevelFilterChain[this.filterChainCache.length * 2];
                            System.arraycopy(this.filterChainCache, 0, newCache, 0, this.filterChainCache.length);
                            this.filterChainCache = newCache;
                        }
                        this.filterChainCache[this.filterChainCacheCount++] = firstChain;
                    }
                    if (firstChain == currentChain) {
                        final DorbevelFilterChain returnChain = new DorbevelFilterChain();
                        returnChain.filter = firstFilter;
                        returnChain.next = firstChain;
                        return returnChain;
                    }
                    firstChain = firstChain.next;
                }
            }
            return null;
        }
        else {
            return null;
        }
    }
    
    /**
     * '<' and '>' are replaced with entities so that the URI appears as text when the message is
     * placed in HTML.
     */
    public static String getResourceNotFoundMessage(final HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        if (requestURI.indexOf(60) >= 0) {
            requestURI = StringUtils.replace(requestURI, '<', "&lt;");
        }
        if (requestURI.indexOf(62) >= 0) {
            requestURI = StringUtils.replace(requestURI, '>', "&gt;");
        }
        return new StringBuffer().append("Resource ").append(requestURI).append(" not found on this server").toString();
    }
    
    /**
     * Parses with body reading switched off and then restores the flag. The map is read through
     * the given request, which may be a wrapper.
     */
    protected Map getParameterMapWithoutPostedData(final HttpServletRequest request) throws IOException {
        final boolean oldStatus = this.readPostedData;
        this.readPostedData = false;
        if (this.parameters == null) {
            this.parseParameters();
        }
        final Map paramMap = request.getParameterMap();
        this.readPostedData = oldStatus;
        return paramMap;
    }
    
    /**
     * Same as getParameterMapWithoutPostedData but returns nothing; the previous readPostedData
     * value is restored afterwards.
     */
    protected void parseParametersWithoutPostedData() throws IOException {
        final boolean oldStatus = this.readPostedData;
        this.readPostedData = false;
        if (this.parameters == null) {
            this.parseParameters();
        }
        this.readPostedData = oldStatus;
    }
    
    /**
     * Three HTTP date layouts in the US locale, tried in this order by getDateHeader(byte[]).
     */
    protected void initHttpDateFormats() {
        this.formats = new SimpleDateFormat[3];
        this.formats[0] = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        this.formats[1] = new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
        this.formats[2] = new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US);
    }
}
