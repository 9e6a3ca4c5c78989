package com.dorbevel.server.http;

import com.dorbevel.server.Application;
import com.dorbevel.util.ByteString;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A running web-site: the request fields the parser and handlers read, and the web
 * applications bound to its roots, created on first use.
 */
public class HttpSite implements Comparable {
  public HttpServer server;

  /**
   * The one application every request goes to, or null when the site resolves one per URI.
   */
  public HttpApplication application;

  public int hitsLastMinute;

  /**
   * The host names (lower case) the site answers to, or null for any.
   */
  public ByteString[] hostNameHeader;

  /**
   * The local address the site is bound to, or null for any.
   */
  public InetAddress particularAddress;

  /**
   * The port clients see: the front-end's, else the one the site listens on.
   */
  public int posingAsPort;

  public RequestLogger requestLogger;

  public int requestMaxSize;

  public boolean secure;

  protected HttpSiteConfig config;

  protected String host;

  /**
   * The mounted web applications, longest root first; the default application is not among them.
   */
  protected Mount[] mounts;

  protected Mount defaultMount;

  /**
   * User web applications ("/~name") by user name.
   */
  protected Map userMounts = new HashMap();

  /**
   * A web application bound to a root, and the instance serving it once created.
   */
  protected static class Mount {
    HttpApplicationReference reference;
    String root;
    ByteString rootBytes;
    HttpApplicationConfigContext context;
    HttpApplication instance;
    Application owner;
    long lastUsed;
    boolean user;

    Mount(HttpApplicationReference reference, String root) {
      this.reference = reference;
      this.root = root;
      rootBytes = (root == null) ? null : new ByteString(root);
    }
  }

  public HttpSite(HttpServer server, HttpSiteConfig config)
    throws InstantiationException {
    this.server = server;
    this.config = config;
    secure = config.isSecure();
    requestMaxSize = config.getRequestMaxSize();
    requestLogger = config.getRequestLogger();

    if (requestLogger != null) {
      requestLogger.setErrorLogger(config.getLogger());
    }

    List hosts = config.getHostNameHeaders();

    if (!hosts.isEmpty()) {
      hostNameHeader = new ByteString[hosts.size()];

      for (int i = 0; i < hostNameHeader.length; i++) {
        hostNameHeader[i] = new ByteString(hosts.get(i).toString().toLowerCase());
      }
    }

    InetAddress address = config.getAddress();

    if ((address != null) && !address.isAnyLocalAddress()) {
      particularAddress = address;
      host = address.getHostName();
    }

    if (config.getPosingAsHostname() != null) {
      host = config.getPosingAsHostname();
    }

    updatePort();

    HttpApplicationReference defaultReference = config.getDefaultApplication();

    if (defaultReference == null) {
      throw new InstantiationException("default-web-app not specified for " + config.getName());
    }

    defaultMount = new Mount(defaultReference, null);

    List references = config.getApplications();
    List list = new ArrayList();

    for (int i = 0; i < references.size(); i++) {
      HttpApplicationReference reference = (HttpApplicationReference) references.get(i);
      list.add(new Mount(reference, reference.getRoot()));
    }

    Collections.sort(list, new Comparator() {
        public int compare(Object a, Object b) {
          return ((Mount) b).root.length() - ((Mount) a).root.length();
        }
      });
    mounts = (Mount[]) list.toArray(new Mount[list.size()]);
  }

  /**
   * Takes the port from the config, which a listener on port 0 has set to the one it got.
   */
  void updatePort() {
    posingAsPort = (config.getPosingAsPort() > 0) ? config.getPosingAsPort() : config.getPort();
  }

