package com.dorbevel.server.http;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A web application bound to a root of a web-site: &lt;default-web-app application="default"
 * name="defaultWebApp" /&gt; or &lt;web-app application="app" name="module" root="/path" /&gt;,
 * with the optional attributes load-on-startup="true" (created when the site starts) and
 * shared="true" (one instance, and its sessions, shared with the other sites that bind it). The
 * application is the enterprise application's name, the name its web module's; a missing
 * application means the global application.
 */
public class HttpApplicationReference implements XMLizable {
  protected String application;
  protected String name;
  protected String root;
  protected boolean isDefault;
  protected boolean loadOnStartup;
  protected boolean shared;

  public HttpApplicationReference(Node node, boolean isDefault)
    throws InstantiationException {
    this.isDefault = isDefault;
    application = XMLUtils.getNodeAttribute(node, "application");
    name = XMLUtils.getNodeAttribute(node, "name");
    root = XMLUtils.getNodeAttribute(node, "root");
    loadOnStartup = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "load-on-startup"));
    shared = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "shared"));

    if (name == null) {
      throw new InstantiationException("name not specified for " + node.getNodeName());
    }

    if (!isDefault && (root == null)) {
      throw new InstantiationException("root not specified for web-app " + name);
    }

    if ((root != null) && (root.length() > 1) && root.endsWith("/")) {
      root = root.substring(0, root.length() - 1);
    }

    if ((root != null) && !root.startsWith("/")) {
      root = "/" + root;
    }
  }

  /**
   * A reference naming web applications to act on; a null application or name matches any.
   */
  public HttpApplicationReference(String application, String name) {
    this.application = application;
    this.name = name;
  }

  public String getApplication() {
    return application;
  }

  public String getName() {
    return name;
  }

  /**
   * The root the application is mounted at, such as "/app"; null for the default application
   * without an explicit root.
   */
  public String getRoot() {
    return root;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public boolean isLoadOnStartup() {
    return loadOnStartup;
  }

  public boolean isShared() {
    return shared;
  }

  /**
   * Whether this filter reference names the web module of the given application.
   */
  public boolean matches(String applicationName, String moduleName) {
    return ((application == null) || application.equals(applicationName))
      && ((name == null) || name.equals(moduleName));
  }

  public void writeXML(PrintWriter out, String indention)
    throws IOException {
    out.print(indention + (isDefault ? "<default-web-app" : "<web-app"));

    if (application != null) {
      out.print(" application=\"" + XMLUtils.encode(application) + "\"");
    }

    out.print(" name=\"" + XMLUtils.encode(name) + "\"");

    if ((root != null) && !(isDefault && root.equals("/"))) {
      out.print(" root=\"" + XMLUtils.encode(root) + "\"");
    }

    if (loadOnStartup) {
      out.print(" load-on-startup=\"true\"");
    }

    if (shared) {
      out.print(" shared=\"true\"");
    }

    out.println(" />");
  }

  public String toString() {
    return ((application == null) ? "" : (application + ":")) + name
      + ((root == null) ? "" : (" at " + root));
  }
}
