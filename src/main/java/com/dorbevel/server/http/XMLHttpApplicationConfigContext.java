package com.dorbevel.server.http;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.util.ConfigUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * The configuration of a web module found at a path relative to a URL. A path naming an .xml
 * file is a standalone orion-web-app file (the global web-app); any other path is a web module
 * directory, or a .war that is unpacked next to itself, read from WEB-INF/web.xml plus its
 * orion-web.xml.
 */
public class XMLHttpApplicationConfigContext implements HttpApplicationConfigContext {
  protected EnterpriseArchive application;
  protected String id;
  protected URL url;
  protected String path;
  protected HttpApplicationConfigContext parent;
  protected String prefix;
  protected UserManager userManager;
  protected long idleTimeout;
  protected boolean preload;
  protected boolean fromWebApp;
  protected HttpApplicationDescriptor configuration;

  /**
   * @param application the enterprise archive the module belongs to
   * @param id the module's name
   * @param url the URL path is relative to
   * @param path the module directory or archive, or the global web-app file
   * @param parent the context whose configuration is inherited, or null
   * @param prefix the root the module is mounted at when it is not given by a web-site (such as
   *   "/~bob"), or null
   * @param userManager the web application's own user manager, or null for the application's
   * @param idleTimeout milliseconds without requests before the web application is unloaded; -1
   *   for never
   * @param preload whether the configuration is read at once and the servlets load at start
   * @param fromWebApp whether the module was declared by a web-site rather than an application
   */
  public XMLHttpApplicationConfigContext(EnterpriseArchive application, String id, URL url,
    String path, HttpApplicationConfigContext parent, String prefix, UserManager userManager,
    long idleTimeout, boolean preload, boolean fromWebApp)
    throws InstantiationException {
    this.application = application;
    this.id = id;
    this.url = url;
    this.path = path;
    this.parent = parent;
    this.prefix = prefix;
    this.userManager = userManager;
    this.idleTimeout = idleTimeout;
    this.preload = preload;
    this.fromWebApp = fromWebApp;

    if (preload) {
      getConfiguration();
    }
  }

  public HttpApplicationDescriptor getConfiguration()
    throws InstantiationException {
    return getConfiguration(true);
  }

  public synchronized HttpApplicationDescriptor getConfiguration(boolean create)
    throws InstantiationException {
    if ((configuration == null) && create) {
      HttpApplicationDescriptor descriptor = new HttpApplicationDescriptor(application, id,
          (parent == null) ? null : parent.getConfiguration(), userManager, preload);

      try {
        URL location = getLocation();

        if (location.getFile().endsWith(".xml")) {
          descriptor.init(location);
        } else {
          location = ApplicationServer.autoUnpack(location, true, null);

          File root = new File(location.getFile());

          if (!root.isDirectory()) {
            throw new InstantiationException("Web-app directory " + root + " for " + id
              + " not found");
          }

          descriptor.setPackaged(true);
          descriptor.setDocumentRoot(root);
          descriptor.setContext(ContextUtils.getContext(location, true));

          // deployment settings go to the application's deployment directory when it has one
          if ((application != null) && application.isSeparateDeploymentContext()) {
            descriptor.setDeploymentURL(ConfigUtils.getURL(application.getDeploymentURL(),
                id + "/"));
          }

          if (new File(root, "WEB-INF" + File.separator + "web.xml").exists()) {
            descriptor.init();
          }

          descriptor.deployAndInit();
        }
      } catch (IOException e) {
        throw new InstantiationException("Error reading web-app " + id + " at " + path + ": "
          + e.getMessage());
      }

      configuration = descriptor;
    }

    return configuration;
  }

  /**
   * Used for a descriptor made in code (the web.xml written for a user directory).
   */
  public synchronized void setConfiguration(HttpApplicationDescriptor configuration) {
    this.configuration = configuration;

    if (configuration.getDocumentRoot() == null) {
      try {
        configuration.setDocumentRoot(new File(getLocation().getFile()));
      } catch (IOException e) {
        // stays without a document root
      }
    }
  }

  private URL getLocation() throws IOException {
    return ConfigUtils.getURL(url, path);
  }

  public String getId() {
    return id;
  }

  public EnterpriseArchive getApplication() {
    return application;
  }

  public HttpApplicationConfigContext getParent() {
    return parent;
  }

  public String getPrefix() {
    return prefix;
  }

  public UserManager getUserManager() {
    return userManager;
  }

  public long getIdleTimeout() {
    return idleTimeout;
  }

  public boolean isPreload() {
    return preload;
  }

  public boolean isFromWebApp() {
    return fromWebApp;
  }

  public String toString() {
    return id + " (" + path + ")";
  }
}