  /**
   * Creates the web applications marked load-on-startup.
   */
  void loadOnStartup() {
    List all = new ArrayList(Arrays.asList(mounts));
    all.add(defaultMount);

    for (int i = 0; i < all.size(); i++) {
      Mount mount = (Mount) all.get(i);

      if (mount.reference.isLoadOnStartup()) {
        try {
          getApplication(mount);
        } catch (InstantiationException e) {
          log("Error loading web-app " + mount.reference + ": " + e.getMessage());
        }
      }
    }
  }

  public HttpSiteConfig getConfig() {
    return config;
  }

  /**
   * The host name of the site (the front-end's, or that of the address it is bound to), or null.
   */
  public String getHost() {
    return host;
  }

  /**
   * The web application for a request URI: a user's ("/~name/..."), the one with the longest
   * root the URI lies under, else the default application.
   */
  public HttpApplication getApplication(ByteString uri)
    throws InstantiationException {
    if (application != null) {
      return application;
    }

    if ((uri.length > 2) && (uri.data[uri.offset + 1] == '~')) {
      int end = uri.offset + 2;

      while ((end < uri.offset + uri.length) && (uri.data[end] != '/')) {
        end++;
      }

      HttpApplication userApplication = getUserApplication(new String(uri.data, uri.offset + 2,
            end - uri.offset - 2, java.nio.charset.StandardCharsets.ISO_8859_1));

      if (userApplication != null) {
        return userApplication;
      }
    }

    Mount[] mounts = this.mounts;

    for (int i = 0; i < mounts.length; i++) {
      ByteString root = mounts[i].rootBytes;

      if (uri.startsWith(root)
          && ((uri.length == root.length) || (uri.data[uri.offset + root.length] == '/'))) {
        return getApplication(mounts[i]);
      }
    }

    return getDefaultApplication();
  }

  public HttpApplication getDefaultApplication()
    throws InstantiationException {
    return getApplication(defaultMount);
  }

  /**
   * The web application in the user's home directory, mounted at "/~name"; null when the site has
   * no user web applications or the user has no such directory.
   */
  protected HttpApplication getUserApplication(String username)
    throws InstantiationException {
    if ((username.length() == 0) || username.startsWith(".")) {
      return null;
    }

    for (int i = 0; i < username.length(); i++) {
      char c = username.charAt(i);

      if (!Character.isLetterOrDigit(c) && (c != '.') && (c != '_') && (c != '-')) {
        return null;
      }
    }

    Mount mount;

    synchronized (userMounts) {
      mount = (Mount) userMounts.get(username);

      if (mount == null) {
        HttpApplicationConfigContext context = config.getUserApplication(username);

        if (context == null) {
          return null;
        }

        mount = new Mount(new HttpApplicationReference(null, username + " web-app"), "/~" + username);
        mount.context = context;
        mount.user = true;
        userMounts.put(username, mount);
      }
    }

    return getApplication(mount);
  }

  protected HttpApplication getApplication(Mount mount)
    throws InstantiationException {
    synchronized (mount) {
      long now = System.currentTimeMillis();

      if ((mount.instance != null) && (mount.context != null)
          && (mount.context.getIdleTimeout() > 0)
          && ((now - mount.lastUsed) > mount.context.getIdleTimeout())) {
        HttpApplication idle = mount.instance;
        mount.instance = null;

        if (!idle.shared) {
          idle.destroy();
        }
      }

      if (mount.instance == null) {
        mount.instance = mount.reference.isShared() ? server.getSharedApplication(this, mount)
          : createApplication(mount);
      }

      mount.lastUsed = now;
      return mount.instance;
    }
  }

  /**
   * Makes the web application of a mount from its enterprise application's web module, or for a
   * user directory from the context the site config gave.
   */
  HttpApplication createApplication(Mount mount)
    throws InstantiationException {
    String name = mount.reference.getApplication();

    mount.owner = server.getApplicationServer().getApplication((name == null) ? "" : name, null);

    if (mount.owner == null) {
      throw new InstantiationException("No application named " + name + " for web-app "
        + mount.reference.getName() + " of " + config.getName());
    }

    if (mount.context == null) {
      mount.context = mount.owner.getWebAppConfig(mount.reference.getName());

      if (mount.context == null) {
        throw new InstantiationException("Application " + mount.owner.getName()
          + " has no web-app named " + mount.reference.getName());
      }
    }

    HttpApplication instance = new HttpApplication(mount.owner, mount.context, this,
        (mount.root == null) ? "/" : mount.root);
    instance.shared = mount.reference.isShared();
    return instance;
  }

