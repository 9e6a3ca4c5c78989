/*
 * Holds one web application's configuration and resolves it against a chain of parents.
 * verifyDocumentType records the root element name. parseDeploymentRootNodeValue and
 * parseDeploymentMainNode then route root attributes and child elements to the orion-web.xml
 * parser or the web.xml parser according to that name. writeConfig and writeOrionConfig write the
 * same fields back. The getters consult the parent when a scalar is unset, concatenate lists and
 * merge maps with this descriptor's keys winning. The nested static types are plain holders of
 * parsed element values.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration of one web application: the Servlet 2.3 deployment descriptor
 * (WEB-INF/web.xml, root web-app) as assembly descriptor, and the server's own settings
 * (orion-web.xml, root orion-web-app) as deployment descriptor, kept in the deployment
 * directory of the application or else in WEB-INF. The global web-application file is one
 * orion-web-app document whose nested web-app element holds the defaults for every web module:
 * it is the parent of each module's descriptor, and the getters merge a module's own settings
 * over its parent's.
 */
public class HttpApplicationDescriptor extends ServerComponent {
  /**
   * Deployment descriptors stored with another version are deployed again (see deployAndInit).
   */
  public static final String DEPLOYMENT_VERSION = "9.0.3.0.0";

  protected EnterpriseArchive application;
  protected String id;
  /**
   * The descriptor that getters fall back to when this one leaves a value unset; null at the top
   * of the chain.
   */
  protected HttpApplicationDescriptor parent;
  protected UserManager userManager;
  protected boolean preload;
  /**
   * Chooses the format of writeConfig: a plain web.xml when true, a standalone orion-web-app
   * document holding a nested web-app when false.
   */
  protected boolean packaged;
  protected File documentRoot;
  /**
   * Root element name recorded by verifyDocumentType. It decides which parser handles child
   * elements and whether root attributes are read as orion settings; it is null until
   * verifyDocumentType is called.
   */
  private String documentType;

  // web.xml
  protected String displayName;
  protected String description;
  protected boolean distributable;
  /**
   * Linked maps keep document order, so written descriptors list entries as they were read. A
   * repeated key keeps its first position but takes the last value.
   */
  protected Map contextParameters = new LinkedHashMap();
  protected List servlets = new ArrayList();
  protected List servletMappings = new ArrayList();
  protected List filters = new ArrayList();
  protected List filterMappings = new ArrayList();
  protected List listeners = new ArrayList();
  /**
   * -1 marks unset. getSessionTimeout then defers to the parent, and writeWebApp omits
   * session-config.
   */
  protected int sessionTimeout = -1;
  protected Map mimeMappings = new LinkedHashMap();
  protected List welcomeFiles = new ArrayList();
  protected List errorPages = new ArrayList();
  protected Map taglibs = new LinkedHashMap();
  protected List securityConstraints = new ArrayList();
  protected LoginConfig loginConfig;
  protected Map securityRoles = new LinkedHashMap();
  protected List environmentEntries = new ArrayList();
  protected List resourceReferences = new ArrayList();
  protected List resourceEnvironmentReferences = new ArrayList();
  protected List ejbReferences = new ArrayList();

  // orion-web.xml
  protected Boolean development;
  /**
   * The orion settings are Boolean rather than boolean so that null can mean unset and defer to
   * the parent; reset restores null.
   */
  protected Boolean directoryBrowsing;
  protected Boolean autoJoinSession;
  protected Boolean jspPrintNull;
  protected Boolean sessionCookies;
  protected String defaultCharset;
  protected String defaultMimeType;
  protected String cookieDomain;
  /**
   * -2 marks unset because -1 is itself a meaningful value (a cookie for the browser session);
   * getCookieMaxAge turns unset at the top of the chain into -1.
   */
  protected int cookieMaxAge = -2;
  protected AccessRegionSet accessMask;
  /**
   * Maps a response MIME type to a servlet name, both taken from attributes of servlet-chaining
   * elements.
   */
  protected Map servletChaining = new LinkedHashMap();
  protected List servletFilters = new ArrayList();
  protected String securityFilterClass;
  /**
   * Null when no security-filter element was read; each such element replaces it with a new
   * Properties.
   */
  protected Properties securityFilterProperties;

  /**
   * @param application the enterprise archive the module belongs to
   * @param id the module's name, such as "defaultWebApp" or "global web-app"
   * @param parent the descriptor settings are inherited from, normally the global web-app
   * @param userManager the user manager of the web application, or null for the application's
   * @param preload whether the application loads its servlets when it starts
   */
  public HttpApplicationDescriptor(EnterpriseArchive application, String id,
    HttpApplicationDescriptor parent, UserManager userManager, boolean preload) {
    // The parent goes to ServerComponent as well, and is also kept here under its own type for the
    // inheriting getters.
    super(parent);
    this.application = application;
    this.id = id;
    this.parent = parent;
    this.userManager = userManager;
    this.preload = preload;
  }

  /**
   * A servlet or JSP page of web.xml.
   */
  public static class Servlet {
    public String name;
    public String displayName;
    public String description;
    public String className;
    public String jspFile;
    public String runAs;
    /**
     * Integer.MIN_VALUE when load-on-startup is absent; otherwise its value (0 when empty).
     */
    public int loadOnStartup = Integer.MIN_VALUE;
    public Properties initParameters = new Properties();
    /**
     * security-role-ref: role-name to role-link.
     */
    public Map roleReferences = new LinkedHashMap();
  }

  public static class Filter {
    public String name;
    public String displayName;
    public String description;
    public String className;
    public Properties initParameters = new Properties();
  }

  /**
   * A servlet-mapping (name is the servlet, urlPattern set), a filter-mapping (name is the
   * filter, with urlPattern or servletName), or a legacy servlet filter of orion-web.xml.
   */
  public static class Mapping {
    public String name;
    public String urlPattern;
    public String servletName;

    public Mapping(String name, String urlPattern, String servletName) {
      this.name = name;
      this.urlPattern = urlPattern;
      this.servletName = servletName;
    }
  }

  public static class ErrorPage {
    /**
     * -1 when the page is for an exception type.
     */
    public int errorCode = -1;
    /**
     * A fully qualified class name; getErrorPage(Throwable) compares it with the names of the
     * exception's class and its superclasses.
     */
    public String exceptionType;
    public String location;
  }

  public static class WebResourceCollection {
    public String name;
    public List urlPatterns = new ArrayList();
    /**
     * Empty means every method.
     */
    public List httpMethods = new ArrayList();
  }

  public static class SecurityConstraint {
    public String displayName;
    public List resources = new ArrayList();
    /**
     * Role names of the auth-constraint ("*" for every role); null when there is no
     * auth-constraint, empty when no role may access the resources.
     */
    public List roles;
    /**
     * NONE, INTEGRAL or CONFIDENTIAL; null when absent.
     */
    public String transportGuarantee;
  }

