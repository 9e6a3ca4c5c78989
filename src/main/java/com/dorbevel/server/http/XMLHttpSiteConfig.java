/*
 * Holds the settings of one web site read from a "web-site" XML descriptor, and writes them back
 * out in the same element and attribute form. parseDeploymentRootNodeValue handles root attributes
 * and parseDeploymentMainNode handles child elements, and each passes names it does not know to
 * the superclass. init clears the application list, copies the user-directory pattern from a
 * parent site, runs the superclass init, then lets system properties override the island id and
 * port, and it requires a default web app. writeConfig and writeXML emit the fields, leaving out
 * values that equal their defaults. getUserApplication builds a config context for a user's home
 * directory when asked, and creates a web.xml there if none exists.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.ssl.SSLConfig;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Protocol codes used throughout are 1 for http, 2 for ajp13 and 3 for jni, as mapped by
 * getProtocol(String) and getProtocolName; 0 means unset and reads as 1.
 */
public class XMLHttpSiteConfig
  extends XMLServerConfig
  implements HttpSiteConfig {
  /**
   * When this system property is "true", _setIslandID keeps the id it is given and ignores the
   * "island" property.
   */
  private static final String CLASSIC_ISLAND_ID =
    "oc4j.cluster.islandid.classic";

  /**
   * Set only when the constructor's parent is itself a site config; init copies its user-directory
   * prefix and suffix, and equals compares its lastModified.
   */
  protected XMLHttpSiteConfig parent;

  protected SSLConfig sslConfig;

  /**
   * Lower-cased names from the virtual-hosts attribute; null until set, which getHostNameHeaders
   * reports as an empty list.
   */
  protected List hostNameHeaders;

  protected String description;

  protected byte[] keyStore;

  /**
   * The app mounted at "/" or with no root; init throws if this is still null after parsing.
   */
  protected HttpApplicationReference defaultApplication;

  protected boolean logRequestInfo;

  protected boolean useKeepAlives = true;

  protected long userApplicationMaxInactivityTime;

  protected boolean secure;

  protected String userDirPrefix;

  protected String userDirSuffix;

  protected RequestLogger requestLogger;

  protected String requestLogPath;

  protected String requestLogFormat;

  protected String requestLogSuffix;

  /**
   * 0 means no splitting; 1 to 4 are hour, day, week and month, as set from the access-log "split"
   * attribute and written back by writeXML.
   */
  protected int requestLogSplitType;

  protected XMLApplicationServerConfig serverConfig;

  /**
   * Non-default web-app references, at most one per root because addApplication replaces an equal
   * root; null means none and is reset by init.
   */
  protected List applications;

  protected String posingAsHostname;

  /**
   * -1 means unset; the frontend element is written back only when this is positive and a host is
   * set.
   */
  protected int posingAsPort = -1;

  /**
   * -1 means unset; writeXML emits cluster-island only for values of 0 or more.
   */
  protected int islandID = -1;

  protected boolean useMultiInstanceIslandID = false;

  protected byte protocol;

  /**
   * writeXML omits max-request-size while the value equals this 15000 default.
   */
  protected int requestMaxSize = 15000;

  public XMLHttpSiteConfig(XMLServerConfig parent, XMLApplicationServerConfig serverConfig, XMLUserManager parentUserManager) {
    super(parent, parentUserManager);

    // For any other kind of parent the typed field stays null, so init inherits no user-directory
    // settings and equals treats the site as parentless.
    if (parent instanceof XMLHttpSiteConfig) {
      this.parent = (XMLHttpSiteConfig) parent;
    }

    this.serverConfig = serverConfig;
    setUserManager(parentUserManager);
  }

  /**
   * Child element names starting with "#" are DOM text or comment nodes and are skipped;
   * unrecognised names go to the superclass.
   */
  public void parseDeploymentMainNode(Node node) throws InstantiationException {
    String name = node.getNodeName();
    if (name.startsWith("#")) {
      return;
    } else if (name.equals("name")) {
      setName(XMLUtils.getStringValue(node));
    } else if (name.equals("default-web-app")) {
      try {
        defaultApplication = new HttpApplicationReference(node, true);

        // a default app mounted elsewhere than / is also registered under its root
        if ((defaultApplication.getRoot() != null)
          && !defaultApplication.getRoot().equals("/"))
          addApplication(defaultApplication);
      } catch (InstantiationException e) {
        // Rethrown with a message that names this site, so a bad default app can be traced to its
        // descriptor.
        throw new InstantiationException("Error initializing web-site at "
          + this + ", error instantiating default web-app: " + e
            .getMessage());
      }
    } else if (name.equals("description")) {
      setDescription(XMLUtils.getStringValue(node));
    } else if (name.equals("web-app")) {
      if (applications == null) {
        applications = new Vector();
      }

      try {
        addApplication(new HttpApplicationReference(node, false));
      } catch (InstantiationException e) {
        throw new InstantiationException("Error initializing web-site at "
          + this + ": " + e.getMessage());
      }
    } else if (name.equals("access-log")) {
      // The "path" attribute is preferred and the element text is the fallback; a blank result
      // skips the whole element and no logger is created.
      requestLogPath = XMLUtils.getNodeAttribute(node, "path");

      if (requestLogPath == null) {
        requestLogPath = XMLUtils.getStringValue(node);
      }

      if ((requestLogPath == null) || (requestLogPath.trim().length() <= 0)) {
        /* ignore */
      } else {
        requestLogFormat = XMLUtils.getNodeAttribute(node, "format");

        // Reset to 0 first so that a missing or unrecognised split value means no splitting;
        // matching ignores case, so split="Week" gives 3.
        requestLogSplitType = 0;
        requestLogSuffix = XMLUtils.getNodeAttribute(node, "suffix");

        String splitString = XMLUtils.getNodeAttribute(node, "split");

        if (splitString != null) {
          if (splitString.equalsIgnoreCase("month")) {
            requestLogSplitType = 4;
          } else if (splitString.equalsIgnoreCase("week")) {
            requestLogSplitType = 3;
          } else if (splitString.equalsIgnoreCase("day")) {
            requestLogSplitType = 2;
          } else if (splitString.equalsIgnoreCase("hour")) {
            requestLogSplitType = 1;
          }
        }

        try {
          // The path is resolved against the deployment URL, so relative paths are taken from the
          // descriptor's location.
          URL url = ConfigUtils.getURL(getDeploymentURL(), requestLogPath);

          // For a file log on a named instance, both the URL used for opening and the stored path
          // are passed through IOUtils.getInstancePath; the stored form is what writeXML writes
          // back.
          if (url.getProtocol().equals("file") && (OC4JServer.getInstanceId() != null)) {
            String tmpPath = IOUtils.getInstancePath(url.getFile(), OC4JServer.getInstanceId(), true);

            url = new File(tmpPath).toURL();

            requestLogPath = IOUtils.getInstancePath(requestLogPath, OC4JServer.getInstanceId(), false);
          }

          // The plain logger is used only with no splitting and with the format absent or exactly
          // this pattern; for example split="day" on a file path gives a FormattedRequestLogger
          // with type 2.
          if ((requestLogSplitType == 0)
              && ((requestLogFormat == null) || requestLogFormat.equals(
                    "$ip - - [$time] '$request' $status $size"))) {
            // use standard logger

            OutputStream stream;

            // File URLs are opened in append mode, so earlier log content is kept across restarts;
            // other URLs write through the connection's output stream.
            if (url.getProtocol().equalsIgnoreCase("file")) {
              stream = new FileOutputStream(url.getFile(), true);
            } else {
              stream = url.openConnection().getOutputStream();
            }

            requestLogger = new StandardRequestLogger(stream, false);
          } else {
            // use formatted logger
            if (url.getProtocol().equals("file")) {
              requestLogger = new FormattedRequestLogger(url.getFile(),
                  requestLogSplitType, requestLogFormat, false,
                  requestLogSuffix);
            } else {
              // logging to URL not supported
              throw new InstantiationException(
                "File URL needed for access log");
            }
          }
        } catch (Exception e) {
          // The "File URL needed" error passes through unchanged; any other failure, such as a bad
          // URL or an IO error, is reported with a message naming the site and the log path.
          if (e instanceof InstantiationException) {
            throw (InstantiationException) e;
          }

          throw new InstantiationException(
            "Could not start access logfile for " + getName() + "("
            + requestLogPath + ")");
        }
      }
    } else if (name.equals("user-web-apps")) {
      parseUserWebAppsNode(node);
    } else if (name.equals("log-request-info")) {
      // Only "true", in any case, turns this on; any other text, including an empty value, turns
      // it off.
      logRequestInfo = "true".equalsIgnoreCase(XMLUtils.getStringValue(node));
    } else if (name.equals("ssl-config")) {
      sslConfig = new SSLConfig(node, getDeploymentURL());
    } else if (name.equals("frontend")) {
      parseFrontendNode(node);
    } else {
      super.parseDeploymentMainNode(node);
    }
  }

  public com.dorbevel.server.http.RequestLogger getRequestLogger() {
    return requestLogger;
  }

  public boolean getUseKeepAlives() {
    return useKeepAlives;
  }

  /**
   * applications is cleared before the superclass init so that parsing starts from an empty list
   * when init runs again on the same object.
   */
  public void init(URL url)
    throws InstantiationException, IOException {
    applications = null;

    if (parent != null) {
      // Copied before super.init; parseUserWebAppsNode assigns the same fields, so a call to it
      // after this point replaces these values.
      userDirPrefix = parent.userDirPrefix;
      userDirSuffix = parent.userDirSuffix;
    }

    super.init(url);

    // re-issue setIslandID() in case systemproperties have overriden
    // island id
    _setIslandID(islandID);

    // The "http" property replaces the port only when the protocol reads as http, which includes
    // the unset 0; setProtocol(1) then makes it explicit. For example -Dhttp=8888 on a site with
    // no protocol attribute gives port 8888. Non-numeric values are ignored.
    String prop = System.getProperty("http");

    if ((prop != null) && (getProtocol() == 1)) {
      try {
        port = Integer.parseInt(prop);
        setProtocol(1);
      } catch (NumberFormatException nfe) {
        /* ignore */
      }
    }

    // Same override for AJP sites, driven by the "ajp" property and applied only when the protocol
    // is 2.
    prop = System.getProperty("ajp");

    if ((prop != null) && (getProtocol() == 2)) {
      try {
        port = Integer.parseInt(prop);
        setProtocol(2);
      } catch (NumberFormatException nfe) {
        /* ignore */
      }
    }

    if (defaultApplication == null) {
      throw new InstantiationException(
        "default-web-app not specified for " + this);
    }
  }

  protected synchronized void parseDeploymentRootNodeValue(String name,
    String value)
    throws InstantiationException {
    if (name.equals("virtual-hosts")) {
      setVirtualHosts(value);
    } else if (name.equals("secure")) {
      secure = "true".equalsIgnoreCase(value);
    } else if (name.equals("use-keep-alives")) {
      // Keep-alives stay on unless the value is "false" in any case, unlike secure, which is on
      // only for "true".
      useKeepAlives = !"false".equalsIgnoreCase(value);
    } else if (name.equals("cluster-island")) {
      // Integer.parseInt throws an unchecked NumberFormatException for non-numeric text, not an
      // InstantiationException.
      _setIslandID(Integer.parseInt(value));
    } else if (name.equals("log-request-info")) {
      logRequestInfo = "true".equalsIgnoreCase(value);
    } else if (name.equals("display-name")) {
      setDisplayName(value);
    } else if (name.equals("protocol")) {
      // getProtocol(String) throws for unknown names; "https" maps to the same code as "http", so
      // secure must be set through its own attribute.
      setProtocol(getProtocol(value));
    } else if (name.equals("max-request-size")) {
      requestMaxSize = XMLUtils.parseInt("max-request-size", value);
    } else {
      super.parseDeploymentRootNodeValue(name, value);
    }
  }

  /**
   * Missing attributes leave the earlier values in place, and a non-numeric port is ignored, so
   * posingAsPort can stay -1.
   */
  public synchronized void parseFrontendNode(Node node) {
    String hostname = XMLUtils.getNodeAttribute(node, "host");

    if (hostname != null) {
      posingAsHostname = hostname;
    }

    String portString = XMLUtils.getNodeAttribute(node, "port");

    if (portString != null) {
      try {
        posingAsPort = Integer.parseInt(portString);
      } catch (NumberFormatException e) {
      }
    }
  }

  public String getPosingAsHostname() {
    return posingAsHostname;
  }

  public int getPosingAsPort() {
    return posingAsPort;
  }

  public List getHostNameHeaders() {
    if (hostNameHeaders == null) {
      return Collections.EMPTY_LIST;
    } else {
      return hostNameHeaders;
    }
  }

  public String getDescription() {
    return description;
  }

  public byte[] getKeyStore() {
    return keyStore;
  }

  /**
   * Returns the field itself when it exists, so a caller sees later changes made by addApplication
   * and removeApplication.
   */
  public List getApplications()
    throws InstantiationException {
    if (applications == null) {
      return Collections.EMPTY_LIST;
    } else {
      return applications;
    }
  }

  public HttpApplicationReference getDefaultApplication() {
    return defaultApplication;
  }

  public boolean isSecure() {
    return secure;
  }

  /**
   * AJP sites have no default port and return 0; other sites use 443 when secure and 80 otherwise.
   */
  protected int getDefaultPort() {
    if (protocol == 2) {
      return 0;
    }

    return secure ? 443 : 80;
  }

  /**
   * The directory is prefix + username + suffix; with prefix "/home/" and suffix "/public_html",
   * user "user1" gives "/home/user1/public_html", mounted at "/~user1". Null is returned when no
   * prefix is configured, the directory is missing, or writing a new descriptor fails.
   */
  public HttpApplicationConfigContext getUserApplication(String username)
    throws InstantiationException {
    if (userDirPrefix == null) {
      return null;
    } else {
      StringBuffer path = new StringBuffer();
      path.append(userDirPrefix);
      path.append(username);

      if (userDirSuffix != null) {
        path.append(userDirSuffix);
      }

      if (new File(path.toString()).exists()) {
        File descriptorFile = new File(path.toString() + File.separatorChar
          + "WEB-INF" + File.separatorChar + "web.xml");

        if (descriptorFile.exists()) {
          return serverConfig.getHttpApplicationConfigContext(
            (EnterpriseArchive) serverConfig.getDefaultApplicationConfig(),
            username + " web-app", false, getURL(), path.toString(),
            (XMLHttpApplicationConfigContext) serverConfig
              .getDefaultHttpApplicationConfig(), "/~" + username, null, -1L,
            false);
        } else {
          // No web.xml yet, so WEB-INF, lib and classes are created, with mkdir results unchecked,
          // and a new descriptor is written to web.xml before the context is returned; each such
          // call changes the disk.
          new File(path.toString() + File.separatorChar + "WEB-INF").mkdir();
          new File(path.toString() + File.separatorChar + "WEB-INF"
            + File.separatorChar + "lib").mkdir();
          new File(path.toString() + File.separatorChar + "WEB-INF"
            + File.separatorChar + "classes").mkdir();

          XMLHttpApplicationConfigContext context = new XMLHttpApplicationConfigContext(
              (EnterpriseArchive) serverConfig.getDefaultApplicationConfig(),
              username + " web-app", getURL(), path.toString(),
              serverConfig.getDefaultHttpApplicationConfig(),
              "/~" + username, null, getUserApplicationMaxInactivityTime(),
              false, false);

          HttpApplicationDescriptor descriptor = new HttpApplicationDescriptor(
              (EnterpriseArchive) serverConfig.getDefaultApplicationConfig(),
              username + " web-app",
              serverConfig
              .getDefaultHttpApplicationConfig().getConfiguration(), null,
              false);

          context.setConfiguration(descriptor);

          try {
            descriptor.setPackaged(true);
            descriptor.create(descriptorFile.toURL());

            return context;
          } catch (IOException e) {
            return null;
          }
        }
      }
    }

    return null;
  }

  /**
   * Two sites are equal when their URLs match (both null counts as a match), their lastModified
   * values match, and either both have no parent or both parents share a lastModified. A null
   * argument casts without error, so it is rejected by the explicit null check, and other types
   * are rejected through the ClassCastException.
   */
  public boolean equals(Object otherObject) {
    try {
      XMLHttpSiteConfig other = (XMLHttpSiteConfig) otherObject;

      if ((other == null) || ((getURL() == null) ? (other.getURL() != null)
          : !getURL().equals(other.getURL()))) {
        return false;
      }

      if (lastModified != other.lastModified) {
        return false;
      }

      if (parent != null) {
        if (other.parent == null) {
          return false;
        } else {
          return parent.lastModified == other.parent.lastModified;
        }
      } else {
        return other.parent == null;
      }
    } catch (ClassCastException cce) {
      return false;
    }
  }

  /**
   * Resets these parsed fields to their starting values before the superclass update runs.
   */
  public void update()
    throws InstantiationException {
    hostNameHeaders = null;
    description = null;
    keyStore = null;
    defaultApplication = null;
    secure = false;
    sslConfig = null;
    userDirPrefix = null;
    userDirSuffix = null;

    super.update();
  }

  protected String getDTDPath() {
    return "META-INF/web-site.dtd";
  }

  public void parseUserWebAppsNode(Node parent) {
    String homeDir = XMLUtils.getNodeAttribute(parent, "path");
    String maxInactiveTimeString = XMLUtils.getNodeAttribute(parent,
        "max-inactivity-time");

    if (maxInactiveTimeString != null) {
      try {
        userApplicationMaxInactivityTime = Long.parseLong(maxInactiveTimeString);
      } catch (NumberFormatException nfe) {
        /* ignore */
      }
    }

    if (homeDir == null) {
      return;
    }

    int wildcardPos = homeDir.indexOf('*');

    if (wildcardPos < 0) {
      userDirPrefix = homeDir;
    } else if ((wildcardPos == homeDir.length() - 1) && (wildcardPos > 0)) {
      userDirPrefix = homeDir.substring(0, homeDir.length() - 1);
    } else {
      // split the path around the wildcard into prefix and suffix
      userDirPrefix = homeDir.substring(0, wildcardPos);
      userDirSuffix = homeDir.substring(wildcardPos + 1, homeDir.length());

      if (userDirSuffix.endsWith("/")
          || userDirSuffix.endsWith(File.separator)) {
        userDirSuffix = userDirSuffix.substring(0, userDirSuffix.length() - 1);
      }
    }
  }

  /**
   * Rejects any descriptor whose root element is not "web-site".
   */
  public void verifyDocumentType(String name)
    throws InstantiationException {
    if (!name.equals("web-site")) {
      throw new InstantiationException(getName() + " contained a " + name
        + " file, not a web-site file as expected");
    }
  }

  public long getUserApplicationMaxInactivityTime() {
    return userApplicationMaxInactivityTime;
  }

  public String getID() {
    if (getURL() == null) {
      return "";
    } else {
      return getURL().toString();
    }
  }

  public boolean getLogRequestInfo() {
    return logRequestInfo;
  }

  public com.dorbevel.ssl.SSLConfig getSSLConfig() {
    return sslConfig;
  }

  /**
   * Writes the XML declaration and DOCTYPE, then the site element with no indentation.
   */
  public void writeConfig(PrintWriter out)
    throws java.io.IOException {
    out.println("<?xml version=\"1.0\"?>");
    out.println(
      "<!DOCTYPE web-site PUBLIC \"Orion Web-site\" \"http://xmlns.oracle.com/ias/dtds/web-site.dtd\">");

    out.println();

    writeXML(out, "");
  }

  public void writeXML(PrintWriter out, String indention)
    throws IOException {
    out.print(indention + "<web-site");

    if ((getAddress() != null)
      && !getAddress().getHostAddress().equals("0.0.0.0")) {
      out.print(" host=\"" + XMLUtils.encode(getAddress().getHostName()) +
        "\"");
    }

    // The port is omitted when it equals 443 for secure sites or 80 for plain ones, and when it is
    // not positive; a secure site on 8443 writes port="8443", and an AJP site's default of 0
    // writes nothing.
    if (port != (secure ? 443 : 80)) {
      // it's either an explicit setting, or an ambiguous default
      if (port > 0) {
        out.print(" port=\"" + port + "\"");
      }
    }

    if (secure) {
      out.print(" secure=\"true\"");
    }

    if (islandID >= 0) {
      out.print(" cluster-island=\"" + islandID + "\"");
    }

    if (requestMaxSize != 15000) {
      out.print(" max-request-size=\"" + requestMaxSize + "\"");
    }

    // Unset and http protocols write nothing; ajp13 and jni are written by name, and an unknown
    // code just drops the attribute because the exception is swallowed.
    if ((protocol != 0) && (protocol != 1)) {
      try {
        out.print(" protocol=\"" + getProtocolName(getProtocol()) + "\"");
      } catch (InstantiationException ie) {
        /* ignore */
      }
    }

    // Names are joined with ", ", which setVirtualHosts splits again when the file is read back.
    if ((hostNameHeaders != null) && !hostNameHeaders.isEmpty()) {
      out.print(" virtual-hosts=\"");

      for (int i = 0; i < hostNameHeaders.size(); i++) {
        if (i != 0) {
          out.print(", ");
        }

        out.print(XMLUtils.encode(hostNameHeaders.get(i).toString()));
      }

      out.print("\"");
    }

    if (logRequestInfo) {
      out.print(" log-request-info=\"true\"");
    }

    if (getDisplayName() != null) {
      out.print(" display-name=\"" + XMLUtils.encode(getDisplayName()) + "\"");
    }

    out.println(">");

    if (description != null) {
      out.println(indention + "\t<description>"
        + XMLUtils.encode(description) + "</description>");
    }

    // Only a pair with both host and a positive port is written, so a host without a port is not
    // kept on save.
    if ((posingAsHostname != null) && (posingAsPort > 0)) {
      out.print(indention + "\t<frontend ");

      if (posingAsHostname != null) {
        out.print(" host=\"" + XMLUtils.encode(posingAsHostname) + "\"");
      }

      if (posingAsPort > 0) {
        out.print(" port=\"" + posingAsPort + "\"");
      }

      out.println(" />");
    }

    if (defaultApplication != null) {
      defaultApplication.writeXML(out, indention + "\t");
    }

    if (applications != null) {
      XMLUtils.writeAll(applications, out, indention + "\t");
    }

    if (userDirPrefix != null) {
      out.write(indention + "\t<user-web-apps path=\"" + //$NON-NLS-1$
        XMLUtils.encode(userDirPrefix) + "*"); //$NON-NLS-1$

      if (userDirSuffix != null) {
        out.write(XMLUtils.encode(userDirSuffix));
      }

      out.write("\"");

      // 0 counts as unset and is left out.
      if (userApplicationMaxInactivityTime != 0) {
        out.write(" max-inactivity-time=\""
          + userApplicationMaxInactivityTime + "\""); //$NON-NLS-1$ //$NON-NLS-2$
      }

      out.println(" />");
    }

    if (requestLogPath != null) {
      out.write(indention + "\t<access-log path=\""
        + XMLUtils.encode(requestLogPath) + "\""); //$NON-NLS-1$

      if (requestLogFormat != null) {
        out.write(" format=\"" + XMLUtils.encode(requestLogFormat) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
      }

      if (requestLogSuffix != null) {
        out.write(" suffix=\"" + XMLUtils.encode(requestLogSuffix) +
          "\""); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // Turns the split code back into the name that parseDeploymentMainNode accepts, the reverse
      // of the parsing mapping.
      if (requestLogSplitType != 0) {
        out.write(" split=\"");

        switch (requestLogSplitType) {
        case 1:
          out.write("hour"); //$NON-NLS-1$

          break;

        case 2:
          out.write("day"); //$NON-NLS-1$

          break;

        case 3:
          out.write("week"); //$NON-NLS-1$

          break;

        case 4:
          out.write("month"); //$NON-NLS-1$

          break;
        }

        out.write("\"");
      }

      out.println(" />");
    }

    if (sslConfig != null) {
      sslConfig.writeXML(out, "\t");
    }

    out.println(indention + "</web-site>");
  }

  public String getAssemblyDescriptorPath() {
    return "web-site.xml";
  }

  public String getDeploymentDescriptorPath() {
    return "web-site.xml";
  }

  public String getDefaultDeploymentSubname() {
    return "config";
  }

  /**
   * A null or "/" root makes the reference the default app, replacing any earlier one. Any other
   * root replaces an entry with the same root in its place, or else is appended; adding "/shop"
   * twice leaves one entry, the later reference.
   */
  public void addApplication(HttpApplicationReference reference) {
    // make sure we are not dealing with the default app
    if ((reference.getRoot() == null) || reference.getRoot().equals("/")) {
      reference.setDefault(true);
      defaultApplication = reference;

      return;
    }

    if (applications == null) {
      applications = new Vector();
    }

    for (int i = 0; i < applications.size(); i++) {
      HttpApplicationReference other = (HttpApplicationReference) applications
        .get(i);

      if (other.getRoot().equals(reference.getRoot())) {
        applications.set(i, reference);

        return;
      }
    }

    applications.add(reference);
  }

  public void setVirtualHosts(String value) {
    List hosts = new ArrayList();
    StringTokenizer tokenizer = new StringTokenizer(value, ", ");

    while (tokenizer.hasMoreTokens()) {
      hosts.add(tokenizer.nextToken().toLowerCase());
    }

    hostNameHeaders = hosts;
  }

  /**
   * Remove an application from this web-site.
   *
   * @param path sub-path of application being removed
   */
  public void removeApplication(String path) {
    if (path.length() <= 1) {
      return; // the root application is not removed here
    }

    if (applications == null) {
      return; // nothing to remove
    }

    // The iterator's own remove is used so entries can be dropped while walking the list; every
    // entry whose root equals the path exactly is removed.
    Iterator iterator = applications.iterator();

    while (iterator.hasNext()) {
      HttpApplicationReference reference = (HttpApplicationReference) iterator
        .next();

      if (path.equals(reference.getRoot())) {
        iterator.remove();
      }
    }
  }

  public int getIslandID() {
    return islandID;
  }

  /**
   * An unset protocol of 0 reads as http (1).
   */
  public int getProtocol() {
    if (protocol == 0) {
      return 1;
    } else {
      return protocol;
    }
  }

  public void setProtocol(int protocol) {
    // Stored as a byte, so the int is narrowed; 256 would become 0.
    this.protocol = (byte) protocol;
  }

  /**
   * Matching ignores case, and "https" yields the same code as "http".
   */
  public static int getProtocol(String name)
    throws InstantiationException {
    if (name.equalsIgnoreCase("http") || name.equalsIgnoreCase("https")) {
      return 1;
    } else if (name.equalsIgnoreCase("ajp13")) {
      return 2;
    } else if (name.equalsIgnoreCase("jni")) {
      return 3;
    } else {
      throw new InstantiationException("Invalid protocol name: " + name);
    }
  }

  /**
   * The reverse of getProtocol(String); code 1 always becomes "http", so an "https" setting is
   * written back as "http".
   */
  public static String getProtocolName(int protocol)
    throws InstantiationException {
    switch (protocol) {
    case 1:
      return "http";

    case 2:
      return "ajp13";

    case 3:
      return "jni";

    default:
      throw new InstantiationException(
        "Unknown protocol number: " + protocol);
    }
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  public void setIslandID(int id) {
    _setIslandID(id);
  }

  public int getRequestMaxSize() {
    return requestMaxSize;
  }

  public void setRequestMaxSize(int size) {
    requestMaxSize = size;
  }

  public void setSSLConfig(SSLConfig p_sslCfg) {
    sslConfig = p_sslCfg;
  }

  private void _setIslandID(int newId) {
    // in classic mode the given island id is always accepted
    if ("true".equalsIgnoreCase(System.getProperty(
            CLASSIC_ISLAND_ID, "false"))) {
      islandID = newId;
      return;
    }
    // force the island id to be equal the system property as defined by
    // the "island" java cmd line argument.
    String prop = System.getProperty("island");

    // A present "island" property wins over the descriptor: -Disland=3 with cluster-island="5"
    // gives 3, and -Disland=abc gives 0. Because init calls this again after parsing, the property
    // also overrides the parsed value.
    if (prop != null) {
      try {
        islandID = Integer.parseInt(prop);
      } catch (NumberFormatException nfe) {
        islandID = 0;
      }
    } else {
      islandID = newId;
    }
  }
}