  private List getMounts() {
    List all = new ArrayList(Arrays.asList(mounts));
    all.add(defaultMount);

    synchronized (userMounts) {
      all.addAll(userMounts.values());
    }

    return all;
  }

  /**
   * Drops the web applications the filter names (a null application or module name matches
   * any), so they are created again from their current configuration on the next request.
   */
  public void invalidate(HttpApplicationReference filter) {
    List all = getMounts();

    for (int i = 0; i < all.size(); i++) {
      Mount mount = (Mount) all.get(i);

      synchronized (mount) {
        if ((mount.instance != null) && (mount.owner != null)
            && filter.matches(mount.owner.getName(), mount.reference.getName())) {
          unload(mount);
        }
      }
    }
  }

  /**
   * Drops the web applications whose configuration files changed, with the cached configuration
   * of their enterprise application, so they are read again on the next request.
   */
  public void checkForUpdates() {
    List all = getMounts();

    for (int i = 0; i < all.size(); i++) {
      Mount mount = (Mount) all.get(i);

      synchronized (mount) {
        try {
          if ((mount.instance != null) && (mount.context != null)
              && (mount.context.getConfiguration(false) != null)
              && mount.context.getConfiguration(false).isUpdated()) {
            log("Reloading web-app " + mount.reference + ", its configuration changed");

            if (!mount.user) {
              mount.owner.flushWebAppConfigs();
            }

            unload(mount);
          }
        } catch (InstantiationException e) {
          log("Error checking web-app " + mount.reference + ": " + e.getMessage());
        }
      }
    }
  }

  /**
   * Forgets the mount's instance and configuration; a user directory's mount is dropped whole, so
   * the site config is asked for it again.
   */
  private void unload(Mount mount) {
    HttpApplication instance = mount.instance;
    mount.instance = null;
    mount.context = null;

    if (mount.user) {
      synchronized (userMounts) {
        userMounts.values().remove(mount);
      }
    }

    if (!instance.shared) {
      instance.destroy();
    }
  }

  /**
   * Ends every web application of the site.
   */
  public void destroy() {
    invalidate(new HttpApplicationReference(null, null));

    if (requestLogger != null) {
      requestLogger.flush();
    }
  }

  /**
   * Whether an AJP listener is to take this site in place of the other: both serve the same
   * host names on the same address.
   */
  public boolean equalsAjp(HttpSite other) {
    if (other == null) {
      return false;
    }

    List mine = (hostNameHeader == null) ? null : Arrays.asList(hostNameHeader);
    List others = (other.hostNameHeader == null) ? null : Arrays.asList(other.hostNameHeader);

    return ((mine == null) ? (others == null) : mine.equals(others))
      && ((particularAddress == null) ? (other.particularAddress == null)
        : particularAddress.equals(other.particularAddress));
  }

  /**
   * Sites for particular host names come first, then sites bound to a particular address, and
   * the sites that take any request last, so the request parser finds the most specific match.
   */
  public int compareTo(Object object) {
    return getRank() - ((HttpSite) object).getRank();
  }

  private int getRank() {
    return ((hostNameHeader == null) ? 2 : 0) + ((particularAddress == null) ? 1 : 0);
  }

  public void log(String message) {
    server.log(config.getName() + ": " + message);
  }

  public String toString() {
    return (hostNameHeader == null) ? config.getName()
      : (config.getName() + " " + Arrays.asList(hostNameHeader));
  }
}
