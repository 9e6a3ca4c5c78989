/*
 * Declares the remote operations a management client calls on a single deployed application:
 * restart, uninstall and archive export, module and statistics queries, data source, mail session
 * and connector management, SQL execution, and creating or removing web, client and EJB modules.
 * Because it extends Remote, calls are made through RMI, so arguments and results pass between
 * processes and must be serializable or remote objects themselves. Some methods return further
 * administrator objects for users, JMS and individual modules, through which a client reaches
 * those areas.
 */
package com.dorbevel.server.administration;

import com.dorbevel.naming.ContextRemote;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.ejb.administration.EJBPackageAdministrator;
import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.RowSet;

public interface ApplicationAdministrator extends Remote {

    public void restart() throws RemoteException, InstantiationException;

    /**
     * Returns the whole deployed archive as a single byte array in one remote reply.
     */
    public byte[] getDeployedArchive() throws RemoteException;

    /**
     * removeData selects whether the application's stored data is deleted along with it.
     */
    public void uninstall(boolean removeData) throws RemoteException;

    /**
     * get the RuntimeInfo of all deployment units
     */
    public Map getModules(ErrorHandler eh) throws RemoteException, InstantiationException;

    /**
     * get datasource infos
     */
    public DataSourceRuntimeInfo[] getDataSourceInfo()
            throws RemoteException, InstantiationException;

    public void flushEJBCache(String jndiname) throws RemoteException;

    public List getCMPDataSourceNames() throws RemoteException, InstantiationException;

    public List getMailSessions() throws RemoteException;

    public void addMailSession(MailSessionInfo info) throws InstantiationException, RemoteException,
            IOException;

    public void removeMailSession(String jndiname) throws InstantiationException, IOException;

    public List getDataSources() throws RemoteException;

    public UserAdministrator getUserAdministrator() throws RemoteException;

    /**
     * Runs the statement against the named data source and sends the results back as a RowSet.
     */
    public RowSet executeSQL(String sql, String dataSource) throws SQLException, RemoteException;

    public Map getDeploymentInfo() throws RemoteException, IOException, InstantiationException;

    /**
     * The archive may be passed either as rarData bytes or by rarFile; override says whether an
     * existing deployment at jndiLocation may be replaced.
     */
    public void deployConnector(
            String jndiLocation, String path, byte[] rarData, String rarFile, boolean override)
            throws RemoteException, IOException, InstantiationException;

    public void undeployConnector(String jndiLocation, boolean removeData)
            throws RemoteException, IOException, InstantiationException;

    public void installDataSource(Map settings)
            throws RemoteException, IOException, InstantiationException;

    public void removeDataSource(String jndiLocation)
            throws RemoteException, IOException, InstantiationException;

    public void updateDataSource(DataSourceConfig config)
            throws RemoteException, IOException, InstantiationException;

    /**
     * Both settings maps describe a data source; the call may fail with naming or SQL errors as
     * well as remote ones.
     */
    public void copyTable(Map sourceSettings, Map targetSettings)
            throws NamingException, SQLException, RemoteException, InstantiationException;

    public ContextRemote getFileContext() throws RemoteException, NoInitialContextException;

    /**
     * Get the statistics.
     */
    public Map getStatistics() throws RemoteException;

    /**
     * get the name of the application to display to user
     */
    public String getDisplayName() throws RemoteException;

    /**
     * Checks that a connection can be made from a URL, driver class and user name, with no
     * password supplied.
     */
    public boolean testDataSource(String url, String driver, String user)
            throws RemoteException, IOException, InstantiationException;

    public List listDataSourceInfo() throws RemoteException, InstantiationException;

    /**
     * Create the administrator of the web application with the given name
     */
    public HttpApplicationAdministrator createWebApp(String appName, boolean global)
            throws RemoteException, InstantiationException, IOException;

    /**
     * Create the administrator of the application client with the given name
     */
    public ApplicationClientAdministrator createApplicationClient(String appName, boolean global)
            throws RemoteException, InstantiationException, IOException;

    /**
     * Create the administrator of the ejb module with the given name
     */
    public EJBPackageAdministrator createEJBPackage(String appName, boolean global)
            throws RemoteException, InstantiationException, IOException;

    public void removeModule(String id) throws InstantiationException, IOException, RemoteException;

    public JMSServerAdministrator getJMSServerAdministrator() throws RemoteException;

    public List getLibraryPaths() throws RemoteException;

    public void setLibraryPaths(List libraryPaths) throws RemoteException;

    /**
     * Overloads the DataSourceConfig form, taking the settings as a map like installDataSource
     * does.
     */
    public void updateDataSource(Map config)
            throws RemoteException, IOException, InstantiationException;
}
