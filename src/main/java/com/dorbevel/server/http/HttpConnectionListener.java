/*
 * Accepts TCP connections on one server socket shared by a set of HTTP sites and hands each
 * connection to an HttpRequestHandler that runs on the application server's thread pool. The
 * constructor opens a plain or SSL socket. run() waits until at least one site is registered, then
 * loops on accept() until destroy() clears alive and closes the socket. In single-threaded mode
 * the listener thread reads and serves the first request itself, then passes keep-alive or
 * unfinished work to the pool. Idle handlers are kept in a static free list shared by every
 * listener and guarded by one lock.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerThreadPool;
import com.dorbevel.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.dms.console.DMSConsole;

public class HttpConnectionListener implements Runnable {

	/**
	 * Get the max size of a request that can be handled in one read.
	 * 
	 * @return int
	 */
	public static int getMaxSingleThreadSize() {
		String val = System.getProperty("http.singlethreaded.maxsize");
		if (val != null) {
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException ignored) {
				// will use default
			}
		}

		// A missing or non-numeric property value falls through to 8192; for example "abc" is
		// caught above.
		return 8192;
	}

	HttpServer server;

	ServerSocket socket;

	HttpSite sites[];

	InetAddress address;

	int port;

	boolean secure;

	/**
	 * Static free list of idle handlers. Entries below freeHandlers are valid. run() replaces the
	 * array with one sized to the pool's maximum plus one.
	 */
	private static HttpRequestHandler handlers[] = new HttpRequestHandler[10];

	private static int freeHandlers = 0;

	private static int maxFreeHandlers = 10;

	/**
	 * Cleared by destroy() or by an SSL failure soon after startup; the accept loop checks it on
	 * every pass.
	 */
	boolean alive = true;

	private static Object lock = new Object();

	public Object statLock = new Object();

	private final static byte[] SERVER_BUSY_MESSAGE = "HTTP/1.1 503 Service Unavailable\r\n\r\n<HTML><HEAD><TITLE>503 Server too busy</TITLE></HEAD><BODY><H1>503 Server too busy</H1></BODY></HTML>"
			.getBytes();

	public static final boolean SINGLE_THREADED = SystemUtils.getSystemBoolean(
			"http.single.threaded", false);

	public static final boolean USE_BOOSTER = SystemUtils.getSystemBoolean(
			"http.booster", false);

	public static final int MAX_SINGLETHREADED_SIZE = getMaxSingleThreadSize();

	int listeningHandlers;

	// default socket backlog
	public static final int DEFAULT_BACKLOG = 30;

	public HttpConnectionListener(HttpServer httpserver, InetAddress address,

	HttpSiteConfig config) throws IOException, InstantiationException {
		server = httpserver;
		this.address = address;
		port = getPort(config);
		secure = config.isSecure();
		if (secure) {
			try {
				// A secure site without an ssl-config is rejected, and a NoClassDefFoundError
				// while building the SSL socket is reported as an IOException.
				if (config.getSSLConfig() == null)
					throw new InstantiationException(
							"web-site with secure=\"true\" must define a ssl-config");
				socket = config.getSSLConfig().getSecureSocket(
						server.getApplicationServer().getDefaultApplication()
								.getBeansClassLoader(), this.address, port,
						server.getConfig().getSocketBacklog());
			} catch (NoClassDefFoundError _ex) {
				throw new IOException(
						"SSLite not installed (needed for SSL support, put sslite2.jar in the Orion directory)");
			}
		} else {
			socket = HttpServer.createServerSocket(port, server.getConfig().getSocketBacklog(),

			this.address, server.getApplicationServer().getLibraryClassLoader(),

			config.getServerSocketFactory());
		}
		// A configured port of 0 lets the system pick a free port; the chosen port is written back
		// into the config so later readers see the real value.
		if (port == 0) {
			port = socket.getLocalPort();
			config.setPort(port);
		}

		DMSConsole.getConsole().setProcessID(port);

	}

	public boolean isSecure() {
		return secure;
	}

	public void setSites(Collection c) {
		// Sites are sorted by their natural ordering. When the count is unchanged, the existing
		// array object is refilled in place; for example two sites replaced by two others keep the
		// same array, while going from two to three installs a new one.
		List l = new ArrayList(c);
		Collections.sort(l);
		HttpSite[] s = (HttpSite[]) l.toArray(new HttpSite[l.size()]);
		// Handlers of open keep-alive connections hold the array: it is refilled when it can be.
		if (sites != null && sites.length == s.length)
			System.arraycopy(s, 0, sites, 0, s.length);
		else
			sites = s;
	}

	/**
	 * Closing the socket makes a blocked accept() throw; the catch in run() then sees alive as
	 * false and leaves the loop.
	 */
	public synchronized void destroy() {
		alive = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException _ex) {
				// Ignore exception while we are closing
			}
		}
	}

	protected boolean waitForAlive() {
		try {
			// Polls every 250 ms until a site exists. Returns false if destroyed or interrupted
			// first, and run() then exits without accepting.
			while (alive && (sites == null || sites.length < 1)) {
				Thread.yield();
				Thread.sleep(250L); // Reduce CPU for empty sites
			}
			if (!alive)
				return false;
		} catch (InterruptedException ignored) {
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		boolean hitRoof = false;
		int roofCounter = 0;
		ThreadGroup tg = Thread.currentThread().getThreadGroup();

		ApplicationServerThreadPool pool = server.server.getThreadPool();

		// Resets the shared free list for every listener and discards any handlers released
		// earlier.
		synchronized (lock) {
			maxFreeHandlers = pool.getMaxPoolSize();
			handlers = new HttpRequestHandler[maxFreeHandlers + 1];
			freeHandlers = 0;
		}

		if (!waitForAlive())
			return;
		Thread.currentThread().setName(
				"HttpConnectionListener " + Arrays.asList(sites));

		HttpRequestHandler singleHandler = null;

		long started = System.currentTimeMillis();
		try {
			while (alive) {
				try {
					// If TCP_NODELAY cannot be set, the socket is closed and the exception reaches
					// the outer catch, which keeps listening while alive is true.
					Socket s = socket.accept();
					try {
						s.setTcpNoDelay(true);
					} catch (IOException e) {
						s.close();
						throw e;
					}
					try {

						// Single Read Optimization
						// assume the auxiliary store is enough to read in a
						// single read the entire request

						if (SINGLE_THREADED) {

							InputStream in;
							OutputStream out;
							int oldEndPos;

							if (singleHandler == null)
								singleHandler = getHandler(server);

							in = s.getInputStream();

							// Reads only bytes already available, capped at the request buffer
							// length, in one call, so the listener does not wait for the rest of
							// the request; oldEndPos becomes the count actually read.
							oldEndPos = Math.min(in.available(),
									singleHandler.request.input.length);
							oldEndPos = in.read(singleHandler.request.input, 0,
									oldEndPos);

							try {
								out = s.getOutputStream();
								singleHandler.request.preset(s);
								singleHandler.response.preset(out);

								// If init() accepts the buffered bytes, the request is processed
								// on this thread. A finished keep-alive connection is cleared and
								// launched so a pool thread waits for the next request; an
								// unfinished request or failed init() is launched with oldEndPos
								// so the bytes already read are kept.
								if (singleHandler.request.init(in, out, sites,
										0, oldEndPos, true)) {
									singleHandler.socket = s;
									if (singleHandler.processRequest(
											(ApplicationServerThread) Thread
													.currentThread(),
											singleHandler.request,
											singleHandler.response, in, s
													.getOutputStream(), true)) {
										if (singleHandler.response.keepAlive) {
											singleHandler.request.reset();
											singleHandler.response.resetState();
											singleHandler.request.socket = null;
											singleHandler.site = sites;

											pool.launchHttp(server,
													singleHandler);
											singleHandler = null;
											continue;
										} else {
											s.close();
											continue;
										}
									} else {
										// hand over the bytes already read
										singleHandler.oldEndPos = oldEndPos;
										pool.launch(singleHandler);
										singleHandler = null;
										continue;
									}
								} else {
									singleHandler.oldEndPos = oldEndPos;
									singleHandler.site = sites;

									pool.launchHttp(server, singleHandler);
									singleHandler = null;
									continue;
								}
							} catch (java.io.IOException ignored) {
								if (s != null)
									try {
										s.close();
									} catch (java.io.IOException _ignore) {
									}
								continue;
							} catch (Throwable e) {
								server
										.getApplicationServer()
										.log(
												"Internal error in Http-Server",
												e);
								try {
									s.close();
								} catch (java.io.IOException _ignore) {
								}
								continue;
							} finally {
								// Any handler still held (the connection was closed or failed) is
								// reset for the next connection; otherwise one is fetched now.
								// Every path through the try ends in continue, so the code below
								// runs only when SINGLE_THREADED is false.
								if (singleHandler != null) {
									singleHandler.request.reset();
									singleHandler.response.resetState();
									singleHandler.reset();
								} else {
									singleHandler = getHandler(server);
									singleHandler.site = sites;
								}
							}

						}

						// At the connection limit the thread yields in a loop for up to the
						// configured wait; a timeout of 5 gives a deadline 5000 ms ahead. If no
						// slot frees up, the redirect reply or the 503 page is written and the
						// socket is closed.
						if (server.runningHandlers >= server.maxConnections) {
							boolean found = false;
							if (server.getConfig()
									.getConnectionLimitWaitTimeout() > 0) {
								long waitToTime = System.currentTimeMillis()
										+ (server.getConfig()
												.getConnectionLimitWaitTimeout() * 1000L);
								do {
									Thread.yield();
									if (server.runningHandlers < server.maxConnections) {
										found = true;
										break;
									}
								} while (waitToTime > System
										.currentTimeMillis());
							}

							if (!found) {
								try {
									if (server.maxConnectionsRedirectReply != null) {
										s.getOutputStream().write(
												server.maxConnectionsRedirectReply);
									} else {
										s
												.getOutputStream()
												.write(SERVER_BUSY_MESSAGE);
									}
								} finally {
									s.close();
								}
								continue;
							}
						}

						// A new handler is built for each connection, and runningHandlers is
						// raised under handlerLock before launch so the limit check above counts
						// it.
						singleHandler = new HttpRequestHandler(server);
						singleHandler.socket = s;

						singleHandler.site = sites;
						synchronized (server.handlerLock) {
							server.runningHandlers++;
						}
						pool.launch(singleHandler);
					} finally {
						// The post-increment compares the old value, so the thread group is
						// sampled every 52 connections. With over 100 active threads the listener
						// yields when roofCounter is 0, 4, 8 and so on.
						if (roofCounter++ > 50) {
							roofCounter = 0;
							hitRoof = (tg.activeCount() > 100);
						}
						if (hitRoof && ((roofCounter & 3) == 0))
							Thread.yield();
					}
				} catch (IOException _e) {
					// An IOException within 2 s of start whose class name contains "ssl" in any
					// case stops the listener. Other accept failures are skipped.
					if (System.currentTimeMillis() < (started + 2000L)
							&& _e.getClass().getName().toLowerCase().indexOf(
									"ssl") >= 0) {
						alive = false;
						server.log("Error listening to SSLServerSocket: "
								+ _e.getMessage());
						System.err.println("Error listening to SSLServerSocket: " + _e.getMessage());
					}
					if (!alive)
						break;
				}
			}
		} finally {
			// The socket is closed however the loop ends, including after an uncaught error.
			try {
				socket.close();
			} catch (java.io.IOException ignored) {
			}
		}
	}

	/**
	 * Matches by identity and rebuilds a shorter array around the match.
	 */
	public void remove(HttpSite wSite) {
		for (int i = 0; i < sites.length; ++i)
			if (sites[i] == wSite) {
				HttpSite[] s = new HttpSite[sites.length - 1];
				System.arraycopy(sites, 0, s, 0, i);
				System.arraycopy(sites, i + 1, s, i, s.length - i);
				sites = s;
			}
	}

	/**
	 * Matches by config equality; a null sites array is tolerated.
	 */
	public void remove(HttpSiteConfig wSiteConfig) {
		for (int i = 0; sites != null && i < sites.length; ++i) {
			if (sites[i].getConfig().equals(wSiteConfig)) {
				HttpSite[] s = new HttpSite[sites.length - 1];
				System.arraycopy(sites, 0, s, 0, i);
				System.arraycopy(sites, i + 1, s, i, s.length - i);
				sites = s;
			}
		}
	}

	protected void addFirst(HttpSite site) {
		HttpSite[] s = new HttpSite[(sites == null) ? 1 : sites.length + 1];
		if (sites != null)
			System.arraycopy(sites, 0, s, 1, sites.length);
		s[0] = site;
		sites = s;
	}

	protected void addLast(HttpSite site) {
		HttpSite[] s;
		if (sites == null) {
			s = new HttpSite[1];
		} else {
			s = new HttpSite[sites.length + 1];
			System.arraycopy(sites, 0, s, 0, sites.length);
		}
		s[s.length - 1] = site;
		sites = s;
	}

	/**
	 * Sites with a host-name header go first. A site bound to a particular address goes first only
	 * when the current first site has no header, so [A] plus address-bound B gives [B, A], while
	 * [H with header] gives [H, B].
	 */
	public void add(HttpSite site) {
		if (site.hostNameHeader != null) {
			addFirst(site);
		} else if (site.particularAddress != null && sites != null
				&& sites.length > 0 && sites[0].hostNameHeader == null) {
			addFirst(site);
		} else {
			addLast(site);
		}
	}

	/**
	 * Pops the most recently released handler and rebinds it to this server, or builds a new one
	 * when the list is empty.
	 */
	public static HttpRequestHandler getHandler(HttpServer httpserver) {
		HttpRequestHandler ret = null;

		synchronized (lock) {
			if (freeHandlers > 0) {
				ret = handlers[--freeHandlers];
				ret.server = httpserver;
			}
		}
		if (ret == null) {
			ret = new HttpRequestHandler(httpserver);
		}
		return ret;
	}

	/**
	 * Pushes while the count is at most maxFreeHandlers. With a maximum of 10 and an array of 11,
	 * the eleventh handler goes to index 10 and later ones are dropped. The array doubles only
	 * when it is shorter than that.
	 */
	public static void releaseHandler(HttpRequestHandler handler) {
		synchronized (lock) {
			if (freeHandlers <= maxFreeHandlers) {
				if (freeHandlers >= handlers.length) {
					HttpRequestHandler ns[] = handlers;
					handlers = new HttpRequestHandler[ns.length * 2];
					System.arraycopy(ns, 0, handlers, 0, ns.length);
				}
				handlers[freeHandlers++] = handler;
			}
		}
	}

	public int getPort(HttpSiteConfig config) {
		return config.getPort();
	}

	public ServerSocket getSocket() {
		return socket;
	}
}
