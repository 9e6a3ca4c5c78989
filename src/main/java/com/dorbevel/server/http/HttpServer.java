package com.dorbevel.server.http;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.Server;
import com.dorbevel.util.SystemUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspFactory;

/**
 * The web container's server: one HttpSite per configured web-site, and one listener per address
 * and port (HTTP or AJP13), each accepting on a thread of the server's pool. Sites that share an
 * address and port share a listener, which picks a site by the request's Host header.
 */
public class HttpServer extends Server {
  public static final boolean DEBUG = SystemUtils.getSystemBoolean("http.debug", false);

  public ApplicationServer server;

  /**
   * Guards runningHandlers.
   */
  public final Object handlerLock = new Object();

  /**
   * The connections being served, counted against maxConnections.
   */
  public int runningHandlers;

  public int maxConnections = Integer.MAX_VALUE;

  /**
   * The whole reply sent to clients over the connection limit, or null for a plain 503.
   */
  public byte[] maxConnectionsRedirectReply;

  /**
   * Where raw requests are echoed when debugging (-Dhttp.debug=true), else null.
   */
  public PrintWriter requestWriter;

  protected List listeners = Collections.EMPTY_LIST;

  /**
   * The listeners by address, port and protocol.
   */
  protected Map listenerKeys = new HashMap();

  protected List sites = Collections.EMPTY_LIST;

  /**
   * Web applications bound with shared="true", one instance for every site binding them.
   */
  protected Map sharedApplications = new HashMap();

  private Thread clock;

  private boolean alive = true;

  public HttpServer(ApplicationServer server) {
    this.server = server;

    if (DEBUG) {
      requestWriter = new PrintWriter(System.out, true);
    }

    // JSP pages find their run time through the default factory
    if (!(JspFactory.getDefaultFactory() instanceof DorbevelJSPFactory)) {
      JspFactory.setDefaultFactory(new DorbevelJSPFactory());
    }
  }

  protected String getVersion() {
    return "HTTP-Server";
  }

  public ApplicationServer getApplicationServer() {
    return server;
  }

  public HttpServerConfig getConfig() {
    return (HttpServerConfig) config;
  }

