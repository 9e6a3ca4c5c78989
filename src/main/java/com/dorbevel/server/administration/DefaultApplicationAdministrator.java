/*
 * Implements remote administration of a single Application: restarting and uninstalling it,
 * returning its archive, and managing its modules, mail sessions and data sources. The module
 * operations parse the application's assembly descriptor into DOM through getAssemblyDescriptor
 * and match modules with getModulePath and isModulePath. removeModule edits that DOM, feeds the
 * written bytes back into the configuration, stores it and restarts. Data sources are found by
 * walking the namespace with ApplicationResourceFinder.collect, through getDataSourceMap, and are
 * looked up by location for SQL execution and table copies. Changes are persisted with
 * ApplicationConfig.store, or with the server configuration's store for library paths. Connector
 * deployment and undeployment always throw.
 */
package com.dorbevel.server.administration;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextRemote;
import com.dorbevel.naming.DefaultContextRemote;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.administration.DefaultEJBPackageAdministrator;
import com.dorbevel.server.ejb.administration.EJBPackageAdministrator;
import com.dorbevel.server.http.HttpApplicationReference;
import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.server.jms.administration.DefaultJMSServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.sql.OrionPooledDataSource;
import com.dorbevel.sql.SerializableRowSet;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Remote administration of one deployed application.
 */
