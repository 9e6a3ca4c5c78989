/*
 * Holds the application-server settings read from an XML document and builds the objects they
 * describe. Root attributes arrive through parseDeploymentRootNodeValue and child elements through
 * parseDeploymentMainNode, and anything not recognised goes to the superclass. postInit then loads
 * the global application, puts the other applications in parent-before-child order and loads them,
 * and loads the web-site configs, dropping any that fail. JMS and RMI configs, database schemas
 * and the global web-app config are built on demand. writeConfig and writeOrionXML turn the state
 * back into XML and leave out values still at their defaults.
 */
package com.dorbevel.server;

import com.dorbevel.compiler.CompilerFactory;
import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.net.NetUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.http.HttpApplicationConfigContext;
import com.dorbevel.server.http.HttpServerConfig;
import com.dorbevel.server.http.HttpSiteConfig;
import com.dorbevel.server.http.XMLHttpApplicationConfigContext;
import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.server.jms.JMSServerConfig;
import com.dorbevel.server.jms.XMLJMSServerConfig;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.server.rmi.XMLRMIServerConfig;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.naming.Context;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Serves as its own HttpServerConfig, so getHttpServerConfig hands back this instance, and the
 * HTTP connection limits are kept in the same object.
 */
public class XMLApplicationServerConfig
extends XMLServerConfig
implements ApplicationServerConfig, HttpServerConfig
{
    /**
     * Path of the global web-app settings; getDefaultHttpApplicationConfig turns it into
     * globalWebAppSettingsConfig on first use, and flushGlobalWebAppConfig and update clear the
     * built object so it is rebuilt.
     */
    protected String                         globalWebAppSettingsPath;
    protected HttpApplicationConfigContext   globalWebAppSettingsConfig;
    protected String                         deploymentContextPath;
    /**
     * update does not clear this field, so postInit can keep the loaded global application when
     * its reference still points at the same URL and name and the archive reports no change.
     */
    protected EnterpriseArchive              defaultApplicationConfig;
    protected ApplicationConfigReference     defaultApplicationConfigReference;
    /**
     * ApplicationConfigReference entries from the application elements; postInit reorders them so
     * each parent comes before its children, then attaches a loaded config to each one.
     */
    protected List                           applicationConfigReferences;
    
    /**
     * Starts relative to the config file; getDefaultApplicationsDirectoryPath replaces it with the
     * resolved file path the first time it contains "..".
     */
    protected String defaultApplicationsDirectoryPath = 
                    "../applications/";
    
    protected String                           autoDeploymentDirectoryPath;
    /**
     * Only the literal value "false", in any case, turns this off; it is passed to each
     * application element parsed afterwards.
     */
    protected boolean                          autoStartApplications = true;
    protected Map                              databaseSchemas;
    /**
     * Holds one of the TransactionRecovery constants; getRecoveryProcedure(String) maps the
     * attribute text to it and getRecoveryProcedureName maps it back when writing.
     */
    protected int                              recoveryProcedure = TransactionRecovery.AUTOMATIC;
    /**
     * Replaced by the timeout attribute of transaction-config; writeOrionXML always writes it,
     * even at the default of 30000.
     */
    protected long                             transactionTimeout = 30000;
    /**
     * -1 means not configured; writeOrionXML writes the attribute only when the value is above
     * zero.
     */
    protected long                             taskManagerGranularity = -1;
    /**
     * 0 means no id has been assigned yet; getClusterID generates one on demand and stores it,
     * after which writeOrionXML writes it out.
     */
    protected long                             clusterID;
    protected String                           applicationDirectory;
    /**
     * postInit forces this to true unless the compiler executable setting is exactly "jcomp".
     */
    protected boolean                          autoUnpackEnterpriseArchives;
    protected String                           connectorDirectory;
    protected XMLHttpSiteConfig                defaultSiteConfig;
    protected String                           defaultSiteConfigPath;
    /**
     * Holds at most the keys "executable" and "classpath", filled by parseCompiler through
     * addCompilerSetting.
     */
    protected Map                              compilerSettings;
    protected boolean                          javaCompiler=false;
    /**
     * siteConfigPaths and siteConfigs are parallel lists: removeSite takes the same index out of
     * both, and addHttpSite appends to both.
     */
    protected List                             siteConfigPaths;
    protected List                             siteConfigs;
    /**
     * Index into siteConfigPaths of the web-site marked default="true", or -1 when none is;
     * postInit shifts it when an earlier site fails to load.
     */
    protected int                              defaultSiteIndex = -1;
    protected boolean                          secure;
    /**
     * Starts from the system property "OPMN" compared case-insensitively to "true"; the
     * localhostIsAdmin root attribute can override it.
     */
    private boolean                            localhostIsAdmin =
        System.getProperty("OPMN", "false").equalsIgnoreCase("true");
    protected List                             libraryPaths;
    protected List                             dataSources;
    protected String                           dataSourcesPath;
    
    /**
     * Taken from the text content of the max-http-connections element.
     */
    protected String                           maxHttpConnectionsRedirectURL;
    protected int                              httpSocketBacklog = 30;
    /**
     * These four defaults (1000000, 30, 10 and a null URL) are repeated in reset and in the checks
     * in writeOrionXML; change them in all three places together.
     */
    protected int                              maxHttpConnections = 1000000;
    protected int                              maxHttpConnectionQueueTimeout = 10;
 
    protected String                           jmsServerPath;
    protected boolean                          jmsServerActive;
    protected XMLJMSServerConfig               jmsServerConfig;
    /**
     * A relative default; writeOrionXML compares against this exact string, and init may replace
     * it with an instance-specific path.
     */
    protected String                           transactionLogFile = "../persistence/transaction.state";
    protected String                           sepPath = null;

    protected String                           rmiServerPath;
    protected boolean                          rmiServerActive;
    protected XMLRMIServerConfig               rmiServerConfig;

    // global thread pool
    protected int
        applicationMinPoolSize    = 20,
        applicationMaxPoolSize    = 40,
        applicationQueueSize      = 80;

    /**
     * 10*60*1000 = 600000; written out as the keepAlive attribute of global-thread-pool.
     */
    protected long
        applicationKeepAliveTime  = 10*60*1000;

    /**
     * applicationPoolEnabled becomes true whenever a global-thread-pool element is parsed;
     * connectionPoolEnabled becomes true only when that element also has a cx-* attribute.
     */
    protected boolean
        applicationPoolDebug      = false,
        applicationPoolEnabled    = false,
        connectionPoolEnabled     = false;

    // connection pooling execution-context
    protected int
        connectionMinPoolSize    = 20,
        connectionMaxPoolSize    = 40,
        connectionQueueSize      = 80;

    protected long
        connectionKeepAliveTime  = 10*60*1000;

    protected boolean
        connectionPoolDebug      = false;

    /**
     * Built from the transaction-manager-connector element; only its name is written back, as the
     * class attribute.
     */
    protected TransactionManagerConnectorDescriptor
        transactionManagerConnector;


    /**
     * Puts the fields listed here back to the values their declarations give, after the superclass
     * has reset its own state; the values must stay in step with the initializers and with the
     * default checks in writeOrionXML.
     */
    protected void reset()
    {
        super.reset();
        this.globalWebAppSettingsPath = null;
        this.globalWebAppSettingsConfig = null;
        this.autoDeploymentDirectoryPath = null;
        this.secure = false;
        // Reads the system property again, so a value set by an earlier localhostIsAdmin attribute
        // does not carry over.
        this.localhostIsAdmin =
        System.getProperty("OPMN", "false").equalsIgnoreCase("true");
        this.dataSources = null;
        this.defaultSiteConfig = null;
        this.defaultSiteConfigPath = null;
        this.defaultSiteIndex = -1;
        this.defaultApplicationConfigReference = null;
        this.siteConfigPaths = null;
        this.siteConfigs = null;
        this.libraryPaths =  null;
 
        this.maxHttpConnectionsRedirectURL = null;
        this.maxHttpConnections = 1000000;
        this.maxHttpConnectionQueueTimeout = 10;
        this.httpSocketBacklog = 30;
 
        this.jmsServerPath = null;
        this.jmsServerActive = false;
        this.jmsServerConfig = null;
        this.autoUnpackEnterpriseArchives = false;
        this.autoStartApplications = true;
        this.compilerSettings = null;
        this.taskManagerGranularity = -1;
               
        this.rmiServerPath = null;
        this.sepPath = null;
        this.rmiServerActive = false;
        this.rmiServerConfig = null;

        // global thread pool config
        this.applicationMinPoolSize    = 20;
        this.applicationMaxPoolSize    = 40;
        this.applicationQueueSize      = 80;
        this.applicationKeepAliveTime  = 10*60*1000;
        this.applicationPoolDebug      = false;
        this.applicationPoolEnabled    = false;
 
        // connection pooling execution-context
        this.connectionMinPoolSize      = 20;
        this.connectionMaxPoolSize      = 40;
        this.connectionQueueSize        = 80;
        this.connectionKeepAliveTime    = 10*60*1000;
        this.connectionPoolDebug        = false;
        this.connectionPoolEnabled      = false;
    }
    
    
    /**
     * Sole constructor
     */

    public XMLApplicationServerConfig()
    throws IOException, SAXException, InstantiationException
    {
        super(null,null);
    }
    
    
    /**
     * Resolves the stored path against this config's URL and returns the file part, so the
     * relative default becomes a path next to the config location.
     */
    public String getTransactionLogFile()
    throws IOException {
        return ConfigUtils.getURL(getURL(), this.transactionLogFile).getFile();
    }


    /**
     * Expected tags:
     *
     * deployment-directory
     * application-directory
     * connector-directory
     * application-auto-deploy-directory
     * localhostIsAdmin
     * secure
     * recovery-procedure
     * auto-start-applications
     * auto-unpack-applications
     * transaction-log
     * taskmanager-granularity
     * default-host ( ip address)
     */
    
    public void parseDeploymentRootNodeValue( String key, String value)
    throws InstantiationException
    {
        // Compares the key against each supported attribute name in turn; a key that matches none
        // is passed to the superclass, which handles the attributes shared with other server
        // configs.
        if(key.equals("deployment-directory"))
        {
            this.deploymentContextPath = value;
        }
        else if(key.equals("localhostIsAdmin"))
        {
            this.localhostIsAdmin = "true".equalsIgnoreCase(value);
        }
        else if(key.equals("secure"))
        {
            this.secure = "true".equalsIgnoreCase(value);
        }
        else if(key.equals("application-directory"))
        {
            this.applicationDirectory = value;
        }
        else if(key.equals("connector-directory"))
        {
            this.connectorDirectory = value;
        }
        else if(key.equals("application-auto-deploy-directory"))
        {
            this.autoDeploymentDirectoryPath = value;
        }
        else if(key.equals("auto-start-applications"))
        {
            // An absent value counts as true, because only the literal "false" disables
            // auto-start.
            autoStartApplications = !"false".equalsIgnoreCase(value);
        }
        else if(key.equals("recovery-procedure"))
        {
             // Throws InstantiationException for any name other than automatic, prompt or ignore.
             this.recoveryProcedure = getRecoveryProcedure(value);
        }
        else if(key.equals("auto-unpack-applications"))
        {
             this.autoUnpackEnterpriseArchives = "true".equalsIgnoreCase(value);
	}
        else if(key.equals("transaction-log") )
        {
             this.transactionLogFile = value;
        }
        else if( key.equals( "taskmanager-granularity")) {
            // Any parse failure, including a null value, is reported as InstantiationException
            // together with the offending text.
            try
            {
                taskManagerGranularity = Long.parseLong( value);
            }
            catch( Exception e )
            {
                throw new InstantiationException("Illegal taskmanager-granularity value (not a valid long): '" + value + "'");
            }
        }
        else if(key.equals("default-host"))
        {
            try {
                // "[ALL]" selects NetUtils.ZERO_ADDRESS, which writeOrionXML treats as the default
                // and does not write; a host name that cannot be resolved leaves the previous
                // address in place.
                if ( value.equalsIgnoreCase( "[ALL]"))
                    setAddress( NetUtils.ZERO_ADDRESS);
                else
                {
                    InetAddress address = InetAddress.getByName( value);
                    setAddress( address);
                }
            }
            catch (UnknownHostException e) {
              //keeps the current address
            }
        }
        else
        {
            super.parseDeploymentRootNodeValue( key, value);
        }
    }

    protected void postInit()
    throws InstantiationException
    {
        // Runs after parsing; the superclass finishes first, then the global site, the global
        // application, the applications and the web-sites are loaded, in that order, because each
        // later step uses the ones before it as its parent.
        super.postInit();
        
        if(defaultSiteConfigPath != null) {
            defaultSiteConfig = parseHttpSiteConfig(defaultSiteConfigPath,
                                                    this, (XMLUserManager)getUserManager());
        }
        // Archives are unpacked unless the compiler executable is "jcomp"; when compilerSettings
        // is null this also sets unpacking to true.
        if (compilerSettings==null || !"jcomp".equals(compilerSettings.get("executable")))
        {
            this.autoUnpackEnterpriseArchives=true;
        }

        // A global-application element is required, because it is the parent config of every other
        // application.
        if(this.defaultApplicationConfigReference == null)
        {
            throw new InstantiationException("No global-application specified in "+this);
        }

        // Reloads the global application when none is loaded, when the reference now points at a
        // different URL, when the archive reports itself updated, or when the name changed;
        // otherwise the instance from the previous parse is reused.
        if (
            (defaultApplicationConfig == null )
            ||
            (
                !defaultApplicationConfigReference.getURL().equals(defaultApplicationConfig.getRealURL())
            )
            ||
            defaultApplicationConfig.isUpdated()
            ||
            !defaultApplicationConfig.getName().equals(this.defaultApplicationConfigReference.getName())
        )
        {
            try 
            {
                defaultApplicationConfig = parseApplicationConfig( defaultApplicationConfigReference , this);
            }
            catch( InstantiationException e )
            {
                throw new InstantiationException("Error instantiating default application at " 
                                                 + defaultApplicationConfigReference.getURL() + ": "
                                                 + e.getMessage() );
            }
        }

        if (applicationConfigReferences != null)
        {
            // Fix ordering if needed.
            // this is not the fastest way, we loop over the whole array and inside 
            // we loop over it aswell.
            int	circCheck=0;
            // Repeated passes move each application whose parent is not found earlier in the list
            // one slot back, until a pass makes no swap. Example: [B(parent A), A] becomes [A, B]
            // on the first swap, and the next pass finds A before B and stops.
            boolean changedOrder=true;
            while (changedOrder)
            {
                changedOrder=false;
                for (int i=0 ; i<applicationConfigReferences.size() ; i++)
                {
                    ApplicationConfigReference ap=(ApplicationConfigReference)applicationConfigReferences.get(i);
                    if (ap.getParentName()==null)
                        // no parent so order is of no issue.
                        continue;
                    boolean	parentFound=false;

                    // search in front of this application if we find a matching parent defined
                    // if so, this config is fine
                    for (int j=0 ; j<i ; j++)
                    {
                        ApplicationConfigReference otherAc=(ApplicationConfigReference)applicationConfigReferences.get(j);
                        if (otherAc.getName().equals(ap.getParentName()))
                        {
                            parentFound=true;
                            break;
                        }
                    }
                    if (!parentFound)
                    {
                        // parent not found in front, and nothing left behind it: this is an error
                        if (i==applicationConfigReferences.size()-1)
                        {
                            throw new InstantiationException("application '"+ap.getName()+"'s parent '"+ap.getParentName()+"' not found");
                        }
                        // swap config
                        ApplicationConfigReference swap=(ApplicationConfigReference)applicationConfigReferences.get(i+1);
                        applicationConfigReferences.set(i, swap);
                        applicationConfigReferences.set(i+1, ap);
                        changedOrder=true;
                        circCheck++;
                        // For two applications that name each other as parent, every pass swaps
                        // them again; after size*10 = 20 swaps the count exceeds the limit and the
                        // cycle is reported instead of looping for ever.
                        if (circCheck>applicationConfigReferences.size()*10)
                        {
                            throw new InstantiationException("Circular reference between application and parent for "+ ap.getName()+" and "+ap.getParentName());
                        }
                    }
                }
            }

            // Loads each application in the sorted order, with the global application as parent,
            // so a parent is always loaded before its children.
            for (int i = 0; i < applicationConfigReferences.size(); i++)
            {
                ApplicationConfigReference ap 
                    = (ApplicationConfigReference)applicationConfigReferences.get(i);

                try 
                {
                    ap.setConfig(parseApplicationConfig(ap, 
                            defaultApplicationConfig==null?this:defaultApplicationConfig));
                }
                catch( InstantiationException e )
                {
                    System.err.println("Error instantiating application at " + ap.getURL() + ": "
                                                                 + e.getMessage() );
                    // A failed application is logged and dropped; i-- makes the loop look at the
                    // same index again, where the next entry now sits.
                    applicationConfigReferences.remove(i--);
                }
            }
        }
        
        
        // Without web-site elements no site list is built and getSiteConfigs returns the empty
        // list.
        if (this.siteConfigPaths==null)
        {
            return;
        }

        siteConfigs = new ArrayList();

        Iterator it=this.siteConfigPaths.iterator();
        while (it.hasNext()) {
            String path=(String)it.next();
            try {
                // Sites inherit from the global site config and its user manager when one exists,
                // and otherwise from this server config and its user manager.
                siteConfigs.add(parseHttpSiteConfig(path, 
                      (defaultSiteConfig==null?this:defaultSiteConfig),
                      (defaultSiteConfig==null?(XMLUserManager)getUserManager():(XMLUserManager)defaultSiteConfig.getUserManager())
                ));
            } catch(InstantiationException e) {
                it.remove();
                // The failed path has already been removed, and siteConfigs.size() equals its
                // former index. Example: with sites 0 and 1 loaded and site 2 failing while
                // defaultSiteIndex is 3, the index drops to 2 so it still points at the same path.
                int failedIndex = siteConfigs.size();
                if (defaultSiteIndex == failedIndex)
                    defaultSiteIndex = -1;
                else if (defaultSiteIndex > failedIndex)
                    defaultSiteIndex--;
                System.err.println(e.getMessage() );
            }
        }


    }
    
    public synchronized void addHttpSite(String sitePath, HttpSiteConfig site) {


        // Both lists are replaced by copies before the append, so a list a caller got earlier from
        // getSiteConfigs does not change under it.
        if(siteConfigPaths == null )
        {
            siteConfigPaths = new ArrayList();
        }
        else{
          
           siteConfigPaths = new ArrayList(this.siteConfigPaths); 
        }

        if(siteConfigs == null ){
            siteConfigs = new ArrayList();
        }
        else{
          
           siteConfigs = new ArrayList(this.siteConfigs); 
        }

            
        siteConfigPaths.add(sitePath);
        siteConfigs.add(site);
        
    }
    
    public HttpServerConfig getHttpServerConfig() {
        return this;
    }
    
    public synchronized List getDataSourceConfigs() {
        // Collections.EMPTY_LIST is immutable, so callers must not add to the result when no data
        // sources are registered.
        return dataSources == null ? Collections.EMPTY_LIST : dataSources;
    }
    
    public synchronized JMSServerConfig getJMSServerConfig() throws InstantiationException {
        // Returns null when there is no jms-config path or the element set active="false".
        if(jmsServerPath == null || jmsServerActive == false)
            return null;
            
        try {
            // Each call parses the JMS file again; the field only records the most recent result,
            // and getJMSServerConfig does not read it back.
            XMLJMSServerConfig jmsServerConfig = new XMLJMSServerConfig(this);
            URL url = ConfigUtils.getURL(getURL(), jmsServerPath);
            try {
                jmsServerConfig.init(url);
            } catch (InstantiationException e) {
                throw new InstantiationException("Error parsing jms-server config at "+url+": "+e.getMessage());
            }
            this.jmsServerConfig = jmsServerConfig;
            return jmsServerConfig;
        } catch (MalformedURLException e) {
            throw new InstantiationException("Invalid URL: "+jmsServerPath);
        } catch (IOException e) {
            throw new InstantiationException("Could not read JMS config file: "+jmsServerPath+(e.getMessage()==null?"":": "+e.getMessage()));
        }
    }
    
    public synchronized URL[] getLibraryURLs() {
        // Each library path is resolved against the config directory by
        // ConfigUtils.getLenientURLs; one path may give several URLs, and they are concatenated in
        // path order.
        if (libraryPaths == null) {
            return (new URL[]{});
        }
        else {
	    List v = new ArrayList();

            for (int i=0; i<libraryPaths.size(); i++)
	    {
		    v.addAll(Arrays.asList(
                        ConfigUtils.getLenientURLs((String)libraryPaths.get(i), getDirectoryURLString()))
		    );
	    }
            return (URL[])v.toArray(new URL[v.size()]);
        }
    }
    
    public synchronized List getLibraryPaths() {
        return (libraryPaths == null ? Collections.EMPTY_LIST : libraryPaths);
    }
    
    public synchronized void setLibraryPaths(List list) {
        libraryPaths = list;
    }


    /**
     * Expected tags:
     *
     * library path
     * jms-config  active="true" path=""
     * rmi-config  active="true" path=""
     * sep-config path=""
     * global-application
     * application
     */
    protected void parseDeploymentMainNode( Node node)
    throws InstantiationException
    {
        // Element names are matched one by one; anything not handled here goes to the superclass.
        String n = node.getNodeName();
        
        // DOM gives text and comment children names that start with "#", such as "#text", so they
        // are skipped.
        if(n.startsWith("#"))
            return;

        // Each registered server extension provider is asked first; the first one that returns
        // true takes the element, and normal handling is skipped.
        if (ApplicationServer.serverExtensionProviders!=null)
        {
            for (int i=0; i<ApplicationServer.serverExtensionProviders.length; i++)
            {
                if (ApplicationServer.serverExtensionProviders[i].parseApplicationServerMainNode(this, node)) 
                    return;
            }
        }
        // data-sources and principals are refused with a message that tells the user to move them
        // into the global application config.
        if(n.equals("data-sources") ) { 
           throw new InstantiationException("<data-sources> tag not allowed in server.xml, move your <data-sources> tag to config/application.xml - the global application config for equivelent behaviour");
        }
        else if(n.equals("compiler"))
        {
            parseCompiler(node);
        }
        else if(n.equals("java-compiler"))
        {
            parseJavaCompiler(node);
        }
        else if(n.equals("web-site"))
        {
            // The path is recorded here and parsed later in postInit; a missing path attribute
            // still adds an entry, so index positions keep matching defaultSiteIndex.
            if (siteConfigPaths==null)
            {
                siteConfigPaths = new ArrayList();
            }
            
            siteConfigPaths.add(XMLUtils.getNodeAttribute(node, "path"));
            
            if ("true".equals(XMLUtils.getNodeAttribute(node, "default") ) )
            {
                // Only one web-site may be the default; its position in siteConfigPaths becomes
                // defaultSiteIndex, for example 0 for the first web-site element.
                if (this.defaultSiteIndex!=-1)
                {
                    throw new InstantiationException("Only one web-site can set defalult attribute to true");
                }
                this.defaultSiteIndex=siteConfigPaths.size()-1;
            }
        }
        else if(n.equals("transaction-config"))
        {
            
            try {
                // A missing or non-numeric timeout makes Long.parseLong throw
                // NumberFormatException, which is swallowed, so the previous timeout stays.
                this.transactionTimeout=Long.parseLong(XMLUtils.getNodeAttribute(node, "timeout"));
            } catch( NumberFormatException ex ){}
            
        }
        else if(n.equals("global-site-config"))
        {
            this.defaultSiteConfigPath=XMLUtils.getNodeAttribute(node, "path");
        } 
        else if(n.equals("global-web-app-config"))
        {
            this.globalWebAppSettingsPath=XMLUtils.getNodeAttribute(node, "path");
        }
        else if(n.equals("global-application"))
        {
            // The global application is always created with both flags set to true, whatever
            // auto-start-applications says.
            defaultApplicationConfigReference = new ApplicationConfigReference( node, getURL(), true, true);
        } 
        else if(n.equals("application"))
        {
            // addApplicationConfigReference drops an earlier reference with the same name, so a
            // later application element replaces an earlier one with that name.
            addApplicationConfigReference( new ApplicationConfigReference( node, getURL(), false, autoStartApplications) );
        }
        
        else if(n.equals("jms-config"))
        {
            parseJMSServerConfig(node);
        }
        else if(n.equals("rmi-config"))
        {
            parseRMIServerConfig(node);
        }
        else if (n.equals("sep-config"))
        {
            parseSepConfig(node);
        }
        else if(n.equals("cluster"))
        {
            parseCluster(node);
        }
        else if(n.equals("global-thread-pool"))
        {
            parseThreadPool(node);
        }
        else if(n.equals("max-http-connections"))
        {

            // Each attribute is parsed on its own; a missing or invalid value leaves that setting
            // unchanged and does not stop the others from being read.
            try
            {
                maxHttpConnections = Integer.parseInt(XMLUtils.getNodeAttribute(node, "value"));
            }
            catch (Exception e) {}
            maxHttpConnectionsRedirectURL=XMLUtils.getStringValue(node);
            try
            {
                httpSocketBacklog = Integer.parseInt(XMLUtils.getNodeAttribute(node, "socket-backlog"));
            }
            catch (Exception e) {}
            try
            {
                maxHttpConnectionQueueTimeout = Integer.parseInt(XMLUtils.getNodeAttribute(node, "max-connections-queue-timeout"));
            }
            catch (Exception e) {}
        }
        else if(n.equals("library")) {
            if (libraryPaths == null)
                libraryPaths = new ArrayList();
            // The path attribute can list several entries separated by ";", newline, carriage
            // return or tab; for example "lib;ext/a.jar" adds two library paths.
            StringTokenizer tokenizer = new StringTokenizer(XMLUtils.getNodeAttribute(node, "path"), ";\n\r\t");
            while (tokenizer.hasMoreElements()) {
                libraryPaths.add(tokenizer.nextElement());
            }
        }
        else if( n.equals("principals")) {
             throw new InstantiationException("Illegal tag, 'principals': The principals link tag has moved from config/server.xml to config/application.xml, please update your configuration manually or reinstall.");
        }
        else if( n.equals("transaction-manager-connector")) {
            transactionManagerConnector = new TransactionManagerConnectorDescriptor( node);
        }
        else
        {

            super.parseDeploymentMainNode( node);
        }
    }
    
    protected XMLHttpSiteConfig parseHttpSiteConfig(String path, XMLServerConfig parentConfig, XMLUserManager parentUserManager) throws InstantiationException {
        try {
            // The path is resolved against this config's URL; read errors, bad URLs and init
            // failures all come back as InstantiationException that names the path.
            URL url = ConfigUtils.getURL(getURL(), path);
            XMLHttpSiteConfig httpSiteConfig = new XMLHttpSiteConfig(parentConfig,this,parentUserManager);
            try {
                httpSiteConfig.init(url);
            } catch (InstantiationException e) {
                throw new InstantiationException("Error initializing web-site at "+path+": "+e.getMessage());
            }
    
            return httpSiteConfig;
        } catch (MalformedURLException e) {
            throw new InstantiationException("Invalid URL: "+path);
        } catch (IOException e) {
            throw new InstantiationException("Could not read web-site config file: "+path);
        }
    }
    

    protected void parseCompiler(Node node) throws InstantiationException
    {
        // Only attributes that are present are stored, so an element without classpath keeps any
        // classpath set before.
        String  execu   = XMLUtils.getNodeAttribute(node, "executable"),
        classp  = XMLUtils.getNodeAttribute(node, "classpath");

        if(execu != null)
            addCompilerSetting("executable", execu );
        
        if(classp != null)
            addCompilerSetting("classpath", classp );
    }


    protected void parseJavaCompiler( Node node) throws InstantiationException
    {
        // Configures the process-wide CompilerFactory singleton, so the last java-compiler element
        // parsed decides the settings for everything that uses the factory.
        CompilerFactory factory = CompilerFactory.instance();

        factory.setName( XMLUtils.getNodeAttribute( node, "name"));
        factory.setInProcess( XMLUtils.getNodeAttribute( node, "in-process"));
        factory.setDir( XMLUtils.getNodeAttribute( node, "bindir"));
        factory.setExt( XMLUtils.getNodeAttribute( node, "extdirs"));
	factory.setEncoding( XMLUtils.getNodeAttribute( node, "encoding"));
        factory.setDebug( XMLUtils.getNodeAttribute( node, "debug"));

        // The attributes are stored before the check, so a nameless element has already changed
        // the factory when the exception is thrown.
        if( factory.getName() == null)
        {
            throw new InstantiationException("'name' attribute not specified in 'java-compiler' element");
        }

        // An in-process compiler has no use for bindir; the attribute is only reported as ignored,
        // with a different message for javac and for other compilers.
        if( factory.isInProcess() )
        {
            if( factory.getDir() != null)
            {
                if( factory.isJavac() )
                {
                    System.out.println("'bindir' attribute ignored for in process sun compiler");
                }
                else
                {
                    System.out.println("'bindir' attribute ignored for ojc compiler. Make sure it is in your library classpath.");
                }
            }
        }
        else
        {
            // An external compiler needs bindir; only javac may leave it out, with a notice, while
            // any other compiler name is rejected.
            if( factory.getDir() == null)
            {
                if (factory.isJavac())
                {
                    System.out.println("'bindir' attribute not specified for compiler '" + factory.getName()+"' will use java.home");
                }
                else
                {
                    throw new InstantiationException("'bindir' attribute not specified for compiler '" + factory.getName()+"'");
                }
            }
        }
    }


    
    protected void parseCluster(Node node)
    throws InstantiationException
    {
        // The vmId system property wins over the id attribute; its hashCode is turned into decimal
        // text so that it always parses as a long.
        String id =  System.getProperty("vmId");
        if (id!=null)
        {
            // there is a vmId param set, so use that
            Integer I=new Integer(id.hashCode());
            id=I.toString();
        }
        else
        {
            // get from config
            id = XMLUtils.getNodeAttribute(node, "id");
        }

        System.out.println ( "Node started with id="+id);

        // With neither vmId nor an id attribute, clusterID stays 0 and getClusterID generates one
        // later.
        if (id!=null)
        {
            try
            {
                clusterID=Long.parseLong(id);
            }
            catch ( NumberFormatException ex)
            {
                throw new InstantiationException("Invalid cluster id: " + ex.getMessage() );
            }
        }
    }

    protected void parseThreadPool( Node node) throws InstantiationException
    {
        // Any global-thread-pool element enables the application pool, even with no attributes, so
        // the default sizes 20/40/80 then apply.
        this.applicationPoolEnabled = true;

	String min = XMLUtils.getNodeAttribute( node, "min");
	String max = XMLUtils.getNodeAttribute( node, "max");
	String qsize = XMLUtils.getNodeAttribute( node, "queue");
	String keepA = XMLUtils.getNodeAttribute( node, "keepAlive");
        String debug = XMLUtils.getNodeAttribute( node, "debug");

	String cxmin = XMLUtils.getNodeAttribute( node, "cx-min");
	String cxmax = XMLUtils.getNodeAttribute( node, "cx-max");
	String cxqsize = XMLUtils.getNodeAttribute( node, "cx-queue");
	String cxkeepA = XMLUtils.getNodeAttribute( node, "cx-keepAlive");

        // Values that parsed before a bad number are already stored when the
        // InstantiationException is thrown.
        try {
              if( min != null)
                  this.applicationMinPoolSize = Integer.parseInt( min);

            if( max != null)
                this.applicationMaxPoolSize = Integer.parseInt( max);

            if( keepA != null)
                this.applicationKeepAliveTime = Long.parseLong( keepA);

            if( qsize != null)
                this.applicationQueueSize = Integer.parseInt( qsize);

            if( debug != null && debug.compareToIgnoreCase("true")==0) 
                this.applicationPoolDebug = true;

            if( cxmin != null)
                this.connectionMinPoolSize = Integer.parseInt( cxmin);

            if( cxmax != null)
                this.connectionMaxPoolSize = Integer.parseInt( cxmax);

            if( cxkeepA != null)
                this.connectionKeepAliveTime = Long.parseLong( cxkeepA);

            if( cxqsize != null)
                this.connectionQueueSize = Integer.parseInt( cxqsize);

        
            // any cx-* attribute enables the connection pool
            if( cxmin != null || cxmax != null ||  cxkeepA != null ||  cxqsize != null) 
                this.connectionPoolEnabled = true;
           
          
        }
        catch( NumberFormatException e ) {
               throw new InstantiationException("Invalid Thread Pool parameter: " + e.getMessage() );
        }
    }

    public int getApplicationMinPoolSize() { return this.applicationMinPoolSize;}
    public int getApplicationMaxPoolSize() { return this.applicationMaxPoolSize;}
    public int getApplicationQueueSize() { return this.applicationQueueSize;}
    public long getApplicationKeepAliveTime() { return this.applicationKeepAliveTime;}
    public boolean isApplicationPoolDebug() { return this.applicationPoolDebug;}
    public boolean isApplicationPoolEnabled() { return this.applicationPoolEnabled;}

    public int getConnectionMinPoolSize() { return this.connectionMinPoolSize;}
    public int getConnectionMaxPoolSize() { return this.connectionMaxPoolSize;}
    public int getConnectionQueueSize() { return this.connectionQueueSize;}
    public long getConnectionKeepAliveTime() { return this.connectionKeepAliveTime;}
    public boolean isConnectionPoolDebug() { return this.applicationPoolDebug;}
    public boolean isConnectionPoolEnabled() { return this.connectionPoolEnabled;}


    public synchronized void addCompilerSetting(String key, String value)
    {
        // The map is created on first use, and a second value for the same key replaces the first.
        if (this.compilerSettings==null)
            this.compilerSettings=new HashMap();
        
        compilerSettings.put(key, value);
    }

    protected void parseJMSServerConfig(Node node) throws InstantiationException {
        this.jmsServerPath=XMLUtils.getNodeAttribute(node, "path");
        // Only active="false" (any case) disables the server; a missing attribute leaves it
        // active.
        this.jmsServerActive="false".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "active"))==false;
    }        

    protected void parseRMIServerConfig(Node node) throws InstantiationException {
        this.rmiServerPath=XMLUtils.getNodeAttribute(node, "path");
        this.rmiServerActive="false".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "active"))==false;
    }
    
    protected void parseSepConfig(Node node) throws InstantiationException {
        this.sepPath=XMLUtils.getNodeAttribute(node, "path");
    }

    protected String getDTDPath()
    {
        // Returned as a resource path for validating this document type.
        return "META-INF/application-server.dtd";
    }
    
    public synchronized int getConnectionLimit()
    {
        return maxHttpConnections;
    }

    public int getSocketBacklog() {
        return httpSocketBacklog;
    }

    public int getConnectionLimitWaitTimeout() {
        return maxHttpConnectionQueueTimeout;
    }
    
    public synchronized String getConnectionLimitRedirectURL()
    { return maxHttpConnectionsRedirectURL; }

    public synchronized List getSiteConfigs() {
        return siteConfigs == null ? Collections.EMPTY_LIST : siteConfigs;
    }
    
    /**
     * Clears the lists that element parsing appends to and the configs built from them, so a new
     * parse does not keep sites or applications from the previous one; defaultApplicationConfig is
     * kept on purpose for the reuse check in postInit.
     */
    public synchronized void update() throws InstantiationException {
        globalWebAppSettingsConfig = null;
        siteConfigPaths = new ArrayList();
        siteConfigs = new ArrayList();
        applicationConfigReferences = null;
        jmsServerConfig = null;
        defaultSiteConfig = null;
        this.defaultSiteIndex=-1;
        super.update();
    }
    
    public void verifyDocumentType(String root) throws InstantiationException
    {
        // Rejects a document whose root element is not application-server, naming this config in
        // the message.
        if(root.equals("application-server") == false)
            throw new InstantiationException(this.getName() + " contained a " + root + " file, not an application-server file as expected");
    }
    
    public void writeConfig( PrintWriter out)
    throws java.io.IOException
    {
        // Writes the XML declaration and DOCTYPE, then the element itself with no indentation.
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE application-server PUBLIC \"-//Dorbevel//DTD Orion Application-server//EN\" \"http://xmlns.oracle.com/ias/dtds/application-server.dtd\">");
        out.println();
                
        writeOrionXML(out, "");
    }
    
    public void writeOrionXML( PrintWriter out, String indention)
    throws java.io.IOException
    {
        // Attributes and child elements are mostly written only when they differ from their
        // defaults, so that parsing the output gives back the same state.
        out.print(indention+"<application-server");
        
        if(secure)
            out.println(" secure=\"true\"");
        if (localhostIsAdmin)
            out.println(" localhostIsAdmin=\""+localhostIsAdmin+"\"");
        if(applicationDirectory != null)
            out.println(" application-directory=\"" + XMLUtils.encode(applicationDirectory) + "\"");
        if(autoDeploymentDirectoryPath != null)
            out.println(" application-auto-deploy-directory=\"" + autoDeploymentDirectoryPath + "\"");
        if(deploymentContextPath != null)
            out.println(" deployment-directory=\"" + XMLUtils.encode(deploymentContextPath) + "\"");
        if(connectorDirectory != null)
            out.println(" connector-directory=\"" + XMLUtils.encode(connectorDirectory) + "\"");
        
        // Writes the resolved host name rather than the text first given; the "[ALL]" zero address
        // is left out.
        if ( !getAddress().equals( NetUtils.ZERO_ADDRESS))
            out.println( " default-host=\"" + getAddress().getHostName() + "\"");
        
        if( !autoStartApplications )
            out.println(" auto-start-applications=\"false\"");
            
        if( recoveryProcedure != TransactionRecovery.AUTOMATIC )
            out.println(" recovery-procedure=\"" + getRecoveryProcedureName(recoveryProcedure) + "\"");
        // The comparison is with the literal default, so a path rewritten by init is written out
        // in its rewritten form.
        if( !"../persistence/transaction.state".equals(transactionLogFile) )
            out.println(" transaction-log=\"" + XMLUtils.encode(transactionLogFile) + "\"");
        if( getTaskManagerInterval() > 0)
            out.println(" taskmanager-interval=\"" +getTaskManagerInterval()+"\"");
        if( getTaskManagerGranularity() > 0)
            out.println(" taskmanager-granularity=\"" +getTaskManagerGranularity()+"\"");
        out.println(">");
        
        if(libraryPaths != null) {
            for(int i=0; i<libraryPaths.size(); i++) {
                out.println(indention+"\t<library path=\"" + XMLUtils.encode((String)libraryPaths.get(i)) + "\" />" );
            }
        }
        
        if(rmiServerPath != null)
        {
            out.print(indention+"\t<rmi-config" );
            
            if(!rmiServerActive)
                out.print(" active=\"false\"");
        
            out.println(" path=\"" + XMLUtils.encode(rmiServerPath) + "\" />");
        }
        
        if( sepPath != null)
        {
            out.print(indention+"\t<sep-config");
            out.println(" path=\"" + XMLUtils.encode(sepPath) + "\" />");
        }

        if(jmsServerPath != null)
        {
            out.print(indention+"\t<jms-config" );
            
            if(!jmsServerActive)
                out.print(" active=\"false\"");
        
            out.println(" path=\"" + XMLUtils.encode(jmsServerPath) + "\" />");
        }
        
        // The superclass writes its own shared elements here, between the server-link elements and
        // transaction-config.
        super.writeElements(out, indention+"\t");
        
        // transaction-config is written every time, even when the timeout is still 30000.
        out.println(indention+"\t<transaction-config timeout=\"" + transactionTimeout + "\" />");
        
        // The java-compiler element is taken from the process-wide CompilerFactory, not from
        // fields of this object.
        if(CompilerFactory.instance().isConfigured())
        {
            out.print(indention+"\t<java-compiler" );

            out.print( " name=\"" + XMLUtils.encode(CompilerFactory.instance().getName()) + "\"" );

            if( CompilerFactory.instance().isInProcess() )
                out.print( " in-process=\"true\"");
            else
                out.print( " in-process=\"false\"");

            if( CompilerFactory.instance().getEncoding() != null)
                out.print( " encoding=\"" + XMLUtils.encode( CompilerFactory.instance().getEncoding()) + "\"");

            if( CompilerFactory.instance().getDir() != null)
                out.print( " bindir=\"" + XMLUtils.encode(CompilerFactory.instance().getDir()) + "\"");

            if( CompilerFactory.instance().getExt() != null)
                out.print( " extdirs=\"" + XMLUtils.encode(CompilerFactory.instance().getExt()) + "\"");

            if( CompilerFactory.instance().isDebug() ) 
               out.print( " debug=\"true\"");

            out.println(" />");
         }
        
        // The global application is written before the other applications, which come out in their
        // current, possibly reordered, order.
        if( defaultApplicationConfigReference != null) {
            defaultApplicationConfigReference.writeXML( out, indention+"\t");
        }
            
        if( applicationConfigReferences != null) {
            XMLUtils.writeAll( applicationConfigReferences, out, indention+"\t");
        }
            
        if(globalWebAppSettingsPath != null )
        {
            out.println(indention+"\t<global-web-app-config path=\""+globalWebAppSettingsPath+"\" />");
        }

	// The element is written only when the limit, the redirect URL, the backlog or the queue timeout
	// differs from its default of 1000000, null, 30 or 10.
	if (maxHttpConnections!=1000000 || maxHttpConnectionsRedirectURL!=null || httpSocketBacklog!=30 || maxHttpConnectionQueueTimeout!=10)
	{
            out.print(indention+"\t<max-http-connections ");
            if (maxHttpConnections!=1000000)
            {
	        out.print(" value=\""+maxHttpConnections+"\"");
            }
            if (maxHttpConnectionQueueTimeout!=10)
                out.print(" max-connections-queue-timeout=\""+maxHttpConnectionQueueTimeout+"\"");
            if (httpSocketBacklog>=0 && httpSocketBacklog!=30)
	        out.print(" socket-backlog=\""+httpSocketBacklog+"\"");
            if (maxHttpConnectionsRedirectURL!=null)
            {
                out.println(">"+XMLUtils.encode(maxHttpConnectionsRedirectURL)+"</max-http-connections>");
            }
            else
            {
	        out.println(" />");
            }
        }
        
        if(defaultSiteConfigPath != null) {
            out.println(indention+"\t<global-site-config path=\"" + XMLUtils.encode(defaultSiteConfigPath)+"\" />");
        }
        
        if(siteConfigPaths != null) {
        
            for(int i=0; i<siteConfigPaths.size(); i++) {
                // The web-site at defaultSiteIndex gets default="true"; with -1 no site is marked.
                if(i == defaultSiteIndex)
                    out.println(indention+"\t<web-site default=\"true\" path=\"" + XMLUtils.encode((String)siteConfigPaths.get(i))+"\" />");
                else
                    out.println(indention+"\t<web-site path=\"" + XMLUtils.encode((String)siteConfigPaths.get(i))+"\" />");
            }
        }

        if(compilerSettings != null) {
            out.print(indention+"\t<compiler");
            
            if(compilerSettings.get("executable") != null)
                out.print(" executable=\"" + XMLUtils.encode(compilerSettings.get("executable").toString()) + "\"");
            
            if(compilerSettings.get("classpath") != null)
                out.print(" classpath=\"" + XMLUtils.encode(compilerSettings.get("classpath").toString()) + "\"");
            
            out.println(" />");
        }


	// Pool sizes are written in full whenever the application pool is enabled; the cx-* attributes
	// follow only when the connection pool was enabled by one of them.
	if (applicationPoolEnabled)
	{
            out.print(indention+"\t<global-thread-pool");
            out.print(" min=\"" +applicationMinPoolSize+ "\"");
            out.print(" max=\"" +applicationMaxPoolSize+ "\"");
            out.print(" queue=\"" +applicationQueueSize+ "\"");
            out.print(" keepAlive=\"" +applicationKeepAliveTime+ "\"");
            if( connectionPoolEnabled )
            {
                out.print(" cx-min=\"" +connectionMinPoolSize+ "\"");
                out.print(" cx-max=\"" +connectionMaxPoolSize+ "\"");
                out.print(" cx-queue=\"" +connectionQueueSize+ "\"");
                out.print(" cx-keepAlive=\"" +connectionKeepAliveTime+ "\"");
            }

            if( applicationPoolDebug) 
                out.print(" debug=\"true\"");

            out.println(" />");
        }


        // A generated cluster id is written too, once getClusterID has stored it.
        if(clusterID!=0)
        {
           out.println(indention+"\t<cluster id=\""+clusterID+"\" />");
        }
        if(transactionManagerConnector != null)
           out.println(indention+"\t<transaction-manager-connector class=\"" + XMLUtils.encode(transactionManagerConnector.getName()) + "\" />");

        // Each extension provider writes its own elements, matching the elements it took in
        // parseDeploymentMainNode.
        if(ApplicationServer.serverExtensionProviders!=null)
        {
            for (int i=0; i<ApplicationServer.serverExtensionProviders.length; i++)
            {
                ApplicationServer.serverExtensionProviders[i].writeApplicationServerMainNodes(this, out, indention+"\t");
            }
        }

	out.println(indention+"</application-server>");
    }

    public boolean isUpdated()
    {
        // When file polling is off, the config never reports itself as updated; otherwise a change
        // to the global site file counts as a change to this config.
        if (!XMLConfig.POLL_FILES) return false;
        if((defaultSiteConfig != null) && defaultSiteConfig.isUpdated())
            return true;

        return super.isUpdated();
    }
    
    public synchronized RMIServerConfig getRMIServerConfig() throws InstantiationException {
        // Unlike the JMS config, the RMI config is parsed once and the cached object is returned
        // on later calls.
        if(rmiServerConfig != null)
            return rmiServerConfig;
        
        if(rmiServerPath == null || rmiServerActive == false)
            return null;
        
        try {
            URL url = ConfigUtils.getURL(getURL(), rmiServerPath);
            XMLRMIServerConfig rmiServerConfig = new XMLRMIServerConfig(this);
            try {
                rmiServerConfig.init(url);
            } catch (InstantiationException e) {
                throw new InstantiationException("Error parsing rmi-server config at "+url+": "+e.getMessage());
            }
            
            this.rmiServerConfig = rmiServerConfig;
        } catch (MalformedURLException e) {
            throw new InstantiationException("Invalid URL: "+rmiServerPath);
        } catch (IOException e) {
            throw new InstantiationException("Could not read RMI config file: "+rmiServerPath+(e.getMessage()==null?"":": "+e.getMessage()));
        }
        
        return rmiServerConfig;
    }

    public synchronized HttpSiteConfig getDefaultSite() {
        return defaultSiteConfig;
    }
    
    public synchronized Map getCompilerSettings() {
        return compilerSettings;
    }
    
    /**
     * Builds a new context on every call; note that fromWebApp is passed as the last constructor
     * argument, not in the position it has in this method.
     */
    public synchronized XMLHttpApplicationConfigContext getHttpApplicationConfigContext(EnterpriseArchive applicationConfig,
                                                                  String webModuleId, boolean fromWebApp, URL webModuleURL, 
                                                                  String context,
                                                                  XMLHttpApplicationConfigContext parentConfig,
                                                                  String parentFilesystemPrefix,
                                                                  UserManager parentUserManager,
                                                                  long idleTimeout,
                                                                  boolean preloadClasses
                                                                 ) throws InstantiationException {
        return new XMLHttpApplicationConfigContext(applicationConfig,
                                                   webModuleId,
                                                   webModuleURL,
                                                   context,
                                                   parentConfig,
                                                   parentFilesystemPrefix,
                                                   parentUserManager,
                                                   idleTimeout,
                                                   preloadClasses,
                                                   fromWebApp
                                                  );
    }
    
    public synchronized boolean isSecure() {
        return secure;
    }
    
    public synchronized boolean isLocalhostIsAdmin() {
        return localhostIsAdmin;
    }
    
    public synchronized long getTransactionTimeout() {
        return transactionTimeout;
    }
    
    public synchronized long getTaskManagerGranularity()
    {
        return taskManagerGranularity;
    }
    

    public synchronized ApplicationConfig getDefaultApplicationConfig() throws InstantiationException {
        return defaultApplicationConfig;
    }

    public synchronized List getApplicationConfigs() throws InstantiationException {
        return applicationConfigReferences == null ? Collections.EMPTY_LIST : applicationConfigReferences;
    }

    public EnterpriseArchive parseApplicationConfig( ApplicationConfigReference ref, XMLServerConfig parent) throws InstantiationException
    {
        // Loads one application archive: unpack if needed, open the archive, pick the deployment
        // descriptor, attach a naming context, then init and deployAndInit.
        if (parent==null)
        {
            throw new InternalError("Parent was null");
        }
        URL realURL = ref.getURL();
        // autoUnpack may return a different URL, such as an unpacked copy; realURL keeps the
        // reference's own location for the finally block.
        URL url = ApplicationServer.autoUnpack( realURL, this.autoUnpackEnterpriseArchives, logger);
        EnterpriseArchive application = null;
        try {
            // An .ear URL is opened as a file through ContentFileContext, so this branch needs a
            // file: URL; other URLs go through EnterpriseArchive.getArchive.
            if (url.getFile().endsWith(".ear")) {
                // works only on file system
                File  earf=new File(url.getFile());
                ContentFileContext  earfc = new ContentFileContext(
                                             earf,
                                             null);
                        
                application = new EnterpriseArchive( ref.getName(), url, earfc, parent, autoUnpackEnterpriseArchives);
            }
            else {
                application = EnterpriseArchive.getArchive(ref.getName(), url, parent, autoUnpackEnterpriseArchives);
            }
            
            URL deploymentDescriptor = ref.getDeploymentDescriptorURL();
            
            // With no explicit descriptor, one is derived as deploymentContextPath/name, unless
            // the reference's deployment directory is "[none]". Example: path "deploy" and name
            // "shop" give "deploy/shop", resolved against this config's URL.
            if (deploymentDescriptor == null && deploymentContextPath!=null
                && !"[none]".equalsIgnoreCase(ref.deploymentDirectoryPath))
            {
                deploymentDescriptor = ConfigUtils.getURL(this.getURL(), deploymentContextPath+"/"+ref.getName());
            }

	    // Only a URL ending in ".xml" skips the naming context over the archive contents.
	    if (!url.getFile().endsWith(".xml"))
	    {
            	// anything but a plain xml descriptor gets a naming context for its content
            	application.setContext(ContextUtils.getContext( url, true));
	    }
            if (deploymentDescriptor!=null)
            {
                application.setDeploymentURL( deploymentDescriptor);
            }
            application.init();
            application.deployAndInit();

        } catch( IOException ex ){
            throw new InstantiationException("Error reading archive at " + url + ": " + ex.getMessage() );
        }
        finally
        {
            // When unpacking gave another URL object (compared by identity), the archive's URL is
            // set back to the original; this runs even when loading threw, if the archive object
            // already exists.
            if (realURL!=url)
            {
                if (application!=null)
                {
                    application.setArchiveURL( realURL);
                }
            }
        }
        return application;
    }

    public synchronized HttpApplicationConfigContext getDefaultHttpApplicationConfig() throws InstantiationException {
        // Built on first request and cached until flushGlobalWebAppConfig or update clears it; it
        // stays null when no global-web-app-config path was given.
        if ( globalWebAppSettingsConfig == null) {
            if ( globalWebAppSettingsPath!=null )
                globalWebAppSettingsConfig = new XMLHttpApplicationConfigContext( defaultApplicationConfig, "global web-app", getURL(), globalWebAppSettingsPath, null, null, getUserManager(), -1, true, false);
        }
        return globalWebAppSettingsConfig;
    }
    
    public synchronized void addApplicationConfigReference( ApplicationConfigReference ac) {
	// An earlier reference with the same name is removed and the new one is appended at the end,
	// so replacing an application also moves it last.
	if (applicationConfigReferences!=null)
	{
	    for (int i=0; i<applicationConfigReferences.size() ; i++)
	    {
		ApplicationConfigReference a=(ApplicationConfigReference)applicationConfigReferences.get(i);
		if (a.getName().equals(ac.getName()))
		{
                    applicationConfigReferences.remove(i);
		}
	    }
	}
	else
        {
            this.applicationConfigReferences = new ArrayList();
        }
        applicationConfigReferences.add(ac);
    }

    public synchronized boolean autoUnpackEnterpriseArchives()
    {
       return autoUnpackEnterpriseArchives;
    }

    public synchronized long getClusterID()
    {
        // The low 32 bits hold a random int (sign-extended when negative) and the first four bytes
        // of the local address are added into bits 32 to 63; the result is stored, so later calls
        // return the same id.
        if (clusterID==0)
        {
            // create
            this.clusterID=(new Random()).nextInt();
            try
            {
                // For address bytes [a,b,c,d], a goes to bits 56-63, b to 48-55, c to 40-47 and d
                // to 32-39; &0xffL turns each signed byte into 0..255 before shifting.
                this.clusterID+=((
                    (InetAddress.getLocalHost().getAddress()[3]&0xffL)<<32)+
                    ((InetAddress.getLocalHost().getAddress()[2]&0xffL)<<40)+
                    ((InetAddress.getLocalHost().getAddress()[1]&0xffL)<<48)+
                    ((InetAddress.getLocalHost().getAddress()[0]&0xffL)<<56
                ));
            }
            catch(java.net.UnknownHostException ex){}
        }
        return clusterID;
    }

    public synchronized void setClusterID(long clusterID)
    {
        this.clusterID=clusterID;
    }

    public synchronized void removeApplication( String name) {
        // Removes references whose name matches; it does nothing when no application list exists.
        if (applicationConfigReferences!=null)
	{
	    for (int i=0; i<applicationConfigReferences.size() ; i++)
	    {
		ApplicationConfigReference a=(ApplicationConfigReference)applicationConfigReferences.get(i);
		if (a.getName().equals(name))
		{
                    applicationConfigReferences.remove(i);
		}
	    }
	}
    }
    
    public synchronized String getDefaultApplicationsDirectoryPath() {
        // Resolves the path against this config's URL only while it contains ".."; on IOException
        // the relative form stays and resolution is tried again on the next call.
        if (defaultApplicationsDirectoryPath!=null && defaultApplicationsDirectoryPath.indexOf("..")>=0)
        {
            try {
            defaultApplicationsDirectoryPath = ConfigUtils.getURL(getURL(),
                    defaultApplicationsDirectoryPath).getFile();
            } catch (IOException e) {
            }
        }
        return defaultApplicationsDirectoryPath;
    }
    
    public synchronized void addDataSource(DataSourceConfig dsc) {
        if (dataSources == null)
            dataSources = new ArrayList();
        dataSources.add(dsc);
    }
    
    public synchronized DataSourceConfig getDataSourceConfig(String name) {
        if(dataSources == null) {
            return null;
        }
        for (int i = 0; i < dataSources.size(); i++) {
            DataSourceConfig dsc = (DataSourceConfig) dataSources.get(i);
            // Data sources are matched on getLocation, and the first match wins; null is returned
            // when none matches or none are registered.
            if(name.equals(dsc.getLocation())) {
                return dsc;
            }
        }
        return null;
    }

    public synchronized DatabaseSchema getDatabaseSchema(String schemaPath) throws InstantiationException 
    {
        DatabaseSchema schema = null;
        // Schemas are cached by the exact path string, so two different spellings of the same file
        // are parsed and cached separately.
        if(databaseSchemas == null)
            databaseSchemas = new HashMap();
        
        schema = (DatabaseSchema) databaseSchemas.get(schemaPath);
        if(schema != null)
            return schema;
        
        try {
            if(dataSourcesPath == null)
            {
                throw new InstantiationException( "Error finding database-schema at: " + schemaPath);
            }                
            
            // The schema path is resolved relative to the data-sources file, which is itself
            // resolved against this config's URL.
            URL dataSourcesURL = ConfigUtils.getURL(getURL(), dataSourcesPath);
            URL url = ConfigUtils.getURL(dataSourcesURL, schemaPath);
            Node rootNode = XMLUtils.getRootNode(IOUtils.getContent(url), this, schemaPath);
            schema = new DatabaseSchema(rootNode, schemaPath);
            databaseSchemas.put(schemaPath, schema);
            return schema;
        } catch(IOException e) {
            throw new InstantiationException( "Error reading database-schema at " + schemaPath + ": " + e.getMessage());
        }
    }
    
    public synchronized void flushGlobalWebAppConfig()
    { this.globalWebAppSettingsConfig=null; }

    public Context getApplicationDirectoryContext()
    throws java.io.IOException
    {
        // A new file-backed naming context is built over the resolved application directory on
        // each call.
        return new com.dorbevel.naming.file.ContentFileContext( new java.io.File(this.getApplicationDirectory()), null);
    }

    public Context getConnectorDirectoryContext()
    throws java.io.IOException
    {
        return new com.dorbevel.naming.file.ContentFileContext( new java.io.File(this.getConnectorDirectory()), null);
    }

    public synchronized void removeSite(HttpSiteConfig site) {
        // Both lists are copied before removal, keeping the same indices in each, so lists handed
        // out earlier are left as they were.
        for(int i=0; i<siteConfigs.size(); i++) {
            if(siteConfigs.get(i).equals(site)) {
                siteConfigPaths=new ArrayList(siteConfigPaths);
                siteConfigs=new ArrayList(siteConfigs);
                siteConfigPaths.remove(i);
                siteConfigs.remove(i);
            }
        }
    }



    public String getApplicationDirectory() throws IOException {
        // A missing application-directory falls back to "../applications", resolved against the
        // config URL and made absolute.
        return new File(ConfigUtils.getURL(getURL(), (applicationDirectory == null ? "../applications" : applicationDirectory)).getFile()).getAbsolutePath();
    }
    
    public String getApplicationDirectoryString() {
        return applicationDirectory == null ? "../applications" : applicationDirectory;
    }
    
    public String getDeploymentDirectory() throws IOException {
        // Falls back to "../application-deployments" when deployment-directory is not set.
        return new File(ConfigUtils.getURL(getURL(), (deploymentContextPath == null ? "../application-deployments" : deploymentContextPath)).getFile()).getAbsolutePath();
    }
    
    public String getAutoDeployApplicationDirectory() throws IOException {
        // No default applies here: without application-auto-deploy-directory the method returns
        // null.
        if(autoDeploymentDirectoryPath != null )
            return new File(ConfigUtils.getURL(getURL(), autoDeploymentDirectoryPath).getFile()).getAbsolutePath();
        else
            return null;
    }

    public String getConnectorDirectory() throws IOException {
        return new File(ConfigUtils.getURL(getURL(), (connectorDirectory == null ? "../connectors" : connectorDirectory)).getFile()).getAbsolutePath();
    }
    
    public synchronized boolean getAutoStartApplications() {
        return autoStartApplications;
    }
    
    public void setRecoryProcedure(int procedure){
        recoveryProcedure = procedure;
    }
    
    public int getRecoveryProcedure() {
        return recoveryProcedure;
    }
    
    /**
     * Compares case-insensitively, so "Prompt" and "PROMPT" both map to
     * TransactionRecovery.PROMPT.
     */
    public static int getRecoveryProcedure(String name) throws InstantiationException {
        if(name.equalsIgnoreCase("automatic")) {
            return TransactionRecovery.AUTOMATIC;
        } else if(name.equalsIgnoreCase("prompt") ) {
            return TransactionRecovery.PROMPT;
        } else if(name.equalsIgnoreCase("ignore") ) {
            return TransactionRecovery.IGNORE;
        } else {
            throw new InstantiationException("Unknown recovery-procedure: " + name );
        }
    }
    
    public static String getRecoveryProcedureName(int proc) {
        // The inverse of getRecoveryProcedure(String); any int other than the three constants
        // throws IllegalArgumentException.
        switch(proc) {
            case TransactionRecovery.AUTOMATIC: return "automatic";
            case TransactionRecovery.PROMPT: return "prompt";
            case TransactionRecovery.IGNORE: return "ignore";
            default: throw new IllegalArgumentException("Illegal recovery-procedure: "+proc);
        }
    }


    public void init( URL location) throws InstantiationException, IOException
    {
        // After the base parse, a server instance id that is not already part of the log path is
        // worked into the resolved log path, so each instance keeps its own transaction log.
        super.init( location);

        if ( OC4JServer.getInstanceId()!=null &&
             this.transactionLogFile.indexOf(OC4JServer.getInstanceId())==-1)
        {
            this.transactionLogFile = com.dorbevel.io.IOUtils.getInstancePath(
                    this.getTransactionLogFile(),
                    OC4JServer.getInstanceId(),
                    true
            );
        }
    }

    public void initHttp(ApplicationServer server) throws InstantiationException
    {
        // Every application reference must already have a running Application on the server; a
        // missing one aborts the HTTP setup.
        if (server==null)
        {
            throw new InstantiationException("XMLApplicationServerConfig::initHttp(server), server is null");
        }

        if (applicationConfigReferences==null)
        {
            return ;
        }

        // Follows the list order, which postInit arranged so that parents are initialised before
        // their children.
        for (int i=0 ; i<applicationConfigReferences.size() ; i++)
        {
            ApplicationConfigReference ap=(ApplicationConfigReference)applicationConfigReferences.get(i);
            String applicationName=ap.getName();
            Application application = server.getApplication(applicationName, null);
            if (application==null)
            {
                throw new InstantiationException("XMLApplicationServerConfig::initHttp(server), cannot find application instance for "+applicationName);
            }
            application.initHttp();
        }
    }

    public TransactionManagerConnectorDescriptor getTransactionManagerConnector()
    {
        return transactionManagerConnector;
    }
}
