/*
 * Represents one deployed web module at runtime and acts as the ServletContext its servlets see.
 * The constructor reads the descriptor and builds, in order, the class loader, the URL mappings,
 * the authenticator, the listeners and the filters. It then runs contextInitialized inside
 * enter/leave, preloads servlets and may join a cluster. Each request goes through resolve, which
 * tries exact, prefix and extension mappings, JSP pages, the default servlet, directories and then
 * plain files, and servlets are created lazily through getServletInfo under the servlets lock.
 * Sessions and attributes live in maps guarded by their own monitors, and listeners are called
 * outside those locks. reset and destroy tear the components down; reset also builds a fresh class
 * loader so that changed classes load again.
 */
package com.dorbevel.server.http;

import com.dorbevel.naming.MapContext;
import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationClientContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.DelayedHomeBinding;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;

/**
 * A running web module: the ServletContext its servlets see. It resolves an application-relative
 * URI to a servlet (web.xml mappings: exact, longest path prefix, extension, default), a JSP page,
 * a welcome file, a directory listing or a static file, and holds the servlets, filters, sessions,
 * authenticator, security constraints, access mask, MIME types, init parameters, attributes and
 * listeners of the module.
 */
public class HttpApplication implements ServletContext, ContextContainer
{
  /**
   * Read once from the system property "http.session.debug" when the class loads, defaulting to
   * false; when true, createSession prints each new session id and module id to standard output.
   */
  public static final boolean DEBUG_HTTP_SESSIONS = SystemUtils.getSystemBoolean("http.session.debug", false);

  /**
   * How often at most (ms) a JSP page or, in development mode, a servlet class is checked for
   * changes, and timed-out sessions are swept.
   */
  private static final long CHECK_INTERVAL = 1000;
  /**
   * Minimum gap between two scans for timed-out sessions; sweepSessions is only reached from
   * createSession, so a burst of new sessions triggers at most one scan per minute.
   */
  private static final long SWEEP_INTERVAL = 60000;
  /**
   * One generator shared by every module in the JVM; createSession draws 24 bytes from it for each
   * session id it makes up itself.
   */
  private static final SecureRandom random = new SecureRandom();

  public Application application;
  /**
   * Mount point without its trailing slash, kept as bytes; null when the module sits at the site
   * root, whether it was given as "/", "" or null.
   */
  public ByteString root;
  /**
   * The same mount point as a String, "" for the site root; Redirect locations and cluster service
   * names are built from it.
   */
  public String contextPath;
  public String defaultCharSet;
  /**
   * Default response buffer size in bytes; nothing in this class changes it from 8192.
   */
  public int responseBufferSize = 8192;

  /**
   * Copied from the descriptor; when true, getServletInfo watches servlet class files and resets
   * the whole module once one changes.
   */
  public boolean development;
  public boolean autoJoinSession;
  public boolean retrieveLocaleFromUser;
  public boolean jspPrintNull;
  public boolean shared;
  public boolean distributable;
  /**
   * initFilters clears this whenever it rebuilds the filters, and destroyComponents calls destroy
   * on securityFilter only while it is true.
   */
  public boolean securityFilterInited;

  /**
   * Null when web.xml has no filter mappings; otherwise it holds one entry per mapping, in
   * descriptor order.
   */
  public RuntimeFilterMapping[] filterMappings;
  public Filter securityFilter;
  /**
   * Legacy filters, each with the text before and after the first '*' of its pattern and the
   * servlet it runs; null when none are declared.
   */
  public ServletFilter[] orionFilter;

  public HttpSessionManager sessionManager;
  /**
   * The bytes of "JSESSIONID=" when session cookies are on, otherwise null, in which case
   * createSession never asks the response to set a cookie.
   */
  public byte[] sessionCookiePrefix;
  public int sessionHostmask;
  /**
   * Seconds of inactivity after which a session times out.
   */
  public int sessionTimeout;
  /**
   * Maps the session id ByteString to its session; every access in this class synchronizes on the
   * map itself.
   */
  public Map sessions = new HashMap();
  /**
   * Non-null only after joinCluster has succeeded; from then on newSession makes
   * ClusteredHttpSession objects and attribute changes are sent to the other servers.
   */
  public ClusteredHttpService clusterService;

  public HttpAuthenticator authenticator;
  /**
   * An AccessController, created only when the descriptor declares security constraints; null
   * otherwise.
   */
  public Servlet accessController;
  public AccessRegionSet accessRegion;

  protected HttpSite site;
  protected HttpApplicationConfigContext configContext;
  protected HttpApplicationDescriptor config;
  protected File documentRoot;
  protected File tempDirectory;
  protected ClassLoader classLoader;
  protected Map initParameters;
  protected Map attributes = new HashMap();
  protected List contextListeners = new ArrayList();
  protected List attributeListeners = new ArrayList();
  protected List sessionListeners = new ArrayList();
  private Context environmentContext;

  /**
   * Exact URL pattern to servlet name; patterns are stored with a leading '/', and the first
   * mapping of a pattern wins.
   */
  private Map exactMappings = new HashMap();
  private String[] prefixPatterns = new String[0];
  private String[] prefixServlets = new String[0];
  /**
   * Extension without its "*." (for example "jsp") to servlet name; the first mapping of an
   * extension wins.
   */
  private Map extensionMappings = new HashMap();
  private String defaultServlet;
  private Map chaining;
  /**
   * Servlet name, or class name for servlets found by findServlet, to its instance info; this map
   * is also the lock that guards jspPages.
   */
  private Map servlets = new HashMap();
  private JSPPageCompilation jspPages;
  private Map filterConfigs = new HashMap();
  /**
   * Request path to cached size, time and MIME data of a static file; emptied at once when it
   * grows past 1000 entries.
   */
  private Map fileInformations = new HashMap();
  /**
   * Role name, after any role-ref mapping, to the RuntimeSecurityRole built for it on the first
   * check; guarded by its own monitor.
   */
  private Map runtimeRoles = new HashMap();
  private List constraints;
  /**
   * Starts at construction time, so the first sweep can only happen a full minute after the module
   * starts.
   */
  private long lastSweep = System.currentTimeMillis();

  private NounIntf noun;
  private NounIntf servletsNoun;
  /**
   * Five phase events created on demand, indexes 0 to 4 fixed by the get...Metric methods; the
   * array is also the lock for noun and servletsNoun.
   */
  private PhaseEventIntf[] metrics = new PhaseEventIntf[5];