  /**
   * formLoginPage and formErrorPage are set only when a form-login-config child is present.
   */
  public static class LoginConfig {
    public String authMethod;
    public String realmName;
    public String formLoginPage;
    public String formErrorPage;
  }

  /**
   * An ejb-ref or ejb-local-ref of web.xml; location, where the home is bound, comes from the
   * ejb-ref-mapping of orion-web.xml.
   */
  public static class EJBReference {
    public String name;
    public String description;
    public String type;
    public String home;
    public String remote;
    public String link;
    /**
     * Null until an ejb-ref-mapping names this reference; writeOrionWebApp writes a mapping only
     * for references where it is set.
     */
    public String location;
    public boolean local;
  }

  // ------------------------------------------------------------------------------------------
  // Reading

  public void verifyDocumentType(String name) throws InstantiationException {
    // Only the two root names are accepted, and documentType is recorded only after the check
    // passes.
    if (!name.equals("web-app") && !name.equals("orion-web-app")) {
      throw new InstantiationException(getName() + " contained a " + name
        + " file, not a web-app or orion-web-app file as expected");
    }

    documentType = name;
  }

  /**
   * Returns every parsed field to the unset marker its initialiser uses (null, -1, -2, false or
   * empty), so that a new read starts from nothing. Identity fields, packaged, documentRoot and
   * documentType are kept.
   */
  protected void reset() {
    displayName = null;
    description = null;
    distributable = false;
    contextParameters.clear();
    servlets.clear();
    servletMappings.clear();
    filters.clear();
    filterMappings.clear();
    listeners.clear();
    sessionTimeout = -1;
    mimeMappings.clear();
    welcomeFiles.clear();
    errorPages.clear();
    taglibs.clear();
    securityConstraints.clear();
    loginConfig = null;
    securityRoles.clear();
    environmentEntries.clear();
    resourceReferences.clear();
    resourceEnvironmentReferences.clear();
    ejbReferences.clear();

    development = null;
    directoryBrowsing = null;
    autoJoinSession = null;
    jspPrintNull = null;
    sessionCookies = null;
    defaultCharset = null;
    defaultMimeType = null;
    cookieDomain = null;
    cookieMaxAge = -2;
    accessMask = null;
    servletChaining.clear();
    servletFilters.clear();
    securityFilterClass = null;
    securityFilterProperties = null;
  }

  protected void parseDeploymentRootNodeValue(String name, String value)
    throws InstantiationException {
    // Root attributes are interpreted only for orion-web-app documents; for web-app they all go to
    // ServerComponent.
    if (!"orion-web-app".equals(documentType)) {
      super.parseDeploymentRootNodeValue(name, value);
    } else if (name.equals("development")) {
      // Only true, in any case, turns development on; any other value sets it to false rather than
      // leaving it unset.
      development = Boolean.valueOf("true".equalsIgnoreCase(value));
    } else if (name.equals("directory-browsing")) {
      // directory-browsing is on only for allow; deny or any other value gives false.
      directoryBrowsing = Boolean.valueOf("allow".equalsIgnoreCase(value));
    } else if (name.equals("default-charset")) {
      defaultCharset = value;
    } else if (name.equals("default-mime-type")) {
      defaultMimeType = value;
    } else if (name.equals("jsp-print-null")) {
      // The opposite default: only false turns printing of null off. For example,
      // jsp-print-null="no" leaves it on.
      jspPrintNull = Boolean.valueOf(!"false".equalsIgnoreCase(value));
    } else {
      // Attributes not handled above, among them the deployment-version that writeOrionWebApp
      // writes, go to ServerComponent.
      super.parseDeploymentRootNodeValue(name, value);
    }
  }

  protected void parseDeploymentMainNode(Node node) throws InstantiationException {
    // With documentType still null, the equals check fails and children are read as web.xml.
    if ("orion-web-app".equals(documentType)) {
      parseOrionNode(node);
    } else {
      parseWebAppNode(node);
    }
  }

