/*
 * Carries one end of a two-way remote call link over a socket or HTTP tunnel, for both the client
 * side and the server side of the same wire protocol. connect writes a fixed header, the client
 * then sends credentials, and the server checks them in its run loop. After that, one reader
 * thread reads command numbers and dispatches them. Outgoing requests add an RMICall to a shared
 * queue, write under the output stream's lock, then block in waitFor until the reader finds the
 * reply by call id and wakes them. Both ends number requests, methods and interface types in
 * sending order, so they must count in step until disconnect resets the tables.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.SingleReadBufferInputStream;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.net.http.HttpTunnelConnection;
import com.dorbevel.net.http.HttpTunnelProxyConnection;
import com.dorbevel.reflect.Proxy;
import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationContextClassLoader;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.http.HttpRequestHandler;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.LongHashMap;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.ReleasableResource;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.ThreadPoolThread;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.WriteAbortedException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;

import oracle.j2ee.util.RMIClassLoaderAction;
import oracle.ons.ONS;

/**
 * Its run method is the reader loop, started on a pool thread when connect is called with threaded
 * true, or on the calling thread otherwise.
 */
public class RMIConnection
  implements Runnable
{
  /**
   * Sent in every handshake by writeVersion; the server refuses a peer whose major number is lower
   * than this.
   */
  public static final short PROTOCOL_MAJOR = 1;

  public static final short PROTOCOL_MINOR = 0;

  /**
   * First byte of a normal handshake; connect writes it followed by two CR LF pairs and the
   * version, and each side checks the other's first byte before anything else.
   */
  private static final byte PROTOCOL_VERIFICATION = -29;

  /**
   * First byte of a one-shot request that doClusterAvailabilityLookup answers before closing the
   * connection.
   */
  private static final byte PROTOCOL_CLUSTERAVAILABILITYLOOKUP = -28;

  /**
   * First byte of a one-shot request handled by doClientCodebaseDownload instead of the login
   * handshake.
   */
  private static final byte PROTOCOL_CLIENTCODEBASEDOWNLOAD = -27;

  /**
   * Outstanding outgoing requests waiting for replies, guarded by queueLock; starts with 8 slots
   * and doubles when full.
   */
  private RMICall[] callQueue = new RMICall[8];

  /**
   * Number of live entries at the front of callQueue; slots past it are stale.
   */
  private int callQueueLength;

  /**
   * On the client, maps a remote object id to the transaction the peer last reported for calls on
   * it; on a server, disconnect reads its values as ApplicationServerTransaction and rolls them
   * back.
   */
  protected Map clientTransactions;

  /**
   * Client transaction last announced with command 37, so activation is only resent when the
   * target's transaction changes.
   */
  protected RMIClientTransaction currentClientTransaction;

  protected int currentRemoteCommandID;

  /**
   * Id handed to the next outgoing request by createQueuedCall; the peer counts its incoming
   * requests the same way, which is how replies find their calls.
   */
  protected int currentCommandID;

  /**
   * Caller last announced with command 24 on cluster connections; null forces the next call to
   * announce again.
   */
  protected User currentCaller;

  /**
   * Context last announced to the peer with command 25; setRemoteDomain compares against it so the
   * name is only resent on change.
   */
  protected RMIContext currentDomain;

  /**
   * Context the peer last selected with command 25; incoming lookups, binds and class resolution
   * use it, and reply readers swap it for the call's own context while deserializing.
   */
  public RMIContext currentRemoteDomain;

  /**
   * Count of incoming requests; each handler takes the next value as the id of its reply, matching
   * the id the sender's queue gave that request.
   */
  protected int currentCallingCommandID;

  /**
   * Counted down by releaseObjects; a read timeout only closes the connection while it is zero.
   */
  protected int lockedRemoteObjects;

  protected RMIServer server;

  /**
   * Identity the peer logged in as on the server side; used for namespace checks and as the caller
   * of incoming invocations when no command 24 identity is set.
   */
  protected User user;

  /**
   * Set to null by disconnect; writers check it under the output lock and skip their reply when it
   * is null.
   */
  protected NetworkConnection connection;

  /**
   * Object input stream over bufferIn; on a server it exists only after login, on a client only
   * after the login reply.
   */
  protected RMIInputStream in;

  /**
   * Object output stream over bufferOut; its lock orders every outgoing command so frames from
   * different threads never interleave.
   */
  protected RMIOutputStream out;

  protected OutputStream connectionOut;

  protected BufferedOutputStream bufferOut;

  protected SingleReadBufferInputStream bufferIn;

  /**
   * Objects exported through this connection keyed by id, with their checksum;
   * handleMethodInvocation looks targets up here and handleObjectRelease removes them, both under
   * the map's own lock.
   */
  protected LongHashMap usedObjects = new LongHashMap();

  protected int reply;

  protected long replyID;

  protected InetAddress address;

  protected int port;

  /**
   * When non-null, connect() opens an HTTP tunnel at this path instead of a plain socket.
   */
  protected String httpTunnelPath;

  protected String username;

  protected String password;

  /**
   * True on the side that opened the connection; run(Thread) skips the server login handshake when
   * it is set.
   */
  protected boolean client;

  /**
   * On the client, the context whose name is sent at login; on the server, the context resolved
   * from that name.
   */
  protected RMIContext domain;

  protected Application application;

  /**
   * Holds the reason of the first disconnect only; later disconnect calls keep the earlier text,
   * and connect clears it.
   */
  protected String disconnectMessage;

  /**
   * Set for peers that log in with the cluster credentials; only they may send command 26 or
   * change the caller with command 24.
   */
  protected boolean clusterConnection;
  /** Whether the user logged in with the administration permission (ApplicationServer.validate). */
  protected boolean administrator;

  protected long id;

  protected long checksum;

  /**
   * Counted up once for each teardown done by disconnect.
   */
  protected int currentConnectionID;

  protected int receivedMethodsLength = 0;

  /**
   * Methods the peer has described, indexed by the number it uses for them later; a slot stays
   * null when the description could not be resolved.
   */
  protected Method[] receivedMethods = new Method[10];

  /**
   * Created on first failure; maps the number of each unresolved method to the throwable, so later
   * calls with that number get the same error back.
   */
  protected Map badMethods;

  /**
   * Methods already described to the peer, mapped to the number assigned in order from 0.
   */
  protected Map sentMethods = new HashMap();

  protected int sentMethodsLength = 0;

  protected int sentTypesLength = 0;

  /**
   * Interface types described to the peer, indexed in the order addSentType appended them.
   */
  protected RMIInterfaceType[] sentTypes = new RMIInterfaceType[10];

  protected int receivedTypesLength = 0;

  /**
   * Proxy types built from interface lists the peer sent, indexed by the number addReceivedType
   * returned.
   */
  protected RMIInterfaceType[] receivedTypes = new RMIInterfaceType[10];

  /**
   * Distributed transactions activated by a cluster peer, keyed by their global id bytes; created
   * on the first transaction command.
   */
  protected Map activeTransactions;

  /**
   * Transaction handed to each RMICallHandler for incoming invocations; set by transaction
   * activation commands.
   */
  protected ApplicationServerTransaction currentTransaction;

  /**
   * Transaction last announced to a cluster peer, so invokeMethod only resends activation when the
   * thread's transaction differs.
   */
  protected ApplicationServerTransaction currentRemoteTransaction;

  /**
   * When set, class names in incoming calls resolve through this loader rather than the current
   * remote context's loader.
   */
  protected ClassLoader overridingLoader;

  /**
   * False while the reader blocks for the next command number, true while it handles one.
   */
  protected boolean reading;

  /**
   * Created on first use; one RMIClassLoader per context name, each disconnected and the map
   * cleared on disconnect.
   */
  protected Map dynamicLoaders;

  /**
   * Thread running the reader loop; invokeMethod never waits for a reply on it, since no other
   * thread would read that reply.
   */
  protected Thread readerThread;

  protected boolean secure;

  /**
   * When true, incoming invocations run on the server thread pool; otherwise on the reader thread,
   * which reads nothing more until the call ends.
   */
  protected boolean multithreaded;

  /**
   * Hand-off flag between the reader and a thread taking over a callback; set by that thread and
   * cleared by the reader in handleInvocationCallback.
   */
  protected boolean callbackReadDone;

  /**
   * Context loader captured when a threaded connect runs on an application server thread;
   * addReceivedType prefers it over all other loaders.
   */
  protected ClassLoader ejb2ejbClassLoader;
  /**
   * Guards callQueue and callQueueLength; the reader takes only this lock when matching replies,
   * not the output lock.
   */
  protected final Object queueLock = new Object();

  /**
   * True from the end of the handshake until the reader loop exits.
   */
  private boolean alive = false;

  /**
   * Read once from the OPMN system property; it gates the administrator lookup check and the local
   * admin login in isSpecialConnection.
   */
  final static boolean _serverOPMNFlag = Boolean.getBoolean("OPMN");

  /**
   * Server-side constructor for an accepted connection; it always runs the servlet caller check.
   */
  public RMIConnection(RMIServer server, NetworkConnection connection,
		       boolean async, boolean multithreaded)
       throws IOException, NamingException
  {
    this(server, connection, async, multithreaded, true);
  }

  /**
   * connect writes the handshake header and then starts the reader on a pool thread when async is
   * true, or runs it on this thread until the connection ends.
   */
  public RMIConnection(RMIServer server, NetworkConnection connection,
		       boolean async, boolean multithreaded,
		       boolean checkOverriding)
       throws IOException, NamingException
  {
    this.server = server;
    address = connection.getInetAddress();
    port = connection.getPort();
    currentDomain = server.defaultContext;
    currentRemoteDomain = server.defaultContext;
    this.multithreaded = multithreaded;

    // checkServletCaller may set overridingLoader from the current thread's context loader.
    if (checkOverriding)
      checkServletCaller();

    connect(connection, async);
  }

  /*
   * Client Connections
   */

  public RMIConnection(RMIServer server, InetAddress address, int port,
		       String username, String password, RMIContext context,
		       boolean clustered, String httpTunnelPath,
		       boolean secure, boolean multithreaded)
  {
    // Client constructor: only records the target and credentials; the network connection is
    // opened later by connect().
    this.server = server;
    this.address = address;
    this.httpTunnelPath = httpTunnelPath;
    this.port = port;
    this.username = username;
    this.password = password;
    this.client = true;
    this.clusterConnection = clustered;
    this.domain = context;
    currentDomain = server.defaultContext;
    currentRemoteDomain = server.defaultContext;
    this.secure = secure;
    this.multithreaded = multithreaded;

    checkServletCaller();
  }

  public RMIConnection(RMIConnection other)
  {
    // Copies only the target, credentials and flags of other, not its network connection or
    // numbering tables, so this instance connects afresh.
    this.server = other.server;
    this.address = other.address;
    this.httpTunnelPath = other.httpTunnelPath;
    this.port = other.port;
    this.username = other.username;
    this.password = other.password;
    this.client = other.client;
    this.clusterConnection = other.clusterConnection;
    this.domain = other.domain;
    this.secure = other.secure;
    currentDomain = server.defaultContext;
    currentRemoteDomain = server.defaultContext;
    this.multithreaded = other.multithreaded;

    checkServletCaller();
  }

  public String getPassword()
  {
    return password;
  }

  public String getUsername()
  {
    return username;
  }

  public boolean isClient()
  {
    return client;
  }

  /**
   * Answers a cluster lookup: writes a count, each known peer, then this server's own identity
   * last, so the count is peers plus one; three peers give 4 and no cluster manager gives 1.
   */
  protected void doClusterAvailabilityLookup() throws IOException
  {
    ServerIdentification[] peers =
      server.clusterManager == null ? null : server.clusterManager.getKnownPeers();

    IOUtils.writeCompressedInt(bufferOut, peers == null ? 1 : peers.length + 1);

    if (peers != null)
    {
      for (int i = 0; i < peers.length; i++)
      {
        peers[i].write(bufferOut);
      }
    }

    try
    {
      new ServerIdentification(server.getConfig().getAddress().getHostAddress(),
			       server.getConfig().getPort(),
			       server.getConfig().getClusterID()).write(bufferOut);
    } catch (InstantiationException e)
    {
    }

    bufferOut.flush();

    // error is false, so calls still queued are woken without an exception.
    disconnect("Done", false);
  }

  /**
   * Serves a one-shot request: reads an application name, a file name and a timestamp, then asks
   * that application for the jar.
   */
  protected void doClientCodebaseDownload() throws IOException
  {
    // A 15 second timeout bounds how long a stalled peer can hold this thread.
    connection.setTimeout(15000);

    String applicationName = in.readUTF();
    String fileName = in.readUTF();
    long lastModified = in.readLong();

    try
    {
      Application application =
	server.getApplicationServer() == null ? null :
	server.getApplicationServer().getApplication(applicationName, null);

      application.getJar(fileName, lastModified);
    } catch (InstantiationException e)
    {
    }
  }

  public boolean isAlive()
  {
    return alive;
  }

  /**
   * Names the thread for the connection's lifetime, using the pool thread's id on the server side,
   * and restores the old name afterwards; any throwable is printed rather than propagated.
   */
  public void run()
  {
    Thread thread = Thread.currentThread();
    String name = thread.getName();

    try
    {
      if (!client)
	thread.setName("RMIConnectionThread-" +
		       ((ThreadPoolThread) thread).getId_2());
      else
	thread.setName("RMIConnectionThread");

      run(thread);
    } 
    catch (Throwable t)
    {
      System.err.println("Uncaught exception RMIConnectionThread" + t);
    } 
    finally
    {
      if (RMIServer.DEBUG)
	System.err.println("RMIConnectionThread Done " + (disconnectMessage != null ? disconnectMessage : ""));
    }

    thread.setName(name);
  }


  /**
   * On a server, runs the login handshake first; then reads and dispatches commands until an
   * exception or a disconnect ends the loop. Returns at once when connect has not set up the
   * buffers.
   */
  public void run(Thread thread)
  {
    if (connection == null || bufferOut == null)
    {
      return;
    }

    // Marks this thread as the reader: its state gets a call handler bound to this connection, the
    // application as context container, and readerThread records it.
    ThreadState state = ThreadState.getCurrentState();
    if (state != null)
    {
      state.thread.setName("RMIConnectionThread");
      state.rmiHandler = new RMICallHandler(this, null, null, null, 0,
					    user, null);
      state.contextContainer = application;
      readerThread = state.thread;
    }

    try
    {
      try
      {
	if (!client)
	{
	  // setup connection

	  int protocol = bufferIn.read();
	  // The four bytes after the id are the two CR LF pairs the peer's connect writes; they are
	  // skipped unchecked.
	  bufferIn.read();
	  bufferIn.read();
	  bufferIn.read();
	  bufferIn.read();

	  // -1 from the first read means the peer closed before sending anything.
	  if (protocol == -1)
	    throw new EOFException("Disconnected");

	  switch ((byte) protocol)
	  {
	  case PROTOCOL_CLUSTERAVAILABILITYLOOKUP:
	    doClusterAvailabilityLookup();
	    return;

	  case PROTOCOL_CLIENTCODEBASEDOWNLOAD:
	    doClientCodebaseDownload();
	    return;

	  case PROTOCOL_VERIFICATION:
	    short major = (short) IOUtils.readShort(bufferIn);
	    short minor = (short) IOUtils.readShort(bufferIn);

	    // Only a lower major number is refused; a higher major or any minor passes. Code 11
	    // followed by a message is how login failures are reported.
	    if (major < PROTOCOL_MAJOR)
	    {
	      String error =
		"Invalid protocol version: " + major + '.' + minor +
		" cannot communicate with " + PROTOCOL_MAJOR + '.' +
		PROTOCOL_MINOR;

	      IOUtils.writeCompressedInt(bufferOut, 11);
	      IOUtils.writeUTF(bufferOut, error);
	      bufferOut.flush();

	      disconnect(error, false);
	      return;
	    }

	    break;

	  // An unknown first byte gets only a message, without the 11 code, before the connection
	  // closes.
	  default:
	    String error =
	      "Invalid protocol verification, illegal ORMI request or " +
	      "request performed with an incompatible version of this protocol";

	    IOUtils.writeUTF(bufferOut, error);
	    disconnect(error, false);
	    return;
	  }

	  // Skip byte strings

	  while (IOUtils.readBoolean(bufferIn))
	    ByteString.read(bufferIn);

	  // The client's connect writes a single false before the credentials, so the flag-prefixed
	  // byte strings skipped above are empty for it.
	  String username = IOUtils.readUTF(bufferIn);
	  String password = IOUtils.readUTF(bufferIn);

	  String applicationName = IOUtils.readUTF(bufferIn);

	  // An empty application name selects the default context.
	  if (applicationName.equals(""))
	  {
	    domain = server.defaultContext;
	  }
	  else
	  {
	    domain = server.getContext(applicationName, null, null, false,
				       false);
	  }

	  if (domain == null)
	  {
	    IOUtils.writeCompressedInt(bufferOut, 11);
	    IOUtils.writeUTF(bufferOut, "No such domain/application: " +
			     applicationName);
	    bufferOut.flush();
	    disconnect("No such domain/application: " + applicationName,
		       false);
	    return;
	  }

	  // LOGIN

	  if (username.equals(server.config.getClusterUsername()) &&
	      password.equals(server.config.getClusterPassword()))
	  {
	    // Matching the configured cluster username and password makes this a cluster connection
	    // running as the admin user, with no application login.
	    clusterConnection = true;
	    user = server.getUserManager().getAdminUser();
	    state.user = user;
	  }
	  else
	  {
	    try
	    {
	      // The default context logs in against the default application; any other context against
	      // the application named by its domain.
	      if (domain == server.defaultContext)
	      {
		application =
		  server.getApplicationServer().getDefaultApplication();
	      }
	      else
	      {
		application =
		  server.getApplicationServer().getApplication(domain.domain,
							       null);
	      }

	      if (application == null)
	      {
		IOUtils.writeCompressedInt(bufferOut, 11);
		IOUtils.writeUTF(bufferOut, "No such domain/application: " +
				 domain);
		bufferOut.flush();
		disconnect("No such domain/application: " + domain, false);
		return;
	      }
	    } catch (InstantiationException e)
	    {
              IOUtils.writeCompressedInt(bufferOut, 11);
              IOUtils.writeUTF(bufferOut,
                               "Error instantiating application " +
                               domain + ": " + e.getMessage());
              bufferOut.flush();
              disconnect("Error instantiating application " +
                         domain + ": " + e.getMessage(), false);
              return;
	    }

	    state.contextContainer = application;

	    // Login passes when the user exists, the password authenticates and the user holds the
	    // login RMIPermission, or when isSpecialConnection accepts the credentials.
	    user = application.getUserManager().getUser(username);

	    state.user = user;

            boolean loginAsLocalHostAndOPMN = isSpecialConnection(username, password);

	    if (!loginAsLocalHostAndOPMN && (user == null || !user.authenticate(password) ||
		!user.hasPermission(new RMIPermission("login"))))
	    {
	      IOUtils.writeCompressedInt(bufferOut, 11);
	      IOUtils.writeUTF(bufferOut, "Invalid username/password for " +
			       application.getName() + " (" + username + ")");
	      bufferOut.flush();
	      disconnect("Invalid username/password for " +
			 application.getName() + " (" + username + ")",
			 false);
	      return;
	    }

	    // A special local login is always an administrator; otherwise the application server
	    // decides from the credentials.
	    administrator = loginAsLocalHostAndOPMN ||
	      server.getApplicationServer().validate(username, password);
	  }

	  // Success reply: 12, the idle timeout and serialization type 1, then the object stream
	  // header. The client must answer with type 1 before the input stream is built.
	  IOUtils.writeCompressedInt(bufferOut, 12);
	  IOUtils.writeCompressedInt(bufferOut, server.idleTimeout);

	  IOUtils.writeCompressedInt(bufferOut, 1);
	  out = createOutputStream(bufferOut);
	  out.flush();

	  int serializationType = IOUtils.readCompressedInt(bufferIn);
	  if (serializationType != 1)
	    throw new IOException("Unsupported serialization type: " +
				  serializationType);

	  in = createInputStream(bufferIn);
	}

	// Reached on both sides; a client goes straight here because connect already finished its
	// handshake.
	alive = true;

	while (true)
	{
	  int request = 0;

	  try
	  {
	    // reading is false only while blocked on the next command number.
	    reading = false;
	    request = readCommand();

	    if (RMIServer.DEBUG)
	    {
	      System.out.println("Read command: " + request);
	    }

	    reading = true;

	    // Each handler reads its own arguments; 1, 21 and any unlisted number end the connection
	    // through the IOException path.
	    switch (request)
	    {
	    case 1:
	      throw new IOException("Object Not Found: " + request);

	    case 22:
	      // The peer's text becomes disconnectMessage and is then thrown so the loop exits.
	      disconnect(IOUtils.readUTF(in), false);
	      throw new IOException(disconnectMessage);

	    case 8:
	      handleObjectRelease(in.readLong());
	      break;

	    // 52 acknowledges a release sent by releaseObjects; only the id is consumed.
	    case 52:
	      long oid = in.readLong();

	      if (RMIServer.DEBUG)
	        System.out.println("Object " + oid + " released");

	      break;

	    case 4:
	      handleMethodInvocation(false, state);
	      break;

	    case 10:
	      handleMethodInvocationResponse();
	      break;

	    case 21:
	      throw new IOException("Invalid Command: " + request);

	    case 3:
	      handleLookupObject();
	      break;

	    case 25:
	      receiveDomainSetting();
	      break;

	    case 9:
	      handleLookupResponse();
	      break;

	    case 17:
	      handleUnbindObject();
	      break;

	    case 18:
	      handleUnbindResponse();
	      break;

	    case 14:
	      handleBindObject();
	      break;

	    case 15:
	      handleBindResponse();
	      break;

	    case 24:
	      handleCahngeUser(state, request);
	      break;

	    // Transaction commands carry a second command number naming the operation.
	    case 26:
	      if (!clusterConnection)
	        throw new IOException("Transaction command used from outside the cluster");

	      handleTransactionCommand(readCommand(), state);
	      break;

	    case 37:
	      handleClientTransactionCommand(readCommand(), state);
	      break;

	    case 30:
	      handleListContext(in.readUTF());
	      break;

	    case 39:
	      handleListContextResponse();
	      break;

	    case 40:
	      handleGetClassData();
	      break;

	    case 41:
	      handleGetClassDataResponse();
	      break;

	    case 50:
	      handleInvocationCallback();
	      break;

	    default:
	      throw new IOException("Unknown command: " + request);
	    }
	  }
	  catch (InterruptedIOException e)
	  {
	    // A read timeout only closes the connection when nothing is outstanding: no locked remote
	    // objects, no queued calls and no exported objects; otherwise the loop keeps reading.
	    synchronized (this)
	    {
	      if (lockedRemoteObjects == 0 &&
		  callQueueLength == 0 &&
		  usedObjects.size() == 0)
	      {
		disconnect("Timed out", false);
	      }
	    }
	  }
	  finally
	  {
	  }
	}
      } catch (IOException | RuntimeException | Error e)
      {
        // error is true here, so every waiting caller receives an OrionRemoteException instead of
        // a null result.
        disconnect(e.getMessage() == null ?
                   "RMIConnection Disconnected" : e.getMessage(), true);
	if (RMIServer.DEBUG)
	{
	  e.printStackTrace();
	}
      }
    }
    finally
    {
      // Runs on every exit, including the early handshake returns, so the server always drops this
      // handler.
      alive = false;

      if (state != null)
	state.reset(null);

      server.removeHandler(this);
    }

  }

  /**
   * Cluster-only command 24: reads a context name and a user name and sets the thread state's user
   * for later incoming calls; an empty name means the anonymous user. A non-cluster peer, unknown
   * application or unknown user ends the connection through IOException.
   */
  private void handleCahngeUser(ThreadState state, int request) throws IOException
  {
    if (clusterConnection)
    {
      String contextName = in.readUTF();
      String user = in.readUTF();

      if (user.equals(""))
      {
        state.user = server.getApplicationServer().getAnonymousUser();
      }
      else
      {
        try
        {
          Application app = server.getApplicationServer().getApplication(contextName, null);
          if (app == null)
            throw new IOException("No such application: " + contextName);

          User u = app.getUserManager().getUser(user);
          if (u != null)
            state.user = u;
          else
            throw new IOException("No such user: " + user);
	} catch (InstantiationException e)
        {
          throw new IOException("Error instantiating application " + contextName + ": " + e.getMessage());
	}
      }
    }
    else
      throw new IOException("Illegal command: " + request);
  }

  /**
   * Reader half of a nested callback. The id names the outgoing call whose waiting thread must run
   * the callback; its response is set to this connection as a marker and that thread is woken. The
   * reader then waits until that thread has read the invocation from the stream and set
   * callbackReadDone, so the two never read the stream at the same time.
   */
  private void handleInvocationCallback() throws IOException
  {
    int changedCallID = IOUtils.readCompressedInt(in);
    RMICall call = getQueuedCall(changedCallID);
    call.response = this;

    synchronized (call)
    {
      call.responded = true;
      call.notify();
    }

    synchronized (this)
    {
      try
      {
	while (!callbackReadDone)
	  wait();

	// Cleared so the next callback waits again.
	callbackReadDone = false;
      } catch (InterruptedException e)
      {
	throw new IOException("Interrupted");
      }
    }
  }

  /**
   * Completes a queued bind: 16 means success, 23 a permission failure and 7 a remote error, each
   * failure with a message. The waiter is woken in finally, even when reading fails.
   */
  protected void handleBindResponse() throws IOException
  {
    RMICall call = getQueuedCall(IOUtils.readCompressedInt(in));

    try
    {
      int id = readCommand();

      if (id != 16)
      {
	// exception or error

	if (id == 23)
	{
	  call.exception = new NoPermissionException(in.readUTF());
	}
	else if (id == 7)
	{
	  call.exception = new OrionRemoteException(in.readUTF());
	}
      }
    }
    finally
    {
      synchronized (call)
      {
        call.responded = true;
        call.notify();
      }
    }
  }

  /**
   * Completes a queued unbind the same way as a bind, with 19 meaning success.
   */
  protected void handleUnbindResponse() throws IOException
  {
    RMICall call = getQueuedCall(IOUtils.readCompressedInt(in));

    try
    {
      int commandID = readCommand();
      if (commandID != 19)
      {
	// exception or error

	if (commandID == 23)
	{
	  call.exception = new NoPermissionException(in.readUTF());
	}
	else if (commandID == 7)
	{
	  call.exception = new OrionRemoteException(in.readUTF());
	}
      }
    }
    finally
    {
      synchronized (call)
      {
        call.responded = true;
        call.notify();
      }
    }
  }

  /**
   * Serves command 3. Every outcome replies 9 and this request's id, then 35 with a message for a
   * refusal, 7 with a message for a lookup failure, 1 for a missing object, or 2 followed by the
   * object.
   */
  protected void handleLookupObject() throws IOException
  {
    String name = in.readUTF();
    boolean opmnFlag = in.readBoolean(); // backward compatibility issue

    // Taken before any return, so numbering stays in step with the sender even when the lookup is
    // refused.
    int changedCallID = currentCallingCommandID++;

    Object o;

    try
    {
      RMIContext context =
	currentRemoteDomain == null ? server.defaultContext : currentRemoteDomain;

      // If the server is running under OPMN and the client did not send
      // the OPMN flag, access to the ServerAdministrator is denied.

      if (_serverOPMNFlag     &&
	  !opmnFlag           &&
	  "java:comp/ServerAdministrator".equals(name))
      {
	// Replies are written under the output lock; a null connection means disconnect already ran,
	// so nothing is written. The refusal is 9, the id and 35 with a fixed message.
	synchronized (out)
	{
	  if (connection == null)
	    return;

	  setRemoteDomain(currentRemoteDomain);
	  writeCommand(9);
	  IOUtils.writeCompressedInt(out, changedCallID);
	  writeCommand(35);
	  out.writeUTF("This operation was denied. The admin.jar utility can not be used " +
		       "to perform operations against OPMN managed OC4J instnaces. Please use Enterprise " +
		       "Manager or dcmctl instead. Refer to the Oracle9iAS Admin Guide or the OC4J User's Guide " +
		       "for more details.");
	  out.flush();
	  return;
	}
      }

      o = context.lookupLocalObject(name);
    } catch (NamingException | RuntimeException | Error e)
    {
      synchronized (out)
      {
	if (connection == null)
	  return;

	setRemoteDomain(currentRemoteDomain);
	writeCommand(9);
	IOUtils.writeCompressedInt(out, changedCallID);
	writeCommand(7);
	out.writeUTF(e.getMessage() == null ?
		     "Object binding problem, check server configuration" :
		     e.getMessage());
	out.flush();
	return;
      }
    }

    synchronized (out)
    {
      if (connection == null)
	return;

      setRemoteDomain(currentRemoteDomain);

      // Non-administrators are refused both administration names; cluster peers bypass both this
      // and the namespace read check.
      boolean administrationRefused = !administrator &&
	("java:comp/ServerAdministrator".equals(name) || "java:comp/MBeanServer".equals(name));

      if (!clusterConnection && (administrationRefused || !currentRemoteDomain
	  .getNamespaceAccessController().hasReadAccess(name, user, connection)))
      {
	writeCommand(9);
	IOUtils.writeCompressedInt(out, changedCallID);
	writeCommand(35);
	out.writeUTF(administrationRefused ?
		     "Not allowed to look up " + name + ": only users with " +
		     "the administration permission may" :
		     "Not allowed to look up " + name + ", check the " +
			   "namespace-access tag setting in " +
			   "orion-application.xml for details");
	out.flush();
	return;
      }


      writeCommand(9);
      IOUtils.writeCompressedInt(out, changedCallID);
      if (o == null)
      {
	writeCommand(1);
	out.flush();
	return;
      }

      writeCommand(2);

      try
      {
	out.writeMainObject(o, name);
      }
      catch (java.io.NotSerializableException e)
      {
      }

      out.flush();

      // reset makes the stream forget objects already written, so the next reply writes them in
      // full.
      out.reset();
    }
  }

  /**
   * Reads the name and the object before checking write access; success replies 15, the id and 16.
   * A missing class answers 7 and still ends the connection by throwing.
   */
  protected void handleBindObject() throws IOException
  {
    String name = in.readUTF();
    int changedCallID = currentCallingCommandID++;

    try
    {
      Object o = in.readObject();

      if (!currentRemoteDomain.getNamespaceAccessController()
	  .hasWriteAccess(name, user, connection))
      {
	synchronized (out)
	{
	  if (connection == null)
	    return;

	  writeCommand(15);
	  IOUtils.writeCompressedInt(out, changedCallID);
	  writeCommand(23);
	  out.writeUTF("User does not have a bind-permission for " + name);
	  out.flush();
	  return;
	}
      }

      currentRemoteDomain.putBinding(name, o, 3);
      synchronized (out)
      {
	if (connection == null)
	  return;

	writeCommand(15);
	IOUtils.writeCompressedInt(out, changedCallID);
	writeCommand(16);
	out.flush();
      }
    } catch (ClassNotFoundException e)
    {
      synchronized (out)
      {
	if (connection == null)
	  return;

	writeCommand(15);
	IOUtils.writeCompressedInt(out, changedCallID);
	writeCommand(7);
	out.writeUTF("Class not found: " + e.getMessage());
	out.flush();
      }
      throw new IOException("Class not found: " + e.getMessage());
    }
  }

  /**
   * Checks write access for the name, then removes the binding; replies 18 and the id, followed by
   * 23 and a message on refusal or 19 on success.
   */
  protected void handleUnbindObject() throws IOException
  {
    String name = in.readUTF();
    int changedCallID = currentCallingCommandID++;

    if (!currentRemoteDomain.getNamespaceAccessController()
	.hasWriteAccess(name, user, connection))
    {
      synchronized (out)
      {
	if (connection == null)
	  return;

	writeCommand(18);
	IOUtils.writeCompressedInt(out, changedCallID);
	writeCommand(23);
	out.writeUTF("User does not have a unbind-permission for " + name);
	out.flush();
	return;
      }
    }

    currentRemoteDomain.removeBinding(name);
    synchronized (out)
    {
      if (connection == null)
	return;

      writeCommand(18);
      IOUtils.writeCompressedInt(out, changedCallID);
      writeCommand(19);
      out.flush();
    }
  }

  /**
   * Reads past the parameters of a call whose method was not found.
   */
  private void skipParameters() throws IOException
  {
    // The count comes first; each object is read and dropped, and any throwable from one is
    // ignored so the rest are still consumed.
    int len = IOUtils.readCompressedInt(in);

    for (int i = 0; i < len; i++)
    {
      try
      {
	in.readObject();
      }
      catch (Throwable e1)
      {
      }
    }
  }

  /**
   * Reads one incoming call: target id, checksum, method number and arguments. It then runs an
   * RMICallHandler on the reader thread, on the invoking thread for a callback, or on the pool
   * when multithreaded.
   */
  protected void handleMethodInvocation(boolean callBack, ThreadState state)
       throws IOException
  {
    try {
      int changedCallID = currentCallingCommandID++;
      long id = in.readLong();
      long checksum = in.readLong();
      // Wire value 0 means a full description follows and becomes -1 here; n+1 names method n.
      // Example: a method's first call sends 0 with its names and is stored at index 0; its next
      // call sends 1, read as 0.
      int methodID = IOUtils.readCompressedInt(in) - 1;
      Method m;

      if (methodID < 0)
      {
	String interfaceName = in.readUTF();
	String methodName = in.readUTF();
	Class cls;

	try
	{
	  // Classes resolve through overridingLoader when set, else through the loader of the context
	  // the peer selected.
	  cls = Class.forName(interfaceName, true,
			      overridingLoader == null ?
			      currentRemoteDomain.getClassLoader() :
			      overridingLoader);

	  /*** Get the method's arguments, create the Class objects ***/
	  int length = IOUtils.readCompressedInt(in);

	  Class[] types = new Class[length];
	  for (int i = 0; i < length; i++)
	  {
	    types[i] = ClassUtils.findClass(in.readUTF(), (overridingLoader ==
						    null) ?
						   currentRemoteDomain.getClassLoader() :
						   overridingLoader);
	  }

	  m = cls.getMethod(methodName, types);
	  addReceivedMethod(m);
	} catch (Throwable e)
	{
	  if (RMIServer.DEBUG)
	  {
	    System.err.println("ERROR: Unable to find " + interfaceName + "." +
			       methodName + "(...):");
	    e.printStackTrace();
	  }

	  // A failed description still takes a number, as the sender assigned one; the slot stays null
	  // and the cause goes to badMethods.
	  int numberID = receivedMethodsLength++;

	  if (badMethods == null)
	    badMethods = new HashMap();

	  badMethods.put(new Integer(numberID), e);

	  // The arguments are read and dropped before replying, so the next command starts where the
	  // peer expects.
	  skipParameters();

	  // write exception

	  synchronized (out)
	  {
	    if (connection == null)
	      return;

	    try
	    {
	      writeCommand(10);
	      IOUtils.writeCompressedInt(out, changedCallID);

	      writeCommand(7);

	      if (RMIServer.DEBUG)
	      {
		System.err.println("RMI Exception passing by to client");
		e.printStackTrace(System.err);
		e.printStackTrace();
	      }

	      out.writeException(e);
	    }
	    catch (NotSerializableException e1)
	    {
	      if (RMIServer.DEBUG)
	      {
		e1.printStackTrace();
	      }
	    }
	    finally
	    {
	      out.flush();
	      out.reset();
	    }
	  }

	  return;
	}
      }
      else
      {
	// A number beyond every description received ends the connection.
	if (methodID >= receivedMethodsLength)
	{
	  disconnect("Invalid method id", true);
	  return;
	}

	m = receivedMethods[methodID];

	// A null slot marks a method that failed earlier; the stored cause, or NoSuchMethodError when
	// none, is sent back as 10, the id and 7.
	if (m == null)
	{
	  // fail: the parameters are skipped as when the method was first not found
	  skipParameters();

	  synchronized (out)
	  {
	    if (connection == null)
	      return;

	    try
	    {
	      writeCommand(10);
	      IOUtils.writeCompressedInt(out, changedCallID);
	      writeCommand(7);

	      Throwable e = null;

	      if (badMethods != null)
	      {
		e = (Throwable) badMethods.get(new Integer(methodID));
	      }

	      if (e == null)
	      {
		e = new NoSuchMethodError();
	      }

	      if (RMIServer.DEBUG)
	      {
		System.err.println("RMI Exception passing by to client");
		e.printStackTrace(System.err);
		e.printStackTrace();
	      }

	      out.writeException(e);
	    }
	    catch (NotSerializableException e)
	    {
	    }
	    finally
	    {
	      out.flush();
	      out.reset();
	    }
	  }

	  return;
	}
      }

      if (RMIServer.DEBUG)
      {
	System.out.println("Call: " + m);
      }

      int parameterCount = IOUtils.readCompressedInt(in);
      BoundObject bindObject;

      // The target is looked up under the map's lock; an unknown id or a checksum that differs
      // from the bound one ends the connection.
      synchronized (usedObjects)
      {
	bindObject = (BoundObject) usedObjects.get(id);
      }

      if (bindObject == null)
	throw new IOException("Invalid/gc'ed object");

      if (bindObject == null)
      {
	// send object not found

	synchronized (out)
	{
	  if (connection == null)
	    return;

	  writeCommand(10);
	  IOUtils.writeCompressedInt(out, changedCallID);
	  writeCommand(1);
	  out.flush();
	}

	return;
      }

      if (bindObject.checksum != checksum)
	throw new IOException("Invalid checksum");

      Object[] p = new Object[parameterCount];
      Class[] types = m.getParameterTypes();

      // Each argument is read as its declared parameter type; a missing class answers 10, the id,
      // 6 and the message, and the connection carries on.
      try
      {
	for (int i = 0; i < parameterCount; i++)
	{
	  p[i] = in.readType(types[i]);
	}
      }
      catch (ClassNotFoundException e)
      {
	synchronized (out)
	{
	  if (connection == null)
	    return;

	  writeCommand(10);
	  IOUtils.writeCompressedInt(out, changedCallID);
	  writeCommand(6);
	  String message = e.getMessage();

	  if (message == null)
	    message = "";

	  out.writeUTF(message);
	  out.flush();
	}
	return;
      }

      // The identity from command 24 takes precedence over the login user.
      User methodCaller = currentCaller;

      if (methodCaller == null)
	methodCaller = user;

      RMICallHandler handler =
	new RMICallHandler(this, m, bindObject.object, p, changedCallID,
			   methodCaller, currentTransaction);

      handler.objectId = new Long(bindObject.id);

      // In a callback the invoking thread has now read everything it needs, so it releases the
      // reader and runs the call itself.
      if (callBack)
      {
	synchronized (this)
	{
	  callbackReadDone = true;
	  notify();
	}

	state.transaction = currentTransaction;
	handler.run(state.thread);
      }
      else if (multithreaded)
      {
	server.getThreadPool().launch(handler);
      }
      else
      {
	state.transaction = currentTransaction;
	handler.run(state.thread);
      }
    }
    catch (NullPointerException e)
    {
      throw (e);
    }
  }

  /**
   * Drops an exported object, calling releaseResource when it is a ReleasableResource, and answers
   * 52 with the id even when the id was unknown. A failed write disconnects with error.
   */
  protected void handleObjectRelease(long objectID)
  {
    BoundObject bindObject;

    synchronized (usedObjects)
    {
      bindObject = (BoundObject) usedObjects.remove(objectID);
    }

    if (bindObject != null && bindObject.object instanceof ReleasableResource)
    {
      ((ReleasableResource)bindObject.object).releaseResource();
    }


    try
    {
      synchronized (out)
      {
	writeCommand(52);
	out.writeLong(objectID);
	out.flush();
      }
    }
    catch (IOException ioe)
    {
      disconnect("Error while sending release objects response: " +
		 ioe.getMessage(), true);
    }
  }

  /**
   * Calls releaseResource on each exported ReleasableResource without removing entries; resetState
   * replaces the map afterwards. Any throwable is logged through the application.
   */
  synchronized void releaseReleasableObjects()
  {
    try
    {
      Iterator iter = usedObjects.values().iterator();
      while(iter.hasNext())
      {
	BoundObject o = (BoundObject)iter.next();
	if (o.object!=null && o.object instanceof ReleasableResource)
	  ((ReleasableResource)o.object).releaseResource();
      }
    }
    catch (Throwable t)
    {
      application.log("Caught exception releasing the object when the connection is going down",t );
    }
  }

  /*
   * Queue Handling
   */

  protected RMICall createQueuedCall()
  {
    // Queues a new outgoing request under the next id. Callers hold the output lock, so ids go out
    // in the order the peer counts them.
    RMICall call;

    synchronized (queueLock) {

      // Example: the ninth call finds all 8 slots used and copies them into a new array of 16.
      if (callQueueLength >= callQueue.length)
      {
	RMICall[] newQueue = new RMICall[callQueue.length * 2];
	System.arraycopy(callQueue, 0, newQueue, 0, callQueue.length);
	callQueue = newQueue;
      }

      call = new RMICall();
      call.responded = false;
      call.id = currentCommandID++;
      call.queuePos = callQueueLength;
      callQueue[callQueueLength++] = call;
    }

    return call;
  }

  /**
   * Returns at once when the reply already arrived, else waits for the notify from the reader or
   * from disconnect. An interrupt tears down the whole connection and throws.
   */
  public void waitFor(RMICall call) throws IOException
  {
  try
    {
      synchronized (call)
    {
      if (call.responded)
	    return;

        call.wait();
    }
  } catch (InterruptedException e)
  {
     disconnect("Interrupted: " + e.getMessage(), true);
     throw new IOException("Disconnected: " + disconnectMessage);
  }
  }

  /**
   * Sends one remote call and waits for it. Under the output lock it queues the call, then sends
   * any context, transaction or caller change, the target, method description or number, and the
   * arguments. It loops while replies turn out to be callbacks this thread must run before the
   * real result arrives.
   */
  public Object invokeMethod(RMIContext context, long targetObjectID,
			     long targetChecksum, Method method,
			     Object params[])
       throws Throwable
  {
    RMICall call;

    try
    {
      synchronized (out)
      {
	// A disconnected connection fails the call before anything is queued.
	if (connection == null)
	{
	  throw new RMIConnectionException("Disconnected: " +
			   (disconnectMessage == null ?  "(No message)" :
			    disconnectMessage),
			   1);
	}

        // The queued call is created inside the synchronized block.

        call = createQueuedCall();

        call.context = context;
        call.type = method.getReturnType();
        call.objectId = new Long(targetObjectID);

	setRemoteDomain(context);

	try
	{
	  ThreadState state = ThreadState.getCurrentState();

	  // On cluster connections the thread's transaction and user are announced before the call
	  // whenever they differ from what the peer last saw.
	  if (clusterConnection)
	  {
	    // The reader cannot wait for a reply only it would read, so it gets the default value of
	    // the return type.
	    if (state.thread == readerThread)
	      return ObjectUtils.getDefaultValue(method.getReturnType());

	    if (state.transaction != currentRemoteTransaction)
	    {
	      // Activation frame: 26, TRANSACTION_ACTIVATE, a presence flag, then the id, whether this
	      // connection was newly added to the transaction and whether it is marked rollback-only,
	      // the order handleTransactionCommand reads them.
	      writeCommand(26);
	      writeCommand(TRANSACTION_ACTIVATE);

	      if (state.transaction == null)
		out.writeBoolean(false);
	      else
	      {
		out.writeBoolean(true);

		writeTransactionID(state.transaction);
		out.writeBoolean(state.transaction.addRMIConnection(this));
		out.writeBoolean(state.transaction.getStatus() ==
				 Status.STATUS_MARKED_ROLLBACK);
	      }

	      currentRemoteTransaction = state.transaction;
	    }

	    User user = state.getUser();

	    if (user == null && !clusterConnection)
	      throw new InternalError
		("Attempted call without user identity");

	    // Caller frame: 24, the application name of the thread's container or else the context's
	    // domain, then the user name, empty for the anonymous user.
	    if (user != currentCaller || currentCaller == null)
	    {
	      currentCaller = user;

	      // change user

	      writeCommand(24);

	      String domain =
                state.contextContainer == null
                ? context.domain
                : state.contextContainer.getApplication().getName();

	      out.writeUTF(domain == null ? "" : domain);

	      if (server.server != null && (user == null ||
	          user == server.server.getAnonymousUser()))
	        out.writeUTF("");
	      else
	        out.writeUTF(user.getName());
	    }
	  }
	  else
	  {
	    // Optimize a bit: send back new transaction IDs only if they've changed

	    if (clientTransactions != null || currentClientTransaction != null)
	    {
	      // Client side: 37 with the transaction recorded for this target, sent only when it
	      // differs from the last one announced.
	      RMIClientTransaction transaction;

	      synchronized (clientTransactions)
	      {
	        transaction = (RMIClientTransaction) clientTransactions
 	                                             .get(call.objectId);
	      }

	      if (transaction != currentClientTransaction)
	      {
	        currentClientTransaction = transaction;
	        writeCommand(37);

	        writeCommand(TRANSACTION_ACTIVATE);

		if (transaction == null)
		  out.writeBoolean(false);
		else
		{
		  out.writeBoolean(true);
		  out.writeLong(transaction.serverID);

		  out.writeShort(transaction.id.length);
		  out.write(transaction.id.data,
			    transaction.id.offset,
			    transaction.id.length);
		}
	      }
	    }

	    if (state.thread == readerThread)
	      return ObjectUtils.getDefaultValue(method.getReturnType());
	  }

	  // When this thread is itself executing a call from the peer on this connection, 50 with that
	  // call's id has the peer run the new call as a callback on its waiting thread; otherwise a
	  // plain 4.
	  if (state.rmiHandler != null && state.rmiHandler.connection == this)
	  {
	    writeCommand(50);
	    IOUtils.writeCompressedInt(out, state.rmiHandler.callID);
	  }
	  else
	  {
	    writeCommand(4);
	  }

	  out.writeLong(targetObjectID);
	  out.writeLong(targetChecksum);

	  // Numbering mirrors handleMethodInvocation: the first use sends 0 with the declaring class,
	  // name and parameter type names; later uses send the number plus one.
	  Integer methodNumberID = (Integer) sentMethods.get(method);

	  if (methodNumberID == null)
	  {
	    methodNumberID = new Integer(sentMethodsLength++);
	    sentMethods.put(method, methodNumberID);
	    IOUtils.writeCompressedInt(out, 0);
	    out.writeUTF(method.getDeclaringClass().getName());
	    out.writeUTF(method.getName());

	    Class[] types = method.getParameterTypes();

	    IOUtils.writeCompressedInt(out, types.length);
	    for (int i = 0; i < types.length; i++)
	      out.writeUTF(types[i].getName());
	  }
	  else
	  {
	    IOUtils.writeCompressedInt(out, methodNumberID.intValue() + 1);
	  }

	  // A null array is sent as zero arguments.
	  if (params != null)
	  {
	    IOUtils.writeCompressedInt(out, params.length);
	    Class[] types = method.getParameterTypes();
	    for (int i = 0; i < params.length; i++)
	    {
	      out.writeType(types[i], params[i]);
	    }
	  }
	  else
	  {
	    IOUtils.writeCompressedInt(out, 0); // no params
	  }
	}
	finally
	{
	  // flush and reset run on every path, including the early default-value returns.
	  out.flush();
	  out.reset();
	}
      }
    }
    catch (IOException e)
    {
      // A NotSerializableException while writing becomes OrionRemoteException; any other
      // IOException becomes RMIConnectionException.
      if (e instanceof NotSerializableException)
	throw new OrionRemoteException("Error marshalling objects: " + e, e);

      throw new RMIConnectionException(e.getMessage(), 1);
    }

    for (;;)
    {
      waitFor(call);

      // A transaction from the 51 prefix: the "<no transaction>" marker drops the client mapping
      // for this target, or clears the thread's transaction on a server; any other value is stored
      // as the client's transaction for this target.
      if (call.transaction != null)
      {
	ThreadState state = ThreadState.getCurrentState();

	if (call.transaction == "<no transaction>")
	{
	  if (server.server == null)
	  {
	    synchronized (this)
	    {
	      if (clientTransactions != null)
	        clientTransactions.remove(call.objectId);
	    }
	  }
	  else
	  {
	    state.transaction = null;
	  }
	}
	else if (server.server == null)
	{
	  synchronized (this)
	  {
	    if (clientTransactions == null)
	      clientTransactions = new HashMap();

	    clientTransactions.put(call.objectId, call.transaction);
	  }
	}
      }

      if (call.exception != null)
      {
	if (RMIServer.DEBUG)
	{
	  System.err.println("Prewritten trace: ");
	  call.exception.printStackTrace(System.err);
	}

	// The remote exception's stack trace is replaced with this thread's.
	EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);

	// Unchecked exceptions are thrown as they are and checked ones only when the method declares a
	// matching type; others are wrapped. Example: a plain IOException from a method declaring only
	// RemoteException is wrapped.
	if (call.exception instanceof RuntimeException ||
	    call.exception instanceof Error)
	{
	  throw call.exception;
	}

	Class[] exceptions = method.getExceptionTypes();

	if (exceptions != null)
	{
	  for (int i = 0; i < exceptions.length; i++)
	  {
	    if (exceptions[i].isAssignableFrom(call.exception.getClass()))
	    {
	      throw call.exception;
	    }
	  }
	}

	throw new OrionRemoteException("Invocation error: " + call.exception,
					call.exception);
      }
      else if (call.response != this)
      {
	// Any response other than this connection is the real result.
	return call.response;
      }
      else
      {
	//
	// handle callback
	//

	call.responded = false;

	// The call goes back into the queue under the same id so the final reply still finds it; this
	// thread then reads and runs the callback.
	synchronized (queueLock)
	{
	  callQueue[callQueueLength++] = call;
	}

	handleMethodInvocation(true, ThreadState.getCurrentState());
      }
    }
  }
  /**
   * fillInStackTrace replaces the trace the exception carried with the current one.
   */
  public void EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(Throwable e)
  {
    if (RMIServer.DEBUG)
    {
      System.out
	.println("Exception passing by from remote server: " + e);
    }
    e.fillInStackTrace();
  }

  /**
   * Removes and returns the call with this id by moving the last entry into its slot, so queue
   * order is not kept. Example: for [A 0, B 1, C 2], asking for 0 returns A and leaves [C, B]. An
   * unknown id throws, which ends the reader loop.
   */
  protected RMICall getQueuedCall(int changedCallID) throws IOException
  {
    synchronized (queueLock)
    {
      for (int i = 0; i < callQueueLength; i++)
      {
        if (callQueue[i].id == changedCallID)
        {
	  RMICall result = callQueue[i];
	  callQueue[i] = callQueue[--callQueueLength];
	  return result;
        }
      }
    }

    throw new IOException("No such queue item: " + changedCallID);
  }

  /**
   * Completes a call from reply 10: an optional 51 transaction prefix, then 5 with the return
   * value, 7 with an exception, or anything else as a failure. The waiter is woken in finally.
   */
  protected void handleMethodInvocationResponse()
       throws IOException
  {
    RMICall call = getQueuedCall(IOUtils.readCompressedInt(in));

    try
    {
      int response = readCommand();

      // The 51 prefix holds a flag, and when set a server id and length-prefixed id bytes; when
      // clear, the client mapping for the target is dropped and the marker string is recorded.
      if (response == 51)
      {
	boolean active = in.readBoolean();

	if (active)
	{
	  long serverID = in.readLong();

	  int length = in.readShort();
	  byte[] data = new byte[length];
	  in.readFully(data);

	  if (clientTransactions == null)
	    clientTransactions = new HashMap();

	  call.transaction = new RMIClientTransaction(this, serverID,
						      new ByteString(data),
						      true);
	}
	else
	{
	  synchronized (this)
	  {
	    // an object can be passed between different methods within the same tx
            // and may or may not be a transactional object, thus we need to test
            // for null here.

	    if (clientTransactions != null) {

	      if (call.objectId.longValue() != -1L)
	      {
	        clientTransactions.remove(call.objectId);
	      }
	      else
	      {
                System.out.println("call.objectId = -1");
	      }
	    }
            
	  }
	  call.transaction = "<no transaction>";
	}

	response = readCommand();
      }


      if (response == 5)
      {
	try
	{
	  // get the data

	  RMIContext old = currentRemoteDomain;

	  try
	  {
	    // The value is deserialized in the call's own context so its classes load there; the old
	    // context is restored in finally.
	    currentRemoteDomain = call.context;
	    try
	    {
	      call.response = in.readType(call.type);
	    }
	    catch (InvalidClassException e1)
	    {
	      call.exception = new UnmarshalException
		("Error deserializing return-value: " + e1);
	    }
	    catch (NotSerializableException | WriteAbortedException e2)
	    {
	      call.exception = new UnmarshalException
		("Error deserializing return-value: " + e2);
	    }
	  }
	  finally
	  {
	    currentRemoteDomain = old;
	  }
	} catch (ClassNotFoundException e)
	{
	  // A missing class fails this call and closes the connection with error false, so other
	  // waiters wake without an exception.
	  call.exception = new UnmarshalException
	    ("Error deserializing return-value: " + e.getMessage(), e);
	  disconnect("Error deserializing return-value: " + e.getMessage(),
		     false);
	}
      }
      else if (response == 7)
      {
	// get the data and throw the exception

	RMIContext old = currentRemoteDomain;

	try
	{
	  currentRemoteDomain = call.context;
	  try
	  {
	    call.exception = (Throwable) in.readObject();
            // An OrionRemoteException is told the peer's address and this side's username.
            if(call.exception instanceof OrionRemoteException) {
               ((OrionRemoteException)call.exception).receive(connection.getInetAddress(), this.username);
            }
	  }
	  catch (ClassNotFoundException cnfe)
	  {
	    call.exception = new OrionRemoteException
		("Class not found: " + cnfe.getMessage(), cnfe);
	  }
	  catch (NotSerializableException | WriteAbortedException e1)
	  {
	    call.exception = new OrionRemoteException
		("Error marshalling objects: " + e1, e1);
	  }
	}
	finally
	{
	  currentRemoteDomain = old;
	}
      }
      else
      {
	call.exception = new OrionRemoteException
	  ("Method invocation failed (Invalid return command: " + response +
	   ")");
      }
    }
    finally
    {
      synchronized (call)
      {
        call.responded = true;
        call.notify();
      }
    }
  }

  /*
   * Naming Service Methods
   */

  public Object lookup(RMIContext domain, String name) throws IOException,
       NamingException
  {
    // Connects if needed, sends 3 with the name and the context's OPMN flag, and waits.
    // IOException and NoPermissionException are rethrown as they are; any other exception is cast
    // to RuntimeException.
    boolean opmnFlag = domain.getOpmnFlag();
    RMICall call;

    connect();

    if (RMIServer.DEBUG)
    {
      System.out
	.println("User " + user + " is looking up " + name + " in " + domain + " (" +
		 domain.getApplicationContext() + ")");
    }

    synchronized (out)
    {
      call = createQueuedCall();
      call.context = domain;

      setRemoteDomain(domain);

      writeCommand(3);
      out.writeUTF(name);

      // The OPMN flag lets the server decide whether access to the
      // ServerAdministrator is allowed.

      out.writeBoolean(opmnFlag);
      out.flush();
    }

    waitFor(call);

    if (call.exception != null)
    {
      EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);

      if (call.exception instanceof IOException)
      {
	throw (IOException) call.exception;
      }
      else if (call.exception instanceof NoPermissionException)
      {
	throw (NoPermissionException) call.exception;
      }

      throw (RuntimeException) call.exception;
    }

    // disconnected

    if (call.response == null && disconnectMessage != null)
    {
      throw new OrionRemoteException("Disconnected: " + disconnectMessage);
    }

    return call.response;
  }

  /**
   * Completes a lookup: 35 is a refusal, 2 an object read in the call's context, 7 a remote error.
   * Any other code leaves result and exception null, so lookup returns null while still connected.
   */
  public void handleLookupResponse() throws IOException
  {
    RMICall call = getQueuedCall(IOUtils.readCompressedInt(in));

    try
    {
      int commandID = readCommand();

      if (commandID == 35)
      {
	call.exception = new NoPermissionException(in.readUTF());
      }
      else if (commandID == 2)
      {
	try
	{
	  RMIContext old = currentRemoteDomain;

	  try
	  {
	    currentRemoteDomain = call.context;
	    call.response = in.readObject();
	  }
	  finally
	  {
	    currentRemoteDomain = old;
	  }
	}
	catch (ClassNotFoundException e)
	{
	  call.exception = new OrionRemoteException
	    ("ClassNotFoundException: " + e.getMessage());
	} catch (IOException e)
	{
	  // An IOException while reading the object is both recorded and rethrown, ending the reader
	  // loop.
	  call.exception = e;
	  throw e;
	}
      }
      else if (commandID == 7)
      {
	call.exception = new RemoteException(in.readUTF());
      }
    }
    finally
    {
      synchronized (call)
      {
	call.responded = true;
	call.notify();
      }
    }
  }

  /**
   * Connects only when no output stream exists yet; a write failure other than
   * NotSerializableException disconnects with error and becomes OrionRemoteException.
   */
  public void unbind(RMIContext domain, String name) throws IOException,
       NamingException
  {
    RMICall call;

    if (out == null)
    {
      try
      {
	connect();
      }
      catch (IOException e)
      {
	RemoteException r =
	  new OrionRemoteException
	  ("Unable to connect to " + address + ":" + port + ": " +
	   e.getMessage(), e);
	throw r;
      }
    }

    try
    {
      synchronized (out)
      {
	call = createQueuedCall();
	call.context = domain;

	setRemoteDomain(domain);

	writeCommand(17);
	out.writeUTF(name);
	out.flush();
      }
    }
    catch (IOException e)
    {
      if (e instanceof NotSerializableException)
	throw e;

      disconnect("RMIConnection.unbind IO Error: " + e.getMessage(), true);
      RemoteException r =
	new OrionRemoteException("IO Error: " + e.getMessage(), e);
      throw r;
    }

    waitFor(call);

    if (call.exception != null)
    {
      EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
      if (call.exception instanceof IOException)
      {
	throw (IOException) call.exception;
      }
      else if (call.exception instanceof NamingException)
      {
	throw (NamingException) call.exception;
      }

      throw (RuntimeException) call.exception;
    }
  }

  /**
   * The object goes out through writeMainObject; the stream is flushed and reset even when writing
   * fails.
   */
  public void bind(RMIContext domain, String name, Object object)
    throws IOException, NamingException
  {
    RMICall call;

    if (out == null)
    {
      try
      {
	connect();
      }
      catch (IOException e)
      {
	RemoteException r =
	  new OrionRemoteException
	  ("Unable to connect to " + address + ":" + port + ": " +
	   e.getMessage(), e);

	throw r;
      }
    }

    try
    {
      synchronized (out)
      {
	call = createQueuedCall();
	call.context = domain;

	setRemoteDomain(domain);

	writeCommand(14);
	out.writeUTF(name);

	try
	{
	  out.writeMainObject(object, name);
	}
	finally
	{
	  out.flush();
	  out.reset();
	}
      }
    }
    catch (IOException e)
    {
      if (e instanceof NotSerializableException)
	throw e;

      disconnect("RMIConnection.bind IO Error: " + e.getMessage(), true);
      RemoteException r =
	new OrionRemoteException("IO Error: " + e.getMessage(), e);

      throw r;
    }

    waitFor(call);

    if (call.exception != null)
    {
      EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);

      if (call.exception instanceof IOException)
      {
	throw (IOException) call.exception;
      }
      else if (call.exception instanceof NamingException)
      {
	throw (NamingException) call.exception;
      }

      throw (RuntimeException) call.exception;
    }
  }

  /*
   * Connecting
   */

  public InetAddress getAddress()
  {
    return address;
  }

  public int getPort()
  {
    return port;
  }

  /*
   * Disconnecting
   */

  public void disconnect(String message, boolean error)
  {
    // Tears the connection down. Under bufferOut's lock, and only while a connection exists, it
    // wakes every queued call, sends 22 with the message, closes everything, unbinds, resets the
    // tables and disconnects dynamic loaders. Later calls skip that part.
    if (SystemUtils.getSystemBoolean("rmi.verbose", false))
      System.out.println("Disconnected: " + message);

    if (disconnectMessage == null)
      disconnectMessage = message;

    if (bufferOut != null)
    {
      synchronized (bufferOut)
      {
	if (connection != null)
	{
	  if (connection == null)
	    return;

	  // Each queued call is woken; with error true it also gets an OrionRemoteException carrying
	  // the message.
	  currentConnectionID++;

	  for (int i = 0; i < callQueueLength; i++)
	  {
	    synchronized (callQueue[i])
	    {
	      if (error)
	      {
		callQueue[i].exception =
		  new OrionRemoteException("Disconnected: " + message);
	      }

	      callQueue[i].responded = true;
	      callQueue[i].notify();
	    }
	  }

	  try
	  {
	    if (bufferOut != null && bufferIn != null)
	    {
	      // Before login the object stream does not exist yet, so the raw buffered stream carries
	      // the 22 frame.
	      OutputStream writeOut = out == null ? bufferOut : out;
	      IOUtils.writeCompressedInt(writeOut, 22);
	      IOUtils.writeUTF(writeOut, message);
	      writeOut.flush();
	      if (out != null)
	      {
		out.close();
	      }

	      if (in != null)
	      {
		in.close();
	      }
	    }

	    connection.close();
	  }
	  catch (IOException e)
	  {
	  }

	  // Nulling connection is the signal other writers check under the output lock before writing.
	  connection = null;

	  server.unbindAll(this);
	  connectionOut = null;
	  bufferOut = null;
	  bufferIn = null;

	  resetState();

	  if (dynamicLoaders != null)
	  {
	    synchronized (dynamicLoaders)
	    {
	      Collection c = dynamicLoaders.values();

	      for (Iterator it = c.iterator(); it.hasNext(); )
	      {
		Object o = it.next();
		if (o instanceof RMIClassLoader)
		{
		  RMIClassLoader loader = (RMIClassLoader) o;
		  loader.disconnect();
		}
	      }

	      dynamicLoaders.clear();
	    }
	  }

	  overridingLoader = null;
	}
      }
    }

    // On a server, each transaction in clientTransactions that is neither committed nor rolled
    // back is rolled back; if a rollback throws and an application is set, the error is logged and
    // the entry dropped.
    if (server.server != null)
    {
      synchronized (this)
      {
        if (clientTransactions != null)
        {
 	  Iterator it = clientTransactions.values().iterator();

	  while (it.hasNext())
	  {
	    ApplicationServerTransaction tx = (ApplicationServerTransaction) it.next();

	    try
	    {
	      if (tx != null             &&
                  ((tx.getStatus() != Status.STATUS_ROLLEDBACK) &&
                   (tx.getStatus() != Status.STATUS_COMMITTED)) )
	        tx.rollback(true,
		            "RMI client disconnected Rollback: tx=" + tx);
	    }
	    catch (Throwable e)
	    {
	      if (application != null)
	      {
	        application.log
		    (new LogEvent("Error rolling back transaction after RMI client disconnect",
		                  e));
		if (RMIServer.DEBUG){
		  System.err.println("Error rolling back transaction after RMI client disconnect"+tx + " "+ e);
	        }
		e.printStackTrace(System.err);
		it.remove();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Equal when port and address match; an object of another class returns false through the caught
   * ClassCastException.
   */
  public boolean equals(Object o1)
  {
    try
    {
      RMIConnection c = (RMIConnection) o1;
      return c.port == port && c.address.equals(address);
    } catch (ClassCastException e)
    {
      return false;
    }
  }

  /**
   * Ids waiting for releaseObjects to send, guarded by the output lock.
   */
  protected List releaseQueue = new ArrayList();

  /**
   * Queues an id for release; once disconnected the id is dropped.
   */
  void releaseObject(long objectID)
  {
    synchronized (out)
    {
      if (connection == null)
	return;

      releaseQueue.add(new Long(objectID));
    }
  }

  /**
   * Sends 8 with each queued id and one flush, then subtracts the batch size from
   * lockedRemoteObjects. A write failure disconnects with error.
   */
  public void releaseObjects()
  {
    if (out == null)
      return;

    try
    {
      synchronized (out)
      {
	if (connection == null)
	  return;

	if (releaseQueue.size() > 0)
	{
	  for (int i = 0; i < releaseQueue.size(); i++)
	  {
	    writeCommand(8);
	    out.writeLong(((Number)releaseQueue.get(i)).longValue());
	  }

	  out.flush();
	  lockedRemoteObjects -= releaseQueue.size();
	  releaseQueue.clear();
	}
      }
    }
    catch (IOException ioe)
    {
      disconnect("Error while releasing objects: " + ioe.getMessage(), true);
    }
  }

  /*
   * Connect
   */

  public synchronized void connect() throws IOException, NamingException
  {
    // Opens the network connection on first use or after a disconnect: a plain socket, or an HTTP
    // tunnel when httpTunnelPath is set, in its proxy form when usingProperTunneling is true. The
    // reader then starts on a pool thread; synchronization keeps concurrent callers from opening
    // two connections.
    if (this.connection == null)
    {
      client = true;
      NetworkConnection connection;

      if (httpTunnelPath == null)
      {
	connection = new SocketNetworkConnection(new Socket(address, port));
      }
      else
      {
	if (!RMIInitialContextFactory.usingProperTunneling())
	{
	  connection = new HttpTunnelConnection(address, port, httpTunnelPath,
						secure);
	}
	else
	{
	  connection = new HttpTunnelProxyConnection(address, port,
						     httpTunnelPath, secure);
	}
      }

      connect(connection, true);
    }
  }

  /*
   * Resetting
   */

  protected void resetState()
  {
    // Returns numbering and tables to their start, so ids, method numbers and type numbers count
    // from zero again. Exported resources are released first, before the map is replaced.
    releaseReleasableObjects();
    clientTransactions = null;
    currentClientTransaction = null;
    currentRemoteCommandID = 0;
    currentCommandID = 0;
    currentCaller = null;
    currentCallingCommandID = 0;

    // Leave all others...

    usedObjects = new LongHashMap();

    currentRemoteDomain = server.defaultContext;
    currentDomain = server.defaultContext;

    reply = 0;
    replyID = 0;

    id = 0;
    checksum = 0;

    receivedMethodsLength = 0;
    receivedMethods = new Method[10];
    sentMethods = new HashMap();
    sentMethodsLength = 0;

    sentTypesLength = 0;
    sentTypes = new RMIInterfaceType[10];

    receivedTypesLength = 0;
    receivedTypes = new RMIInterfaceType[10];

    lockedRemoteObjects = 0;
  }

  /**
   * With a security manager the stream is built in a privileged action; an IOException from it is
   * rethrown as it is, and anything else is wrapped.
   */
  protected RMIInputStream createInputStream(InputStream in)
       throws IOException
  {
    if (System.getSecurityManager() == null)
      return new RMIInputStream(in, this);

    try
    {
      return (RMIInputStream)
	AccessController
	.doPrivileged(new CreateRMIStreamPrivilegedAction(in, this));
    }
    catch (PrivilegedActionException pe)
    {
      if (pe.getException() instanceof IOException)
	throw (IOException) pe.getException();

      throw new OrionRemoteException("Error creating stream",
				     pe.getException());
    }
  }

  /**
   * Same construction rules as createInputStream, for the output side.
   */
  protected RMIOutputStream createOutputStream(OutputStream out)
       throws IOException
  {
    if (System.getSecurityManager() == null)
      return new RMIOutputStream(out, this);

    try
    {
      return (RMIOutputStream)
	AccessController
	.doPrivileged(new CreateRMIStreamPrivilegedAction(out, this));
    }
    catch (PrivilegedActionException pe)
    {
      if (pe.getException() instanceof IOException)
	throw (IOException) pe.getException();

      throw new OrionRemoteException("Error creating stream",
				     pe.getException());
    }
  }

  /**
   * Major then minor, each written with writeShort and read back with readShort.
   */
  private static void writeVersion(OutputStream out) throws IOException
  {
    IOUtils.writeShort(out, PROTOCOL_MAJOR);
    IOUtils.writeShort(out, PROTOCOL_MINOR);
  }

  /*
   * Connecting
   */

  public synchronized void connect(NetworkConnection connection, boolean threaded)
       throws IOException, NamingException
  {
    // Both sides send the same header: the id byte, two CR LF pairs and the version. A client then
    // logs in before the reader starts.
    this.connection = connection;
    disconnectMessage = null;
    connectionOut = connection.getOutputStream();

    bufferOut = new BufferedOutputStream(connectionOut);

    bufferIn = new SingleReadBufferInputStream(connection.getInputStream());

    bufferOut.write(PROTOCOL_VERIFICATION); // id
    bufferOut.write('\r');
    bufferOut.write('\n');
    bufferOut.write('\r');
    bufferOut.write('\n');

    writeVersion(bufferOut);

    // Client login: false for no byte strings, then username, password and context name, empty for
    // the default context; null credentials go out as empty strings.
    if (client)
    {
      IOUtils.writeBoolean(bufferOut, false);

      if (username == null)
	username = "";

      if (password == null)
	password = "";

      IOUtils.writeUTF(bufferOut, username);
      IOUtils.writeUTF(bufferOut, password);
      IOUtils.writeUTF(bufferOut,
		       domain == server.defaultContext ? "" : domain.domain);
      bufferOut.flush();
      int id = bufferIn.read();

      if (id < 0)
	throw new EOFException("Disconnected");

      id = (byte) id;

      // A first byte other than the verification byte means a different protocol; ports 80, 8080
      // and 8000 add a hint that it is HTTP.
      if (id != PROTOCOL_VERIFICATION)
      {
	String errorMessage = "Server protocol was not ORMI";

	if (connection.getPort() == 80 || connection.getPort() == 8080 ||
	    connection.getPort() == 8000)
	{
	  errorMessage += ", given the server port used the most likely " +
	    "protocol encountered is HTTP";
	}

	if (connection.getPort() != 23791)
	{
	  errorMessage +=
	    ", if uncertain about the port your server uses " +
	    "for ORMI then use the default, 23791";
	}

	disconnect("Not an ORMI host", true);
	throw new IOException(errorMessage);
      }

      bufferIn.read();
      bufferIn.read();
      bufferIn.read();
      bufferIn.read();

      short major = (short) IOUtils.readShort(bufferIn);
      short minor = (short) IOUtils.readShort(bufferIn);

      // Any code but 12 is a failure followed by a message, which becomes the
      // AuthenticationException text.
      int message = IOUtils.readCompressedInt(bufferIn);

      if (message != 12)
      {
	// login failed

	String m = IOUtils.readUTF(bufferIn);
	disconnect("Login failed", true);
	this.connection = null;
	throw new AuthenticationException(m);
      }

      int timeout = IOUtils.readCompressedInt(bufferIn);
      int serializationType = IOUtils.readCompressedInt(bufferIn);

      if (serializationType != 1)
      {
	throw new IOException("Unsupported serialization type (" +
			      serializationType + ")");
      }

      in = createInputStream(bufferIn);

      // A positive server idle timeout becomes this side's read timeout.
      if (timeout > 0)
	connection.setTimeout(timeout);

      // Echoes the serialization type; the server waits for it before building its input stream.
      IOUtils.writeCompressedInt(bufferOut, serializationType);

      out = createOutputStream(bufferOut);
    }

    // Unthreaded, run() blocks this caller for the whole life of the connection.
    if (threaded)
    {
      if (Thread.currentThread() instanceof ApplicationServerThread &&
          Thread.currentThread().getContextClassLoader() instanceof
 	    ApplicationContextClassLoader)
      {
	ejb2ejbClassLoader = Thread.currentThread().getContextClassLoader();
      }

      server.getConnectionThreadPool().launch(this);
    }
    else
    {
      run();
    }
  }

  /*
   * Types
   */

  int getSentTypeID(Class classType)
  {
    // Searches newest first by class identity; -1 means the class was never sent.
    try {
      for (int i = sentTypesLength - 1; i >= 0; i--)
      {
	  if(sentTypes[i].objectType == classType)
		  return i;

      }
      return -1;
    } catch (Throwable t) {
      throw new RuntimeException("Error in getSentTypeID: " + t + ", type: " + classType
                                 + ", sentTypes: " + sentTypes + " sentTypesLength: "
                                 + (sentTypes == null ? 0 : sentTypes.length) +
                                 ", sentLength II: " + sentTypesLength);
    }
  }

  /**
   * Appends, doubling the array when full; the index is the number the peer uses for this method.
   */
  synchronized void addReceivedMethod(Method m)
  {
    if (receivedMethodsLength >= receivedMethods.length)
    {
      Method[] temp = receivedMethods;
      receivedMethods = new Method[temp.length * 2];
      System.arraycopy(temp, 0, receivedMethods, 0, temp.length);
    }

    receivedMethods[receivedMethodsLength++] = m;
  }

  /**
   * Appends a type with its factory, doubling when full; its position is the number it is known
   * by.
   */
  RMIInterfaceType addSentType(Class cls)
  {
    if (sentTypesLength >= sentTypes.length)
    {
      RMIInterfaceType[] temp = sentTypes;
      sentTypes = new RMIInterfaceType[temp.length * 2];
      System.arraycopy(temp, 0, sentTypes, 0, temp.length);
    }

    RMIInterfaceType result = new RMIInterfaceType();

    result.factory = server.getFactory(cls);
    result.objectType = cls;

    sentTypes[sentTypesLength++] = result;
    return result;
  }

  /**
   * Builds a proxy type for interfaces the peer named and returns its number, the next free index.
   * Example: with 10 slots full, the array grows to 20 and this type gets number 10.
   */
  synchronized int addReceivedType(String interfaces[], ObjectInfo objectInfo)
    throws ClassNotFoundException, RemoteException
  {
    if (receivedTypesLength >= receivedTypes.length)
    {
      RMIInterfaceType[] temp = receivedTypes;
      receivedTypes = new RMIInterfaceType[temp.length * 2];
      System.arraycopy(temp, 0, receivedTypes, 0, temp.length);
    }

    int length = interfaces.length;
    Class[] types = new Class[length + 1];
    RemoteInvocationHandlerFactory factory = server.getFactory(objectInfo);

    // Loader order: the captured ejb2ejb loader, then overridingLoader, then the current remote
    // context's loader, then the thread's context loader, then this class's loader.
    ClassLoader loader =
      ejb2ejbClassLoader != null ? ejb2ejbClassLoader :
      overridingLoader == null ? currentRemoteDomain.getClassLoader() :
      overridingLoader;

    if (RMIServer.DEBUG)
    {
      System.out.println("Loader in use (" + currentRemoteDomain + "): " +
			 loader + " (overriding: " + overridingLoader + ")");
    }

    if (loader == null)
      loader = Thread.currentThread().getContextClassLoader();

    if (loader == null)
      loader = getClass().getClassLoader();
    else
    {
      // A loader is only kept if it can load ApplicationServerAdministrator; otherwise this
      // class's own loader is used.
      try
      {
	Class.forName("com.dorbevel.server.administration."+
		      "ApplicationServerAdministrator", true, loader);
      }catch(ClassNotFoundException e)
	{
	  loader = getClass().getClassLoader();
	}
    }

    for (int i = 0; i < interfaces.length; i++)
    {
      String interfaceName = interfaces[i];

      try
      {
	if (RMIServer.DEBUG)
	  System.out.println("RMI: Finding Interface '" + interfaceName + "'");

	types[i] = Class.forName(interfaceName, true, loader);
      }
      catch (ClassNotFoundException classEx)
      {
	if (RMIServer.DEBUG)
	  System.out.println("Interface " + interfaceName +
			     " not found with loader " + loader + "...");

	// On a miss, the RMIClassLoader that getRMIClassLoader keeps for the current context, wrapping
	// the old loader, is tried once; later interfaces keep using it.
	if (!(loader instanceof RMIClassLoader))
	{
	  loader = getRMIClassLoader(loader);
	  types[i] = Class.forName(interfaceName, true, loader);
	}

	if (types[i] == null)
	  throw classEx;
      }
    }

    // The last slot is always RMIServer.COM_DORBEVEL_SERVER_RMI_EVERMINDREMOTE, in addition to the
    // named interfaces.
    types[length] = RMIServer.COM_DORBEVEL_SERVER_RMI_EVERMINDREMOTE;

    RMIInterfaceType result = new RMIInterfaceType();

    try
    {
      Class cls = Proxy.getProxyClass(loader, types);
      result.proxyConstructor = cls.getConstructor(INVOCATIONHANDLER_ARG);

      result.interfaces = types;
      result.factory = factory;
    }
    catch (NoSuchMethodException e)
    {
      throw new OrionRemoteException
	("Unable to create InterfaceType: " + e.getMessage());
    }

    receivedTypes[receivedTypesLength] = result;
    return receivedTypesLength++;
  }

  /**
   * Chooses a handler for a received reference: a named-object handler for NamedObjectInfo, the
   * type's factory when it has one, or a plain one. It then binds it to a new proxy; any proxy
   * failure becomes OrionRemoteException.
   */
  public RemoteInvocationHandler getRemoteInvocationHandler(ObjectInfo info)
    throws RemoteException
  {
    int typeID = info.type;

    long targetObjectID = info.id;
    long targetChecksum = info.checksum;

    if (receivedTypesLength < typeID)
      throw new OrionRemoteException("Unknown type id");

    // find handler

    RemoteInvocationHandler handler;

    if (info instanceof NamedObjectInfo)
    {
      handler = new NamedObjectRemoteInvocationHandler
	(this, currentRemoteDomain, ((NamedObjectInfo) info).contextName);
    }
    else
    {
      if ((receivedTypes[typeID]).factory != null)
      {
	handler = (receivedTypes[typeID]).factory.getHandler(this, info);
      }
      else
      {
	handler = new RemoteInvocationHandler(this);
      }
    }

    handler.id = targetObjectID;
    handler.checksum = targetChecksum;

    try
    {
      handler.type = receivedTypes[typeID];

      Object proxyInstance = handler.type.proxyConstructor.newInstance(handler);
      handler.object = proxyInstance;
    }
    catch (Throwable e)
    {
      RemoteException r =
	new OrionRemoteException("Unable to instantiate proxy object: " +
				 e.getMessage(), e);
      throw r;
    }

    return handler;
  }

  /*
   * Debugging
   */

  public final static void debugPrint(String s)
  {
  }

  /**
   * A login to the default context covers every context; otherwise only the exact one.
   */
  public boolean impliesDomain(RMIContext context)
  {
    return domain == server.defaultContext || domain == context;
  }

  /**
   * Command 25: an empty name selects the default context, any other is resolved by the server.
   */
  protected void receiveDomainSetting() throws IOException
  {
    String domain = in.readUTF();

    if (domain.equals(""))
    {
      currentRemoteDomain = server.defaultContext;
    }
    else
    {
      currentRemoteDomain = server.getContext(domain, null, null, false, false);
    }
  }

  /**
   * Writes a frame, so callers hold the output lock; nothing is sent when the context equals the
   * last one announced.
   */
  protected void setRemoteDomain(RMIContext context) throws IOException
  {
    if (currentDomain == context)
      return;

    currentDomain = context;

    if (out == null)
      throw new IOException("Disconnected");

    writeCommand(25);
    out.writeUTF(context == server.defaultContext ? "" : context.domain);
  }

  public RMIServer getServer()
  {
    return server;
  }

  /**
   * Command 37 from a client: activation may be empty, which clears currentTransaction. Otherwise
   * the server id and id bytes are matched against clientTransactions by a linear search, and an
   * unknown transaction disconnects with error.
   */
  public void handleClientTransactionCommand(int command, ThreadState state)
                throws IOException
  {
    if (command == TRANSACTION_ACTIVATE)
    {
      if (!in.readBoolean())
      {
	currentTransaction = null;
	return;
      }
    }

    long serverID = in.readLong();

    int length = in.readShort();
    byte[] data = new byte[length];
    in.readFully(data);

    ByteString stringData = new ByteString(data);

    synchronized (this)
    {
      ApplicationServerTransaction tx = null;

      if (clientTransactions != null)
      {
        Iterator it = clientTransactions.values().iterator();

	while (it.hasNext())
        {
	  tx = (ApplicationServerTransaction) it.next();

	  if (tx.equals(serverID, data))
	  {
	    break;
	  }

	    tx = null;
	}
      }

      if (tx == null)
      {
	disconnect("Invalid transaction", true);
      }
      else
      {
	currentTransaction = tx;
      }
    }
  }

  /**
   * Cluster command 26 with its sub-command: responses complete queued calls, prepare, commit and
   * rollback run on the pool, and activation sets currentTransaction.
   */
  public void handleTransactionCommand(int command, ThreadState state)
                throws IOException
  {
    if (activeTransactions == null)
      activeTransactions = new HashMap();

    if (command == TRANSACTION_ACTIVATE)
    {
      if (!in.readBoolean())
      {
	state.transaction = null;
	currentTransaction = null;
	return;
      }
    }
    else if (command == TRANSACTION_PREPARE_RESPONSE ||
	     command == TRANSACTION_COMMIT_RESPONSE ||
  	     command == TRANSACTION_ROLLBACK_RESPONSE )
    {
      // Responses carry the original call id and a success flag; on failure the peer's throwable
      // follows.
      int callID = IOUtils.readCompressedInt(in);

      RMICall call = getQueuedCall(callID);

      boolean success = in.readBoolean();

      if (success)
      {
        call.response = Boolean.TRUE;
      }
      else
      {
	try
	{
	  call.exception = (Throwable) in.readObject();
	}
	catch (ClassNotFoundException e)
	{
	  throw new IOException("Throwable class not found: " + e.getMessage());
	}
      }

      synchronized (call)
      {
	call.responded = true;
	call.notify();
      }

      return;
    }

    long serverID = in.readLong();

    int length = in.readShort();
    byte[] data = new byte[length];
    in.readFully(data);

    ByteString stringData = new ByteString(data);

    switch (command)
    {
    case TRANSACTION_PREPARE:
    case TRANSACTION_COMMIT:
    case TRANSACTION_ROLLBACK:
      boolean success = in.readBoolean();

      // Prepare, commit and rollback take the next incoming id, matching the sender's queued call,
      // and run on the pool so the reader keeps reading; the handler answers through
      // writeTransactionResponse.
      TransactionCommandHandler handler =
          new TransactionCommandHandler(this, currentCallingCommandID++, command,
                                        success, data, serverID);

      server.getConnectionThreadPool().launch(handler);
      break;

    case TRANSACTION_ACTIVATE:
      boolean isNew = in.readBoolean();
      boolean markRollback = in.readBoolean();

      try
      {
        currentTransaction =
 	                       server.getApplicationServer()
                               .getTransactionManager()
                         	 .getTransaction(serverID, data, true);
      } catch (NotSupportedException e)
      {
	disconnect("Distributed transactions not supported by this " +
		   "TransactionManager: " + e, true);
	return;
      } catch (SystemException e)
      {
	disconnect("Error activating transaction: " + e, true);
      }

      // For a new transaction from another server id this connection becomes its master. A
      // duplicate new id, or an unknown id that is not new, throws RemoteException, an
      // IOException, so the reader loop disconnects.
      if (isNew)
      {
	if (serverID != server.getApplicationServer().getConfig().getClusterID())
	  currentTransaction.setMasterConnection(this);

	if (activeTransactions.containsKey(stringData))
	  throw new RemoteException("Transaction id was already present");

        activeTransactions.put(stringData, currentTransaction);
      }
      else
      {
	if (!activeTransactions.containsKey(stringData))
	  throw new RemoteException("No such transaction");
      }

      try
      {
	if (markRollback && currentTransaction.getStatus() ==
	    Status.STATUS_ACTIVE)
	  currentTransaction.setRollbackOnly();
      }
      catch (SystemException e)
      {
	server.getApplicationServer().log("Error in transaction", e);
      }
      break;

    default:
      throw new IOException("Invalid transaction command: " + command);
    }
  }

  /**
   * Connects if needed, sends 30 with the name and pairs flag, and returns the map from the reply.
   * The call is queued before the connection check, so a disconnect here leaves an entry in the
   * queue.
   */
  public Map list(RMIContext remoteContext, String name, boolean pairs)
                throws NamingException, IOException, ClassNotFoundException
  {
    connect();


    RMICall call;

    synchronized (out)
    {
      call = createQueuedCall();
      call.context = remoteContext;

      if (connection == null)
      {
	throw new OrionRemoteException("Disconnected: " + disconnectMessage);
      }

      setRemoteDomain(remoteContext);
      writeCommand(30);
      out.writeUTF(name);
      out.writeBoolean(pairs);
      out.flush();
    }

    waitFor(call);

    if (call.exception != null)
    {
      EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);

      if (call.exception instanceof IOException)
      {
	throw (IOException) call.exception;
      }
      else if (call.exception instanceof NamingException)
      {
	throw (NamingException) call.exception;
      }
      else if (call.exception instanceof ClassNotFoundException)
      {
	throw (ClassNotFoundException) call.exception;
      }

      throw (RuntimeException) call.exception;
    }

    return (Map) call.response;
  }

  /**
   * 34 is followed by the map; any other code by a message that becomes a NamingException.
   */
  public void handleListContextResponse()
                throws IOException
  {
    RMICall call = getQueuedCall(IOUtils.readCompressedInt(in));

    try
    {
      int code = readCommand();

      if (code != 34)
      {
	call.exception = new NamingException(in.readUTF());
      }
      else
      {
	try
	{
	  call.response = (Map) in.readObject();
	} catch (ClassNotFoundException ex)
	{
	  call.exception = ex;
	} catch (NotSerializableException nse)
        {
          call.exception = new OrionRemoteException("Not serializable: " + nse.getMessage());
	}
      }
    }
    finally
    {
      synchronized (call)
      {
	call.responded = true;
	call.notify();
      }
    }
  }

  /**
   * The listing is built before taking the output lock; the reply is 39, the id, 34 and the map.
   */
  public void handleListContext(String name)
                throws IOException
  {
    int changedCallID = currentCallingCommandID++;
    boolean pairs = in.readBoolean();
    Map map = currentRemoteDomain.listLocalContext(name, pairs, user, connection);

    synchronized (out)
    {
      if (connection == null)
      {
	return;
      }

      setRemoteDomain(currentRemoteDomain);
      writeCommand(39);
      IOUtils.writeCompressedInt(out, changedCallID);
      writeCommand(34);
      out.writeObject(map);
      out.flush();
      out.reset();
    }
  }

  public boolean isReading()
  {
    return reading;
  }

  public void setOverridingLoader(ClassLoader loader)
  {
    this.overridingLoader = loader;
  }

  /**
   * Looks up ApplicationClientConnector in the current remote context and replies 41, the id, and
   * false when getClassData failed or returned null. Otherwise it sends true, the timestamp and a
   * length, -1 for no data, followed by the bytes.
   */
  public void handleGetClassData()
                throws IOException
  {
    int changedCallID = currentCallingCommandID++;
    String classQualifiedName = in.readUTF();
    long lastModified = in.readLong();

    try
    {
      ApplicationClientConnector handler =
	(ApplicationClientConnector) currentRemoteDomain.lookupLocalObject("java:comp/ApplicationClientConnector");

      RemoteData remoteData = null;

      try
      {
	remoteData = handler.getClassData(classQualifiedName, lastModified);
      }
      catch (Throwable e)
      {
      }

      synchronized (out)
      {
	writeCommand(41);
	IOUtils.writeCompressedInt(out, changedCallID);

	if (remoteData == null)
	{
	  out.writeBoolean(false);
	  out.flush();
	}
	else
	{
	  out.writeBoolean(true);
	  out.writeLong(remoteData.getLastModified());

	  if (remoteData.getData() != null)
	  {
	    IOUtils.writeCompressedInt(out, remoteData.getData().length);
	    out.write(remoteData.getData());
	  }
	  else
	  {
	    IOUtils.writeCompressedInt(out, -1);
	  }

	  out.flush();
	}
      }
    }
    catch (NamingException e1)
    {
      throw new IOException(e1.getMessage());
    }
  }

  /**
   * Absent data leaves the response null; size -1 gives RemoteData with null bytes.
   */
  public void handleGetClassDataResponse()
                throws IOException
  {
    RMICall call = getQueuedCall(IOUtils.readCompressedInt(in));

    try
    {
      boolean exists = in.readBoolean();

      if (exists)
      {
	long lastModified = in.readLong();

	int size = IOUtils.readCompressedInt(in);
	byte[] data;

	if (size >= 0)
	{
	  data = new byte[size];
	  in.readFully(data);
	}
	else
	{
	  data = null;
	}

	call.response = new RemoteData(data, lastModified);
      }
    }
    finally
    {
      synchronized (call)
      {
	call.responded = true;
	call.notify();
      }
    }
  }

  /**
   * Connects if needed and waits; any IOException disconnects with error and is rethrown.
   */
  public RemoteData getServerClass(RMIContext domain, String qualifiedName,
				   long lastModified)
                throws IOException, NamingException
  {
    connect();

    RMICall call;

    try
    {
      synchronized (out)
      {
	call = createQueuedCall();
	setRemoteDomain(domain);
	writeCommand(40);
	out.writeUTF(qualifiedName);
	out.writeLong(lastModified);
        out.flush();
      }

      waitFor(call);

    } catch (IOException e)
    {
      disconnect("RMIConnection.getServerClass IO error: " + e, true);
      throw e;
    }

    return (RemoteData) call.response;
  }

  /**
   * When the remote side last selected the default context, the context this side announced is
   * used instead; one loader per context name is created in a privileged action and reused.
   */
  public RMIClassLoader getRMIClassLoader(ClassLoader parent)
  {
    RMIContext context = currentRemoteDomain;

    if (currentDomain != null && context == server.defaultContext)
      context = currentDomain;

    if (dynamicLoaders == null)
      dynamicLoaders = new HashMap();

    synchronized (dynamicLoaders)
    {
      RMIClassLoader loader = (RMIClassLoader) dynamicLoaders
				 .get(context.getName());

      if (loader == null)
      {
        loader = (RMIClassLoader)
			 AccessController
			 .doPrivileged(new RMIClassLoaderAction(parent, this,
							context.getName(),
							null));
        dynamicLoaders.put(context.getName(), loader);
      }

      return loader;
    }
  }

  public NetworkConnection getConnection()
  {
    return connection;
  }

  public String toString()
  {
    if (connection != null)
    {
      return "RMIConnection to " + connection;
    }
    else
    {
      return "RMIConnection to " + address + ":" + port;
    }
  }

  public void transactionPrepare(ApplicationServerTransaction tx,
                                 boolean outcome)
  throws Throwable
  {
    transactionUpdate(tx, TRANSACTION_PREPARE, outcome);
  }

  public void transactionCommit(ApplicationServerTransaction tx,
                                boolean outcome)
  throws Throwable
  {
    transactionUpdate(tx, TRANSACTION_COMMIT, outcome);
  }

  public void transactionRollback(ApplicationServerTransaction tx,
                                  boolean outcome)
  throws Throwable
  {
    transactionUpdate(tx, TRANSACTION_ROLLBACK, outcome);
  }

  /**
   * Sends 26, the status, the transaction id and the outcome, then waits. Boolean.TRUE is success,
   * the peer's throwable is rethrown, and anything else becomes SystemException, with a string
   * response as the message.
   */
  public void transactionUpdate(ApplicationServerTransaction tx,
				int status, boolean outcome) throws Throwable
  {
    RMICall call;

    if (status != TRANSACTION_PREPARE &&
        status != TRANSACTION_COMMIT &&
        status != TRANSACTION_ROLLBACK)
    {
      throw new IllegalArgumentException("Invalid command: " + status);
    }

    if (out == null)
      throw new IOException("Disconnected");

    try
    {
      synchronized (out)
      {
         call = createQueuedCall();

	  writeCommand(26);
	  writeCommand(status);

          writeTransactionID(tx);
	  out.writeBoolean(outcome);
	  out.flush();
      }
    }
    catch (IOException e)
    {
      disconnect(e.getMessage(), true);
      throw e;
    }

    waitFor(call);

    if (call.exception != null)
    {
      throw call.exception;
    }

    if (call.response == Boolean.TRUE)
    {
      return;
    }
    else
    {
      throw new SystemException(call.response instanceof String ?
	 (String) call.response : "Distributed prepare failed");
    }
  }

  /**
   * Creator id, a short length and the global id bytes, the order the receiving handlers read with
   * readLong, readShort and readFully.
   */
  public void writeTransactionID(ApplicationServerTransaction tx)
    throws IOException
  {
    out.writeLong(tx.getCreatorID());

    byte[] globalID = tx.getGlobalID();

    out.writeShort(globalID.length);
    out.write(globalID);
  }

  /**
   * Frame: 26, the response code, the call id, a success flag and the throwable on failure; a
   * write failure disconnects with error.
   */
  public void writeTransactionResponse(int callID,
	                                   Throwable exception, int code)
  {
    ObjectOutputStream out = this.out;

    if (out != null)
    {
      try
      {
        synchronized (out)
        {
          writeCommand(26);
          writeCommand(code);
          IOUtils.writeCompressedInt(out, callID);
          out.writeBoolean(exception == null);

          if (exception != null)
          {
            out.writeObject(exception);
          }

          out.flush();
        }
      } catch (IOException e)
      {
        disconnect(e.getMessage(), true);
      }
    }
  }

  /**
   * Numbers below 128 take one byte; larger ones take the low 7 bits with the top bit set, then
   * the rest. Example: 300 is written as 172 then 2.
   */
  public void writeCommand(int command)
                throws IOException
  {
    if (RMIServer.DEBUG)
    {
      System.out.println("Writing command: " + command);
    }

    if (command < 128)
    {
      out.write(command);
    }
    else
    {
      int lowBits = command | 128;
      out.write(lowBits);
      out.write(command >>> 7);
    }

  }

  /**
   * Reverses writeCommand: a byte of 128 or more carries 7 bits and the next byte the rest.
   * Example: 172 then 2 gives 44 + 256 = 300. Values round-trip only from 0 to 32767.
   */
  public int readCommand()
                throws IOException
  {
    int value;

    value = in.read();

    if (value < 0)
    {
      throw new EOFException();
    }

    if (value >= 128)
    {
      value &= 127;

      int newValue = in.read();

      if (newValue < 0)
      {
	throw new EOFException();
      }

      return value + (newValue << 7);
    }

    return value;
  }

  /**
   * One-shot client for the cluster lookup: sends the lookup byte and two strings, skips the
   * server's header and version, then reads the count and that many identities.
   */
  public static ServerIdentification[] getServers(String host, int port, String application)
    throws IOException
  {
    Socket s = new Socket(InetAddress.getByName(host), port);
    OutputStream ou = s.getOutputStream();

    ou.write(PROTOCOL_CLUSTERAVAILABILITYLOOKUP);


    if (XMLRMIServerConfig.islandId != null)
      IOUtils.writeUTF(ou, XMLRMIServerConfig.islandId);
    else
      IOUtils.writeUTF(ou, "1080");

    IOUtils.writeUTF(ou, application == null ? "" : application);
    ou.flush();


    InputStream in = s.getInputStream();

    // The 5 bytes and two shorts are the header the server's connect writes before answering.
    in.skip(5);

    IOUtils.readShort(in);
    IOUtils.readShort(in);

    int elements = IOUtils.readCompressedInt(in);

    ServerIdentification[] result = new ServerIdentification[elements];

    for (int i = 0; i < elements; i++)
    {
      result[i] = ServerIdentification.read(in);
    }

    s.close();

    return result;
  }

  public int getCallsMade()
  {
    return currentCallingCommandID;
  }

  public String getUser()
  {
    return user == null ? null : user.getName();
  }

  public InetAddress getRemoteAddress()
  {
    return connection == null ? null :
           connection.getInetAddress();
  }

  public String getConnectionType()
  {
    return connection == null ? "Disconnected" :
           connection.getTypeDescription();
  }

  public boolean isCluster()
  {
    return clusterConnection;
  }

  public String getLastUsedApplication()
  {
    return currentRemoteDomain == null ? null : currentRemoteDomain.getName();
  }

  /**
   * On an application thread serving an HTTP request whose servlet path is not a tunnel path, the
   * thread's context loader becomes overridingLoader for incoming class names.
   */
  public void checkServletCaller()
  {
    if (ThreadState.getCurrentState().applicationThread != null)
    {
      HttpRequestHandler httpRequestHandler =
        ThreadState.getCurrentState().applicationThread.httpHandler;

      if (httpRequestHandler != null &&
          httpRequestHandler.request != null &&
          httpRequestHandler.request.getServletPath() != null &&
          (httpRequestHandler.request.getServletPath().equals("/servlet/rmi") ||
          httpRequestHandler.request.getServletPath().equals("/servlet/rmip") ||
          httpRequestHandler.request.getServletPath().endsWith(".tunnelrmi") ||
          httpRequestHandler.request.getServletPath().endsWith(".tunnelrmip") ||
          httpRequestHandler.request.getServletPath().equals(httpTunnelPath)))
        return;

      if (httpRequestHandler != null) {
        setOverridingLoader(Thread.currentThread().getContextClassLoader());
      }
    }
  }

  /**
   * Returns true if localhost-is-admin is configured, the connection comes
   * from the local host, OC4J runs under OPMN and the user logs in as "admin"
   * with the password read from the ONS form factor of the Oracle home.
   */
  private boolean isSpecialConnection(final String username, String password)
  {
    boolean specialConnection = false;

    if (username != null && password != null)
    {
      if (((XMLApplicationServerConfig) server.getApplicationServer()
                .getConfig())
                  .isLocalhostIsAdmin())
      {
        try
        {
          InetAddress thisServer = null;
          InetAddress remoteEndOfThisConnection = null;
          try
          {
            SocketNetworkConnection con = ((SocketNetworkConnection)connection);
            thisServer = con.getLocalAddress();
            remoteEndOfThisConnection = con.getInetAddress();
          }
          catch (ClassCastException e)
          {
            // this will happen if this connection is a tunneled connection
            remoteEndOfThisConnection = connection.getInetAddress();
            thisServer = InetAddress.getLocalHost();
          }

          // All five conditions must hold; any exception is printed and the result stays false.
          if ( thisServer.equals(remoteEndOfThisConnection) &&
               _serverOPMNFlag &&
               thisServer.equals(RMIServer.LOCAL_ADDRESS) &&
               username.equals("admin") &&
               password.equals(ONS.readFormFactor(System.getProperty("oracle.ons.oraclehome"))))
            {
              specialConnection = true;
            }

        } catch (Exception e)
        {
            e.printStackTrace(new PrintWriter(System.err));
        }
     }
    }
    return specialConnection;
  }
  private static final String ONS_ORACLE_HOME = "oracle.ons.oraclehome";
  /**
   * Cached by the static initializer after loading by name.
   */
  static Class invocationHandlerClass;
  protected static final Class[] INVOCATIONHANDLER_ARG;
  /**
   * Sub-command numbers after 26; each response code is its request code plus one.
   */
  protected static final int TRANSACTION_ACTIVATE = 1;
  protected static final int TRANSACTION_COMMIT = 2;
  protected static final int TRANSACTION_COMMIT_RESPONSE = 3;
  protected static final int TRANSACTION_PREPARE = 4;
  protected static final int TRANSACTION_PREPARE_RESPONSE = 5;
  protected static final int TRANSACTION_ROLLBACK = 6;
  protected static final int TRANSACTION_ROLLBACK_RESPONSE = 7;
  
  /**
   * A missing class becomes NoClassDefFoundError, so the static initializer fails loudly.
   */
  static Class classForName(String className)
  {
	try
	{
	    return Class.forName(className);
       }
       catch (ClassNotFoundException ex)
       {
          throw new NoClassDefFoundError(ex.getMessage());
       }
	}
	/**
	 * Builds the one-argument constructor signature that addReceivedType uses to find each proxy
	 * constructor.
	 */
	static
	{
	   INVOCATIONHANDLER_ARG = (new Class[]{
		(RMIConnection.invocationHandlerClass == null) ? (RMIConnection.invocationHandlerClass = classForName("com.dorbevel.reflect.InvocationHandler")) : RMIConnection.invocationHandlerClass
	});
	}  

}