  /**
   * @param application the enterprise application the module belongs to
   * @param configContext where the module's web.xml and orion-web.xml come from
   * @param site the web-site the module is mounted on
   * @param root the root it is mounted at, "/" for the site's root
   */
  public HttpApplication(Application application, HttpApplicationConfigContext configContext, HttpSite site, String root)
    throws InstantiationException
  {
    this.application = application;
    this.configContext = configContext;
    this.site = site;
    // The descriptor is read first because every later step of the constructor takes its settings
    // from it.
    config = configContext.getConfiguration();
    documentRoot = config.getDocumentRoot();

    // Failing with InstantiationException aborts the deployment of this module.
    if (documentRoot == null)
      throw new InstantiationException("Web-app " + configContext.getId() + " has no document root");

    // "/shop/" and "/shop" mount the same; "/" becomes "", which leaves this.root null and
    // contextPath "".
    if (root != null && root.endsWith("/"))
      root = root.substring(0, root.length() - 1);
    this.root = root == null || root.length() == 0 ? null : new ByteString(root);
    contextPath = root == null ? "" : root;

    development = config.isDevelopment();
    autoJoinSession = config.isAutoJoinSession();
    jspPrintNull = config.isJspPrintNull();
    distributable = config.isDistributable();
    defaultCharSet = config.getDefaultCharset();
    // A negative timeout in the descriptor means 1800 seconds; otherwise minutes are turned into
    // seconds, so 20 becomes 1200.
    sessionTimeout = config.getSessionTimeout() < 0 ? 1800 : config.getSessionTimeout() * 60;
    sessionCookiePrefix = config.isSessionCookies() ? "JSESSIONID=".getBytes() : null;
    accessRegion = config.getAccessMask();
    initParameters = config.getContextParameters();
    chaining = config.getServletChaining();
    constraints = config.getSecurityConstraints();

    // One temp directory per application and module under java.io.tmpdir; separator characters in
    // either name become '_', so a name cannot add directory levels.
    tempDirectory = new File(System.getProperty("java.io.tmpdir"), "dorbevel" + File.separator + application.getName().replace(File.separatorChar, '_') + File.separator + configContext.getId().replace(File.separatorChar, '_'));
    tempDirectory.mkdirs();
    attributes.put("javax.servlet.context.tempdir", tempDirectory);
    attributes.put("orion.application", application);

    // The class loader has to exist before initListeners, initFilters and loadServlets, because
    // they all load classes through loadClass.
    classLoader = createClassLoader();
    initMappings();
    initSecurity();

    try
    {
      // Listeners are created first so that contextInitialized has run before any filter or
      // servlet is made or preloaded.
      initListeners();
      initFilters();

      // enter makes this module the thread's context container and sets its class loader while
      // listeners run; leave in the finally restores both even when a listener throws.
      Object[] old = enter();
      try
      {
        ServletContextEvent event = new ServletContextEvent(this);
        for (int i = 0; i < contextListeners.size(); i++)
          ((ServletContextListener) contextListeners.get(i)).contextInitialized(event);
      }
      finally
      {
        leave(old);
      }

      // A ServletException from a preloaded servlet is only logged inside loadServlets, so a
      // servlet failure does not abort construction.
      loadServlets();
      joinCluster();
    }
    catch (ServletException e)
    {
      // getMessage follows nested root causes, so the deployment error names the innermost
      // failure.
      throw new InstantiationException("Error initializing web-app " + configContext.getId() + ": " + getMessage(e));
    }
    catch (RuntimeException e)
    {
      // Runtime failures, such as a security filter class that does not implement Filter, also
      // become InstantiationException.
      throw new InstantiationException("Error initializing web-app " + configContext.getId() + ": " + e);
    }
  }

  // *************************************************************************
  // Set-up
  // *************************************************************************