  /**
   * (Re)configures the server: builds the sites, keeps the listeners whose address, port and
   * protocol are still wanted and hands them their new sites, opens the new ones, and closes the
   * rest. A web-site that cannot be started is reported and left out.
   */
  public synchronized void setConfig(HttpServerConfig config)
    throws InstantiationException {
    super.setConfig(config);

    maxConnections = (config.getConnectionLimit() > 0) ? config.getConnectionLimit()
      : Integer.MAX_VALUE;

    String redirect = config.getConnectionLimitRedirectURL();

    if ((redirect == null) || (redirect.trim().length() == 0)) {
      maxConnectionsRedirectReply = null;
    } else {
      maxConnectionsRedirectReply = ("HTTP/1.1 302 Moved Temporarily\r\nLocation: "
        + redirect.trim() + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes();
    }

    Map oldListeners = listenerKeys;
    Map newKeys = new HashMap();

    Map groups = new LinkedHashMap();
    Map groupConfigs = new HashMap();
    List siteConfigs = config.getSiteConfigs();

    for (int i = 0; i < siteConfigs.size(); i++) {
      HttpSiteConfig siteConfig = (HttpSiteConfig) siteConfigs.get(i);

      try {
        HttpSite site = new HttpSite(this, siteConfig);
        String key = getListenerKey(siteConfig);

        if (!groups.containsKey(key)) {
          groups.put(key, new ArrayList());
          groupConfigs.put(key, siteConfig);
        }

        ((List) groups.get(key)).add(site);
      } catch (InstantiationException e) {
        reportSiteError(siteConfig, e.getMessage());
      }
    }

    List newListeners = new ArrayList();
    List newSites = new ArrayList();
    List started = new ArrayList();

    for (Iterator i = groups.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      String key = (String) entry.getKey();
      HttpSiteConfig siteConfig = (HttpSiteConfig) groupConfigs.get(key);
      HttpConnectionListener listener = (HttpConnectionListener) oldListeners.remove(key);

      if (listener == null) {
        try {
          listener = createListener(siteConfig);
          started.add(listener);
        } catch (Exception e) {
          reportSiteError(siteConfig, e.getMessage());
          continue;
        }
      }

      List group = (List) entry.getValue();

      for (int s = 0; s < group.size(); s++) {
        ((HttpSite) group.get(s)).updatePort();
      }

      listener.setSites(group);
      newListeners.add(listener);
      newKeys.put(key, listener);
      newSites.addAll(group);
    }

    List oldSites = sites;
    listeners = Collections.unmodifiableList(newListeners);
    listenerKeys = newKeys;
    sites = Collections.unmodifiableList(newSites);

    for (int i = 0; i < started.size(); i++) {
      server.getThreadPool().launch((Runnable) started.get(i));
    }

    for (Iterator i = oldListeners.values().iterator(); i.hasNext();) {
      ((HttpConnectionListener) i.next()).destroy();
    }

    for (int i = 0; i < oldSites.size(); i++) {
      ((HttpSite) oldSites.get(i)).destroy();
    }

    for (int i = 0; i < newSites.size(); i++) {
      ((HttpSite) newSites.get(i)).loadOnStartup();
    }

    if (clock == null) {
      clock = new Thread(new Runnable() {
            public void run() {
              tick();
            }
          }, "HttpServer clock");
      clock.setDaemon(true);
      clock.start();
    }
  }

  private static String getListenerKey(HttpSiteConfig config)
    throws InstantiationException {
    // a site on a port the system chooses gets a listener of its own
    if (config.getPort() == 0) {
      return "0:" + System.identityHashCode(config);
    }

    InetAddress address = config.getAddress();

    return ((address == null) ? "*" : address.getHostAddress()) + ":" + config.getPort() + ":"
      + config.getProtocol() + ":" + config.isSecure();
  }

  protected HttpConnectionListener createListener(HttpSiteConfig config)
    throws IOException, InstantiationException {
    InetAddress address = config.getAddress();

    if ((address != null) && address.isAnyLocalAddress()) {
      address = null;
    }

    if (config.getProtocol() == 2) {
      return new AJPConnectionListener(this, address, config);
    } else if (config.getProtocol() == 1) {
      return new HttpConnectionListener(this, address, config);
    } else {
      throw new InstantiationException("Unsupported protocol "
        + XMLHttpSiteConfig.getProtocolName(config.getProtocol()));
    }
  }

  private void reportSiteError(HttpSiteConfig config, String message) {
    String text = "Error starting web-site " + config.getName() + ": " + message;
    log(text);
    System.err.println(text);
  }

  /**
   * Runs on the clock thread: keeps HttpDateFormat's clock current, writes out buffered access
   * logs every second and restarts the per-minute hit counts.
   */
  private void tick() {
    long minute = System.currentTimeMillis() / 60000;

    while (alive) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return;
      }

      long now = HttpDateFormat.currentTimeMillis();
      List sites = this.sites;

      for (int i = 0; i < sites.size(); i++) {
        HttpSite site = (HttpSite) sites.get(i);

        if (site.requestLogger != null) {
          site.requestLogger.flush();
        }

        if (now / 60000 != minute) {
          site.hitsLastMinute = 0;
        }
      }

      minute = now / 60000;
    }
  }

  /**
   * The listeners (HttpConnectionListener or AJPConnectionListener) accepting connections.
   */
  public List getListeners() {
    return listeners;
  }

  /**
   * The running sites.
   */
  public List getSites() {
    return sites;
  }

  /**
   * The instance of a web application bound with shared="true", made by the first site asking.
   */
  HttpApplication getSharedApplication(HttpSite site, HttpSite.Mount mount)
    throws InstantiationException {
    String key = mount.reference.getApplication() + "/" + mount.reference.getName() + "/"
      + mount.root;

    synchronized (sharedApplications) {
      Object[] shared = (Object[]) sharedApplications.get(key);

      if (shared == null) {
        HttpApplication instance = site.createApplication(mount);
        shared = new Object[] { instance, mount.owner, mount.reference.getName() };
        sharedApplications.put(key, shared);
      }

      mount.owner = (Application) shared[1];
      return (HttpApplication) shared[0];
    }
  }

  /**
   * Drops the web applications the reference names (null parts match any), so that they are
   * created from their current configuration on their next request.
   */
  public void invalidateHttpApplications(HttpApplicationReference reference) {
    List sites = this.sites;

    for (int i = 0; i < sites.size(); i++) {
      ((HttpSite) sites.get(i)).invalidate(reference);
    }

    List dropped = new ArrayList();

    synchronized (sharedApplications) {
      for (Iterator i = sharedApplications.values().iterator(); i.hasNext();) {
        Object[] shared = (Object[]) i.next();

        if (reference.matches(((Application) shared[1]).getName(), (String) shared[2])) {
          dropped.add(shared[0]);
          i.remove();
        }
      }
    }

    for (int i = 0; i < dropped.size(); i++) {
      ((HttpApplication) dropped.get(i)).destroy();
    }
  }

  /**
   * Reloads the web applications whose configuration files changed.
   */
  public void forceCheckForUpdates() {
    List sites = this.sites;

    for (int i = 0; i < sites.size(); i++) {
      ((HttpSite) sites.get(i)).checkForUpdates();
    }
  }

  /**
   * Writes out what the access logs hold.
   */
  public void flushCache() {
    List sites = this.sites;

    for (int i = 0; i < sites.size(); i++) {
      HttpSite site = (HttpSite) sites.get(i);

      if (site.requestLogger != null) {
        site.requestLogger.flush();
      }
    }
  }

  /**
   * Closes the listeners and ends every web application.
   */
  public void destroy(String message, boolean reallyReally) {
    List oldListeners;
    List oldSites;

    synchronized (this) {
      alive = false;
      oldListeners = listeners;
      oldSites = sites;
      listeners = Collections.EMPTY_LIST;
      listenerKeys = new HashMap();
      sites = Collections.EMPTY_LIST;

      if (clock != null) {
        clock.interrupt();
        clock = null;
      }
    }

    for (int i = 0; i < oldListeners.size(); i++) {
      ((HttpConnectionListener) oldListeners.get(i)).destroy();
    }

    for (int i = 0; i < oldSites.size(); i++) {
      ((HttpSite) oldSites.get(i)).destroy();
    }

    invalidateHttpApplications(new HttpApplicationReference(null, null));
    super.destroy(message, reallyReally);
  }
}