  /**
   * One child of web-app. Elements the container does not use (such as icon) are skipped.
   */
  protected void parseWebAppNode(Node node) throws InstantiationException {
    String name = node.getNodeName();

    if (name.equals("display-name")) {
      displayName = XMLUtils.getStringValue(node);
    } else if (name.equals("description")) {
      description = XMLUtils.getStringValue(node);
    } else if (name.equals("distributable")) {
      // The element's presence alone sets the flag; its content is ignored.
      distributable = true;
    } else if (name.equals("context-param")) {
      // A repeated param-name replaces the earlier value in place.
      contextParameters.put(XMLUtils.getSubnodeValue(node, "param-name"),
        XMLUtils.getSubnodeValue(node, "param-value"));
    } else if (name.equals("filter")) {
      Filter filter = new Filter();
      filter.name = XMLUtils.getSubnodeValue(node, "filter-name");
      filter.displayName = XMLUtils.getSubnodeValue(node, "display-name");
      filter.description = XMLUtils.getSubnodeValue(node, "description");
      filter.className = XMLUtils.getSubnodeValue(node, "filter-class");
      parseInitParameters(node, filter.initParameters);
      filters.add(filter);
    } else if (name.equals("filter-mapping")) {
      // Both url-pattern and servlet-name are read; whichever is absent stays null.
      filterMappings.add(new Mapping(XMLUtils.getSubnodeValue(node, "filter-name"),
          XMLUtils.getSubnodeValue(node, "url-pattern"),
          XMLUtils.getSubnodeValue(node, "servlet-name")));
    } else if (name.equals("listener")) {
      listeners.add(XMLUtils.getSubnodeValue(node, "listener-class"));
    } else if (name.equals("servlet")) {
      servlets.add(parseServlet(node));
    } else if (name.equals("servlet-mapping")) {
      servletMappings.add(new Mapping(XMLUtils.getSubnodeValue(node, "servlet-name"),
          XMLUtils.getSubnodeValue(node, "url-pattern"), null));
    } else if (name.equals("session-config")) {
      String timeout = XMLUtils.getSubnodeValue(node, "session-timeout");

      if (timeout != null) {
        // Only a present session-timeout overrides -1, and its text must parse as an integer.
        sessionTimeout = XMLUtils.parseInt("session-timeout", timeout);
      }
    } else if (name.equals("mime-mapping")) {
      // Extensions are lower-cased on read so that getMimeType's lower-cased lookup matches, for
      // example GIF stored as gif. The extension element is therefore required.
      mimeMappings.put(XMLUtils.getSubnodeValue(node, "extension").toLowerCase(),
        XMLUtils.getSubnodeValue(node, "mime-type"));
    } else if (name.equals("welcome-file-list")) {
      // A later welcome-file-list replaces an earlier one rather than adding to it.
      welcomeFiles.clear();

      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeName().equals("welcome-file")) {
          welcomeFiles.add(XMLUtils.getStringValue(n));
        }
      }
    } else if (name.equals("error-page")) {
      ErrorPage page = new ErrorPage();
      // error-code is absent for exception-type pages, which leaves errorCode at -1.
      String code = XMLUtils.getSubnodeValue(node, "error-code");

      if (code != null) {
        page.errorCode = XMLUtils.parseInt("error-code", code);
      }

      page.exceptionType = XMLUtils.getSubnodeValue(node, "exception-type");
      page.location = XMLUtils.getSubnodeValue(node, "location");
      errorPages.add(page);
    } else if (name.equals("taglib")) {
      taglibs.put(XMLUtils.getSubnodeValue(node, "taglib-uri"),
        XMLUtils.getSubnodeValue(node, "taglib-location"));
    } else if (name.equals("security-constraint")) {
      securityConstraints.add(parseSecurityConstraint(node));
    } else if (name.equals("login-config")) {
      // A later login-config replaces an earlier one as a whole, including its form pages.
      loginConfig = new LoginConfig();
      loginConfig.authMethod = XMLUtils.getSubnodeValue(node, "auth-method");
      loginConfig.realmName = XMLUtils.getSubnodeValue(node, "realm-name");

      Node form = XMLUtils.getSubnode(node, "form-login-config");

      if (form != null) {
        loginConfig.formLoginPage = XMLUtils.getSubnodeValue(form, "form-login-page");
        loginConfig.formErrorPage = XMLUtils.getSubnodeValue(form, "form-error-page");
      }
    } else if (name.equals("security-role")) {
      // Keyed by role name so that a security-role-mapping in orion-web.xml can find and extend
      // the role declared here. A repeated name replaces the earlier role.
      SecurityRole role = new SecurityRole(node);
      securityRoles.put(role.getName(), role);
    } else if (name.equals("env-entry")) {
      environmentEntries.add(new EnvironmentEntry(node));
    } else if (name.equals("resource-ref")) {
      resourceReferences.add(new ResourceReference(node));
    } else if (name.equals("resource-env-ref")) {
      resourceEnvironmentReferences.add(new ResourceEnvironmentReference(node));
    } else if (name.equals("ejb-ref") || name.equals("ejb-local-ref")) {
      EJBReference ref = new EJBReference();
      // Local and remote references share one holder; the flag selects the local-home/local or
      // home/remote element names, both here and when writing.
      ref.local = name.equals("ejb-local-ref");
      ref.name = XMLUtils.getSubnodeValue(node, "ejb-ref-name");
      ref.description = XMLUtils.getSubnodeValue(node, "description");
      ref.type = XMLUtils.getSubnodeValue(node, "ejb-ref-type");
      ref.home = XMLUtils.getSubnodeValue(node, ref.local ? "local-home" : "home");
      ref.remote = XMLUtils.getSubnodeValue(node, ref.local ? "local" : "remote");
      ref.link = XMLUtils.getSubnodeValue(node, "ejb-link");
      ejbReferences.add(ref);
    }
  }

  /**
   * Reads only direct init-param children. A missing param-value is stored as an empty string,
   * since Properties cannot hold a null value.
   */
  private static void parseInitParameters(Node node, Properties parameters) {
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeName().equals("init-param")) {
        String value = XMLUtils.getSubnodeValue(n, "param-value");
        parameters.setProperty(XMLUtils.getSubnodeValue(n, "param-name"),
          (value == null) ? "" : value);
      }
    }
  }

  private static Servlet parseServlet(Node node) throws InstantiationException {
    Servlet servlet = new Servlet();
    servlet.name = XMLUtils.getSubnodeValue(node, "servlet-name");
    servlet.displayName = XMLUtils.getSubnodeValue(node, "display-name");
    servlet.description = XMLUtils.getSubnodeValue(node, "description");
    servlet.className = XMLUtils.getSubnodeValue(node, "servlet-class");
    servlet.jspFile = XMLUtils.getSubnodeValue(node, "jsp-file");

    String load = XMLUtils.getSubnodeValue(node, "load-on-startup");

    if (load != null) {
      // An empty element counts as 0 instead of failing the integer parse: <load-on-startup/>
      // gives 0, <load-on-startup>3</load-on-startup> gives 3, and no element keeps MIN_VALUE.
      servlet.loadOnStartup = (load.length() == 0) ? 0
        : XMLUtils.parseInt("load-on-startup", load);
    }

    Node runAs = XMLUtils.getSubnode(node, "run-as");

    if (runAs != null) {
      servlet.runAs = XMLUtils.getSubnodeValue(runAs, "role-name");
    }

    parseInitParameters(node, servlet.initParameters);

    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeName().equals("security-role-ref")) {
        String link = XMLUtils.getSubnodeValue(n, "role-link");
        String role = XMLUtils.getSubnodeValue(n, "role-name");
        // A security-role-ref without role-link links the role to itself, for example admin to
        // admin.
        servlet.roleReferences.put(role, (link == null) ? role : link);
      }
    }

    // Checked after everything else is read. A servlet with neither class nor JSP file fails the
    // whole descriptor.
    if ((servlet.className == null) && (servlet.jspFile == null)) {
      throw new InstantiationException("servlet " + servlet.name
        + " has neither servlet-class nor jsp-file");
    }

    return servlet;
  }

  private static SecurityConstraint parseSecurityConstraint(Node node) {
    SecurityConstraint constraint = new SecurityConstraint();
    constraint.displayName = XMLUtils.getSubnodeValue(node, "display-name");

    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeName().equals("web-resource-collection")) {
        WebResourceCollection collection = new WebResourceCollection();
        collection.name = XMLUtils.getSubnodeValue(n, "web-resource-name");

        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
          if (c.getNodeName().equals("url-pattern")) {
            collection.urlPatterns.add(XMLUtils.getStringValue(c));
          } else if (c.getNodeName().equals("http-method")) {
            // HTTP methods are stored in upper case, for example get becomes GET.
            collection.httpMethods.add(XMLUtils.getStringValue(c).toUpperCase());
          }
        }

        constraint.resources.add(collection);
      } else if (n.getNodeName().equals("auth-constraint")) {
        // Created when the element appears, so a second auth-constraint in the same constraint
        // starts a new list and drops the first.
        constraint.roles = new ArrayList();

        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
          if (c.getNodeName().equals("role-name")) {
            constraint.roles.add(XMLUtils.getStringValue(c));
          }
        }
      } else if (n.getNodeName().equals("user-data-constraint")) {
        // Only the transport-guarantee text is kept; no check restricts it to the three documented
        // values.
        constraint.transportGuarantee = XMLUtils.getSubnodeValue(n, "transport-guarantee");
      }
    }

    return constraint;
  }

  /**
   * One child of orion-web-app; a nested web-app element carries web.xml content (used by the
   * global web-application file).
   */
  protected void parseOrionNode(Node node) throws InstantiationException {
    String name = node.getNodeName();

    if (name.equals("web-app")) {
      NodeList children = node.getChildNodes();

      for (int i = 0; i < children.getLength(); i++) {
        // Only element children are passed on, so whitespace text and comments inside the nested
        // web-app are skipped.
        if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
          parseWebAppNode(children.item(i));
        }
      }
    } else if (name.equals("access-mask")) {
      accessMask = AccessRegionSet.getSet(node);
    } else if (name.equals("session-tracking")) {
      String value = XMLUtils.getNodeAttribute(node, "autojoin-session");

      if (value != null) {
        // Only true enables auto-joining; any other present value sets false, and an absent
        // attribute leaves the inherited setting.
        autoJoinSession = Boolean.valueOf("true".equalsIgnoreCase(value));
      }

      value = XMLUtils.getNodeAttribute(node, "cookies");

      if (value != null) {
        // Cookies stay enabled for any value except disabled, for example cookies="enabled" or
        // cookies="yes".
        sessionCookies = Boolean.valueOf(!"disabled".equalsIgnoreCase(value));
      }

      cookieDomain = XMLUtils.getNodeAttribute(node, "cookie-domain");
      value = XMLUtils.getNodeAttribute(node, "cookie-max-age");

      if (value != null) {
        // cookie-max-age must be an integer; an absent attribute keeps -2, which means unset.
        cookieMaxAge = XMLUtils.parseInt("cookie-max-age", value);
      }
    } else if (name.equals("servlet-chaining")) {
      servletChaining.put(XMLUtils.getNodeAttribute(node, "mime-type"),
        XMLUtils.getNodeAttribute(node, "servlet-name"));
    } else if (name.equals("servlet-filter")) {
      // Legacy servlet filters reuse Mapping: name holds the servlet and servletName stays null.
      servletFilters.add(new Mapping(XMLUtils.getNodeAttribute(node, "servlet-name"),
          XMLUtils.getNodeAttribute(node, "url-pattern"), null));
    } else if (name.equals("security-filter")) {
      securityFilterClass = XMLUtils.getNodeAttribute(node, "class");
      // A new Properties for each element, so a second security-filter replaces both the class and
      // the parameters of the first.
      securityFilterProperties = new Properties();
      parseInitParameters(node, securityFilterProperties);
    } else if (name.equals("security-role-mapping")) {
      String roleName = XMLUtils.getNodeAttribute(node, "name");
      // The role is looked up among those declared by security-role. A mapping for an undeclared
      // name creates the role, so the mapping is not lost.
      SecurityRole role = (SecurityRole) securityRoles.get(roleName);

      if (role == null) {
        role = new SecurityRole(roleName);
        securityRoles.put(roleName, role);
      }

      role.parseOrionXML(node);
    } else if (name.equals("env-entry-mapping")) {
      String entryName = XMLUtils.getNodeAttribute(node, "name");

      // Every entry with a matching name receives the value. An entry must already have been read,
      // from web.xml or earlier in the same document, or the mapping has no effect.
      for (int i = 0; i < environmentEntries.size(); i++) {
        EnvironmentEntry entry = (EnvironmentEntry) environmentEntries.get(i);

        if (entry.getName().equals(entryName)) {
          entry.setRuntimeValue(XMLUtils.getStringValue(node));
        }
      }
    } else if (name.equals("resource-ref-mapping") || name.equals("resource-env-ref-mapping")) {
      // Both mapping kinds share this code, and entries of either list are cast to
      // ResourceReference, so resource-env-ref entries must be of that type.
      List list = name.equals("resource-ref-mapping") ? resourceReferences
        : resourceEnvironmentReferences;
      String refName = XMLUtils.getNodeAttribute(node, "name");

      for (int i = 0; i < list.size(); i++) {
        ResourceReference ref = (ResourceReference) list.get(i);

        if (ref.getName().equals(refName)) {
          ref.setLocation(XMLUtils.getNodeAttribute(node, "location"));
        }
      }
    } else if (name.equals("ejb-ref-mapping")) {
      String refName = XMLUtils.getNodeAttribute(node, "name");

      for (int i = 0; i < ejbReferences.size(); i++) {
        EJBReference ref = (EJBReference) ejbReferences.get(i);

        // Sets location only on references already read. A mapping whose name matches none of them
        // is ignored.
        if (ref.name.equals(refName)) {
          ref.location = XMLUtils.getNodeAttribute(node, "location");
        }
      }
    } else {
      // Any other child of orion-web-app is read as web.xml content, so web.xml elements may also
      // appear directly under orion-web-app.
      parseWebAppNode(node);
    }
  }

  // ------------------------------------------------------------------------------------------
  // Deployment framework

  public String getAssemblyDescriptorPath() {
    return "WEB-INF/web.xml";
  }

  public String getDeploymentDescriptorPath() {
    return "orion-web.xml";
  }

  /**
   * The subdirectory that the class description names as the fallback place for orion-web.xml.
   */
  protected String getDefaultDeploymentSubname() {
    return "WEB-INF";
  }

  // ------------------------------------------------------------------------------------------
  // Writing

  /**
   * A packaged module's descriptor is written as web.xml; the standalone global file as an
   * orion-web-app holding its settings and a nested web-app.
   */
  public void writeConfig(PrintWriter out) throws IOException {
    out.println("<?xml version=\"1.0\"?>");

    // The config context sets packaged for module directories and archives; the standalone global
    // file stays unpacked and is written as orion-web-app.
    if (packaged) {
      out.println("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">");
      out.println();
      writeWebApp(out, "");
    } else {
      out.println();
      writeOrionWebApp(out, "", true);
    }
  }

  /**
   * Writes only the server settings, without a nested web-app, since a packaged module's web.xml
   * content goes to writeConfig instead.
   */
  public void writeOrionConfig(PrintWriter out) throws IOException {
    out.println("<?xml version=\"1.0\"?>");
    out.println();
    writeOrionWebApp(out, "", false);
  }

  protected void writeOrionWebApp(PrintWriter out, String indent, boolean withWebApp)
    throws IOException {
    // Every written file carries DEPLOYMENT_VERSION, the value the constant's comment ties to
    // redeployment.
    out.print(indent + "<orion-web-app deployment-version=\"" + DEPLOYMENT_VERSION + "\"");
    // Only values set on this descriptor are written; inherited ones are not. Reading the file
    // back therefore gives the same own values and leaves the rest to the parent.
    writeAttribute(out, "development", development);
    writeAttribute(out, "jsp-print-null", jspPrintNull);

    if (directoryBrowsing != null) {
      // Written as allow/deny, mirroring how parseDeploymentRootNodeValue reads it.
      out.print(" directory-browsing=\"" + (directoryBrowsing.booleanValue() ? "allow" : "deny")
        + "\"");
    }

    if (defaultCharset != null) {
      out.print(" default-charset=\"" + XMLUtils.encode(defaultCharset) + "\"");
    }

    if (defaultMimeType != null) {
      out.print(" default-mime-type=\"" + XMLUtils.encode(defaultMimeType) + "\"");
    }

    out.println(">");

    String in = indent + "\t";

    // session-tracking is written only when at least one of its four settings is set; -2 is the
    // unset marker for cookieMaxAge.
    if ((autoJoinSession != null) || (sessionCookies != null) || (cookieDomain != null)
        || (cookieMaxAge != -2)) {
      out.print(in + "<session-tracking");
      writeAttribute(out, "autojoin-session", autoJoinSession);

      if (sessionCookies != null) {
        // Written as enabled/disabled; on reading, only disabled turns cookies off.
        out.print(" cookies=\"" + (sessionCookies.booleanValue() ? "enabled" : "disabled") + "\"");
      }

      if (cookieDomain != null) {
        out.print(" cookie-domain=\"" + XMLUtils.encode(cookieDomain) + "\"");
      }

      if (cookieMaxAge != -2) {
        out.print(" cookie-max-age=\"" + cookieMaxAge + "\"");
      }

      out.println(" />");
    }

    for (Iterator i = servletChaining.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      out.println(in + "<servlet-chaining mime-type=\"" + XMLUtils.encode((String) entry.getKey())
        + "\" servlet-name=\"" + XMLUtils.encode((String) entry.getValue()) + "\" />");
    }

    for (int i = 0; i < servletFilters.size(); i++) {
      Mapping filter = (Mapping) servletFilters.get(i);
      // url-pattern is omitted when null, which gives back a null pattern on reading.
      out.println(in + "<servlet-filter servlet-name=\"" + XMLUtils.encode(filter.name) + "\""
        + ((filter.urlPattern == null) ? ""
          : (" url-pattern=\"" + XMLUtils.encode(filter.urlPattern) + "\"")) + " />");
    }

    if (securityFilterClass != null) {
      out.println(in + "<security-filter class=\"" + XMLUtils.encode(securityFilterClass)
        + "\">");
      // writeInitParameters returns at once for null, although securityFilterProperties is never
      // null once a class is read.
      writeInitParameters(out, in + "\t", securityFilterProperties);
      out.println(in + "</security-filter>");
    }

    if (accessMask != null) {
      accessMask.writeXML(out, in);
    }

    for (Iterator i = securityRoles.values().iterator(); i.hasNext();) {
      ((SecurityRole) i.next()).writeOrionXML(out, in);
    }

    for (int i = 0; i < environmentEntries.size(); i++) {
      ((EnvironmentEntry) environmentEntries.get(i)).writeOrionXML(out, in);
    }

    for (int i = 0; i < resourceReferences.size(); i++) {
      ((ResourceReference) resourceReferences.get(i)).writeOrionXML(out, in);
    }

    for (int i = 0; i < resourceEnvironmentReferences.size(); i++) {
      ((ResourceReference) resourceEnvironmentReferences.get(i)).writeOrionXML(out, in);
    }

    for (int i = 0; i < ejbReferences.size(); i++) {
      EJBReference ref = (EJBReference) ejbReferences.get(i);

      // Only references with a location get an ejb-ref-mapping, mirroring how location is read.
      if (ref.location != null) {
        out.println(in + "<ejb-ref-mapping name=\"" + XMLUtils.encode(ref.name)
          + "\" location=\"" + XMLUtils.encode(ref.location) + "\" />");
      }
    }

    // False for writeOrionConfig, where the web.xml content lives in its own file.
    if (withWebApp) {
      writeWebApp(out, in);
    }

    out.println(indent + "</orion-web-app>");
  }

  private static void writeAttribute(PrintWriter out, String name, Boolean value) {
    if (value != null) {
      // Boolean prints as true or false, which the readers above turn back into the same value.
      out.print(" " + name + "=\"" + value + "\"");
    }
  }

  /**
   * An absent value produces no element at all, so optional fields drop out of the output; present
   * values are XML-encoded.
   */
  private static void writeElement(PrintWriter out, String indent, String name, String value) {
    if (value != null) {
      out.println(indent + "<" + name + ">" + XMLUtils.encode(value) + "</" + name + ">");
    }
  }

  private static void writeInitParameters(PrintWriter out, String indent, Properties parameters) {
    if (parameters == null) {
      return;
    }

    // Properties is hash-based, so the init-param order written here need not match the order in
    // the source file.
    for (Enumeration e = parameters.propertyNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      out.println(indent + "<init-param>");
      writeElement(out, indent + "\t", "param-name", name);
      writeElement(out, indent + "\t", "param-value", parameters.getProperty(name));
      out.println(indent + "</init-param>");
    }
  }

  /**
   * The web.xml content, in the element order of the Servlet 2.3 DTD.
   */
  protected void writeWebApp(PrintWriter out, String indent) throws IOException {
    String in = indent + "\t";
    String in2 = in + "\t";
    out.println(indent + "<web-app>");
    writeElement(out, in, "display-name", displayName);
    writeElement(out, in, "description", description);

    if (distributable) {
      out.println(in + "<distributable />");
    }

    for (Iterator i = contextParameters.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      out.println(in + "<context-param>");
      writeElement(out, in2, "param-name", (String) entry.getKey());
      writeElement(out, in2, "param-value", (String) entry.getValue());
      out.println(in + "</context-param>");
    }

    for (int i = 0; i < filters.size(); i++) {
      Filter filter = (Filter) filters.get(i);
      out.println(in + "<filter>");
      writeElement(out, in2, "filter-name", filter.name);
      writeElement(out, in2, "display-name", filter.displayName);
      writeElement(out, in2, "description", filter.description);
      writeElement(out, in2, "filter-class", filter.className);
      writeInitParameters(out, in2, filter.initParameters);
      out.println(in + "</filter>");
    }

    for (int i = 0; i < filterMappings.size(); i++) {
      Mapping mapping = (Mapping) filterMappings.get(i);
      out.println(in + "<filter-mapping>");
      writeElement(out, in2, "filter-name", mapping.name);
      writeElement(out, in2, "url-pattern", mapping.urlPattern);
      writeElement(out, in2, "servlet-name", mapping.servletName);
      out.println(in + "</filter-mapping>");
    }

    for (int i = 0; i < listeners.size(); i++) {
      out.println(in + "<listener>");
      writeElement(out, in2, "listener-class", (String) listeners.get(i));
      out.println(in + "</listener>");
    }

    for (int i = 0; i < servlets.size(); i++) {
      Servlet servlet = (Servlet) servlets.get(i);
      out.println(in + "<servlet>");
      writeElement(out, in2, "servlet-name", servlet.name);
      writeElement(out, in2, "display-name", servlet.displayName);
      writeElement(out, in2, "description", servlet.description);
      writeElement(out, in2, "servlet-class", servlet.className);
      writeElement(out, in2, "jsp-file", servlet.jspFile);
      writeInitParameters(out, in2, servlet.initParameters);

      // MIN_VALUE marks absent; a 0 that came from an empty element is written back as 0.
      if (servlet.loadOnStartup != Integer.MIN_VALUE) {
        writeElement(out, in2, "load-on-startup", String.valueOf(servlet.loadOnStartup));
      }

      if (servlet.runAs != null) {
        out.println(in2 + "<run-as>");
        writeElement(out, in2 + "\t", "role-name", servlet.runAs);
        out.println(in2 + "</run-as>");
      }

      for (Iterator r = servlet.roleReferences.entrySet().iterator(); r.hasNext();) {
        Map.Entry entry = (Map.Entry) r.next();
        out.println(in2 + "<security-role-ref>");
        writeElement(out, in2 + "\t", "role-name", (String) entry.getKey());
        writeElement(out, in2 + "\t", "role-link", (String) entry.getValue());
        out.println(in2 + "</security-role-ref>");
      }

      out.println(in + "</servlet>");
    }

    for (int i = 0; i < servletMappings.size(); i++) {
      Mapping mapping = (Mapping) servletMappings.get(i);
      out.println(in + "<servlet-mapping>");
      writeElement(out, in2, "servlet-name", mapping.name);
      writeElement(out, in2, "url-pattern", mapping.urlPattern);
      out.println(in + "</servlet-mapping>");
    }

    // -1 means unset and is omitted, so reading the file back leaves the timeout inherited.
    if (sessionTimeout != -1) {
      out.println(in + "<session-config>");
      writeElement(out, in2, "session-timeout", String.valueOf(sessionTimeout));
      out.println(in + "</session-config>");
    }

    for (Iterator i = mimeMappings.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      out.println(in + "<mime-mapping>");
      writeElement(out, in2, "extension", (String) entry.getKey());
      writeElement(out, in2, "mime-type", (String) entry.getValue());
      out.println(in + "</mime-mapping>");
    }

    // Written only when non-empty; an empty list inherits the parent's on reading, so omitting it
    // gives the same result.
    if (!welcomeFiles.isEmpty()) {
      out.println(in + "<welcome-file-list>");

      for (int i = 0; i < welcomeFiles.size(); i++) {
        writeElement(out, in2, "welcome-file", (String) welcomeFiles.get(i));
      }

      out.println(in + "</welcome-file-list>");
    }

    for (int i = 0; i < errorPages.size(); i++) {
      ErrorPage page = (ErrorPage) errorPages.get(i);
      out.println(in + "<error-page>");

      // -1 marks an exception page, whose error-code element is then left out.
      if (page.errorCode != -1) {
        writeElement(out, in2, "error-code", String.valueOf(page.errorCode));
      }

      writeElement(out, in2, "exception-type", page.exceptionType);
      writeElement(out, in2, "location", page.location);
      out.println(in + "</error-page>");
    }

    for (Iterator i = taglibs.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      out.println(in + "<taglib>");
      writeElement(out, in2, "taglib-uri", (String) entry.getKey());
      writeElement(out, in2, "taglib-location", (String) entry.getValue());
      out.println(in + "</taglib>");
    }

    // These reference types write their own XML through XMLUtils.writeAll, placed here to follow
    // the DTD order.
    XMLUtils.writeAll(resourceEnvironmentReferences, out, in);
    XMLUtils.writeAll(resourceReferences, out, in);

    for (int i = 0; i < securityConstraints.size(); i++) {
      SecurityConstraint constraint = (SecurityConstraint) securityConstraints.get(i);
      out.println(in + "<security-constraint>");
      writeElement(out, in2, "display-name", constraint.displayName);

      for (int c = 0; c < constraint.resources.size(); c++) {
        WebResourceCollection collection = (WebResourceCollection) constraint.resources.get(c);
        out.println(in2 + "<web-resource-collection>");
        writeElement(out, in2 + "\t", "web-resource-name", collection.name);

        for (int p = 0; p < collection.urlPatterns.size(); p++) {
          writeElement(out, in2 + "\t", "url-pattern", (String) collection.urlPatterns.get(p));
        }

        for (int m = 0; m < collection.httpMethods.size(); m++) {
          writeElement(out, in2 + "\t", "http-method", (String) collection.httpMethods.get(m));
        }

        out.println(in2 + "</web-resource-collection>");
      }

      // A null list omits auth-constraint. An empty list writes an empty auth-constraint, keeping
      // its meaning that no role has access.
      if (constraint.roles != null) {
        out.println(in2 + "<auth-constraint>");

        for (int r = 0; r < constraint.roles.size(); r++) {
          writeElement(out, in2 + "\t", "role-name", (String) constraint.roles.get(r));
        }

        out.println(in2 + "</auth-constraint>");
      }

      if (constraint.transportGuarantee != null) {
        out.println(in2 + "<user-data-constraint>");
        writeElement(out, in2 + "\t", "transport-guarantee", constraint.transportGuarantee);
        out.println(in2 + "</user-data-constraint>");
      }

      out.println(in + "</security-constraint>");
    }

    if (loginConfig != null) {
      out.println(in + "<login-config>");
      writeElement(out, in2, "auth-method", loginConfig.authMethod);
      writeElement(out, in2, "realm-name", loginConfig.realmName);

      // form-login-config is written only when at least one form page is set.
      if ((loginConfig.formLoginPage != null) || (loginConfig.formErrorPage != null)) {
        out.println(in2 + "<form-login-config>");
        writeElement(out, in2 + "\t", "form-login-page", loginConfig.formLoginPage);
        writeElement(out, in2 + "\t", "form-error-page", loginConfig.formErrorPage);
        out.println(in2 + "</form-login-config>");
      }

      out.println(in + "</login-config>");
    }

    XMLUtils.writeAll(securityRoles.values(), out, in);
    XMLUtils.writeAll(environmentEntries, out, in);

    for (int i = 0; i < ejbReferences.size(); i++) {
      EJBReference ref = (EJBReference) ejbReferences.get(i);
      // The local flag picks the element name and its home and interface child names, matching
      // parseWebAppNode.
      String element = ref.local ? "ejb-local-ref" : "ejb-ref";
      out.println(in + "<" + element + ">");
      writeElement(out, in2, "description", ref.description);
      writeElement(out, in2, "ejb-ref-name", ref.name);
      writeElement(out, in2, "ejb-ref-type", ref.type);
      writeElement(out, in2, ref.local ? "local-home" : "home", ref.home);
      writeElement(out, in2, ref.local ? "local" : "remote", ref.remote);
      writeElement(out, in2, "ejb-link", ref.link);
      out.println(in + "</" + element + ">");
    }

    out.println(indent + "</web-app>");
  }

  // ------------------------------------------------------------------------------------------
  // Access. Lists and maps merge this descriptor's own entries over the parent's.

  public void setPackaged(boolean packaged) {
    this.packaged = packaged;
  }

  public boolean isPackaged() {
    return packaged;
  }

  public EnterpriseArchive getApplication() {
    return application;
  }

  public String getId() {
    return id;
  }

  public HttpApplicationDescriptor getParent() {
    return parent;
  }

  public UserManager getUserManager() {
    return userManager;
  }

  public boolean isPreload() {
    return preload;
  }

  /**
   * The directory the application's files are served from; null for the global web-app.
   */
  public File getDocumentRoot() {
    return documentRoot;
  }

  public void setDocumentRoot(File documentRoot) {
    this.documentRoot = documentRoot;
  }

  public String getDisplayName() {
    // Falls back to the module id (such as defaultWebApp), not to the parent's display name.
    return (displayName == null) ? id : displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public boolean isDistributable() {
    return distributable;
  }

  public Map getContextParameters() {
    // Own parameters override the parent's of the same name, and the parent's chain is resolved
    // first by recursion.
    return merge((parent == null) ? null : parent.getContextParameters(), contextParameters);
  }

  /**
   * The servlets, own ones first; a parent's servlet of the same name is hidden.
   */
  public List getServlets() {
    // Starts with a copy of the own servlets and adds only the parent's servlets whose names are
    // not taken. For example, own [a] and parent [a, b] give [own a, parent b].
    List result = new ArrayList(servlets);

    if (parent != null) {
      for (Iterator i = parent.getServlets().iterator(); i.hasNext();) {
        Servlet servlet = (Servlet) i.next();

        if (getOwnServlet(servlet.name) == null) {
          result.add(servlet);
        }
      }
    }

    return result;
  }

  public Servlet getServlet(String name) {
    Servlet servlet = getOwnServlet(name);

    // Resolves a name through the chain, nearest descriptor first.
    return ((servlet == null) && (parent != null)) ? parent.getServlet(name) : servlet;
  }

  private Servlet getOwnServlet(String name) {
    for (int i = 0; i < servlets.size(); i++) {
      if (((Servlet) servlets.get(i)).name.equals(name)) {
        return (Servlet) servlets.get(i);
      }
    }

    return null;
  }

  /**
   * The servlet mappings, own ones first, so they win over the parent's for the same pattern.
   */
  public List getServletMappings() {
    // Own mappings come first, so a search in list order finds them before the parent's.
    return concat(servletMappings, (parent == null) ? null : parent.getServletMappings());
  }

  public List getFilters() {
    // Own filters first; duplicate names are kept in the list, and getFilter resolves a name to
    // the nearest one.
    return concat(filters, (parent == null) ? null : parent.getFilters());
  }

  public Filter getFilter(String name) {
    for (int i = 0; i < filters.size(); i++) {
      if (((Filter) filters.get(i)).name.equals(name)) {
        return (Filter) filters.get(i);
      }
    }

    return (parent == null) ? null : parent.getFilter(name);
  }

  /**
   * The filter mappings in chain order: the parent's first, then this application's.
   */
  public List getFilterMappings() {
    // The reverse of the servlet order: parent [log] and own [auth] give [log, auth], so the
    // inherited filters run first.
    return concat((parent == null) ? null : parent.getFilterMappings(), filterMappings);
  }

  public List getListeners() {
    // Parent's listeners first, then this application's; duplicates are not removed.
    return concat((parent == null) ? null : parent.getListeners(), listeners);
  }

  /**
   * The session timeout in minutes, or -1 when none is configured.
   */
  public int getSessionTimeout() {
    // Falls back through the chain while the value is -1, so -1 comes out only when no descriptor
    // sets a timeout.
    return ((sessionTimeout == -1) && (parent != null)) ? parent.getSessionTimeout()
      : sessionTimeout;
  }

  /**
   * Extension (lower case, without the dot) to MIME type.
   */
  public Map getMimeMappings() {
    return merge((parent == null) ? null : parent.getMimeMappings(), mimeMappings);
  }

  public String getMimeType(String extension) {
    // The lookup is case-insensitive through lower-casing, so GIF and gif both find the gif entry;
    // the extension must not be null.
    String type = (String) mimeMappings.get(extension.toLowerCase());

    return ((type == null) && (parent != null)) ? parent.getMimeType(extension) : type;
  }

  public List getWelcomeFiles() {
    // Inherited only when this application lists none: its own list replaces the parent's wholly.
    // The returned list is a read-only view.
    return (welcomeFiles.isEmpty() && (parent != null)) ? parent.getWelcomeFiles()
      : Collections.unmodifiableList(welcomeFiles);
  }

  public List getErrorPages() {
    // Own pages come first, so getErrorPage finds them before the parent's for the same code or
    // type.
    return concat(errorPages, (parent == null) ? null : parent.getErrorPages());
  }

  /**
   * The error page for a status code, or null.
   */
  public String getErrorPage(int status) {
    List pages = getErrorPages();

    for (int i = 0; i < pages.size(); i++) {
      // The first page with the code wins, for example an own 404 page before the parent's 404
      // page.
      if (((ErrorPage) pages.get(i)).errorCode == status) {
        return ((ErrorPage) pages.get(i)).location;
      }
    }

    return null;
  }

  /**
   * The error page for the nearest declared type of the exception, or null.
   */
  public String getErrorPage(Throwable t) {
    List pages = getErrorPages();

    // Walks from the exception's own class up towards Object and checks every page at each level.
    // For a FileNotFoundException, a page for IOException therefore wins over one for Exception,
    // whatever order the pages are declared in.
    for (Class c = t.getClass(); c != null; c = c.getSuperclass()) {
      for (int i = 0; i < pages.size(); i++) {
        if (c.getName().equals(((ErrorPage) pages.get(i)).exceptionType)) {
          return ((ErrorPage) pages.get(i)).location;
        }
      }
    }

    return null;
  }

  /**
   * Taglib URI to location.
   */
  public Map getTaglibs() {
    return merge((parent == null) ? null : parent.getTaglibs(), taglibs);
  }

  /**
   * Only this application's: constraints are not inherited.
   */
  public List getSecurityConstraints() {
    // A read-only view of the live list; changes made to this descriptor show through it.
    return Collections.unmodifiableList(securityConstraints);
  }

  public LoginConfig getLoginConfig() {
    // The nearest descriptor with a login-config supplies all of it; its parts are never combined
    // with the parent's.
    return ((loginConfig == null) && (parent != null)) ? parent.getLoginConfig() : loginConfig;
  }

  /**
   * Role name to SecurityRole, with the users and groups orion-web.xml maps it to; a role of the
   * parent is used where this application has none of that name.
   */
  public Map getSecurityRoles() {
    return merge((parent == null) ? null : parent.getSecurityRoles(), securityRoles);
  }

  public SecurityRole getSecurityRole(String name) {
    // Builds the merged map on every call just to look up one name.
    return (SecurityRole) getSecurityRoles().get(name);
  }

  /**
   * The EnvironmentEntries of web.xml, with their mapped values.
   */
  public List getEnvironmentEntries() {
    // Not inherited from the parent; the values set by env-entry-mapping are on the entries
    // themselves.
    return Collections.unmodifiableList(environmentEntries);
  }

  /**
   * The ResourceReferences of web.xml, with their mapped locations.
   */
  public List getResourceReferences() {
    return Collections.unmodifiableList(resourceReferences);
  }

  public List getResourceEnvironmentReferences() {
    return Collections.unmodifiableList(resourceEnvironmentReferences);
  }

  /**
   * The EJBReferences (ejb-ref and ejb-local-ref) of web.xml.
   */
  public List getEJBReferences() {
    return Collections.unmodifiableList(ejbReferences);
  }

  public boolean isDevelopment() {
    // The own value, if set, wins; otherwise the parent's fully resolved value is used, and false
    // applies at the top. For example, parent unset with own unset gives false.
    return getBoolean(development, (parent == null) ? null : Boolean.valueOf(parent.isDevelopment()));
  }

  public boolean isDirectoryBrowsing() {
    return getBoolean(directoryBrowsing,
      (parent == null) ? null : Boolean.valueOf(parent.isDirectoryBrowsing()));
  }

  public boolean isAutoJoinSession() {
    return getBoolean(autoJoinSession,
      (parent == null) ? null : Boolean.valueOf(parent.isAutoJoinSession()));
  }

  public boolean isJspPrintNull() {
    // Unlike isDevelopment, this defaults to true at the top of the chain when nothing sets it.
    return (jspPrintNull != null) ? jspPrintNull.booleanValue()
      : ((parent == null) || parent.isJspPrintNull());
  }

  /**
   * Whether sessions are tracked with cookies (else only by URL rewriting); on by default.
   */
  public boolean isSessionCookies() {
    // Same resolution as isJspPrintNull: the own value, else the parent's, else true at the top.
    return (sessionCookies != null) ? sessionCookies.booleanValue()
      : ((parent == null) || parent.isSessionCookies());
  }

  public String getCookieDomain() {
    return ((cookieDomain == null) && (parent != null)) ? parent.getCookieDomain() : cookieDomain;
  }

  /**
   * The session cookie's max age in seconds; -1 (the default) keeps it for the browser session.
   */
  public int getCookieMaxAge() {
    // For example, own -2 with the parent's 3600 gives 3600, and own -2 with no parent gives -1.
    return (cookieMaxAge != -2) ? cookieMaxAge : ((parent == null) ? -1 : parent.getCookieMaxAge());
  }

  public String getDefaultCharset() {
    return ((defaultCharset == null) && (parent != null)) ? parent.getDefaultCharset()
      : defaultCharset;
  }

  /**
   * Whether a default MIME type for servlet responses is configured here or in a parent.
   */
  public boolean isExplicitDefaultContentType() {
    // True if this descriptor or any ancestor sets default-mime-type.
    return (defaultMimeType != null) || ((parent != null) && parent.isExplicitDefaultContentType());
  }

  /**
   * The configured default MIME type for servlet responses, text/plain when none is.
   */
  public String getDefaultContentType() {
    if (defaultMimeType != null) {
      return defaultMimeType;
    }

    // text/plain is used only when no descriptor in the chain sets a type.
    return (parent == null) ? "text/plain" : parent.getDefaultContentType();
  }

  /**
   * The IP/host mask of this application, or null when every client may connect.
   */
  public AccessRegionSet getAccessMask() {
    // The nearest descriptor with a mask supplies it; masks are never combined.
    return ((accessMask == null) && (parent != null)) ? parent.getAccessMask() : accessMask;
  }

  /**
   * Response MIME type to the name of the servlet the response is chained into.
   */
  public Map getServletChaining() {
    return merge((parent == null) ? null : parent.getServletChaining(), servletChaining);
  }

  /**
   * The legacy servlet filters (Mapping: name is the servlet, urlPattern such as "/a/*.html"),
   * run before the request is dispatched.
   */
  public List getServletFilters() {
    return concat((parent == null) ? null : parent.getServletFilters(), servletFilters);
  }

  /**
   * The class of the security filter run innermost in every filter chain, or null.
   */
  public String getSecurityFilterClass() {
    return ((securityFilterClass == null) && (parent != null)) ? parent.getSecurityFilterClass()
      : securityFilterClass;
  }

  public Properties getSecurityFilterProperties() {
    if (securityFilterProperties != null) {
      return securityFilterProperties;
    }

    // A set Properties object is returned itself, so changes to it reach this descriptor. At the
    // top of an unset chain, a new empty one is returned on each call.
    return (parent == null) ? new Properties() : parent.getSecurityFilterProperties();
  }

  private static boolean getBoolean(Boolean own, Boolean inherited) {
    if (own != null) {
      return own.booleanValue();
    }

    return (inherited != null) && inherited.booleanValue();
  }

  /**
   * When the parent contributes nothing, returns a read-only view of the own map; otherwise
   * returns a new copy in which own keys overwrite the parent's and keep the parent's order. For
   * example, parent {gif=image/gif, txt=text/plain} and own {txt=text/html} give {gif=image/gif,
   * txt=text/html}.
   */
  private static Map merge(Map inherited, Map own) {
    if ((inherited == null) || inherited.isEmpty()) {
      return Collections.unmodifiableMap(own);
    }

    Map result = new LinkedHashMap(inherited);
    result.putAll(own);
    return result;
  }

  /**
   * Always returns a new list, which callers may change without touching either source; either
   * argument may be null.
   */
  private static List concat(List first, List second) {
    List result = new ArrayList();

    if (first != null) {
      result.addAll(first);
    }

    if (second != null) {
      result.addAll(second);
    }

    return result;
  }

  public String toString() {
    // Without a document root, as for the global file, the URL known to ServerComponent is shown
    // instead, and the location is left out when that is null too.
    Object location = (documentRoot != null) ? (Object) documentRoot : getURL();

    return "web-app " + id + ((location == null) ? "" : (" at " + location));
  }
}