  private ClassLoader createClassLoader()
    throws InstantiationException
  {
    try
    {
      List urls = new ArrayList();
      // WEB-INF/classes is the first URL, so within this loader its classes are found before those
      // in the library archives.
      urls.add(new File(documentRoot, "WEB-INF" + File.separator + "classes").toURI().toURL());
      // listFiles gives null when WEB-INF/lib is missing; the loop condition checks for that.
      File[] libraries = new File(documentRoot, "WEB-INF" + File.separator + "lib").listFiles();

      for (int i = 0; libraries != null && i < libraries.length; i++)
      {
        // Names are lower-cased, so ".JAR" and ".Zip" files are picked up as well; any other file
        // in lib is skipped.
        String name = libraries[i].getName().toLowerCase();
        if (name.endsWith(".jar") || name.endsWith(".zip"))
          urls.add(libraries[i].toURI().toURL());
      }

      // The application's beans class loader is the parent; URLClassLoader asks its parent first,
      // so classes found there win over copies in the module.
      return new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), application.getBeansClassLoader());
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Invalid web-app path " + documentRoot + ": " + e.getMessage());
    }
  }

  /**
   * A distributable web-app on a web-site of a cluster island shares its sessions and context
   * attributes with the same web-app on the island's other servers, through the multicast group
   * of rmi.xml's cluster element.
   */
  private void joinCluster()
    throws InstantiationException
  {
    ApplicationServer server = application.getServer();
    // rmi stays null when there is no server or no RMI server, and the check below treats that as
    // not clustered.
    RMIServerConfig rmi = server == null || server.getRMIServer() == null ? null : server.getRMIServer().getConfig();

    // The module joins only if it is distributable, has a site whose island id is 0 or more, and
    // the RMI config is clustered; otherwise clusterService stays null.
    if (!distributable || site == null || site.getConfig().getIslandID() < 0 || rmi == null || !rmi.isClustered())
      return;
    try
    {
      // The service name joins "HTTP:", the application name and the context path, for example
      // "HTTP:shop/store" for application "shop" mounted at "/store".
      clusterService = new ClusteredHttpService("HTTP:" + application.getName() + contextPath, this, server.getClusterID());
      server.getClusterListener(rmi.getClusterAddress(), rmi.getClusterPort(), site.getConfig().getIslandID()).addService(clusterService);
    }
    catch (Exception e)
    {
      // Cleared so that a failed join leaves no half-registered service for newSession or
      // setAttribute to use.
      clusterService = null;
      throw new InstantiationException("Error joining web-app " + configContext.getId() + " to its cluster island: " + e.getMessage());
    }
  }

  private void initMappings()
  {
    // Collects {prefix, servlet name} pairs, so they can be sorted before they are copied into the
    // two arrays.
    List prefixes = new ArrayList();

    for (Iterator i = config.getServletMappings().iterator(); i.hasNext(); )
    {
      HttpApplicationDescriptor.Mapping mapping = (HttpApplicationDescriptor.Mapping) i.next();
      String pattern = mapping.urlPattern;

      if (pattern == null)
        continue;
      // "/" names the default servlet; only the first such mapping counts.
      if (pattern.equals("/"))
      {
        if (defaultServlet == null)
          defaultServlet = mapping.name;
      }
      else if (pattern.startsWith("*."))
      {
        // "*.jsp" is stored under "jsp"; later mappings of the same extension are ignored.
        if (!extensionMappings.containsKey(pattern.substring(2)))
          extensionMappings.put(pattern.substring(2), mapping.name);
      }
      else if (pattern.endsWith("/*"))
      {
        prefixes.add(new String[] { pattern.substring(0, pattern.length() - 2), mapping.name });
      }
      else if (!exactMappings.containsKey(pattern))
      {
        // A pattern without a leading slash is stored with one, so "status" becomes "/status".
        exactMappings.put(pattern.startsWith("/") ? pattern : "/" + pattern, mapping.name);
      }
    }

    // Longest prefix first; a stable sort keeps an application's own mapping ahead of the parent's.
    Collections.sort(prefixes, new java.util.Comparator()
    {
      public int compare(Object a, Object b)
      {
        // A descending order of length, for example "/a/b" (4) before "/a" (2); both values are
        // lengths, so the subtraction cannot overflow.
        return ((String[]) b)[0].length() - ((String[]) a)[0].length();
      }
    });
    // Copied into parallel arrays, so resolve can scan them without casts or list access.
    prefixPatterns = new String[prefixes.size()];
    prefixServlets = new String[prefixes.size()];
    for (int i = 0; i < prefixes.size(); i++)
    {
      prefixPatterns[i] = ((String[]) prefixes.get(i))[0];
      prefixServlets[i] = ((String[]) prefixes.get(i))[1];
    }
  }

  private void initSecurity()
  {
    HttpApplicationDescriptor.LoginConfig login = config.getLoginConfig();
    // Without a login-config or an auth-method, BASIC is used; the method is upper-cased, so
    // "form" also selects FORM.
    String method = login == null || login.authMethod == null ? "BASIC" : login.authMethod.toUpperCase();
    // The realm falls back to the module's display name.
    String realm = login != null && login.realmName != null ? login.realmName : config.getDisplayName();

    // login is non-null here, because "FORM" can only come from it; FORM without a form-login-page
    // falls through to BASIC.
    if (method.equals("FORM") && login.formLoginPage != null)
      authenticator = new FormHttpAuthenticator(this, realm, login.formLoginPage, login.formErrorPage);
    else if (method.equals("CLIENT-CERT") || method.equals("CLIENT_CERT"))
      authenticator = new ClientCertHttpAuthenticator(this, realm);
    else
      authenticator = new BasicHttpAuthenticator(this, realm);

    // The access controller exists only when there are constraints, so modules without any skip
    // the check.
    if (!constraints.isEmpty())
      accessController = new AccessController();
  }

  private void initListeners()
    throws ServletException
  {
    for (Iterator i = config.getListeners().iterator(); i.hasNext(); )
    {
      // Listeners are created with no config, so they get no init call; one object that implements
      // several listener interfaces goes into each matching list.
      Object listener = newInstance(loadClass((String) i.next()), null);

      if (listener instanceof ServletContextListener)
        contextListeners.add(listener);
      if (listener instanceof ServletContextAttributeListener)
        attributeListeners.add(listener);
      if (listener instanceof HttpSessionListener)
        sessionListeners.add(listener);
    }
  }

  /**
   * Builds the filter mappings, the legacy servlet filters and the security filter. Filters are
   * created on first use (getFilterConfig).
   */
  private void initFilters()
    throws ServletException
  {
    List mappings = config.getFilterMappings();

    // Reset on every call, because reset() runs this method again after the class loader has been
    // replaced.
    filterMappings = null;
    if (!mappings.isEmpty())
    {
      filterMappings = new RuntimeFilterMapping[mappings.size()];
      for (int i = 0; i < filterMappings.length; i++)
      {
        HttpApplicationDescriptor.Mapping mapping = (HttpApplicationDescriptor.Mapping) mappings.get(i);
        filterMappings[i] = new RuntimeFilterMapping(mapping.name, mapping.urlPattern == null ? "/*" : mapping.urlPattern, mapping.servletName);
      }
    }

    List legacy = config.getServletFilters();

    orionFilter = null;
    if (!legacy.isEmpty())
    {
      orionFilter = new ServletFilter[legacy.size()];
      for (int i = 0; i < orionFilter.length; i++)
      {
        HttpApplicationDescriptor.Mapping mapping = (HttpApplicationDescriptor.Mapping) legacy.get(i);
        // A missing pattern counts as "*", whose prefix and suffix are both empty and become null
        // below.
        String pattern = mapping.urlPattern == null ? "*" : mapping.urlPattern;
        int star = pattern.indexOf('*');
        String prefix = star < 0 ? pattern : pattern.substring(0, star);
        String suffix = star < 0 ? pattern : pattern.substring(star + 1);
        // The filter's servlet is looked up by web.xml name first and by class name after that; if
        // neither exists, initialization fails.
        ServletInstanceInfo info = findServlet(new ByteString(mapping.name));

        if (info == null)
          throw new ServletException("No servlet " + mapping.name + " for servlet-filter " + pattern);
        // Empty halves are stored as null rather than as empty ByteStrings.
        orionFilter[i] = new ServletFilter(prefix.length() == 0 ? null : new ByteString(prefix), suffix.length() == 0 ? null : new ByteString(suffix), info);
      }
    }

    securityFilter = null;
    securityFilterInited = false;
    // newInstance gets no config here, so the security filter is not initialized at creation,
    // which is why securityFilterInited starts false.
    if (config.getSecurityFilterClass() != null)
      securityFilter = (Filter) newInstance(loadClass(config.getSecurityFilterClass()), null);
  }

  /**
   * Loads the servlets with a load-on-startup, lowest first, or every servlet when the module is
   * preloaded. A servlet that fails is logged and left to be tried on its first request.
   */
  private void loadServlets()
  {
    List load = new ArrayList();

    for (Iterator i = config.getServlets().iterator(); i.hasNext(); )
    {
      HttpApplicationDescriptor.Servlet servlet = (HttpApplicationDescriptor.Servlet) i.next();
      // Integer.MIN_VALUE marks a servlet without load-on-startup; when the descriptor says
      // preload, every servlet is loaded.
      if (servlet.loadOnStartup != Integer.MIN_VALUE || config.isPreload())
        load.add(servlet);
    }

    Collections.sort(load, new java.util.Comparator()
    {
      public int compare(Object a, Object b)
      {
        // Negative values count as 0, so values 5, -1 and 2 load in the order -1, 2, 5; after
        // Math.max both sides are non-negative, so the subtraction cannot overflow.
        return Math.max(0, ((HttpApplicationDescriptor.Servlet) a).loadOnStartup) - Math.max(0, ((HttpApplicationDescriptor.Servlet) b).loadOnStartup);
      }
    });

    for (int i = 0; i < load.size(); i++)
    {
      try
      {
        // getServletInfo creates, initializes and caches the servlet; the value returned is not
        // needed here.
        getServletInfo(((HttpApplicationDescriptor.Servlet) load.get(i)).name);
      }
      catch (ServletException e)
      {
        log("Error preloading servlet " + ((HttpApplicationDescriptor.Servlet) load.get(i)).name, e);
      }
    }
  }

  // *************************************************************************
  // Resolution
  // *************************************************************************

  /**
   * The dispatcher for an application-relative request URI, or null when nothing is there.
   */
  public RequestDispatcher getRequestDispatcher(ByteString uri, DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws ServletException
  {
    // The request thread's context class loader is set to the module's loader before anything is
    // resolved or run.
    Thread.currentThread().setContextClassLoader(classLoader);

    // The bare module root, such as "/shop" with no slash, is sent to contextPath + "/" instead.
    if (uri.length == 0)
      return new Redirect(contextPath + "/");
    // fromClient is true: the WEB-INF/META-INF check applies, and a directory without its slash is
    // redirected.
    return resolve(uri, uri.toString(), true);
  }

  /**
   * For a path beginning with '/', relative to this application, possibly with a query string.
   */
  public RequestDispatcher getRequestDispatcher(String path)
  {
    // Paths that do not begin with '/', and null, give no dispatcher.
    if (path == null || !path.startsWith("/"))
      return null;

    // The query string is cut off before resolution and later merged in through
    // GetParametersRequestDispatcher.
    int query = path.indexOf('?');
    String queryString = query < 0 ? null : path.substring(query + 1);

    if (query >= 0)
      path = path.substring(0, query);

    // "." and ".." of a path relative to a page or servlet; none may climb above the root
    while (path.indexOf("/./") >= 0)
      path = path.replace("/./", "/");
    // Each "/../" is removed together with the segment before it: for "/a/b/../c", i is 4, the
    // slash before it is at 2, and the result is "/a" + "/c" = "/a/c". A "/../" at index 0 would
    // climb above the root.
    for (int i; (i = path.indexOf("/../")) >= 0; )
    {
      if (i == 0)
        return null;
      path = path.substring(0, path.lastIndexOf('/', i - 1)) + path.substring(i + 3);
    }

    try
    {
      // fromClient is false: server-side dispatches may reach WEB-INF, and directories are
      // resolved internally rather than redirected.
      RequestDispatcher dispatcher = resolve(new ByteString(path), path, false);

      if (dispatcher != null && queryString != null)
        dispatcher = new GetParametersRequestDispatcher(dispatcher, new ByteString(queryString), this);
      return dispatcher;
    }
    catch (ServletException e)
    {
      // Resolution errors are logged and reported as null, since this ServletContext method cannot
      // throw ServletException.
      log("Error resolving " + path, e);
      return null;
    }
  }

  public RequestDispatcher getNamedDispatcher(String name)
  {
    try
    {
      // Only web.xml servlet names count here; unlike findServlet, there is no fallback to a class
      // name.
      if (config.getServlet(name) == null)
        return null;

      // NamedDispatcher takes over the request's own URI and paths at forward time.
      NamedDispatcher dispatcher = new NamedDispatcher(this);
      dispatcher.info = getServletInfo(name);
      return dispatcher;
    }
    catch (ServletException e)
    {
      log("Error loading servlet " + name, e);
      return null;
    }
  }

  /**
   * Servlet mappings in the order of the Servlet 2.3 specification (exact, longest path prefix,
   * extension, JSP pages, default servlet), then a directory's welcome file or listing, then a
   * file. A request for a directory without its trailing slash is redirected.
   */
  private RequestDispatcher resolve(ByteString uri, String path, boolean fromClient)
    throws ServletException
  {
    // Any remaining "/../" segment or trailing "/.." gives null instead of a dispatcher.
    if (path.indexOf("/../") >= 0 || path.endsWith("/.."))
      return null;

    String name = (String) exactMappings.get(path);

    // An exact match makes the whole URI the servlet path, with no path info.
    if (name != null)
      return servletDispatcher(getServletInfo(name), uri, uri, null);

    for (int i = 0; i < prefixPatterns.length; i++)
    {
      String prefix = prefixPatterns[i];

      // The prefix has to end at a segment boundary: "/catalog" matches "/catalog" and
      // "/catalog/x" but not "/catalogue". For "/catalog/x" the servlet path is "/catalog" and the
      // path info is "/x".
      if (path.startsWith(prefix) && (path.length() == prefix.length() || path.charAt(prefix.length()) == '/'))
        return servletDispatcher(getServletInfo(prefixServlets[i]), uri, new ByteString(prefix), path.length() == prefix.length() ? null : uri.substring(prefix.length()));
    }

    // This check comes after exact and prefix mappings, so it covers extension mappings, JSPs, the
    // default servlet and files, but not URIs those mappings have already taken.
    File file = new File(documentRoot, path.replace('/', File.separatorChar));
    if (fromClient && isProtectedFile(file))
      return null;
    int slash = path.lastIndexOf('/');
    int dot = path.lastIndexOf('.');
    // An extension counts only if the last dot comes after the last slash: "/a.b/c" has none,
    // while "/c.jsp" gives "jsp".
    String extension = dot > slash ? path.substring(dot + 1) : null;

    if (extension != null)
    {
      name = (String) extensionMappings.get(extension);

      if (name != null)
        return servletDispatcher(getServletInfo(name), uri, uri, null);
      // Without an explicit *.jsp mapping, .jsp paths go to the page compiler; getJSP returns null
      // when the page does not exist.
      if (extension.equals("jsp"))
      {
        ServletInstanceInfo page = getJSP(path);

        if (page == null)
          return null;

        ServletRequestDispatcher dispatcher = servletDispatcher(page, uri, uri, null);
        // The dispatcher is given the page's file as well.
        dispatcher.requestedFile = file;
        return dispatcher;
      }
    }

    // A default servlet takes everything left, directories and static files included, so the code
    // below runs only when there is none.
    if (defaultServlet != null)
      return servletDispatcher(getServletInfo(defaultServlet), uri, uri, null);

    if (file.isDirectory())
    {
      // A client asking for "/docs" is redirected to contextPath + "/docs/"; an internal dispatch
      // goes straight on with the slashed path.
      if (!path.endsWith("/"))
        return fromClient ? new Redirect(contextPath + path + "/") : resolve(uri.concat(new ByteString("/")), path + "/", false);

      // Welcome files are tried in descriptor order; one counts if an exact mapping or a real file
      // exists for it, and the recursive call keeps fromClient, so it gets the same checks.
      List welcomeFiles = config.getWelcomeFiles();
      for (int i = 0; i < welcomeFiles.size(); i++)
      {
        String welcome = path + welcomeFiles.get(i);

        if (exactMappings.containsKey(welcome) || new File(file, (String) welcomeFiles.get(i)).isFile())
          return resolve(new ByteString(welcome), welcome, fromClient);
      }

      // The flag tells the listing whether it is for the module root; without directory browsing a
      // directory gives null.
      return config.isDirectoryBrowsing() ? new DirectoryRequestDispatcher(file, this, path.equals("/")) : null;
    }

    // Paths that do not exist, and entries that are neither file nor directory, give null.
    if (!file.isFile())
      return null;

    return new FileRequestDispatcher(this, getFileInformation(path, file), uri);
  }

  /**
   * Whether a file lies in the module's WEB-INF or META-INF directory, which clients may not read.
   */
  private boolean isProtectedFile(File file)
  {
    // Compared after normalizing, since a decoded %2F can leave "//" or "/./" in the path
    String first = documentRoot.getAbsoluteFile().toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize()).getName(0).toString();
    // The first path element of the normalized relative path is compared ignoring case, so
    // "/Web-Inf/web.xml" is refused as well.
    return first.equalsIgnoreCase("WEB-INF") || first.equalsIgnoreCase("META-INF");
  }

  private ServletRequestDispatcher servletDispatcher(ServletInstanceInfo info, ByteString uri, ByteString servletPath, ByteString pathInfo)
  {
    ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);

    dispatcher.info = info;
    dispatcher.requestURI = uri;
    dispatcher.servletPath = servletPath;
    dispatcher.pathInfo = pathInfo;
    return dispatcher;
  }

  private FileInformation getFileInformation(String path, File file)
    throws ServletException
  {
    // The lookup and any refresh happen under the map's lock, so only one thread at a time reads a
    // changed file.
    synchronized (fileInformations)
    {
      FileInformation information = (FileInformation) fileInformations.get(path);

      // A cached entry is used while isUpToDate holds; otherwise the file is read again, and an
      // IOException becomes a ServletException.
      if (information == null || !information.isUpToDate())
      {
        try
        {
          information = new FileInformation(file, getMimeType(file.getName()));
        }
        catch (IOException e)
        {
          throw new ServletException("Error reading " + path + ": " + e.getMessage());
        }

        // The cache is bounded simply: once it has more than 1000 entries it is emptied before the
        // new one goes in.
        if (fileInformations.size() > 1000)
          fileInformations.clear();
        fileInformations.put(path, information);
      }

      return information;
    }
  }

  /**
   * A servlet by its web.xml name, or else a servlet class by its name (as the request handler
   * asks for the not-found servlet); null when neither exists.
   */
  public ServletInstanceInfo findServlet(ByteString name)
    throws ServletException
  {
    String servletName = name.toString();

    // A web.xml name takes precedence over a class of the same name.
    if (config.getServlet(servletName) != null)
      return getServletInfo(servletName);

    // Otherwise the name is taken as a class name; the servlet made from it is cached in servlets
    // under that class name.
    synchronized (servlets)
    {
      ServletInstanceInfo info = (ServletInstanceInfo) servlets.get(servletName);

      if (info == null)
      {
        try
        {
          info = createServlet(servletName, loadClass(servletName), null);
        }
        catch (ServletException e)
        {
          // A missing class gives null, so the caller can fall back; every other failure, such as
          // an exception from init, is thrown on.
          if (e.getRootCause() instanceof ClassNotFoundException)
            return null;
          throw e;
        }
        servlets.put(servletName, info);
      }

      return info;
    }
  }

  /**
   * The servlet of a web.xml servlet declaration, created and initialized on first use; in
   * development mode a changed class file reloads the application first.
   */
  ServletInstanceInfo getServletInfo(String name)
    throws ServletException
  {
    ServletInstanceInfo info;

    // Only the lookup is done under the lock; the development check and creation below follow
    // separately.
    synchronized (servlets)
    {
      info = (ServletInstanceInfo) servlets.get(name);
    }

    // The class file is checked only in development mode, only for classes that have a file, and
    // at most once per CHECK_INTERVAL.
    if (info != null && development && info.file != null && System.currentTimeMillis() - info.lastModifiedCheck > CHECK_INTERVAL)
    {
      info.lastModifiedCheck = System.currentTimeMillis();
      // Any change in modification time, newer or older, calls reset, which drops every servlet,
      // filter and the class loader; info set to null makes the code below create the servlet
      // again.
      if (info.file.lastModified() != info.binaryLastModified)
      {
        reset();
        info = null;
      }
    }

    if (info != null)
      return info;

    HttpApplicationDescriptor.Servlet declaration = config.getServlet(name);

    if (declaration == null)
      throw new ServletException("No servlet named " + name + " in " + configContext.getId());

    // A jsp-file servlet is its page, kept up to date like any page.
    if (declaration.jspFile != null)
    {
      // A relative jsp-file gets a leading '/'; runAs is applied again on each call, because the
      // page's info comes from the page compiler.
      info = getJSP(declaration.jspFile.startsWith("/") ? declaration.jspFile : "/" + declaration.jspFile);
      if (info == null)
        throw new ServletException("JSP page " + declaration.jspFile + " of servlet " + name + " not found");
      info.runAsRoleName = declaration.runAs;
      return info;
    }

    // Looked up again under the lock, because another thread may have created it meanwhile;
    // creation happens inside the lock, so two threads asking for one name create it only once.
    synchronized (servlets)
    {
      info = (ServletInstanceInfo) servlets.get(name);
      if (info == null)
      {
        info = createServlet(name, loadClass(declaration.className), declaration.initParameters);
        info.runAsRoleName = declaration.runAs;
        servlets.put(name, info);
      }
      return info;
    }
  }

  /**
   * The servlet of a JSP page (a path in the application), translated at first use and again
   * after an edit; null when there is no such page.
   */
  private ServletInstanceInfo getJSP(String path)
    throws ServletException
  {
    JSPPageCompilation pages;

    // The page compiler is created lazily under the same lock that destroyComponents uses to drop
    // it; getPage then runs outside the lock.
    synchronized (servlets)
    {
      if (jspPages == null)
        jspPages = new JSPPageCompilation(this);
      pages = jspPages;
    }
    return pages.getPage(path);
  }

  private ServletInstanceInfo createServlet(String name, Class type, Properties parameters)
    throws ServletException
  {
    ServletInstanceInfo info = new ServletInstanceInfo();

    info.application = this;
    info.name = new ByteString(name);
    info.type = type;
    info.config = new DorbevelServletConfig(this, parameters, info.name);
    // Records whether the class implements the SingleThreadModel marker interface.
    info.singleThreaded = SingleThreadModel.class.isAssignableFrom(type);
    // The class file and its time are kept for the development check; the time is 0 when the class
    // has no file, such as one from a jar.
    info.file = getClassFile(type);
    info.binaryLastModified = info.file == null ? 0 : info.file.lastModified();
    info.lastModifiedCheck = System.currentTimeMillis();
    // newInstance also calls init with this config, so the info is fully set up before it is
    // cached.
    info.servlet = (Servlet) newInstance(type, info.config);
    return info;
  }

  /**
   * The filter of a filter-mapping, created and initialized on first use.
   */
  public DorbevelFilterConfig getFilterConfig(String name)
    throws InstantiationException
  {
    // Creation happens under the map's lock, so each filter is made and initialized once until
    // reset clears the map.
    synchronized (filterConfigs)
    {
      DorbevelFilterConfig filterConfig = (DorbevelFilterConfig) filterConfigs.get(name);

      if (filterConfig == null)
      {
        HttpApplicationDescriptor.Filter declaration = config.getFilter(name);

        if (declaration == null)
          throw new InstantiationException("No filter named " + name + " in " + configContext.getId());

        try
        {
          Class type = loadClass(declaration.className);

          // The config is created before the instance, so the filter's init receives it; the class
          // file and its time are recorded like a servlet's.
          filterConfig = new DorbevelFilterConfig(this, declaration.initParameters, name, null);
          filterConfig.classFile = getClassFile(type);
          filterConfig.classLastModified = filterConfig.classFile == null ? 0 : filterConfig.classFile.lastModified();
          filterConfig.instance = (Filter) newInstance(type, filterConfig);
        }
        catch (ServletException e)
        {
          // Any ServletException while loading or initializing becomes InstantiationException with
          // the innermost message.
          throw new InstantiationException("Error initializing filter " + name + ": " + getMessage(e));
        }

        filterConfigs.put(name, filterConfig);
      }

      return filterConfig;
    }
  }

  /**
   * The servlet a response of this MIME type is chained into, or null.
   */
  public ServletInstanceInfo getChainingServlet(String mimeType)
  {
    // An empty chaining map skips the lookup entirely.
    String name = chaining.isEmpty() ? null : (String) chaining.get(mimeType);

    if (name == null)
      return null;

    try
    {
      // The chained servlet may be named by web.xml name or by class name; a failure is logged and
      // treated as no chaining.
      return findServlet(new ByteString(name));
    }
    catch (ServletException e)
    {
      log("Error loading chained servlet " + name, e);
      return null;
    }
  }

  Class loadClass(String name)
    throws ServletException
  {
    try
    {
      // initialize is false, so static initializers run only when the class is first used, for
      // example at newInstance.
      return Class.forName(name, false, classLoader);
    }
    catch (ClassNotFoundException e)
    {
      // The ClassNotFoundException stays as the root cause; findServlet checks it to tell a
      // missing class from other failures.
      throw new ServletException("Class " + name + " not found", e);
    }
    catch (LinkageError e)
    {
      // Linkage failures such as NoClassDefFoundError are also turned into ServletException.
      throw new ServletException("Error loading class " + name + ": " + e, e);
    }
  }

  /**
   * Creates a servlet, filter (initialized with config) or listener as this application, with its
   * class loader as the thread's context class loader.
   */
  private Object newInstance(Class type, Object componentConfig)
    throws ServletException
  {
    Object[] old = enter();

    try
    {
      // Needs an accessible no-argument constructor; the reflective exceptions otherwise thrown
      // become a ServletException below.
      Object instance = type.getDeclaredConstructor().newInstance();

      // A servlet config leads to init(ServletConfig) and a filter config to init(FilterConfig); a
      // null config, as used for listeners and the security filter, leaves the object without an
      // init call.
      if (componentConfig instanceof ServletConfig)
        ((Servlet) instance).init((ServletConfig) componentConfig);
      else if (componentConfig instanceof DorbevelFilterConfig)
        ((Filter) instance).init((DorbevelFilterConfig) componentConfig);
      return instance;
    }
    catch (ServletException e)
    {
      // Rethrown as it is, so a ServletException from init is not wrapped a second time.
      throw e;
    }
    catch (Exception e)
    {
      throw new ServletException("Error creating " + type.getName() + ": " + getMessage(e), e);
    }
    finally
    {
      // Runs on success and on failure, so the thread never keeps this module as its context.
      leave(old);
    }
  }

  /**
   * Makes the current thread work as this application (context container and class loader) and
   * returns what it had, for leave.
   */
  private Object[] enter()
  {
    ThreadState state = ThreadState.getCurrentState();
    // Position 0 holds the old container and position 1 the old loader; leave reads the same
    // positions, so every enter must be paired with a leave.
    Object[] old = { state.contextContainer, Thread.currentThread().getContextClassLoader() };

    state.contextContainer = this;
    Thread.currentThread().setContextClassLoader(classLoader);
    return old;
  }

  private static void leave(Object[] old)
  {
    // Puts back exactly what enter saved, which may be null for a thread that had no context
    // container.
    ThreadState.getCurrentState().contextContainer = (ContextContainer) old[0];
    Thread.currentThread().setContextClassLoader((ClassLoader) old[1]);
  }

  /**
   * The class file a class was loaded from, when it is a file of this application (WEB-INF/classes).
   */
  private File getClassFile(Class type)
  {
    // Bootstrap classes have no loader and no file to watch.
    if (type.getClassLoader() == null)
      return null;

    URL url = type.getClassLoader().getResource(type.getName().replace('.', '/') + ".class");

    try
    {
      // Only file: URLs give a File; a class inside a jar has a jar: URL and gets null, so it is
      // never checked for changes.
      return url != null && url.getProtocol().equals("file") ? new File(url.toURI()) : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Drops the servlets, filters and class loader, so classes changed on disk are loaded anew.
   */
  public synchronized void reset()
  {
    // Old servlets and filters are destroyed while the old loader is still in place; reset is
    // synchronized on this module, so resets cannot overlap.
    destroyComponents();
    // The previous loader is kept so that it can be closed once a new one has replaced it.
    ClassLoader oldLoader = classLoader;

    try
    {
      // If this throws, classLoader keeps the old loader, and the check below then leaves it open.
      classLoader = createClassLoader();
      initFilters();
    }
    catch (Exception e)
    {
      log("Error reloading web-app " + configContext.getId(), e);
    }

    // Only a replaced loader is closed, which releases the jar files it held.
    if (oldLoader != classLoader && oldLoader instanceof URLClassLoader)
    {
      try
      {
        ((URLClassLoader) oldLoader).close();
      }
      catch (IOException e)
      {
        log("Error closing the class loader of web-app " + configContext.getId(), e);
      }
    }
  }

  private void destroyComponents()
  {
    List infos = new ArrayList();

    synchronized (servlets)
    {
      // The map is copied and cleared under the lock and the servlets are destroyed outside it, so
      // a slow destroy does not block lookups.
      infos.addAll(servlets.values());
      servlets.clear();
    }
    synchronized (servlets)
    {
      // The page compiler and its pages are dropped; the next getJSP builds a new one.
      if (jspPages != null)
        jspPages.destroy();
      jspPages = null;
    }
    // Each destroy has its own try, so one failing servlet does not stop the others from being
    // destroyed.
    for (int i = 0; i < infos.size(); i++)
    {
      try
      {
        ((ServletInstanceInfo) infos.get(i)).destroy();
      }
      catch (Throwable t)
      {
        log("Error destroying servlet " + ((ServletInstanceInfo) infos.get(i)).name, t);
      }
    }

    List filters = new ArrayList();

    synchronized (filterConfigs)
    {
      for (Iterator i = filterConfigs.values().iterator(); i.hasNext(); )
        filters.add(((DorbevelFilterConfig) i.next()).instance);
      filterConfigs.clear();
    }
    // The security filter is destroyed only if it was initialized; the field itself is left for
    // initFilters to replace.
    if (securityFilter != null && securityFilterInited)
      filters.add(securityFilter);
    for (int i = 0; i < filters.size(); i++)
    {
      try
      {
        ((Filter) filters.get(i)).destroy();
      }
      catch (Throwable t)
      {
        log("Error destroying filter", t);
      }
    }
  }

  /**
   * Ends the application: its servlets, filters, listeners and sessions.
   */
  public void destroy()
  {
    // Servlets and filters are destroyed before the context listeners hear of the shutdown.
    destroyComponents();

    ServletContextEvent event = new ServletContextEvent(this);
    Object[] old = enter();
    // Listeners are told in reverse order of registration, and each listener's failure is caught
    // and logged.
    for (int i = contextListeners.size() - 1; i >= 0; i--)
    {
      try
      {
        ((ServletContextListener) contextListeners.get(i)).contextDestroyed(event);
      }
      catch (Throwable t)
      {
        log("Error in context listener", t);
      }
    }
    leave(old);

    // A clustered web-app leaves its island: its sessions live on in the other servers.
    if (clusterService != null)
    {
      try
      {
        clusterService.leave();
      }
      catch (JMSException e)
      {
        log("Error leaving the cluster", e);
      }
      // Returning here skips the expire loop below, so a clustered module fires no
      // sessionDestroyed events at shutdown.
      return;
    }

    List all;
    synchronized (sessions)
    {
      // A snapshot is taken, because expire calls listeners and must not run under the sessions
      // lock.
      all = new ArrayList(sessions.values());
    }
    for (int i = 0; i < all.size(); i++)
      expire((DorbevelHttpSession) all.get(i));
  }

  // *************************************************************************
  // Sessions
  // *************************************************************************

  public DorbevelHttpSession getExistingSession(ByteString id)
  {
    DorbevelHttpSession session;

    synchronized (sessions)
    {
      session = (DorbevelHttpSession) sessions.get(id);
    }

    // A session that was invalidated but is still in the map counts as missing.
    return session == null || session.invalidated ? null : session;
  }

  /**
   * A new session for the request, under id or a new random one. Unless the session lives in the
   * SSL session (ssl), the response is to set the session cookie.
   */
  public DorbevelHttpSession createSession(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, ByteString id, boolean ssl)
  {
    if (id == null)
    {
      // 24 random bytes give a 32-character URL-safe Base64 id with no padding, since 24 is a
      // multiple of 3; it uses only letters, digits, '-' and '_'.
      byte[] bytes = new byte[24];
      random.nextBytes(bytes);
      id = new ByteString(java.util.Base64.getUrlEncoder().encodeToString(bytes));
    }

    DorbevelHttpSession session = newSession(id, id.getBytes());
    byte[] address = request.getInetAddress().getAddress();

    session.ip = ((address[0] & 0xFF) << 24) | ((address[1] & 0xFF) << 16) | ((address[2] & 0xFF) << 8) | (address[3] & 0xFF);
    // The sweep runs before the new session is stored, at most once per SWEEP_INTERVAL.
    sweepSessions();
    synchronized (sessions)
    {
      sessions.put(id, session);
    }

    request.session = session;
    // No cookie is set for a session that lives in the SSL session or when session cookies are
    // off; the response gets the cookie name and id bytes.
    if (!ssl && sessionCookiePrefix != null)
    {
      response.sessionCookiePrefix = sessionCookiePrefix;
      response.sessionCookieValue = session.idBytes;
    }
    // The session is registered with the cluster before the local listeners hear of it.
    if (clusterService != null)
      clusterService.registerSession(session);

    HttpSessionEvent event = new HttpSessionEvent(session);
    for (int i = 0; i < sessionListeners.size(); i++)
      ((HttpSessionListener) sessionListeners.get(i)).sessionCreated(event);
    if (DEBUG_HTTP_SESSIONS)
      System.out.println("HttpApplication.createSession " + id + " in " + configContext.getId());

    return session;
  }

  private DorbevelHttpSession newSession(ByteString id, byte[] idBytes)
  {
    // The cluster decides the session type; both get the module's timeout in seconds.
    return clusterService != null
      ? new ClusteredHttpSession(clusterService, this, id, idBytes, sessionTimeout)
      : new DorbevelHttpSession(this, id, idBytes, sessionTimeout);
  }

  /**
   * At most once a minute, ends the sessions that timed out.
   */
  private void sweepSessions()
  {
    List timedOut = new ArrayList();

    synchronized (sessions)
    {
      // The time check and its update happen under the sessions lock, so of several concurrent
      // creators only one sweeps.
      if (System.currentTimeMillis() - lastSweep < SWEEP_INTERVAL)
        return;
      lastSweep = System.currentTimeMillis();
      for (Iterator i = sessions.values().iterator(); i.hasNext(); )
      {
        DorbevelHttpSession session = (DorbevelHttpSession) i.next();
        if (session.isTimedOut())
          timedOut.add(session);
      }
    }

    // Sessions are expired outside the lock, because listeners may run arbitrary code.
    for (int i = 0; i < timedOut.size(); i++)
      expire((DorbevelHttpSession) timedOut.get(i));
  }

  private void expire(DorbevelHttpSession session)
  {
    HttpSessionEvent event = new HttpSessionEvent(session);

    try
    {
      // Listeners are called before invalidate, so they can still read the session's attributes.
      for (int i = 0; i < sessionListeners.size(); i++)
        ((HttpSessionListener) sessionListeners.get(i)).sessionDestroyed(event);
      session.invalidate();
    }
    catch (Throwable t)
    {
      // Failures are logged, not thrown, so one broken listener does not stop a sweep or destroy.
      log("Error ending session " + session.id, t);
    }
  }

  /**
   * Writes the serializable context attributes and the sessions, for a server joining the cluster.
   */
  public void writeState(OutputStream output)
    throws IOException
  {
    // Format: a map of attributes, then a session count, then each session's own data; readState
    // reads them in the same order.
    ObjectOutputStream out = new ObjectOutputStream(output);
    Map values = new HashMap();
    List all;

    synchronized (attributes)
    {
      for (Iterator i = attributes.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        // Serializable values only, leaving out the File and the Application that the constructor
        // stores as attributes.
        if (entry.getValue() instanceof Serializable && !(entry.getValue() instanceof File) && !(entry.getValue() instanceof Application))
          values.put(entry.getKey(), entry.getValue());
      }
    }
    out.writeObject(values);

    synchronized (sessions)
    {
      all = new ArrayList(sessions.values());
    }
    // The count is written first, so the reader knows how many sessions follow.
    out.writeInt(all.size());
    for (int i = 0; i < all.size(); i++)
      ((DorbevelHttpSession) all.get(i)).write(out);
    out.flush();
  }

  public void readState(InputStream input)
    throws IOException, ClassNotFoundException
  {
    // Reads in writeState's order: the attributes map, then the count and the sessions.
    ObjectInputStream in = new HttpApplicationInputStream(input, this);
    Map values = (Map) in.readObject();

    for (Iterator i = values.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      // Set silently, so no listener runs and nothing is sent back to the cluster.
      setAttributeSilently((String) entry.getKey(), (Serializable) entry.getValue());
    }

    for (int count = in.readInt(); count > 0; count--)
    {
      // A blank session is made first; read fills it, including its id, which is then used as the
      // map key.
      DorbevelHttpSession session = newSession(null, null);
      session.read(in);
      synchronized (sessions)
      {
        sessions.put(session.id, session);
      }
    }
  }

  // *************************************************************************
  // Security
  // *************************************************************************

  public UserManager getUserManager()
  {
    // A user manager set for the module wins over the application's.
    return config.getUserManager() != null ? config.getUserManager() : application.getUserManager();
  }

  /**
   * The security constraint that protects uri for method (the most specific URL pattern wins), or
   * null when it is unprotected.
   */
  public HttpApplicationDescriptor.SecurityConstraint getProtectedRegion(ByteString uri, String method)
  {
    String path = uri.toString();
    HttpApplicationDescriptor.SecurityConstraint best = null;
    // Starts at -1, so any match, even the default "/" with score 0, beats having none.
    int bestScore = -1;

    for (int i = 0; i < constraints.size(); i++)
    {
      HttpApplicationDescriptor.SecurityConstraint constraint = (HttpApplicationDescriptor.SecurityConstraint) constraints.get(i);

      for (int c = 0; c < constraint.resources.size(); c++)
      {
        HttpApplicationDescriptor.WebResourceCollection collection = (HttpApplicationDescriptor.WebResourceCollection) constraint.resources.get(c);

        // An empty method list means the collection applies to every method.
        if (!collection.httpMethods.isEmpty() && !collection.httpMethods.contains(method))
          continue;
        for (int p = 0; p < collection.urlPatterns.size(); p++)
        {
          int score = match((String) collection.urlPatterns.get(p), path);
          // Strictly greater: on a tie, the constraint that comes first in the descriptor keeps
          // its place.
          if (score > bestScore)
          {
            best = constraint;
            bestScore = score;
          }
        }
      }
    }

    return best;
  }

  /**
   * How well a URL pattern matches path: -1 not at all, 0 the default "/", 1 an extension, then the
   * length of a matching path prefix, and an exact match above all.
   */
  private static int match(String pattern, String path)
  {
    if (pattern.equals(path))
      return Integer.MAX_VALUE;
    if (pattern.equals("/"))
      return 0;
    if (pattern.startsWith("*."))
      return path.endsWith(pattern.substring(1)) ? 1 : -1;
    if (pattern.endsWith("/*"))
    {
      String prefix = pattern.substring(0, pattern.length() - 2);
      if (path.startsWith(prefix) && (path.length() == prefix.length() || path.charAt(prefix.length()) == '/'))
        return 2 + prefix.length();
    }
    return -1;
  }

  /**
   * Whether user has the role, the role named through the security-role-ref of the request's
   * servlet when it has one.
   */
  public boolean isUserInRole(User user, String role, DorbevelHttpServletRequest request)
  {
    // The role-ref of the servlet handling the request maps the role name the servlet uses to a
    // declared role name.
    if (request != null && request.servletName != null)
    {
      HttpApplicationDescriptor.Servlet servlet = config.getServlet(request.servletName);

      if (servlet != null && servlet.roleReferences.containsKey(role))
        role = (String) servlet.roleReferences.get(role);
    }

    RuntimeSecurityRole runtimeRole;

    // One RuntimeSecurityRole per role name is built and cached across calls.
    synchronized (runtimeRoles)
    {
      runtimeRole = (RuntimeSecurityRole) runtimeRoles.get(role);

      if (runtimeRole == null)
      {
        SecurityRole securityRole = config.getSecurityRole(role);

        // A role declared in the module comes first, then one of the enterprise application, and
        // otherwise a new role made from the name alone.
        if (securityRole == null && config.getApplication() != null)
          securityRole = config.getApplication().getSecurityRole(role);
        if (securityRole == null)
          securityRole = new SecurityRole(role);

        Set roles = new HashSet();
        roles.add(securityRole);
        runtimeRole = new RuntimeSecurityRole(getUserManager(), roles);
        runtimeRoles.put(role, runtimeRole);
      }
    }

    return runtimeRole.impliesUser(user, request);
  }

  /**
   * Enforces the security constraints: a resource that needs SSL is refused on a plain
   * connection, and one whose roles the caller lacks throws SecurityException, which makes the
   * request handler reject it through the authenticator.
   */
  private class AccessController extends GenericServlet
  {
    public void service(ServletRequest genericRequest, ServletResponse response)
    {
      DorbevelHttpServletRequest request = (DorbevelHttpServletRequest) genericRequest;
      HttpApplicationDescriptor.SecurityConstraint constraint = getProtectedRegion(request.requestURI, request.method);

      // Unprotected URIs return at once and the request goes on.
      if (constraint == null)
        return;

      // Any transport guarantee other than NONE needs a secure connection; otherwise a 403 is
      // dispatched in place of the resource.
      if (constraint.transportGuarantee != null && !constraint.transportGuarantee.equalsIgnoreCase("NONE") && !request.isSecure())
      {
        HttpAuthenticator.dispatchInstead(new HttpAuthenticator.ErrorDispatcher(403, null, null));
        return;
      }

      // Without an auth-constraint anyone may pass; an empty role list makes the loop below do
      // nothing, so everyone is denied.
      if (constraint.roles == null)
        return;

      User user = request.getUserPrincipalInternal();
      // "*" stands for every role declared in the module's descriptor.
      List roles = constraint.roles.contains("*") ? new ArrayList(config.getSecurityRoles().keySet()) : constraint.roles;

      for (int i = 0; i < roles.size(); i++)
      {
        // A null request means no servlet role-ref mapping is applied to the constraint's role
        // names.
        if (isUserInRole(user, (String) roles.get(i), null))
          return;
      }

      throw new SecurityException("Access to " + request.requestURI + " denied");
    }
  }

  // *************************************************************************
  // ServletContext
  // *************************************************************************

  public ServletContext getContext(String uripath)
  {
    try
    {
      // The module the site finds for the path is returned only if it is mounted at the site root
      // or the path starts with its context path.
      HttpApplication other = site == null ? null : site.getApplication(new ByteString(uripath));
      return other == null || (other.root != null && !uripath.startsWith(other.contextPath)) ? null : other;
    }
    catch (InstantiationException e)
    {
      return null;
    }
  }

  public int getMajorVersion()
  {
    // Reports Servlet API 2.3.
    return 2;
  }

  public int getMinorVersion()
  {
    return 3;
  }

  public String getMimeType(String file)
  {
    // The type comes from the text after the last dot, so "a.tar.gz" looks up "gz"; a name without
    // a dot gives null.
    int dot = file.lastIndexOf('.');
    return dot < 0 ? null : config.getMimeType(file.substring(dot + 1));
  }

  public Set getResourcePaths(String path)
  {
    // listFiles gives null for a missing path or a non-directory, and so does this method.
    File[] files = new File(documentRoot, path.replace('/', File.separatorChar)).listFiles();

    if (files == null)
      return null;

    // Entries carry the path with a '/' added, and directories get a trailing '/', so "/WEB-INF"
    // lists "/WEB-INF/lib/".
    String prefix = path.endsWith("/") ? path : path + "/";
    Set paths = new HashSet();

    for (int i = 0; i < files.length; i++)
      paths.add(prefix + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
    return paths;
  }

  public URL getResource(String path)
    throws MalformedURLException
  {
    // Relative paths and null are refused as the ServletContext contract requires; a path that
    // does not exist gives null.
    if (path == null || !path.startsWith("/"))
      throw new MalformedURLException("Path must begin with '/': " + path);

    File file = new File(documentRoot, path.replace('/', File.separatorChar));
    return file.exists() ? file.toURI().toURL() : null;
  }

  public InputStream getResourceAsStream(String path)
  {
    // Only regular files are opened; directories, missing paths and null give null.
    File file = path == null ? null : new File(documentRoot, path.replace('/', File.separatorChar));

    try
    {
      return file != null && file.isFile() ? new FileInputStream(file) : null;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Deprecated in Servlet 2.1 and always null.
   */
  public Servlet getServlet(String name)
  {
    return null;
  }

  public Enumeration getServlets()
  {
    // Always empty, like the other deprecated servlet lookups.
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public Enumeration getServletNames()
  {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public void log(String message)
  {
    // Messages carry the module id, so the application log shows which module wrote them.
    application.log(configContext.getId() + ": " + message);
  }

  public void log(Exception exception, String message)
  {
    log(message, exception);
  }

  public void log(String message, Throwable throwable)
  {
    application.log(configContext.getId() + ": " + message, throwable);
  }

  public String getRealPath(String path)
  {
    // The documentRoot is joined with the path and nothing checks that the result exists.
    return path == null ? null : new File(documentRoot, path.replace('/', File.separatorChar)).getPath();
  }

  public String getServerInfo()
  {
    return "Dorbevel Application Server/" + ApplicationServer.VERSION;
  }

  public String getInitParameter(String name)
  {
    return (String) initParameters.get(name);
  }

  public Enumeration getInitParameterNames()
  {
    return Collections.enumeration(initParameters.keySet());
  }

  public Object getAttribute(String name)
  {
    synchronized (attributes)
    {
      return attributes.get(name);
    }
  }

  public Enumeration getAttributeNames()
  {
    synchronized (attributes)
    {
      // The names are copied under the lock, so later changes do not affect the enumeration.
      return Collections.enumeration(new ArrayList(attributes.keySet()));
    }
  }

  /**
   * Tells the attribute listeners and, for a serializable value, the cluster.
   */
  public void setAttribute(String name, Object value)
  {
    // A null value removes the attribute, as the ServletContext contract requires.
    if (value == null)
    {
      removeAttribute(name);
      return;
    }

    Object old;
    synchronized (attributes)
    {
      old = attributes.put(name, value);
    }

    // Non-serializable values stay on this server only.
    if (clusterService != null && value instanceof Serializable)
      clusterService.sendContextValueUpdate(name, (Serializable) value);

    // The event carries the old value when an attribute is replaced and the new value when one is
    // added, as the servlet API defines.
    ServletContextAttributeEvent event = new ServletContextAttributeEvent(this, name, old == null ? value : old);
    for (int i = 0; i < attributeListeners.size(); i++)
    {
      if (old == null)
        ((ServletContextAttributeListener) attributeListeners.get(i)).attributeAdded(event);
      else
        ((ServletContextAttributeListener) attributeListeners.get(i)).attributeReplaced(event);
    }
  }

  public void removeAttribute(String name)
  {
    Object old;
    synchronized (attributes)
    {
      old = attributes.remove(name);
    }

    // Removing a missing name sends no event and tells the cluster nothing.
    if (old == null)
      return;
    if (clusterService != null && old instanceof Serializable)
      clusterService.sendContextValueUpdate(name, null);

    ServletContextAttributeEvent event = new ServletContextAttributeEvent(this, name, old);
    for (int i = 0; i < attributeListeners.size(); i++)
      ((ServletContextAttributeListener) attributeListeners.get(i)).attributeRemoved(event);
  }

  /**
   * Sets an attribute the cluster sent, without telling listeners or the cluster.
   */
  public void setAttributeSilently(String name, Serializable value)
  {
    synchronized (attributes)
    {
      attributes.put(name, value);
    }
  }

  public void removeAttributeSilently(String name)
  {
    synchronized (attributes)
    {
      attributes.remove(name);
    }
  }

  public String getServletContextName()
  {
    return config.getDisplayName();
  }

  // *************************************************************************
  // Application and configuration
  // *************************************************************************

  public Application getApplication()
  {
    return application;
  }

  public Context getAssemblyContext()
  {
    return config.getContext();
  }

  /**
   * The java:comp/env of the module's servlets: its env-entries, resource-refs, resource-env-refs
   * and ejb-refs (remote ones by location, else by ejb-link or interfaces), made on first use.
   */
  public synchronized Context getEnvironmentContext()
    throws NamingException
  {
    // Built once under the module's monitor and then reused for every later call.
    if (environmentContext == null)
    {
      try
      {
        ApplicationResourceFinder finder = new ApplicationResourceFinder(application);
        MapContext environment = ApplicationClientContext.createContext(config.getDisplayName(), finder, application.getContext(),
          config.getEnvironmentEntries(), config.getResourceReferences(), config.getResourceEnvironmentReferences(),
          Collections.EMPTY_LIST, application.getConfig().getAllMailSessions());
        for (Iterator i = config.getEJBReferences().iterator(); i.hasNext(); )
        {
          HttpApplicationDescriptor.EJBReference ref = (HttpApplicationDescriptor.EJBReference) i.next();
          // Remote references with a location are bound through DelayedHomeBinding; local ones and
          // those without a location are found through the finder by link or interfaces.
          environment.rebind(ref.name, ref.location != null && !ref.local
            ? new DelayedHomeBinding(null, null, ref.name, ref.location, null, application.getContext(), false)
            : finder.getEJBHomeReference(ref.name, ref.home, ref.remote, ref.type, ref.link, ref.local), true);
        }
        environmentContext = environment;
      }
      catch (InstantiationException e)
      {
        throw new NamingException("Error creating the environment of web-app " + configContext.getId() + ": " + e.getMessage());
      }
    }
    return environmentContext;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public HttpApplicationDescriptor getConfig()
  {
    return config;
  }

  public HttpQueryParser getQueryParser()
  {
    // One parser instance is shared by every module.
    return QUERY_PARSER;
  }

  private static final HttpQueryParser QUERY_PARSER = new HttpQueryParser();

  public String toString()
  {
    return "web-app " + configContext.getId() + " at " + (root == null ? "/" : root.toString());
  }

  private static String getMessage(Throwable t)
  {
    // Follows a chain of ServletException root causes; when the last cause has no message, its
    // toString is used.
    while (t instanceof ServletException && ((ServletException) t).getRootCause() != null)
      t = ((ServletException) t).getRootCause();
    return t.getMessage() == null ? t.toString() : t.getMessage();
  }

  // *************************************************************************
  // Metrics (created on first use while DMS is on)
  // *************************************************************************

  public NounIntf getServletsNoun()
  {
    synchronized (metrics)
    {
      // The servlets metric node hangs under this module's own node, both created on first
      // request.
      if (servletsNoun == null)
        servletsNoun = ApplicationServer.nounFactory().create(getNoun(), "servlets", "oc4j_servlets");
      return servletsNoun;
    }
  }

  private NounIntf getNoun()
  {
    synchronized (metrics)
    {
      if (noun == null)
        noun = ApplicationServer.nounFactory().create(Application.getJ2eeNoun(), application.getName() + ":" + configContext.getId(), "oc4j_context");
      return noun;
    }
  }

  private PhaseEventIntf getMetric(int index, String name)
  {
    synchronized (metrics)
    {
      // Each index gets its event on first use, named after the phase and the module id.
      if (metrics[index] == null)
        metrics[index] = ApplicationServer.phaseEventFactory().create(getNoun(), name, name + " of " + configContext.getId());
      return metrics[index];
    }
  }

  public PhaseEventIntf getParseRequestMetric()
  {
    return getMetric(0, "parseRequest");
  }

  public PhaseEventIntf getProcessRequestMetric()
  {
    return getMetric(1, "processRequest");
  }

  public PhaseEventIntf getContextProcessRequestMetric()
  {
    return getMetric(2, "contextProcessRequest");
  }

  public PhaseEventIntf getResolveContextMetric()
  {
    return getMetric(3, "resolveContext");
  }

  public PhaseEventIntf getResolveServletMetric()
  {
    return getMetric(4, "resolveServlet");
  }

  // *************************************************************************
  // Dispatchers of their own
  // *************************************************************************

  /**
   * Redirects the client, as for a directory asked for without its trailing slash.
   */
  private static class Redirect implements RequestDispatcher
  {
    private String location;

    Redirect(String location)
    {
      this.location = location;
    }

    public void forward(ServletRequest request, ServletResponse response)
      throws IOException
    {
      // The original query string is kept on the redirect, for example "/ctx/docs/?page=2".
      String query = ((HttpServletRequest) request).getQueryString();
      ((HttpServletResponse) response).sendRedirect(query == null ? location : location + "?" + query);
    }

    /**
     * An include of a redirect writes nothing.
     */
    public void include(ServletRequest request, ServletResponse response)
    {
    }
  }

  /**
   * A dispatcher by servlet name: the request keeps its own paths.
   */
  private static class NamedDispatcher extends ServletRequestDispatcher
  {
    NamedDispatcher(HttpApplication application)
    {
      super(application);
    }

    public void forward(ServletRequest request, ServletResponse response)
      throws ServletException, IOException
    {
      // A request of another type is replaced by the one the inherited getThreadRequest returns.
      DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : getThreadRequest();

      // The target servlet sees the request's own URI, servlet path and path info, not paths
      // derived from the servlet name.
      requestURI = req.requestURI;
      servletPath = req.servletPath;
      pathInfo = req.pathInfo;
      super.forward(request, response);
    }
  }
}