public class DefaultApplicationAdministrator
  implements ApplicationAdministrator
{
  /**
   * The kinds of module of an application's assembly descriptor.
   */
  protected static final String[] MODULE_KINDS = { "web", "ejb", "java", "connector" };

  /**
   * Every operation acts on this application, except the module lookups that are asked for the
   * global application.
   */
  protected Application application;

  public DefaultApplicationAdministrator(Application application)
  {
    this.application = application;
  }

  /**
   * Re-reads the application's configuration and redeploys its modules.
   */
  public void restart()
    throws InstantiationException
  {
    // The configuration is updated and set back so that the application redeploys from it. The
    // HTTP side is then re-initialized, and the HTTP server, when there is one, invalidates its
    // applications referenced by this application's name.
    ApplicationConfig config = application.getConfig();
    config.update();
    application.setConfig(config);
    application.initHttp();
    if (application.getServer().getHttpServer() != null)
      application.getServer().getHttpServer().invalidateHttpApplications(new HttpApplicationReference(application.getName(), null));
  }

  /**
   * An unpacked application is sent as a jar of its directory.
   */
  public byte[] getDeployedArchive()
    throws RemoteException
  {
    URL url = application.getConfig().getRealURL();
    try
    {
      // Only a file: URL can name a directory. Any other protocol, or a plain archive file, is
      // returned as IOUtils.getContent reads it.
      File file = url.getProtocol().equals("file") ? new File(url.getFile()) : null;
      if (file == null || !file.isDirectory())
        return IOUtils.getContent(url);

      // The jar is built in memory. It is closed before toByteArray so that the jar stream
      // finishes writing its data into the buffer.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      JarOutputStream out = new JarOutputStream(bytes);
      addToJar(out, file, "");
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      throw new RemoteException("Error reading the archive of " + application.getName() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Removes the application from the server and its configuration. The archive stays; with
   * removeData the application's own deployment directory is deleted as well.
   */
  public void uninstall(boolean removeData)
  {
    ApplicationConfig config = application.getConfig();
    // The deployment URL is read before the application is uninstalled, and only when the
    // application has its own deployment context, so without that nothing is deleted here.
    URL deployment = config.isSeparateDeploymentContext() ? config.getDeploymentURL() : null;
    application.getServer().uninstall(application);

    // Deletion runs only for a file: URL and removes the directory tree recursively.
    if (removeData && deployment != null && deployment.getProtocol().equals("file"))
      delete(new File(deployment.getFile()));
  }

  /**
   * @return module path to its kind (web, ejb, java or connector), from the assembly descriptor
   */
  public Map getModules(ErrorHandler eh)
    throws RemoteException, InstantiationException
  {
    // Keeps the modules in descriptor order. A module element with several kind children adds one
    // entry per kind, and a path that repeats keeps the kind found last.
    Map modules = new LinkedHashMap();
    Element root;
    try
    {
      root = getAssemblyDescriptor(application);
    }
    catch (InstantiationException e)
    {
      // When the handler accepts the error at event level 2, an empty map is returned; a null
      // handler, or one that declines, lets the exception propagate.
      if (eh == null || !eh.handleEvent(e.getMessage(), 2))
        throw e;
      return modules;
    }

    NodeList children = root.getElementsByTagName("module");
    for (int i = 0; i < children.getLength(); i++)
    {
      Element module = (Element) children.item(i);
      for (int k = 0; k < MODULE_KINDS.length; k++)
      {
        String path = getModulePath(module, MODULE_KINDS[k]);
        if (path != null)
          modules.put(path, MODULE_KINDS[k]);
      }
    }
    return modules;
  }

  public DataSourceRuntimeInfo[] getDataSourceInfo()
  {
    List infos = listDataSourceInfo();
    // The array is sized to the list, so toArray fills it in place.
    return (DataSourceRuntimeInfo[]) infos.toArray(new DataSourceRuntimeInfo[infos.size()]);
  }

  /**
   * Empties the cache of the entity bean whose home is bound at the location.
   */
  public void flushEJBCache(String jndiname)
    throws RemoteException
  {
    Object home;
    try
    {
      // The lookup uses this application's own context; anything bound there other than an entity
      // bean's home is rejected.
      home = application.getContext().lookup(jndiname);
    }
    catch (NamingException e)
    {
      throw new RemoteException("No EJB home found at " + jndiname + ": " + e.getMessage());
    }
    if (!(home instanceof EntityEJBHome))
      throw new RemoteException(jndiname + " is not the home of an entity bean");
    ((EntityEJBHome) home).removeUnusedCache(true);
  }

  /**
   * @return the locations of the data sources for container-managed persistence
   */
  public List getCMPDataSourceNames()
  {
    List names = new ArrayList();
    for (Iterator i = getDataSourceMap().entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      // Only container-managed-transaction sources count. A source bound under several names is
      // listed once for each name, and the names are sorted.
      if (entry.getValue() instanceof OrionCMTDataSource)
        names.add(entry.getKey());
    }
    Collections.sort(names);
    return names;
  }

  /**
   * @return the MailSessionInfos of the application
   */
  public List getMailSessions()
  {
    // Returns a copy, so changes to the returned list do not affect the configuration.
    return new ArrayList(application.getConfig().getMailSessions());
  }

  public void addMailSession(MailSessionInfo info)
    throws InstantiationException, IOException
  {
    // Mail sessions are keyed by location, so one without a location cannot be added.
    if (info.getLocation() == null)
      throw new InstantiationException("No location set for javax.mail.Session resource");
    ApplicationConfig config = application.getConfig();
    // Any entry at the same location is removed first, so adding twice leaves one entry; the
    // application is then given the whole list before the configuration is stored.
    removeMailSessionInfo(config.getMailSessions(), info.getLocation());
    config.getMailSessions().add(info);
    application.setMailSessions(config.getMailSessions());
    config.store();
  }

  public void removeMailSession(String jndiname)
    throws InstantiationException, IOException
  {
    ApplicationConfig config = application.getConfig();
    // The entry leaves the in-memory list first, and the configuration is stored only after the
    // unbind succeeds.
    if (!removeMailSessionInfo(config.getMailSessions(), jndiname))
      throw new InstantiationException("No mail session at " + jndiname);
    try
    {
      application.getContext().unbind(jndiname);
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Error unbinding the mail session at " + jndiname + ": " + e.getMessage());
    }
    config.store();
  }

  /**
   * @return the sorted locations of the data sources bound in the application's namespace
   */
  public List getDataSources()
  {
    // Every name is listed, including each of several names bound to one source.
    List names = new ArrayList(getDataSourceMap().keySet());
    Collections.sort(names);
    return names;
  }

  public UserAdministrator getUserAdministrator()
  {
    // A new wrapper around the application's user manager is made on every call.
    return new DefaultUserAdministrator(application.getUserManager());
  }

  /**
   * @return the result as a serializable RowSet, or null for a statement that gives none
   */
  public RowSet executeSQL(String sql, String dataSource)
    throws SQLException
  {
    Connection connection = lookupDataSource(dataSource).getConnection();
    try
    {
      Statement statement = connection.createStatement();
      // A false result means an update count or no result, so null is returned. The row set is
      // built while the connection is still open, and the finally block closes the connection in
      // every case.
      if (!statement.execute(sql))
        return null;
      return new SerializableRowSet(statement.getResultSet());
    }
    finally
    {
      connection.close();
    }
  }

  public Map getDeploymentInfo()
  {
    ApplicationConfig config = application.getConfig();
    Map info = new HashMap();
    info.put("name", application.getName());
    info.put("displayName", getDisplayName());
    // String.valueOf turns a null URL into the string "null" rather than leaving the entry null.
    info.put("url", String.valueOf(config.getRealURL()));
    info.put("deploymentURL", String.valueOf(config.getDeploymentURL()));
    info.put("deploymentVersion", config.getDeploymentVersion());
    return info;
  }

  /**
   * This server has no J2EE Connector runtime, so resource adapters cannot be deployed.
   */
  public void deployConnector(String jndiLocation, String path, byte[] rarData, String rarFile, boolean override)
    throws InstantiationException
  {
    // Always throws, whatever the arguments, naming the rar file if one is given and otherwise the
    // path.
    throw new InstantiationException("Resource adapters are not supported: cannot deploy " + (rarFile != null ? rarFile : path) + " at " + jndiLocation);
  }

  public void undeployConnector(String jndiLocation, boolean removeData)
    throws InstantiationException
  {
    throw new InstantiationException("Resource adapters are not supported: no connector deployed at " + jndiLocation);
  }

  /**
   * Creates the data sources the settings (the attributes of a data-source entry) describe and
   * binds them in the application's namespace.
   */
  public void installDataSource(Map settings)
    throws InstantiationException
  {
    // A single-entry list is passed, so only the data sources of this one configuration are
    // created.
    application.initDataSources(Collections.singletonList(new DataSourceConfig(settings)));
  }

  /**
   * Unbinds the data source and closes its pooled connections.
   */
  public void removeDataSource(String jndiLocation)
    throws InstantiationException
  {
    try
    {
      // The source is looked up before it is unbound so that it can still be destroyed afterwards;
      // only pooled sources are destroyed. A naming failure from either step is reported as a
      // missing source.
      Object source = application.getContext().lookup(jndiLocation);
      application.getContext().unbind(jndiLocation);
      if (source instanceof OrionPooledDataSource)
        ((OrionPooledDataSource) source).destroy(null);
    }
    catch (NamingException e)
    {
      throw new InstantiationException("No data source at " + jndiLocation + ": " + e.getMessage());
    }
  }

  public void updateDataSource(DataSourceConfig config)
    throws InstantiationException
  {
    // An existing source at the location is removed first; when there is none, the new one is
    // simply created.
    if (getDataSourceMap().containsKey(config.getLocation()))
      removeDataSource(config.getLocation());
    application.initDataSources(Collections.singletonList(config));
  }

  public void updateDataSource(Map config)
    throws InstantiationException
  {
    updateDataSource(new DataSourceConfig(config));
  }

  /**
   * Copies all rows of a table into a table of the same columns. Each map gives "data-source"
   * (the location of the data source) and "table"; the target table defaults to the source's.
   */
  public void copyTable(Map sourceSettings, Map targetSettings)
    throws NamingException, SQLException, InstantiationException
  {
    // The target table defaults to the source table's name. Both names are checked by getTableName
    // because they are concatenated into the SQL.
    String sourceTable = getTableName(sourceSettings, null);
    String targetTable = getTableName(targetSettings, sourceTable);
    Connection in = lookupDataSource((String) sourceSettings.get("data-source")).getConnection();
    try
    {
      Connection out = lookupDataSource((String) targetSettings.get("data-source")).getConnection();
      try
      {
        // The column list comes from the source's metadata. For example, columns a, b and c give
        // "INSERT INTO t (a, b, c) VALUES (?, ?, ?)". Rows are inserted one executeUpdate at a
        // time, so committing depends on the target connection's mode.
        ResultSet rows = in.createStatement().executeQuery("SELECT * FROM " + sourceTable);
        int columns = rows.getMetaData().getColumnCount();
        StringBuffer insert = new StringBuffer("INSERT INTO " + targetTable + " (");
        StringBuffer values = new StringBuffer(") VALUES (");
        for (int i = 1; i <= columns; i++)
        {
          insert.append(i > 1 ? ", " : "").append(rows.getMetaData().getColumnName(i));
          values.append(i > 1 ? ", ?" : "?");
        }
        PreparedStatement statement = out.prepareStatement(insert.toString() + values + ")");
        while (rows.next())
        {
          for (int i = 1; i <= columns; i++)
            statement.setObject(i, rows.getObject(i));
          statement.executeUpdate();
        }
        statement.close();
        rows.close();
      }
      finally
      {
        // The nested finally blocks close the target connection before the source connection.
        out.close();
      }
    }
    finally
    {
      in.close();
    }
  }

  /**
   * @return the files of the application's archive
   */
  public ContextRemote getFileContext()
    throws NoInitialContextException
  {
    Context context = application.getConfig().getContext();
    if (context == null)
      throw new NoInitialContextException("Application " + application.getName() + " has no file context");
    // The file context is wrapped in DefaultContextRemote so that it can be handed to a remote
    // client.
    return new DefaultContextRemote(context);
  }

  public Map getStatistics()
  {
    Map statistics = new HashMap();
    statistics.put("name", application.getName());
    statistics.put("displayName", getDisplayName());
    statistics.put("initialized", Boolean.valueOf(application.isInitialized()));
    // Includes the runtime info of every distinct data source, as getDataSourceInfo gives it.
    statistics.put("dataSources", getDataSourceInfo());
    return statistics;
  }

  public String getDisplayName()
  {
    String name = application.getConfig().getDisplayName();
    // Falls back to the application's name when the configuration has no display name.
    return name == null ? application.getName() : name;
  }

  /**
   * Connects without a password, through the driver loaded by the application's class loader.
   * @return whether a connection could be made
   */
  public boolean testDataSource(String url, String driver, String user)
    throws InstantiationException
  {
    Driver instance;
    try
    {
      ClassLoader loader = application.getLibraryClassLoader();
      // The driver class is loaded and initialized through the application's loader and
      // instantiated directly, without DriverManager. Any failure while loading it becomes
      // InstantiationException.
      instance = (Driver) Class.forName(driver, true, loader != null ? loader : getClass().getClassLoader()).getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new InstantiationException("Unable to load JDBC driver " + driver + ": " + e);
    }

    Properties properties = new Properties();
    // Only a user property is set; no password is ever sent.
    if (user != null)
      properties.setProperty("user", user);
    try
    {
      Connection connection = instance.connect(url, properties);
      // Driver.connect returns null when the driver does not accept the URL, and that counts as a
      // failed test just as an SQLException does.
      if (connection == null)
        return false;
      connection.close();
      return true;
    }
    catch (SQLException e)
    {
      return false;
    }
  }

  /**
   * @return a DataSourceRuntimeInfo for each data source bound in the application's namespace
   */
  public List listDataSourceInfo()
  {
    List infos = new ArrayList();
    // Identity deduplication: a source bound under two names is reported once, the first time it
    // is met. Pooled sources report their own runtime info, and other sources get zero counts
    // under the first location found.
    Map seen = new IdentityHashMap();
    for (Iterator i = getDataSourceMap().entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      if (seen.put(entry.getValue(), entry) != null)
        continue;
      if (entry.getValue() instanceof OrionPooledDataSource)
        infos.add(((OrionPooledDataSource) entry.getValue()).getRuntimeInfo());
      else
        infos.add(new DataSourceRuntimeInfo((String) entry.getKey(), 0, 0, false));
    }
    return infos;
  }

  /**
   * @param global whether the module is one of the global application
   */
  public HttpApplicationAdministrator createWebApp(String appName, boolean global)
    throws InstantiationException
  {
    // Throws InstantiationException unless the owner's descriptor has a web module by that name.
    return new ModuleAdministrator(getModuleApplication(global), "web", appName);
  }

  public ApplicationClientAdministrator createApplicationClient(String appName, boolean global)
    throws InstantiationException
  {
    // Application clients are the descriptor's "java" modules.
    return new ModuleAdministrator(getModuleApplication(global), "java", appName);
  }

  public EJBPackageAdministrator createEJBPackage(String appName, boolean global)
    throws InstantiationException
  {
    Application owner = getModuleApplication(global);
    EJBContainer container = owner.getEJBContainer();
    if (container != null)
    {
      for (Iterator i = container.installedPackages.iterator(); i.hasNext();)
      {
        EJBPackageDeployment deployment = (EJBPackageDeployment) i.next();
        // Matches the module path with or without its extension, and returns the first matching
        // deployment.
        if (isModulePath(deployment.getModule().getPath(), appName))
          return new DefaultEJBPackageAdministrator(container, deployment);
      }
    }
    throw new InstantiationException("No EJB module " + appName + " in application " + owner.getName());
  }

  /**
   * Removes the module from the assembly descriptor, stores it and restarts the application.
   */
  public void removeModule(String id)
    throws InstantiationException, IOException
  {
    ApplicationConfig config = application.getConfig();
    Element root = getAssemblyDescriptor(application);
    // A null kind lets a module of any kind match.
    Element module = findModule(root, id, null);
    if (module == null)
      throw new InstantiationException("No module " + id + " in application " + application.getName());
    module.getParentNode().removeChild(module);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      // An identity transform writes the whole edited document back out to bytes.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root.getOwnerDocument()), new StreamResult(out));
    }
    catch (TransformerException e)
    {
      throw new InstantiationException("Error writing the assembly descriptor: " + e.getMessage());
    }
    byte[] data = out.toByteArray();
    try
    {
      // The configuration re-reads the changed descriptor from those bytes. It is stored before
      // restart, because restart re-reads the configuration through update.
      config.init(data, 0, data.length, false);
    }
    catch (org.xml.sax.SAXException e)
    {
      throw new InstantiationException("Error reading the changed assembly descriptor: " + e.getMessage());
    }
    config.store();
    restart();
  }

  public JMSServerAdministrator getJMSServerAdministrator()
  {
    ApplicationServer server = application.getServer();
    // Returns null when the server has no JMS server.
    return server.getJMSServer() == null ? null : new DefaultJMSServerAdministrator(server.getJMSServer());
  }

  /**
   * Library paths are those of server.xml: every application sees them.
   */
  public List getLibraryPaths()
  {
    // The server configuration must be an XMLApplicationServerConfig, or the cast fails; a copy of
    // its paths is returned.
    return new ArrayList(((XMLApplicationServerConfig) application.getServer().getConfig()).getLibraryPaths());
  }

  public void setLibraryPaths(List libraryPaths)
    throws RemoteException
  {
    XMLApplicationServerConfig config = (XMLApplicationServerConfig) application.getServer().getConfig();
    // A copy of the given list is stored, and an IOException while writing becomes a
    // RemoteException.
    config.setLibraryPaths(new ArrayList(libraryPaths));
    try
    {
      config.store();
    }
    catch (IOException e)
    {
      throw new RemoteException("Error storing " + config.getURL() + ": " + e.getMessage(), e);
    }
  }

  /**
   * @return location to DataSource, for every data source bound in the application's namespace
   */
  protected Map getDataSourceMap()
  {
    Map found = new LinkedHashMap();
    // Searches only this application's context with fresh maps, not its parents, and skips delayed
    // bindings.
    new ApplicationResourceFinder(application).collect(application.getContext(), "", DataSource.class, found, new IdentityHashMap());
    return found;
  }

  protected DataSource lookupDataSource(String location)
    throws SQLException
  {
    try
    {
      // An object at the location that is not a DataSource raises ClassCastException, which is
      // reported as an SQLException.
      return (DataSource) application.getContext().lookup(location);
    }
    catch (NamingException e)
    {
      throw new SQLException("No data source at " + location + ": " + e.getMessage());
    }
    catch (ClassCastException e)
    {
      throw new SQLException(location + " is not a javax.sql.DataSource");
    }
  }

  protected static String getTableName(Map settings, String defaultName)
    throws InstantiationException
  {
    // The name must start with a letter or underscore followed by letters, digits, '_', '$' or
    // '.'. For example, "sales.orders" passes and "orders; x" fails. A data-source entry is
    // required as well.
    String name = settings.get("table") == null ? defaultName : settings.get("table").toString();
    if (settings.get("data-source") == null || name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$.]*"))
      throw new InstantiationException("A data-source location and a valid table name are needed, got " + settings);
    return name;
  }

  protected static boolean removeMailSessionInfo(List sessions, String location)
  {
    for (Iterator i = sessions.iterator(); i.hasNext();)
    {
      // Only the first entry at the location is removed.
      if (location.equals(((MailSessionInfo) i.next()).getLocation()))
      {
        i.remove();
        return true;
      }
    }
    return false;
  }

  protected Application getModuleApplication(boolean global)
  {
    // The global module lookups use the server's default application instead of this one.
    return global ? application.getServer().getDefaultApplication() : application;
  }

  protected static Element getAssemblyDescriptor(Application application)
    throws InstantiationException
  {
    try
    {
      // Parses the application's configuration content and returns its root element; an
      // IOException becomes InstantiationException.
      return (Element) XMLUtils.getRootNode(application.getConfig().getConfigContent(), application.getConfig(), "the assembly descriptor");
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error reading the assembly descriptor of " + application.getName() + ": " + e.getMessage());
    }
  }

  /**
   * @param kind web, ejb, java, connector, or null for any
   */
  protected static Element findModule(Element root, String id, String kind)
  {
    NodeList modules = root.getElementsByTagName("module");
    for (int i = 0; i < modules.getLength(); i++)
    {
      for (int k = 0; k < MODULE_KINDS.length; k++)
      {
        if (kind != null && !kind.equals(MODULE_KINDS[k]))
          continue;
        String path = getModulePath((Element) modules.item(i), MODULE_KINDS[k]);
        if (path != null && isModulePath(path, id))
          return (Element) modules.item(i);
      }
    }
    return null;
  }

  protected static String getModulePath(Element module, String kind)
  {
    Node node = XMLUtils.getSubnode(module, kind);
    if (node == null)
      return null;
    // A web module gives its web-uri child, and other kinds give the element's own text.
    return kind.equals("web") ? XMLUtils.getSubnodeValue(node, "web-uri") : XMLUtils.getStringValue(node);
  }

  /**
   * A module is named by its path, or by the path without its extension.
   */
  protected static boolean isModulePath(String path, String name)
  {
    // For example, "shop.war" matches both "shop.war" and "shop". With the dot at index 0, ".war"
    // matches only itself; "a.b.jar" matches "a.b".
    return path != null && (path.equals(name) || (path.lastIndexOf('.') > 0 && path.substring(0, path.lastIndexOf('.')).equals(name)));
  }

  protected static void addToJar(JarOutputStream out, File directory, String prefix)
    throws IOException
  {
    File[] files = directory.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      String name = prefix + files[i].getName();
      if (files[i].isDirectory())
      {
        // A directory's entry, named with a trailing "/", is written before its contents, and
        // entry names are relative to the root directory.
        out.putNextEntry(new JarEntry(name + "/"));
        out.closeEntry();
        addToJar(out, files[i], name + "/");
      }
      else
      {
        out.putNextEntry(new JarEntry(name));
        FileInputStream in = new FileInputStream(files[i]);
        try
        {
          // Copies the file's bytes into the open entry, and the finally block closes the input
          // file even if the copy fails.
          IOUtils.pipe(in, out);
        }
        finally
        {
          in.close();
        }
        out.closeEntry();
      }
    }
  }

  protected static void delete(File file)
  {
    // Children are deleted first because File.delete removes only empty directories. A plain file
    // gives null here, so the loop is skipped.
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
    file.delete();
  }

  /**
   * A module of an application, as handed to a remote administrator.
   */
  protected static class ModuleAdministrator
    implements HttpApplicationAdministrator, ApplicationClientAdministrator, Serializable
  {
    /**
     * Only names and the path are kept, so a serialized copy holds no reference to the live
     * application.
     */
    protected String applicationName;
    protected String kind;
    protected String path;

    protected ModuleAdministrator(Application owner, String kind, String name)
      throws InstantiationException
    {
      // The constructor fails unless the owner's descriptor has a module of exactly this kind with
      // this name.
      Element module = findModule(getAssemblyDescriptor(owner), name, kind);
      if (module == null)
        throw new InstantiationException("No " + kind + " module " + name + " in application " + owner.getName());
      this.applicationName = owner.getName();
      this.kind = kind;
      this.path = getModulePath(module, kind);
    }

    public String toString()
    {
      return kind + " module " + path + " of " + applicationName;
    }
  }
}
