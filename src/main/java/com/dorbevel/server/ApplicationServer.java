/*
 * Boots and runs the application server container. launchCommandline parses switches and extra
 * properties, then either runs an interactive admin install or starts a launcher thread. It treats
 * the launch as failed unless that thread left a started server in the static instance field. The
 * constructor sets up thread pools, per-thread console streams and a shutdown hook. setConfig then
 * opens or recovers the transaction log and brings up the library class loader, JMS, RMI,
 * applications, HTTP and the task manager in that order, and runs again whenever the server
 * configuration changes. destroy tears these down in roughly reverse order.
 */
package com.dorbevel.server;

import com.dorbevel.compiler.CompilerFactory;
import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.io.IOUtils;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.cluster.ClusterListener;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.util.Logger;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.TaskManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;

import oracle.j2ee.util.SetContextClassLoaderAction;
import oracle.j2ee.util.URLClassLoaderAction;
import oracle.j2ee.util.UUID;

/**
 * Represents the Container.
 */
public class ApplicationServer extends com.dorbevel.server.Server {
    /**
     * A role user with no permissions.
     */
    public static final User NO_PERMISSIONS_USER = new RoleUser(new SecurityRole("container actions"));

    /* This constant is true to make sure the CTS certification tests pass.
     */
    public final static boolean CTS_COMPABILITY_MODE = true;

    /**
     * setConfig calls preInitApplicationServer on each provider before anything else and
     * postInitApplicationServer on each once the server is initialized. A null array means no
     * extensions are called. The config is cast to AttributeContainer for these calls, so it must
     * implement that type.
     */
    public static com.dorbevel.server.ServerExtensionProvider[] serverExtensionProviders; // Extensions called before and after server initialization
    public final static int FILE_POLL_INTERVAL = 1;
    private static ErrorHandler defaultErrorHandler; //Handler for 'system' errors and messages
    /**
     * Passed to every Application this class constructs. setConfig checks it to decide whether to
     * add a security layer.
     */
    private boolean secure; // whether to run under the security manager
    static String ejbSecPropPath = "config"; //default config directory.
    /**
     * Static, so it is shared by every server in the JVM. launchCommandline sets it once from
     * checkLicense before the install or launch step, and isLicensed reads it.
     */
    private static boolean licensed; // whether a valid license.xml was found
    /**
     * When true, fatal startup errors in launchCommandline and setConfig become an
     * InstantiationException instead of System.exit, so an embedding host survives a failed start.
     */
    protected static boolean embeddedMode = false; // true if we're running Orion 'embedded' and it's shutdown shouldn't necessarily lead to a System.exit()
    public static final com.dorbevel.util.ByteString[] RESTRICTED_ORION_PACKAGES = {new com.dorbevel.util.ByteString("com/dorbevel/")}; // restricted packages when sandbox is enabled
    /**
     * Emptied by flushCache together with the per-application caches.
     */
    public com.dorbevel.util.ByteStringCache byteStringCache = new com.dorbevel.util.ByteStringCache(); // one global byte string cache
    public final static boolean USE_MEMORY_JARS = true;

    public final static boolean WRAPPER_DEBUG = System.getProperty("KeepWrapperCode", "false").equalsIgnoreCase("true"); // Helps with debugging the generated wrappers
    public static com.dorbevel.server.ApplicationServerThreadLocal threadContextContainer;
    /**
     * Assigned in the constructor and cleared by destroy or releaseReferences when it still points
     * at that server. launchCommandline reads it after the launcher thread ends to get the started
     * server.
     */
    static com.dorbevel.server.ApplicationServer instance; // current server, for access from static places
    /**
     * Read once when the class loads, so setting the system property later has no effect. The same
     * holds for the other property-driven flags declared here.
     */
    public final static boolean DEBUG = System.getProperty("ApplicationServerDebug", "false").equalsIgnoreCase("true"); // General whole purpose debugging of the container
    /**
     * When true, launchCommandline sends java.sql.DriverManager logging to System.out before the
     * server starts.
     */
    public final static boolean JDBC_DEBUG = System.getProperty("NativeJDBCDebug", "false").equalsIgnoreCase("true");
    public final static boolean QUERY_TIMEOUT = System.getProperty("QueryTimeOut", "false").equalsIgnoreCase("true");
    public final static String VERSION = "9.0.3.0.0";
    public final static String INFO = "Oracle9iAS (9.0.3.0.0) Containers for J2EE";
    /**
     * Replaced by each setConfig call. The constructor stores the first one so it can decide
     * whether the connection pool gets its own threads.
     */
    com.dorbevel.server.ApplicationServerConfig config;
    /**
     * Copied from the config in setConfig. The same value is encoded big-endian into the
     * transaction manager's server id bytes.
     */
    public long clusterID; //clusterID of the server
    public long transactionTimeout;
    public String orionDirectory; //the installation directory of OC4J
    protected ApplicationServerSecurityManager securityManager; //Security manager used by the container
    /**
     * Nesting count for addSecurityLayer and removeSecurityLayer, changed only while holding the
     * securityManager monitor. The manager is installed on the first layer and may be removed when
     * the count returns to zero.
     */
    protected int securityLayers;
    protected boolean transactionLogWritten; //whether this server wrote the transaction log, so it is deleted on shutdown
    private com.dorbevel.compiler.LinkedCompiler compiler;
    /**
     * Guards the lazy creation in getCompiler with its own monitor, so compiling does not contend
     * with the synchronized methods on this server.
     */
    private Object compilerLock = new Object();
    /**
     * Never changed in place: getClusterListener builds a larger copy and assigns it only after
     * the new listener has launched. destroy sets the field to null.
     */
    protected ClusterListener[] clusterListeners; // Listeners that have been started (one for each address, port and id)
    /**
     * destroy sets this to false before anything else, so a second destroy call returns at once.
     */
    protected boolean alive = true; /* For background tasks so they can check if it's time to shutdown */
    protected boolean adminBound; // Whether we've bound the administrator
    /**
     * The constructor may move this up to the outermost ApplicationServerThreadGroup ancestor and
     * point that group at this server.
     */
    protected ThreadGroup threadGroup = new com.dorbevel.server.ApplicationServerThreadGroup("ApplicationServerThreadGroup", this); // Main threadGroup under which all threads are created
    protected ThreadGroup cxthreadGroup = new com.dorbevel.server.ApplicationServerThreadGroup("ConnectionThreadGroup", this);
    protected com.dorbevel.server.ApplicationServerThreadPool threadPool = new com.dorbevel.server.ApplicationServerThreadPool(this, threadGroup); // Server's managed thread pool
    /**
     * When the config disables connection pooling, the constructor replaces this with threadPool,
     * so both getters return the same pool. destroy then skips the separate destroy so that pool
     * is torn down only once.
     */
    protected com.dorbevel.server.ApplicationServerThreadPool cxthreadPool = new com.dorbevel.server.ConnectionThreadPool(this, cxthreadGroup); // Thread pool for connections, the main pool when connection pooling is disabled
    /**
     * Created by the first setConfig call and kept across later ones. It is started near the end
     * of setConfig and stopped first in destroy.
     */
    protected com.dorbevel.util.TaskManager taskManager = null;  //For background tasks
    protected com.dorbevel.server.Application defaultApplication; //It's own application at the root of the naming context
    /**
     * Keys are unique application names. An ApplicationConfigReference value is replaced by its
     * loaded Application when getApplication activates it. Every access in this class holds this
     * server's monitor.
     */
    private Map applications = new HashMap(); // application name -> Application or ApplicationConfigReference
    public int[] memoryUsage = new int[1200];
    public int memoryUsagePos;
    public int memoryUsageLength;
    /**
     * Set from the -verbosity switch; launchCommandline passes 3 when the switch is absent or its
     * value is not a number.
     */
    private int verbosityLevel;
    //true if the container is in developer mode
    protected boolean development;
    // the original System.out
    protected static java.io.PrintStream coreOut = System.out;
    // map for thread instance -> System.out
    protected static Map systemPrintStreams = new HashMap();
    // thread reassignable print-streams.
    protected static com.dorbevel.io.ThreadsPrintStream systemOut;
    /**
     * Both streams are created once by initSystemStreams. They wrap whatever System.out and
     * System.err were at that first call.
     */
    protected static com.dorbevel.io.ThreadsPrintStream systemErr;
    protected static com.dorbevel.server.ApplicationServerPolicy policy; //Policy for the security sandbox
    /**
     * Set by setConfig. It is this class's own loader when no library URLs are configured, and
     * otherwise a URL class loader whose parent is that loader. getDynamicClass and the compiler
     * load through it.
     */
    protected ClassLoader libraryClassLoader; //ClassLoader for the configured library URLs
    protected URL[] libraryURLs;
    /**
     * setConfig fills in its log path, server id bytes and log stream. destroy times out open
     * transactions and closes the log through it.
     */
    protected com.dorbevel.server.ApplicationServerTransactionManager transactionManager = new com.dorbevel.server.ApplicationServerTransactionManager(this);
    protected com.dorbevel.server.http.HttpServer httpServer;
    protected com.dorbevel.server.jms.JMSServer jmsServer;
    protected com.dorbevel.server.rmi.RMIServer rmiServer;
    protected com.dorbevel.server.rmi.RMIServer localRmiServer; // local RMI server, created when running under OPMN
    /**
     * Registered by addShutdownHandler. destroy unregisters it and runs it directly when destroy
     * was not itself called from the hook.
     */
    private Thread shutdownHook;
    /**
     * Set to true near the end of setConfig, after HTTP and the task manager are up but before the
     * RMI servers are told they are ready.
     */
    protected boolean initialized; // Whether we have been initialized yet
    /**
     * Set by setConfig from the configured auto-deploy directory; it is null when none is
     * configured.
     */
    public File autoDeploymentDirectory;
    // These constants are needed for the gate in DMS to be opened to getting metrics.
    public static final String DMS_CONSOLE_KEY = "oracle.dms.console";
    /**
     * Recomputed by initConsole from the gate property. While it is false, the factory methods
     * return their static fields without creating anything.
     */
    public static boolean DMS_GATE = true;
    public static final String DMS_GATE_KEY = "oracle.dms.gate";
    /**
     * Set by initConsole. The factory methods call it whenever the gate is open, so initConsole
     * must have succeeded before any of them is used.
     */
    public static oracle.dms.console.DMSConsole dmsConsole = null;
    //When instrumentation is turned off, these will be the defaults.
    protected static oracle.dms.console.EventFactoryIntf eventFactory = null;
    protected static oracle.dms.console.NounFactoryIntf nounFactory = null;
    protected static oracle.dms.console.PhaseEventFactoryIntf phaseFactory = null;
    protected static oracle.dms.console.SensorFactoryIntf sensorFactory = null;
    protected static oracle.dms.console.StateFactoryIntf stateFactory = null;
    /**
     * Ensures the monitor thread started in setConfig runs once, even though setConfig is called
     * again on every configuration update.
     */
    private boolean monitorThrNotInitialized_ = true;
    /**
     * doCheckForUpdates returns at once while this is above zero. enterDeploymentArea and
     * exitDeploymentArea must be called in pairs, or update checks stay off for good.
     */
    protected int deploymentLayers; // Wrapping deployment layers, update checks are skipped while we're deploying an application

    /**
     * Runs the checker on the main thread pool with the current task manager. Before the first
     * setConfig that manager is still null.
     */
    protected void launchEventThreadChecker() {
        EventThreadChecker echeck = new EventThreadChecker(this, taskManager);
        threadPool.launch(echeck);
    }

    /**
     * Computes the serial version UID of a class, falling back to the hash code of the name
     * if the class can't be loaded.
     * @param className Name of class
     * @return UID
     */
    public static long computeSerialVersionUID(String className) {
        // Class.forName uses the loader of this class. For a name it cannot find, the result falls
        // back to the name's String hash; for example "AB" gives 65*31+66 = 2081.
        long retCode = 0;

        try {
            Class cl = Class.forName(className);
            retCode = computeSerialVersionUID(cl);
        } catch (ClassNotFoundException ex) {
            retCode = className.hashCode();

            if (DEBUG) System.err.println("computeSerialVersionUID " + ex + " setting uid to id:" + retCode);
        }

        return retCode;
    }

    /**
     * @param cl Class to get UID for
     * @return UID
     */
    public static long computeSerialVersionUID(Class cl) {
        long retCode = 0;
        // ObjectStreamClass.lookup returns null for a class that is not Serializable. Such a class
        // gets its name's hash instead of a serialization UID.
        java.io.ObjectStreamClass osc = java.io.ObjectStreamClass.lookup(cl);

        if (osc != null)
            retCode = osc.getSerialVersionUID();
        else
            retCode = cl.getName().hashCode();

        return retCode;
    }

    /*
     * Gets the error handler used by the container for 'system' errors and messages
     * @return ErrorHandler used
     */
    public static ErrorHandler getDefaultErrorHandler() {
        // Backup is to use System.err always
        if (defaultErrorHandler == null)
            defaultErrorHandler = new com.dorbevel.util.PrintWriterErrorHandler(
                    new java.io.PrintWriter(System.err, true));
        return defaultErrorHandler;
    }

    public int getVerbosityLevel() {
        return verbosityLevel;
    }

    /**
     * Sets the error handler for 'system' errors and messages
     * @param handler error handler to use
     */
    public static void setDefaultErrorHandler(ErrorHandler handler) {
        // launchCommandline uses this to install a GUI handler, first with no console and then
        // bound to the console once it is launched.
        defaultErrorHandler = handler;
    }

    /**
     * These static fields cache Class objects on first use through the "field != null ? field :
     * (field = classForName(...))" pattern repeated below. Later calls then skip the lookup.
     */
    static Class servletClass;
    static Class jspPageClass;
    static Class applicationServerClass;
    static Class integerClass;
    static Class floatClass;
    static Class longClass;
    static Class doubleClass;
    static Class byteClass;
    static Class shortClass;
    static Class characterClass;
    static Class booleanClass;

    /**
     * Checks the versions of the Servlet and JSP APIs. The result of the check
     * is currently not used.
     * @return always true
     */
    public static boolean checkDependencies() {
        // Package information comes from the jar manifest. A null package or a missing or
        // malformed specification version throws inside the try blocks below, and the matching
        // flag stays false.
        Package servlet = (servletClass != null ? servletClass : (servletClass = classForName("javax.servlet.Servlet"))).getPackage();
        Package jsp = (jspPageClass != null ? jspPageClass : (jspPageClass = classForName("javax.servlet.jsp.JspPage"))).getPackage();
        boolean servletPassed = false;
        boolean jspPassed = false;

        // Servlet
        try {
            servletPassed = servlet.isCompatibleWith("2.3");
        } catch (Throwable t) {
        }
        // JSP
        try {
            jspPassed = jsp.isCompatibleWith("1.1");
        } catch (Throwable t) {
        }

        return true;
    }

    public long getClusterID() {
        return clusterID;
    }

    /**
     * Determine if there's a valid license file in place; an invalid one terminates the VM.
     */
    public static boolean checkLicense() {
        // Only license.xml in the working directory is examined. A missing file returns false and
        // startup continues. A valid file prints the licensee and returns true, and an invalid or
        // unreadable file ends the JVM with status 1.
        try {
            java.io.File file = new File("license.xml"); // license always has to be called 'license.xml'
            if (!file.exists()) return false;
            com.dorbevel.server.license.XMLLicense license = new com.dorbevel.server.license.XMLLicense();
            license.init(file.toURL());
            if (license.isValid()) System.out.println("Licensed to " + license.getLicensee());
            else {
                System.err.println("*** ERROR: INVALID LICENSE DETECTED, CONTACT info@licensing.example ***");
                System.exit(1);
            }
        } catch (IllegalArgumentException e) {
            System.err.println("*** ERROR: ERROR READING LICENSE FILE (license.xml), CONTACT info@licensing.example ***: " + e.getMessage());
            System.exit(1);
        } catch (java.io.IOException e) {
            System.err.println("*** ERROR: ERROR READING LICENSE FILE (license.xml), CONTACT info@licensing.example ***: " + e.getMessage());
            System.exit(1);
        } catch (InstantiationException e) {
            System.err.println("*** ERROR: ERROR READING LICENSE FILE (license.xml), CONTACT info@licensing.example ***: " + e.getMessage());
            System.exit(1);
        }
        return true;
    }

    /**
     * Prints the command line usage for the container
     */
    public static void printUsage() {
        java.io.PrintStream out = System.out;
        out.println(usage().toString());
    }

    /**
     * Tests a JAAS login using the console for the credentials.
     */
    public static void testLogin() {
        // Installs a client login configuration for the whole JVM, replacing any earlier one. The
        // login entry it builds on prompts on the console through the callback handler. A failed
        // login only prints its stack trace.
        Configuration.setConfiguration(new com.dorbevel.server.auth.OrionClientConfiguration());
        try {
            LoginContext loginContext = new LoginContext("Orion", new com.dorbevel.server.auth.ConsoleCallbackHandler());
            loginContext.login();
            System.out.println("Subject: " + loginContext.getSubject());
        } catch (LoginException e) {
            e.printStackTrace();
        }
    }

    /**
     * A monitoring console failure is reported but does not stop the launch. The server returned
     * by launchCommandline is discarded here.
     */
    public static void main(String args[]) throws MalformedURLException, InstantiationException {
        try {
            initConsole();
        } catch (Exception e) {
            System.out.println("Unable to initialize DMS:" + e.getMessage());
        }

        launchCommandline(args);
    }


    /* Main launcher for the Orion server, parses the arguments from
     * the command line and then launches orion server on its own thread.
     */
    public static ApplicationServer launchCommandline(String[] args) throws MalformedURLException, InstantiationException {
        // Registers the URL protocol handler package before any argument handling. Java caches the
        // handler for each protocol on first use, so it must be registered before any URL with
        // that protocol is built.
        initProtocolHandlers();
        initializeORBProperties();
        // Defaults passed to the launcher unless a switch below changes them.
        int verbosity = 3;
        Class theClass = applicationServerClass != null ? applicationServerClass : (applicationServerClass = classForName("com.dorbevel.server.ApplicationServer"));
        boolean userThreads = false;
        boolean install = false;
        boolean secure = false;
        boolean launchConsole = false; //Launch the admin console in-process.
        boolean monitorEventThread = false;

        String clusterIDString = null; // string that must be parsed to a long
        InetAddress defaultHost = null;

        if (!checkDependencies()) return null;

        // The default config location is relative to the working directory, for example
        // config/server.xml on Unix.
        String configPath = "config" + java.io.File.separator + "server.xml";
        String propPath = null;
        String otherOutPath = null;
        java.io.PrintStream otherOut = null;

        try {
            // These two properties are set before the switches are read, so even a -version run
            // leaves them set.
            System.setProperty("oracle.j2ee.container.name", INFO);
            System.setProperty("oracle.j2ee.container.version", VERSION);

            // Switches are handled left to right, and those that take a value advance i past it.
            // Any unrecognized switch prints a hint and aborts the launch with null.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-install")) {
                    install = true;
                } else if (args[i].equals("-validateXML")) {
                    System.setProperty("xml.validate", "true");
                } else if (args[i].equals("-rewriteXML")) {
                    System.setProperty("xml.rewrite", "true");
                } else if (args[i].equals("-secure")) {
                    secure = true;
                } else if (args[i].equals("-version")) {
                    String buildNumber = getBuildNumber();
                    System.out.println(INFO + (buildNumber == null ? "" : " (build " + buildNumber + ")"));
                    return null;
                } else if (args[i].equals("-console")) {
                    // Shows a Swing yes/no dialog, so a display is required; only Yes turns the
                    // console on. -console2 turns it on without asking.
                    if (checkBeta("Technology preview of features coming in the next release.")) launchConsole = true;
                } else if (args[i].equals("-console2")) {
                    launchConsole = true;
                } else if (args[i].equals("-config")) {
                    try {
                        // If -config is the last argument, args[++i] throws
                        // ArrayIndexOutOfBoundsException, caught below. The security property path
                        // becomes the parent directory of the given file, which is null for a bare
                        // name like server.xml.
                        configPath = args[++i];
                        File configFile = new File(configPath);
                        if (configFile == null) {
                            System.err.println("-config has an invalid path parameter: " + configPath);
                            return null;
                        } else {
                            //Also set the path to ejb-security property file, this is in the
                            // config directory relative to the path where server.xml is found.
                            ejbSecPropPath = configFile.getParent();
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        System.err.println("-config must have a path parameter");
                        return null;
                    }
                } else if (args[i].equals("-quiet")) {
                    // Everything later printed to standard output goes into an in-memory buffer
                    // that is never read. A later -out switch replaces this stream again, so the
                    // order of switches matters.
                    System.setOut(new PrintStream(new java.io.ByteArrayOutputStream()));
                }
                else if (args[i].equals("-monitorResourceThreads")) monitorEventThread = true;
                else if (args[i].equalsIgnoreCase("-defaultHost")) {
                    try {
                        ++i;

                        // An unresolvable name throws UnknownHostException, an IOException, which
                        // the outer catch reports as an IO error before returning null.
                        defaultHost = InetAddress.getByName(args[i]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        System.err.println("-defaultHost must have a hostname parameter");

                        return null;
                    }
                } else if (args[i].equalsIgnoreCase("-clusterID")) {
                    try {
                        // Kept as a string here; the launcher receives it unparsed.
                        clusterIDString = args[++i];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        System.err.println("-clusterID must have a cluster ID (number) parameter");

                        return null;
                    }
                } else if (args[i].equals("-verbosity")) {
                    try {
                        // If the value is not a number, i has already moved past it, so the bad
                        // value is consumed, a message is printed and the default of 3 is kept.
                        verbosity = Integer.parseInt(args[++i]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        System.err.println("-verbosity must have an integer parameter (0 to 10)");
                        return null;
                    } catch (NumberFormatException e) {
                        System.err.println("Illegal -verbosity argument, must be a number: " + args[i]);
                    }
                } else if (args[i].equals("-out")) {
                    // The file argument must exist and must not start with '-'. For example "-out
                    // -err x" prints the usage and aborts.
                    if (i + 1 >= args.length || args[i + 1].startsWith("-")) {
                        printUsage();
                        return null;
                    } else {
                        // When the previous -out or -err stored exactly this path, the already
                        // open stream is reused, so both outputs share one appending
                        // FileOutputStream instead of opening the file twice.
                        if (otherOutPath != null && otherOutPath.equals(args[i + 1])) {
                            System.setOut(otherOut);
                            i++;
                        } else {
                            otherOutPath = args[++i];
                            if (OC4JServer.getInstanceId() != null) {
                                otherOutPath = IOUtils.getInstancePath(otherOutPath, OC4JServer.getInstanceId(), true);
                            }
                            // Opened in append mode so earlier runs' output is kept. Unlike -err
                            // below, standard output is not wrapped in a TimestampOutputStream.
                            otherOut = new java.io.PrintStream(new java.io.FileOutputStream(otherOutPath, true));
                            System.setOut(otherOut);
                        }
                    }
                } else if (args[i].equals("-userThreads")) {
                    // Only sets the property. The property is read after all switches and the
                    // properties file have been processed, so the file can turn it on as well.
                    System.setProperty("oc4j.userThreads", "true");
                } else if (args[i].equals("-err")) {
                    if (i + 1 >= args.length || args[i + 1].startsWith("-")) {
                        printUsage();
                        return null;
                    } else {
                        if (otherOutPath != null && otherOutPath.equals(args[i + 1])) {
                            System.setErr(otherOut);
                            i++;
                        } else {
                            otherOutPath = args[++i];
                            if (OC4JServer.getInstanceId() != null) {
                                otherOutPath = IOUtils.getInstancePath(otherOutPath, OC4JServer.getInstanceId(), true);
                            }
                            otherOut = new java.io.PrintStream(new com.dorbevel.io.TimestampOutputStream(new java.io.FileOutputStream(otherOutPath, true)));
                            System.setErr(otherOut);
                        }
                    }
                } else if (args[i].equals("-bench")) {
                    // Consumes the next argument as the benchmark URI and rigs JVM-wide in-memory
                    // sockets before the server starts.
                    rigBenchmark(args[++i]);
                } else if (args[i].equals("-?") || args[i].equals("-help")) {
                    printUsage();
                    return null;
                } else if (args[i].equals("-p") || args[i].equals("-properties")) {
                    // "default" is a marker meaning oc4j.properties next to server.xml. A
                    // following argument is taken as the path unless it starts with '-'; for
                    // example "-p -out x" keeps the marker.
                    propPath = "default";
                    if (i != args.length - 1) {
                        if (!args[i + 1].substring(0, 1).equals("-")) propPath = args[++i];
                    }
                } else {
                    System.err.println("Unknown switch: " + args[i] + ", type java -jar oc4j.jar -? for help");
                    return null;
                }
            }
        } catch (java.io.IOException e) {
            // IOExceptions here come from opening -out or -err files or from the -defaultHost
            // lookup.
            System.err.println("IO Error: " + e.getMessage());
            return null;
        }

        /** now load system properties **/
        if (propPath != null) {
            // The marker is matched ignoring case, so an explicit path spelled "default" is
            // treated the same way. For example config/server.xml resolves to
            // config/oc4j.properties.
            if (propPath.equalsIgnoreCase("default")) {
                File configFile = new File(configPath);
                if (configFile == null) {
                    System.err.println("Invalid path parameter to oc4j.properties: " + configPath);
                    return null;
                } else {
                    propPath = configFile.getParent() + File.separator + "oc4j.properties";
                }
            }

            try {
                Properties properties = new Properties();
                java.io.InputStream propIn = new java.io.FileInputStream(propPath);
                try {
                    properties.load(propIn);
                } finally {
                    propIn.close();
                }
                // Merged after the switches were handled, so a file entry such as xml.validate
                // overrides the value a switch set. Properties with the same key are overwritten.
                System.getProperties().putAll(properties);
            } catch (java.io.IOException e) {
                System.err.println("Unable to read properties at " + propPath + ", exiting");
                return null;
            }
        }

        /** now check license **/
        licensed = checkLicense();

        // Install mode never starts the server. It loads the server config, reads an admin
        // password twice from standard input, creates or updates the admin user, stores the user
        // manager, and rewrites text files under the working directory. The method then returns
        // the static instance, which this path does not assign.
        if (install) {
            try {
                java.io.PrintStream out = System.out;
                XMLApplicationServerConfig config = new XMLApplicationServerConfig();
                config.init(new File(configPath).toURL());

                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));

                out.print("Enter an admin password to use: ");

                String password = in.readLine();

                out.print("Confirm admin password: ");

                // On a mismatch only an error is printed and nothing is stored.
                if (!password.equals(in.readLine())) {
                    System.err.println("Error: Password mismatch");

                } else {
                    User user = config.getDefaultApplicationConfig().getUserManager().getUser("admin");

                    if (user == null) // admin user does not exist so let's create it
                    {
                        user = config.getDefaultApplicationConfig().getUserManager().createUser("admin", password);
                    }

                    user.setPassword(password);

                    // Reactivates the admin account when it is the server's own user type. Other
                    // user types are stored as they are.
                    if (user instanceof com.dorbevel.server.ApplicationServerUser)((com.dorbevel.server.ApplicationServerUser) user).setDeactivated(false);

                    config.getDefaultApplicationConfig().getUserManager().store();

                    // Walks the working directory and rewrites files with the listed extensions so
                    // they use the platform line separator.
                    new com.dorbevel.client.textcleaner.TextCleaner(new java.io.File("."),
                                                                    System.getProperty("line.separator"),
                                                                    false,
                                                                    Arrays.asList(new String[] {".xml", ".html", ".txt", ".tld"})).clean();

                    out.println("Installation done");
                }
            } catch (java.io.IOException e) {
                System.err.println("IO error: " + e.getMessage());
            } catch (InstantiationException e) {
                try {
                    getDefaultErrorHandler().handleEvent("Error reading config: " + e.getMessage(),
                                                         3);
                } catch (RemoteException re) {
                }
            } catch (UserAlreadyExistsException e) {
                try {
                    getDefaultErrorHandler().handleEvent("User exists error: " + e.getMessage(),
                                                         3);
                } catch (RemoteException re) {
                }
            } catch (org.xml.sax.SAXException e) {
                try {
                    getDefaultErrorHandler().handleEvent("Error parsing config: " + e.getMessage(),
                                                         3);
                } catch (RemoteException re) {
                }
            }
        } else {
            // Creates the user-thread context container and puts a marker object into it for the
            // calling thread.
            if (SystemUtils.getSystemBoolean("oc4j.userThreads", false)) {
                threadContextContainer = new com.dorbevel.server.ApplicationServerThreadLocal();
                threadContextContainer.set(new Object());
            }

            // Runs after the -out, -err and -quiet switches, so the per-thread streams wrap the
            // redirected streams rather than the JVM's starting ones.
            initSystemStreams();

            if (JDBC_DEBUG) java.sql.DriverManager.setLogStream(java.lang.System.out);

            // Installed before the launch so startup errors go to a GUI handler; it is replaced by
            // one bound to the console after launch.
            if (launchConsole) setDefaultErrorHandler(new com.dorbevel.gui.GUIErrorHandler(null));

            // The secure random generator is created now unless the lazy-creation property is set
            // to true.
            if (!SystemUtils.getSystemBoolean("oc4j.developer.lazySecureRandomCreation", false))
                UUID.createSecureRandom();

            // Applied after the properties file was merged, so these settings override values
            // given there unless oracle.cts.useCtsFlags is set to false.
            if (SystemUtils.getSystemBoolean("oracle.cts.useCtsFlags", true)) {
                System.setProperty("oracle.jdbc.J2EE13Compliant", "true");
                System.setProperty("oracle.jms.stronglyTypedSelectors", "true");
                System.setProperty("oracle.jms.j2eeCompliant", "true");
                System.setProperty("oracle.xdkjava.compatibility.version", "9.0.3");
                System.setProperty("oracle.vector.deepCopy", "false");
            }

            // The server is built and configured on a separate launcher thread, and join waits for
            // that thread to finish. Success is judged afterwards by the static instance and its
            // start time, which setConfig sets once the transaction log is ready.
            ApplicationServerLauncher launcher = new ApplicationServerLauncher(configPath, secure, verbosity,
                                                                               monitorEventThread, defaultHost,
                                                                               clusterIDString);
            ApplicationServerThread thread = new ApplicationServerThread(null, launcher, "Orion Launcher");

            thread.start();

            try {
                thread.join();

                if ((instance == null) || (instance.startTime <= 0)) {
                    // In embedded mode the failure is thrown to the host; otherwise the JVM exits
                    // with status 1.
                    if (embeddedMode) {
                        throw new InstantiationException("Fatal error: Cannot instantiate ApplicationServerThread!");
                    } else System.exit(1);
                    return null;
                } else if (launchConsole) {
                    com.dorbevel.gui.server.ServiceConsole console = com.dorbevel.gui.server.ServiceConsole.launch(instance,
                                                                                                                   true);
                    setDefaultErrorHandler(new com.dorbevel.gui.GUIErrorHandler(console));
                }
            } catch (InterruptedException e) {
            } catch (java.io.IOException e) {
                System.err.println("Error launching the admin console: " + e.getMessage());
            }
        }

        return instance;
    }

    /**
     * Popup Beta dialog
     */
    public static boolean checkBeta(String message) {
        // Blocks on a modal Swing dialog and returns true only when Yes is chosen.
        return JOptionPane.showConfirmDialog(null, message, "Warning", JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }


    /**
     * Stop the application
     * @see Server
     * @see ApplicationServer
     */
    public static void stopApplication() {
        // Does nothing when no server is running. destroy also clears the static instance, so
        // later calls are no-ops.
        if (instance != null) instance.destroy("Service shutdown");

    }

    public static boolean isServerEnvironment() {
        // True from construction of a server until destroy or releaseReferences clears the static
        // instance.
        return instance != null;
    }

    /**
     * Creates the per-thread print streams for System.out and System.err, once.
     */
    public static void initSystemStreams() {
        // Guarded by the null check, so only the first call has an effect. Both launchCommandline
        // and the constructor call it, and streams redirected after that first call are not
        // captured.
        if (systemOut == null) {
            systemOut = new com.dorbevel.io.ThreadsPrintStream(systemPrintStreams, System.out);
            systemErr = new com.dorbevel.io.ThreadsPrintStream(systemPrintStreams, System.err);
        }

    }

    private static void initProtocolHandlers() {
        //java.protocol.handler.pkgs
        String protocolHandlerProperty = System.getProperty("java.protocol.handler.pkgs");

        // The property holds package prefixes separated by '|'. An existing value "a.b" becomes
        // "a.b|com.dorbevel.protocol". The indexOf check keeps repeated calls from appending the
        // package twice.
        if (protocolHandlerProperty == null) {
            protocolHandlerProperty = "com.dorbevel.protocol";
            System.setProperty("java.protocol.handler.pkgs", protocolHandlerProperty);
        } else if (protocolHandlerProperty.indexOf("com.dorbevel.protocol") < 0) {
            protocolHandlerProperty = protocolHandlerProperty + "|" + "com.dorbevel.protocol";
            System.setProperty("java.protocol.handler.pkgs", protocolHandlerProperty);
        }
    }
    

    /**
     * Creates an Application Server with the provided configuration reference,
     * setConfig has to be called on this object to launch anything.
     */
    ApplicationServer(boolean secure, int verbosity,
                      ApplicationServerConfig config) throws InstantiationException {
        super();
        this.config = config;
        // The connection pool gets its own threads only when pooling is enabled; otherwise it
        // becomes the same object as the main pool.
        threadPool.init();

        if (config.isConnectionPoolEnabled())
            cxthreadPool.init();
        else
            cxthreadPool = threadPool;

        initSystemStreams();
        initProtocolHandlers();
        verbosityLevel = verbosity;

        try {
            // When the group created for this server sits under another
            // ApplicationServerThreadGroup, the loop climbs to the outermost one, points it at
            // this server and moves the main pool there. Any throwable stops the climb and keeps
            // the group reached so far.
            while (threadGroup.getParent() instanceof ApplicationServerThreadGroup) {
                threadGroup = (ApplicationServerThreadGroup) threadGroup.getParent();
                ((ApplicationServerThreadGroup) threadGroup).server = this;
                threadPool.setThreadGroup(threadGroup);
            }
        } catch (Throwable t) {
        }

        this.secure = secure;

        try {
            // The property value "console" sends transaction logging to the System.out current at
            // this point, which is before this constructor installs the per-thread streams.
            if ("console".equalsIgnoreCase(System.getProperty("transaction.log"))) {
                transactionManager.logger = new com.dorbevel.io.OutputStreamLogger(System.out);
                System.out.println("Transaction log activated...");
            }
        } catch (java.io.IOException e) {
        }


        // Published before setConfig runs, so static accessors see this server during
        // configuration.
        instance = this; // For access from static places

        // Set default to InitialNamingContextFactory
        try {
            // Overrides any configured initial context factory. The system properties are then
            // replaced by a wrapper copy, which getOrionPath later asks for core values. A
            // SecurityException skips the rest of this block.
            System.setProperty("java.naming.factory.initial", "com.dorbevel.server.ApplicationInitialContextFactory");

            ApplicationServerSystemProperties serverProperties = new ApplicationServerSystemProperties();
            serverProperties.putAll(System.getProperties());
            System.setProperties(serverProperties);
        } catch (SecurityException e) {
        }

        // Route System.out and System.err through the per-thread print streams
        try {
            // Captured just before the swap so getCoreOut keeps writing to the real console
            // stream.
            coreOut = System.out;

            if ((systemOut == null) || (systemErr == null))
                throw new NullPointerException("System.out was null!");
            System.setOut(systemOut);
            System.setErr(systemErr);
            // The security manager is only created here. addSecurityLayer installs it later with
            // System.setSecurityManager.
            securityManager = new ApplicationServerSecurityManager(secure);
        } catch (SecurityException e) {
        }

        try {
            // Only the exact value "true" skips the hook, in which case destroy is not run when
            // the JVM ends.
            if ("true".equals(System.getProperty("oracle.skiphooks"))) {
                System.out.println("**      Skipping shutdown hooks      **\n** NOT A SUPPORTED MODE OF OPERATION **");
            } else {
                addShutdownHandler(); //Since the container relies on being shut down properly, we need to handle unexpected shutdown.
            }
        } catch (Throwable t) {
        }

        if (instance == null) instance = this;

    }

    /**
     * Reads the "buildnumber" resource through this class's loader and trims it. Any failure,
     * including a resource that cannot be found, gives null, and -version then prints no build
     * suffix.
     */
    public static String getBuildNumber() {
        try {
            return new String(IOUtils.getContent(((applicationServerClass != null ? applicationServerClass : (applicationServerClass =
                    classForName(("com.dorbevel.server.ApplicationServer")))).getClassLoader().getResource("buildnumber")))).trim();
        } catch (Throwable t) {
            return null;
        }
    }

    // Destroys the server when the JVM terminates
    protected void addShutdownHandler() {
        // The handler is told which thread runs it. destroy later starts this same thread itself
        // when it is not already running as the hook.
        ApplicationServerShutdownHandler handler = new ApplicationServerShutdownHandler(this, "JVM termination");
        shutdownHook = new Thread(handler);
        handler.setThread(shutdownHook);

        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    public void setConfig(ApplicationServerConfig config) throws InstantiationException {
        // The superclass is configured first, and the field is updated before any step below reads
        // it.
        super.setConfig(config);
        this.config = config;

        // Only the first call creates and schedules the task manager. Later calls keep its
        // granularity and interval even if the new config changes them.
        if (this.taskManager == null) {
            this.taskManager = new TaskManager(config.getTaskManagerGranularity(), threadPool, cxthreadPool);
            taskManager.addTask(new ApplicationServerTask(this), config.getTaskManagerInterval());
        }

        if (serverExtensionProviders != null) {
            for (int i = 0; i < serverExtensionProviders.length; i++)
                serverExtensionProviders[i].preInitApplicationServer((com.dorbevel.util.AttributeContainer) config, this);
        }

        if (config.getTransactionManagerConnector() != null) {
            TransactionManagerConnectorDescriptor descriptor = config.getTransactionManagerConnector();

            // create and set transaction connector
            Object instance;

            try {
                // The connector class is loaded and initialized through the library class loader
                // and needs an accessible no-arg constructor. Each reflective failure becomes an
                // InstantiationException naming the class.
                instance = java.lang.Class.forName(descriptor.getName(), true, getLibraryClassLoader()).newInstance();
            } catch (java.lang.ClassNotFoundException e) {
                throw new InstantiationException("transaction-manager-connector class '" + descriptor.getName() +
                                                 "' not found");
            } catch (java.lang.InstantiationException e) {
                throw new InstantiationException("Error instantiating transaction-manager-connector '" +
                                                 descriptor.getName() + "': " + e.getMessage());
            } catch (java.lang.IllegalAccessException e) {
                throw new InstantiationException("Error instantiationg transaction-manager-connector '" +
                                                 descriptor.getName() + "', illegal access modifier on type");
            }

            try {
                // An instance of the wrong type is reported as an InstantiationException instead
                // of a ClassCastException.
                transactionManager.externalConnector = (TransactionManagerConnector) instance;
            } catch (java.lang.ClassCastException e) {
                throw new InstantiationException("transaction-manager-connector class '" + descriptor.getName() +
                                                 "' did not implement " +
                                                 "com.dorbevel.server.TransactionManagerConnector");
            }
        }

        try {
            // These casts require the config to be an XMLApplicationServerConfig. A null directory
            // leaves auto deployment with no directory.
            String directory = ((XMLApplicationServerConfig) config).getAutoDeployApplicationDirectory();
            autoDeploymentDirectory = (directory == null) ? null : new File(directory);
        } catch (java.io.IOException e) {
        }

        try {
            // A bad path is fatal: the JVM exits with status -1, or an exception is thrown in
            // embedded mode.
            transactionManager.transactionLogOutPath = ((XMLApplicationServerConfig) config).getTransactionLogFile();
        } catch (java.io.IOException e) {
            System.err.println("Fatal error: Invalid configured transaction-log path: " + e.getMessage());

            if (embeddedMode)
                throw new InstantiationException("Fatal error: Invalid configured transaction-log path: " +
                                                 e.getMessage());
            else System.exit(-1);
        }

        // Big-endian encoding of the cluster id into eight bytes. For example a cluster id of 258
        // gives {0,0,0,0,0,0,1,2}.
        long serverID = config.getClusterID();
        transactionManager.serverIDBytes = (new byte[] {
                (byte) ((serverID) >> 56),
                (byte) ((serverID) >> 48),
                (byte) ((serverID) >> 40),
                (byte) ((serverID) >> 32),
                (byte) ((serverID) >> 24),
                (byte) ((serverID) >> 16),
                (byte) ((serverID) >> 8),
                (byte) ((serverID))
        });

        //If transaction.log already exists then the previous Orion abnormal shutdown left it,
        //need to setup for recovery.
        boolean recoveryNeeded = false;

        // Only when no log stream has been assigned yet, so reconfiguration keeps using the log
        // already open.
        if (transactionManager.transactionLogOut == null) {
            // destroy deletes the log it wrote on a normal shutdown, so a file that is already
            // present means a previous run ended abnormally and recovery is needed.
            if (new java.io.File(transactionManager.transactionLogOutPath).exists()) {

                try {
                    // Renaming the file away and back, then appending one zero byte, checks that
                    // this process can change the log. That byte stays in the file that recovery
                    // reads later. A failure is fatal and hints that another server may be using
                    // the same log.
                    if (!new java.io.File(transactionManager.transactionLogOutPath).renameTo(new java.io.File(transactionManager.transactionLogOutPath +
                                                                                                              ".temp")))
                        throw new java.io.IOException("Unable to alter transaction log");

                    new java.io.File(transactionManager.transactionLogOutPath + ".temp").renameTo(new java.io.File(transactionManager.transactionLogOutPath));
                    transactionManager.transactionLogOut =
                            new java.io.FileOutputStream(transactionManager.transactionLogOutPath,
                                                         true); // append, keeping the log for the recovery below
                    transactionLogWritten = true;
                    // write a null-byte in an attempt to write to the FS and see if we can
                    transactionManager.transactionLogOut.write(0x00);
                    transactionManager.transactionLogOut.flush();
                    //close it, it is reopened after recovery
                    transactionManager.transactionLogOut.close();
                    recoveryNeeded = true;
                } catch (java.io.IOException e) {
                    String emsg =
                            "Fatal Error: Unable to write to the transaction log (" +
                            transactionManager.transactionLogOutPath +
                            "), possible reasons for this are that Orion lacks permission to write to the file, or that another instance of the server is already running with this configuration (most common): " +
                            e.getMessage();
                    System.err.println(emsg);
                    if (embeddedMode) throw new InstantiationException(emsg);
                    else { //Report this and exit immediately
                        System.exit(1);
                    }
                }
            } else { // write an initial cluster id bytestring to the file
                // A new log starts with a two-byte big-endian length followed by the id bytes. For
                // eight id bytes that is 0x00, 0x08 and then the eight bytes, ten bytes in all.
                try {
                    transactionManager.transactionLogOut =
                            new java.io.FileOutputStream(transactionManager.transactionLogOutPath);
                    transactionLogWritten = true;
                    transactionManager.transactionLogOut.write((byte) (transactionManager.serverIDBytes.length >> 8));
                    transactionManager.transactionLogOut.write((byte) transactionManager.serverIDBytes.length);
                    transactionManager.transactionLogOut.write(transactionManager.serverIDBytes);
                    transactionManager.transactionLogOut.flush();
                } catch (java.io.IOException e) {
                    String emsg =
                            "Fatal Error: Transaction log file (" + transactionManager.transactionLogOutPath +
                            ") did not exist and was not possible to create, the most common reason for this " +
                            "is an invalid path or Orion lacking security to write to that path: " +
                            e.getMessage();
                    System.err.println(emsg);
                    if (embeddedMode) throw new InstantiationException(emsg);
                    else { //Report this and exit immediately
                        System.exit(1);
                    }
                }
            }
        }

        // Set only after the transaction log is in place. launchCommandline treats a start time of
        // zero or less as a failed launch.
        startTime =
                System.currentTimeMillis();
        clusterID = config.getClusterID();
        transactionTimeout = config.getTransactionTimeout();

        // Added before the library class loader is created, which is why that loader is built
        // inside a privileged block.
        if (secure) // Add a security layer
            addSecurityLayer();

        this.development = config.isDevelopment();

        final URL[] libURLs = config.getLibraryURLs();

        // With no library URLs, this class's own loader serves as the library loader and the URL
        // array is empty rather than null.
        if ((libURLs == null) || (libURLs.length == 0)) {
            libraryURLs = new URL[0];

            // No library URLs defined so we use our own class loader
            libraryClassLoader = getClass().getClassLoader();
        } else {
            libraryURLs = libURLs;

            // We're now going to create the classloader in a privileged block
            libraryClassLoader =
                    (ClassLoader) AccessController.doPrivileged(new URLClassLoaderAction(libURLs,
                                                                                         (applicationServerClass !=
                                                                                          null ?
                                                                                          applicationServerClass :
                                                                                          (applicationServerClass =
                                                                                           classForName("com.dorbevel.server.ApplicationServer"))).getClassLoader()));
        }

        /** Set the current threads context class loader */
        if (threadPool.getClassLoader() != null)
            AccessController.doPrivileged(new SetContextClassLoaderAction(Thread.currentThread(),
                                                                          threadPool.getClassLoader()));

        // Sets the current thread's context class loader from the main pool and then from the
        // connection pool. When both have a loader, the connection pool's wins because it is
        // applied last.
        if (cxthreadPool.getClassLoader() != null)
            AccessController.doPrivileged(new SetContextClassLoaderAction(Thread.currentThread(),
                                                                          cxthreadPool.getClassLoader()));

        // Dynamic loggers are first set up with the library loader. initializeApplications sets
        // them up again with the default application's loaders.
        if (config instanceof XMLServerConfig)
            ((XMLServerConfig) config).initDynamicLoggers(libraryClassLoader, false, false,
                                                          null);

        try {
            // A JMS configuration error is only a warning, and startup continues without that
            // server.
            initializeJMS();
        } catch (InstantiationException iex) {
            System.err.println("Warning initialize JMS config file: " + iex.getMessage());
        }

        // RMI comes up before applications so initializeApplications can link application contexts
        // to the RMI contexts.
        initializeRMI();

        if (rmiServer != null)
            rmiServer.initCluster();

        // Applications are loaded before transaction recovery and before HTTP starts.
        initializeApplications();




        // Recovery reads the surviving log, reporting read errors only as warnings. The finally
        // block then always truncates the log and writes a fresh header, and recover runs last.
        if (recoveryNeeded) {
            TransactionRecovery recovery =
                    new TransactionRecovery(this);

            try {
                java.io.InputStream transactionLogIn = new java.io.FileInputStream(transactionManager.transactionLogOutPath);

                try {
                    recovery.readLog(transactionLogIn);
                } catch (java.io.IOException e) {
                    System.err.println("Warning: Error reading transaction-log file (" +
                                       transactionManager.transactionLogOutPath + ") for recovery: " +
                                       (e instanceof java.io.EOFException ? "premature end of file" : e.getMessage()));
                } finally {
                    try {
                        transactionLogIn.close();
                    } catch (java.io.IOException e) {
                    }
                }
            } catch (java.io.IOException e) {
                System.err.println("Warning: Error reading transaction-log file: " + e.getMessage());
            } finally {
                try {
                    // Now we create a new transaction log for the next recovery process
                    transactionManager.transactionLogOut =
                            new java.io.FileOutputStream(transactionManager.transactionLogOutPath); // initially to wipe the log if it already exists
                    transactionLogWritten = true;
                    transactionManager.transactionLogOut.write((byte) (transactionManager.serverIDBytes.length >> 8));
                    transactionManager.transactionLogOut.write((byte) transactionManager.serverIDBytes.length);
                    transactionManager.transactionLogOut.write(transactionManager.serverIDBytes);
                    transactionManager.transactionLogOut.flush();
                } catch (java.io.IOException e) {
                    System.err.println("Fatal Error: Transaction log file (" + transactionManager.transactionLogOutPath +
                                       ") did not exist and was not possible to create, the most common reason for this " +
                                       "is an invalid path or Orion lacking security to write to that path: " +
                                       e.getMessage());
                    // Unlike the checks above, this failure exits even in embedded mode.
                    System.exit(1);
                }
            }

            recovery.recover();
        }

        // HTTP starts after applications. Server objects are then bound into the default
        // application's context, and only then does the task manager begin running background
        // tasks.
        initializeHttp();

        bindServerObjects(defaultApplication.getContext());

        taskManager.start();

        // Starts the monitor thread once, when the OPMN property is "true" in any case. The vmId
        // property must then be set, otherwise the JVM exits with status 1.
        if (monitorThrNotInitialized_ && "true".equalsIgnoreCase(System.getProperty("OPMN"))) {
            String vmId = System.getProperty("vmId");
            if (vmId == null) {
                System.err.println("vmId should be set, see -instance option for detail.");
                System.exit(1);
            }
            OC4JMonitorThread oc4jmThr = new OC4JMonitorThread(this, vmId);
            oc4jmThr.start();
            monitorThrNotInitialized_ = false;
        }

        // Marked initialized before the RMI servers accept work and before the post-init
        // extensions run.
        initialized = true;

        if (rmiServer != null)
            rmiServer.ready();

        if (localRmiServer != null)
            localRmiServer.ready();

        if (serverExtensionProviders != null) {
            for (int i = 0; i < serverExtensionProviders.length; i++)
                serverExtensionProviders[i].postInitApplicationServer((com.dorbevel.util.AttributeContainer) config,
                                                                      this);
        }
    }

    /**
     * @return whether we've been initialized yet
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Lets you know if we're shut down.
     */
    public boolean isAlive() {
        // False from the moment destroy begins.
        return alive;
    }

    public static void bindLocal(javax.naming.Context context, String name, Object object) throws InstantiationException {
        try {
            // Known context types get their three-argument rebind with 4 as the extra argument;
            // any other context uses plain rebind. A NamingException becomes an
            // InstantiationException.
            if (context instanceof com.dorbevel.server.ApplicationContext) {
                ((com.dorbevel.server.ApplicationContext) context).rebind(name, object,
                                                                          4);
            } else if (context instanceof com.dorbevel.server.rmi.RMIContext) {
                ((com.dorbevel.server.rmi.RMIContext) context).rebind(name, object,
                                                                      4);
            } else
                context.rebind(name, object);
        } catch (javax.naming.NamingException e) {
            throw new InstantiationException("Error binding server object: " + e.getMessage());
        }
    }

    public void bindServerObjects(javax.naming.Context context) throws InstantiationException {
        // The administrator is bound through bindLocal, while the MBean server wrapper around the
        // platform MBean server uses a plain rebind.
        bindLocal(context, "java:comp/ServerAdministrator",
                  new com.dorbevel.server.administration.DefaultApplicationServerAdministrator(this));
        try {
            context.rebind("java:comp/MBeanServer", new com.dorbevel.server.jmx.DefaultMBeanServerRemote(
                           java.lang.management.ManagementFactory.getPlatformMBeanServer()));
        } catch (javax.naming.NamingException e) {
            throw new InstantiationException("Error binding server object: " + e.getMessage());
        }
    }

    private Map getSystemPrintStreams() {
        return systemPrintStreams;
    }

    /**
     * An empty array when no library URLs are configured; null before the first setConfig.
     */
    public URL[] getLibraryURLs() {
        return libraryURLs;
    }

    /* Returns the server's TaskManager
     */
    public TaskManager getTaskManager() {
        // Null until the first setConfig creates the manager.
        return taskManager;
    }

    //Loads, reloads and unloads applications according to the current configuration
    public void initializeApplications() throws InstantiationException {
        // True only on the first call. It keeps startup from printing an "Installed" line for
        // every application.
        boolean firstTime = defaultApplication == null;
        List oldApplications = new ArrayList();

        //Start by making sure the default application is loaded just the way we expect it
        if (defaultApplication != null && !defaultApplication.getConfig().equals(config.getDefaultApplicationConfig())) { //We've stored it for removal later
            oldApplications.add(defaultApplication);
            defaultApplication = null;
        }

        //If the default application isn't already active try to initialize it
        if (defaultApplication == null) {
            // The new default application has no parent. The RMI contexts for the null application
            // name are pointed at its context.
            defaultApplication = new Application(this, null, secure, null); //Create the default application
            if (rmiServer != null) {
                rmiServer.getContext(null, null, defaultApplication.getContext(), true,
                                     false).setApplicationContext(defaultApplication.getContext());
            }

            if (localRmiServer != null) {
                localRmiServer.getContext(null, null, defaultApplication.getContext(), true,
                                          false).setApplicationContext(defaultApplication.getContext());
            }
            if (DEBUG) {
                System.out.println("ApplicationServer: this.defaultApplication == null: begin");
                System.out.println("ApplicationServer: config.getDataSourceConfigs() = " + config.getDataSourceConfigs());
                System.out.println("ApplicationServer: config.getDataSourceConfigs()--before initDataSources = " + config.getDataSourceConfigs().size());
            }
            // Data sources are set up before the JMS and mail bindings and before setConfig, so
            // the default application's configuration can use them.
            if (!config.getDataSourceConfigs().isEmpty())
                defaultApplication.initDataSources(config.getDataSourceConfigs());
            if (DEBUG) {
                System.out.println("ApplicationServer: config.getDataSourceConfigs()--AFTER initDataSources = " + config.getDataSourceConfigs().size());
                System.out.println("ApplicationServer: this.defaultApplication == null: end---calling initDefaultApplicationContext()");
            }

            initDefaultApplicationContext();
            if (DEBUG) System.out.println("ApplicationServer: calling initDefaultApplicationContext()--DONE");

            // Loggers are set up once with the library loader before setConfig and again with the
            // beans loader after it.
            if (config instanceof XMLServerConfig)
                ((XMLServerConfig) config).initDynamicLoggers(defaultApplication.getLibraryClassLoader(),
                                                              false, false, null);
            if (DEBUG) System.out.println("ApplicationServer: ---calling this.defaultApplication.setConfig("+config.getDefaultApplicationConfig()+")");
            defaultApplication.setConfig(config.getDefaultApplicationConfig());
            if (DEBUG) System.out.println("ApplicationServer: ---calling this.defaultApplication.setConfig("+config.getDefaultApplicationConfig()+")--DONE");
            if (config instanceof XMLServerConfig)
                ((XMLServerConfig) config).initDynamicLoggers(defaultApplication.getBeansClassLoader(),
                                                              false, true, null);
            // The commit coordinator is set only after the default application is configured.
            transactionManager.setCommitCoOrdinator();
        } else {
            if (DEBUG) {
                System.out.println("ApplicationServer: this.defaultApplication != null: begin");
                System.out.println("ApplicationServer: config.getDataSourceConfigs() = " + config.getDataSourceConfigs());
                System.out.println("ApplicationServer: config.getDataSourceConfigs()--before initDataSources = " + config.getDataSourceConfigs().size());
            }
            // An already running default application gets its data sources initialized again on
            // every call.
            if (config.getDataSourceConfigs() != null && !config.getDataSourceConfigs().isEmpty())
                defaultApplication.initDataSources(config.getDataSourceConfigs());
            if (DEBUG) {
                System.out.println("ApplicationServer: config.getDataSourceConfigs()--AFTER initDataSources = " + config.getDataSourceConfigs().size());
                System.out.println("ApplicationServer: this.defaultApplication != null: end");
            }
        }

        List applicationConfigs = new ArrayList(config.getApplicationConfigs()); //We copy this list since we'll be cancelling out each configuration as we read them through the existing list 
        //What remains afterwards still has to be loaded.
        // Check if applications were removed from the configuration (and then unload them)
        Iterator iterator = applications.values().iterator(); // ApplicationConfigReferences or Applications

        // Reconciles the loaded map against the configured list by name. Every name found is
        // struck from the copy, so what is left there afterwards is new configuration.
        while (iterator.hasNext()) {
            Object appObject = iterator.next();
            String appName;

            if (appObject instanceof Application)
                appName = ((Application) appObject).getName();
            else
                appName = ((ApplicationConfigReference) appObject).getName();

            System.out.println("ApplicationServer: appName = " + appName);

            boolean wasThere = false;

            for (int i = 0; i < applicationConfigs.size(); ++i) {
                if (((ApplicationConfigReference) applicationConfigs.get(i)).getName().equals(appName)) {
                    wasThere = true;
                    applicationConfigs.remove(i--);
                    break;
                }
            }

            // Applications no longer configured are detached from their parent, logged and queued
            // for destruction. They are removed through the iterator, which keeps the ongoing
            // iteration valid.
            if (!wasThere) {
                if (appObject instanceof Application) { // Detach the application from its parent, it is destroyed later

                    Application application = (Application) appObject;

                    if (application.getParent() != null)
                        application.getParent().removeChild(application);
                }

                logAndPrint("Uninstalling " + appName + "...");

                if (appObject instanceof Application) {
                    oldApplications.add((Application) appObject);
                }

                iterator.remove();
            } else { // we have the object (either uninitialized or already initialized) so let's remove it from the applicationConfigs and leave it alone
                if (appObject instanceof Application)
                    applicationConfigs.remove(((Application) appObject).getConfig());
            }
        }

        // Now take care of the remaining configurations, either initiating them or creating references to them
        for (int i = 0; i < applicationConfigs.size(); ++i) {
            ApplicationConfigReference applicationConfigReference =
                    (ApplicationConfigReference) applicationConfigs.get(i);

            if ((!applicationConfigReference.lazyLoading) &&
                (applicationConfigReference.getConfig() != null)) {
                ApplicationConfig applicationConfig = applicationConfigReference.getConfig();

                // A name already in the map throws and aborts the rest of the reconciliation,
                // including destroying the queued old applications.
                if (applications.keySet().contains(applicationConfigReference.getName()))
                    throw new InstantiationException("Duplicate application name: " +
                                                     applicationConfigReference.getName());

                Application parent;

                // The parent is looked up through getApplication, which loads it first if it is
                // still only a reference.
                if (applicationConfigReference.getParentName() != null)
                    parent = getApplication(applicationConfigReference.getParentName(),
                                            null); // instantiates the parent if needed
                else
                    parent = defaultApplication;

                Application application =
                        new Application(this, parent, secure, null);

                try {
                    // A failure in one application is printed, and the loop continues with the
                    // next one.
                    addApplication(applicationConfig, application, null);

                    if (!firstTime)
                        logAndPrint("Installed " + application.getName() + "...");
                } catch (InstantiationException e) {
                    System.err.println("Error instantiating application '" + applicationConfigReference.getName() +
                                       "' at " + applicationConfigReference.getURL() + ": " + e.getMessage());
                }
            } else
                applications.put(applicationConfigReference.getName(), applicationConfigReference);
        }

        // Now destroy all old stopped applications
        for (int i = 0; i < oldApplications.size(); ++i) {
            // Old applications are destroyed only after the new ones are in place.
            Object object = oldApplications.get(i);

            if (object instanceof Application)
                ((Application) object).destroy("Deployment updated");
        }
    }

    public synchronized void addApplication(ApplicationConfig applicationConfig,
                                            Application application,
                                            ApplicationInstallation installation) throws InstantiationException {
        if (applicationConfig == null)
            new InstantiationException("Config was null").printStackTrace();
        if (application == null) throw new InstantiationException("Application was null");

        // Registered under the config's name before its contexts are linked and before setConfig
        // runs.
        applications.put(applicationConfig.getName(), application);
        // For each RMI server present, the context for this application name is fetched or created
        // and linked both ways with the application's context.
        if (rmiServer != null) {
            application.getContext().setRMIContext(rmiServer.getContext(applicationConfig.getName(), null,
                                                                        application.getContext(), true, false));

            if (rmiServer.getContext(applicationConfig.getName(), null, application.getContext(), true, false) !=
                null) {
                rmiServer.getContext(applicationConfig.getName(), null, application.getContext(), true,
                                     false).setApplicationContext(application.getContext());
            }
        }

        if (localRmiServer != null) {
            application.getContext().setRMIContext(localRmiServer.getContext(applicationConfig.getName(), null,
                                                                             application.getContext(), true,
                                                                             false));

            if (localRmiServer.getContext(applicationConfig.getName(), null, application.getContext(), true, false) !=
                null) {
                localRmiServer.getContext(applicationConfig.getName(), null, application.getContext(), true,
                                          false).setApplicationContext(application.getContext());
            }
        }

        // The application is configured last, after its RMI contexts are set.
        application.setConfig(applicationConfig, installation);
    }

    //Only users with the administration permission are valid here

    public boolean validate(String username, String password) {
        // A user that cannot be found or a wrong password fails. An authenticated user also needs
        // the administration permission.
        User user = getUser(username);

        if (user == null || !user.authenticate(password)) {
            return false;
        }

        if (!user.hasPermission(AdministrationPermission.INSTANCE)) return false;

        return true;
    }

    public boolean isInDevelopmentMode() {
        return development;
    }

    public ApplicationServerThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * The same object as getThreadPool when connection pooling is disabled.
     */
    public ApplicationServerThreadPool getConnectionThreadPool() {
        return cxthreadPool;
    }

    public ApplicationServerTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public ClassLoader getLibraryClassLoader() {
        return libraryClassLoader;
    }

    public User getUser(String username) {
        // Requires the default application, so it works only after setConfig has created it.
        return getDefaultApplication().getUserManager().getUser(username);
    }

    public User getAdminUser() {
        try {
            // Prefers the configured default application's user manager. If that config cannot be
            // loaded, it falls back to the running default application, or null when there is
            // none.
            return config.getDefaultApplicationConfig().getUserManager().getAdminUser();
        } catch (InstantiationException e) {
            return getDefaultApplication() == null ?
                   null :
                   getDefaultApplication().getUserManager().getAdminUser();
        }
    }

    public User getAnonymousUser() {
        return getDefaultApplication().getUserManager().getAnonymousUser();
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    public synchronized void destroy(String reason) {
        // Only the first call tears down. alive is cleared first so background tasks that check
        // isAlive stop.
        if (!alive)
            return;

        alive = false;
        // Background tasks are stopped before the services they touch are destroyed.
        taskManager.stop();

        if (httpServer != null) {
            httpServer.destroy(reason);
            httpServer = null;
        }

        if (jmsServer != null) {
            jmsServer.destroy(reason);
            jmsServer = null;
        }

        if (defaultApplication != null) {
            defaultApplication.destroy(reason);
        }

        Iterator iterator = applications.values().iterator();

        while (iterator.hasNext()) {
            Object object = iterator.next();

            if (object instanceof Application) {
                ((Application) object).destroy(reason);
            }
        }

        if (rmiServer != null) {
            rmiServer.destroy(reason);
            rmiServer = null;
        }

        if (localRmiServer != null) {
            localRmiServer.destroy(reason);
            localRmiServer = null;
        }

        // A local copy is iterated. The finally block clears the field even if one listener's
        // destroy throws, in which case the rest are skipped.
        ClusterListener[] clusterListeners = this.clusterListeners;

        if (clusterListeners != null) {
            try {
                for (int i = 0; i < clusterListeners.length; ++i)
                    clusterListeners[i].destroy();

            } finally {
                this.clusterListeners = null;
            }
        }

        // Open transactions are timed out before the log they write to is closed.
        transactionManager.timeoutTransactions(false); // Timeout all transactions that are not completed yet


        try { //Close the transaction-log file
            if (transactionManager != null && transactionManager.transactionLogOut != null) {
                transactionManager.transactionLogOut.close();
            }
        } catch (java.io.IOException e) {
            System.err.println("Warning: Error closing the transaction-log file: " + e.getMessage());
        }

        // With the file deleted, the next start finds no log and skips recovery.
        if (transactionLogWritten) // only if this server wrote the log
        {
            if (!new File(transactionManager.transactionLogOutPath).delete()) {
                System.err.println("Warning: Error deleting the transaction-log file");
            }
        }

        threadPool.destroy();

        // A pool shared with threadPool has already been destroyed above, so it is destroyed here
        // only when it is separate.
        if (config.isConnectionPoolEnabled())
            cxthreadPool.destroy();

        super.destroy(reason);

        // When destroy is not running on the hook thread, the hook is unregistered and then
        // started directly, so its handler runs now instead of at JVM exit. removeShutdownHook
        // throws IllegalStateException once the JVM is already shutting down, which is ignored.
        if (shutdownHook != null) {
            if (Thread.currentThread() != shutdownHook) {
                try {
                    removeShutdownHook(shutdownHook);
                    shutdownHook.start();
                } catch (IllegalStateException e) {
                } catch (Throwable t) {
                }
            }

            shutdownHook = null;
        }

        // Cleared only if it still points at this server.
        if (instance == this)
            instance = null;
    }

    protected Class getDynamicClass(String name) throws ClassNotFoundException {
        // Loads and initializes the class through the library class loader, so configured library
        // jars are visible.
        return Class.forName(name, true, libraryClassLoader);
    }

    public com.dorbevel.security.UserManager getUserManager() {
        // Requires the default application, so it works only after setConfig.
        return getDefaultApplication().getUserManager();
    }

    private static void removeShutdownHook(Thread thread) {
        Runtime.getRuntime().removeShutdownHook(thread);
    }

    public HttpServer getHttpServer() {
        // Null when no HTTP server is configured or after destroy.
        return httpServer;
    }

    public ApplicationServerConfig getConfig() {
        return config;
    }

    /* This will initialize and configure the internal RMIServer instance as well as
     * start it. It will also be torn down at a later request (by another call to this method).
     */
    protected void initializeRMI() throws InstantiationException {
        com.dorbevel.server.rmi.RMIServerConfig rmiConfig = config.getRMIServerConfig();

        // Boolean.getBoolean is true only when the OPMN property equals "true", ignoring case. In
        // that case a second, local RMI server is run as well.
        boolean opmn = Boolean.getBoolean("OPMN");

        // The server objects are created when configured and torn down when their configuration is
        // gone. setConfig calls this again on each reconfiguration.
        if (rmiConfig != null) {
            if (rmiServer == null)
                rmiServer = new com.dorbevel.server.rmi.RMIServer(this, false);
            if (opmn && localRmiServer == null)
                localRmiServer = new com.dorbevel.server.rmi.RMIServer(this, true);
        } else {
            if (rmiServer != null) {
                rmiServer.destroy("Restarting"); //Tear down this rmi server
                rmiServer = null;
            }

            if (localRmiServer != null) {
                localRmiServer.destroy("Restarting"); //Tear down this rmi server
                localRmiServer = null;
            }
        }

        // A configuration error is printed, and startup continues without a working RMI server.
        if (rmiConfig != null) {
            try {
                rmiServer.setConfig(rmiConfig);

                if (opmn)
                    localRmiServer.setConfig(rmiConfig);
            } catch (InstantiationException e) {
                System.err.println("Error starting RMI-Server: " + e.getMessage());
            }
        }
    }

    /*
        This will initialize and configure the internal JMSServer instance, or tear it down
        if no JMS server is configured.
     */
    protected void initializeJMS() throws InstantiationException {
        com.dorbevel.server.jms.JMSServerConfig jmsConfig = config.getJMSServerConfig();

        // Same reconcile pattern as initializeRMI: create when configured, tear down when not,
        // then apply the config and print any error.
        if (jmsConfig != null) {
            if (jmsServer == null)
                jmsServer = new com.dorbevel.server.jms.JMSServer(this);
        } else {
            if (jmsServer != null) {
                jmsServer.destroy("Restarting"); //Tear down this jms server
                jmsServer = null;
            }
        }

        if (jmsConfig != null) {
            try {
                jmsServer.setConfig(jmsConfig);
            } catch (InstantiationException e) {
                System.err.println("Error starting JMS-Server: " + e.getMessage());
            }
        }
    }

    /* This will initialize and configure the HTTP server in OC4J, or tear it down
     * if no HTTP server is configured.
     */
    protected void initializeHttp() throws InstantiationException {
        com.dorbevel.server.http.HttpServerConfig httpConfig = config.getHttpServerConfig();

        // Same reconcile pattern as initializeRMI. Existing HTTP servers are reused and
        // reconfigured rather than recreated.
        if (httpConfig != null) {
            if (httpServer == null)
                httpServer = new com.dorbevel.server.http.HttpServer(this);
        } else {
            if (httpServer != null) {
                httpServer.destroy("Restarting"); //Tear down this http server
                httpServer = null;
            }
        }

        if (httpConfig != null) {
            try {
                httpServer.setConfig(httpConfig);
            } catch (InstantiationException e) {
                System.err.println("Error starting HTTP-Server: " + e.getMessage());
            }
        }
    }

    public PrintWriter getErrorWriter() {
        // Builds a new autoflushing writer on each call, over whatever System.out is at that
        // moment, which after construction is the per-thread stream.
        return new PrintWriter(new OutputStreamWriter(System.out), true);
    }

    // Creates the compiler on first use
    public LinkedCompiler getCompiler() throws InstantiationException {
        // Created once and cached; later changes to the compiler settings are not picked up. A
        // configured CompilerFactory wins, then Javac when no executable is set, then the jcomp
        // adapter loaded by reflection, and otherwise a native executable with the configured
        // classpath.
        synchronized (compilerLock) {
            if (compiler == null) {

                if (CompilerFactory.instance().isConfigured()) {
                    compiler = CompilerFactory.instance().create(libraryClassLoader);
                } else if (config.getCompilerSettings() == null || config.getCompilerSettings().get("executable") ==
                                                                   null) {
                    compiler = new com.dorbevel.compiler.Javac(libraryClassLoader);
                } else {
                    if (config.getCompilerSettings().get("executable") != null) {

                        String executable = (String) config.getCompilerSettings().get("executable");

                        if (executable.equals("jcomp")) {
                            try {
                                compiler =
                                        (LinkedCompiler) Class.forName("com.dorbevel.compiler.java.CommonCompilerAdapter").newInstance();
                            } catch (java.lang.ClassNotFoundException e) {
                                throw new InstantiationException("jcomp not installed");
                            } catch (java.lang.InstantiationException e) {
                                throw new InstantiationException("failed to load jcomp: " + e);
                            } catch (java.lang.IllegalAccessException e) {
                                throw new InstantiationException("failed to load jcomp: " + e);
                            }

                        } else
                            compiler =
                                    new com.dorbevel.compiler.NativeFileLinkedCompiler(executable, (String) config.getCompilerSettings().get("classpath"));
                    }
                }
            }
        }

        return compiler;
    }

    /**
     * Replaces socket creation for the whole JVM with in-memory sockets, then starts a benchmark
     * thread against localhost port 80. Java lets these factories be set only once per JVM; a
     * second call fails with a SocketException, which is printed.
     */
    public static void rigBenchmark(String uri) {
        try {
            java.net.SocketImplFactory factory = new com.dorbevel.net.socket.MemorySocketImplFactory();

            java.net.Socket.setSocketImplFactory(factory);
            java.net.ServerSocket.setSocketFactory(factory);

            new Thread(new com.dorbevel.client.httpbench.HttpBenchmark(java.net.InetAddress.getByName("localhost"), 80, uri, 5)).start();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    public void activateSecurityManager() {
        // Installs the manager for the whole JVM.
        System.setSecurityManager(securityManager);
    }

    /**
     * This method removes the security manager unless the configuration is secure.
     */
    public void disableWeakSecurityManager() {
        // When the config is secure, the manager stays installed.
        if (!config.isSecure())
            System.setSecurityManager(null);
    }

    public void addSecurityLayer() {
        // Layers nest. Two adds followed by one remove leave the count at 1 and the manager in
        // place; the next remove brings it to 0, and the manager is removed unless the config is
        // secure.
        synchronized (securityManager) {
            securityLayers++;

            if (System.getSecurityManager() == null) {
                activateSecurityManager();
            }
        }
    }

    public void removeSecurityLayer() {
        synchronized (securityManager) {
            if ((--securityLayers) == 0)
                disableWeakSecurityManager();
        }
    }

    public synchronized ClusterListener getClusterListener(java.net.InetAddress address, int port,
                                                           long id) throws InstantiationException {
        //Return an identical listener if one has been defined before
        if (clusterListeners != null) {
            // A listener with the same address, port and id is shared instead of creating a second
            // one.
            for (int i = 0; i < clusterListeners.length; ++i) {
                if (clusterListeners[i].address.equals(address) && clusterListeners[i].port == port &&
                    clusterListeners[i].id == id)
                    return clusterListeners[i];
            }
        }

        ClusterListener[] newListeners = (clusterListeners == null) ? (new ClusterListener[1]) : (new ClusterListener[clusterListeners.length +
                                                                                                                     1]);

        if (clusterListeners != null)
            System.arraycopy(clusterListeners, 0, newListeners, 0, clusterListeners.length);

        // The new listener runs on the connection pool. If construction or launch fails, the array
        // field is left unchanged.
        try {
            newListeners[newListeners.length - 1] = new ClusterListener(this, address, port, id);
            getConnectionThreadPool().launch(newListeners[newListeners.length - 1]);
        } catch (javax.jms.JMSException e) {
            throw new InstantiationException("Error initializing clustering (at " + address + ":" + port + "): " +
                                             e.getMessage());
        } catch (java.io.IOException e) {
            throw new InstantiationException("Error initializing clustering: " + e.getMessage());
        }

        clusterListeners = newListeners;

        return newListeners[newListeners.length - 1];
    }


    /* Get or load an Application using the name
     */
    public synchronized Application getApplication(String name,
                                                   ErrorHandler errorHandler) throws InstantiationException {


        // An empty name or the default application's own name returns the default application.
        if (defaultApplication != null && (name.equals("") || name.equals(defaultApplication.getName())))
            return defaultApplication;
        if (applications != null) {
            Object object = applications.get(name);
            Application parent;

            // A reference is turned into a running application here, loading its parent first.
            // addApplication replaces the reference in the map, so this happens once per
            // application. A name that is not in the map returns null.
            if (object instanceof ApplicationConfigReference) { //Not loaded yet, load it now
                ApplicationConfigReference applicationConfigReference = (ApplicationConfigReference) object;
                ApplicationConfig applicationConfig = applicationConfigReference.getConfig();

                if (applicationConfig == null)
                    throw new NullPointerException("application reference's config was null");

                if (applicationConfigReference.getParentName() != null)
                    parent = getApplication(applicationConfigReference.getParentName(), errorHandler);
                else
                    parent = defaultApplication;

                Application application = new Application(this, parent, secure, null);

                try {
                    addApplication(applicationConfig, application, null);

                    return application;
                } catch (InstantiationException e) {
                    // The error is rethrown with the application name added to the message.
                    throw new InstantiationException("Error activating application " + name + ": " + e.getMessage());
                }
            } else
                return (Application) object;
        }

        return null;
    }

    /**
     * Unpacks an archive file into a directory next to it, unless that directory is up to date.
     *
     * @param  url  Of a .ear/.war/.jar/.rar file to expand.
     * @param  unpack  If the archive should be expanded
     * @param logger Logger to log messages to, may be null
     * @return original url if nothing was unpacked, or a url pointing to the directory named after the
     * archive (minus extension) where the original file was unpacked.
     */
    public static URL autoUnpack(URL url, boolean unpack, Logger logger) {
        // When unpack is false, the URL is returned as given. File URLs that already point at a
        // directory are also returned untouched.
        if (!unpack) {
            return url;
        }

        if (url.getProtocol().equals("file") &&
            new File(url.getFile()).isDirectory())
            return url; //Allow directories to be given without checking them

        if (url.getFile().endsWith(".ear") || url.getFile().endsWith(".jar") || url.getFile().endsWith(".war") ||
            url.getFile().endsWith(".rar")) { //If it's an archive provided
            if (unpack) { //unpack unless the directory is newer than the archive
                String name = url.getFile(); //Get path to archive
                // The target directory is the archive path without its extension, for example
                // /apps/shop.ear becomes /apps/shop.
                name =
                        name.substring(0, name.lastIndexOf('.')); // strip extension to get the directory name
                java.io.File target = new java.io.File(name);
                java.io.File archiveFile = new java.io.File(url.getFile());

                unpack = false;
                // Unpacks when the directory does not exist yet or is older than the archive.
                if (!target.exists()) { //If the unpacked directory doesn't exist then obviously we'll have to unpack the file
                    unpack = true;
                } else if (target.lastModified() < archiveFile.lastModified()) {
                    unpack = true;
                    target.delete();
                }

                if (unpack && archiveFile.exists()) {
                    System.out.print("Auto-unpacking " + archiveFile + "... ");

                    if (logger != null)
                        logger.log(new com.dorbevel.util.LogEvent("Auto-unpacking " + archiveFile + "... "));

                    // Errors during extraction are only printed. The directory still gets the
                    // archive's timestamp and its URL is returned.
                    target.mkdir();

                    try {
                        com.dorbevel.util.ExtendedFile.unjar(archiveFile, target.getAbsolutePath());
                        System.out.println("done.");
                        if (logger != null)
                            logger.log(new com.dorbevel.util.LogEvent("Auto-unpacking " + archiveFile + "... done."));
                    } catch (java.lang.IllegalArgumentException e) {
                        System.err.println("Error unpacking: " + e.getMessage());
                    } catch (java.io.FileNotFoundException e) {
                        System.err.println("Error unpacking: " + e.getMessage());
                    } catch (java.lang.SecurityException e) {
                        System.err.println("Error unpacking: " + e.getMessage());
                    } catch (java.io.IOException e) {
                        System.err.println("Error unpacking: " + e.getMessage());
                    }

                    // Giving the directory the archive's time means the next call sees equal times
                    // and does not unpack again until the archive changes.
                    target.setLastModified(archiveFile.lastModified());
                }

                try {
                    // Any URL without one of the four archive extensions is returned unchanged.
                    url = target.toURL();
                } catch (java.net.MalformedURLException e) {
                }
            }
        }


        return url;
    }

    public void forceCheckForUpdates() {
        // Waits on the administrator's mutex while a deployment transaction is running; wait
        // releases the mutex meanwhile. An interrupt returns without checking.
        synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_) {
            while (DefaultApplicationServerAdministrator.isIASDeploymentTransaction()) {
                try {
                    DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_.wait();
                } catch (InterruptedException ie) {
                    return;
                }
            }

            doCheckForUpdates();
        }
    }

    public void checkForUpdates() {
        // Unlike forceCheckForUpdates, this skips the check when a deployment transaction is
        // running, and a later poll retries.
        synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_) {
            if (DefaultApplicationServerAdministrator.isIASDeploymentTransaction()) {
                // we are in the middle of an iAS deployment transaction,
                // we will not check for updates here
                return;
            }

            doCheckForUpdates();
        }
    }

    private void doCheckForUpdates() {
        // if in deployment area, skip rest of this.
        if (deploymentLayers > 0) {
            // we are currently in the middle of a deployment
            // lets not go through this now until later
            return;
        }

        boolean updated = false;
        boolean webUpdated = false;

        synchronized (this) {
            // Both flags are read under this server's monitor. The web flag is true only when a
            // global web config exists, is already loaded and reports a change.
            updated = config.isUpdated();

            try {
                webUpdated =
                        config.getDefaultHttpApplicationConfig() != null &&
                        config.getDefaultHttpApplicationConfig().getConfiguration(false) != null &&
                        config.getDefaultHttpApplicationConfig().getConfiguration().isUpdated();
            } catch (InstantiationException e) {
                // On an error, the recorded modification times of the global web config are reset
                // before the message is printed.
                try {
                    config.getDefaultHttpApplicationConfig().getConfiguration().initLastModifieds();
                } catch (InstantiationException ie) {
                }

                System.err.println("Error in global web-config: " + e.getMessage());
            }
        }

        // the global web application config has been changed
        if (webUpdated) {
            // A changed global web config flushes the cached web configs of the default
            // application and of every loaded application. All HTTP applications are then
            // invalidated through a reference with a null name.
            config.flushGlobalWebAppConfig();

            if (defaultApplication != null)
                defaultApplication.flushWebAppConfigs();

            // reinitialize other applications
            Set appValues;

            synchronized (this) {
                // A copy is taken under the lock so the flushes below run without holding this
                // server's monitor.
                appValues = new HashSet(applications.values());
            }

            java.util.Iterator iterator = appValues.iterator();

            while (iterator.hasNext()) {
                Object object = iterator.next();

                if (object instanceof Application) {
                    ((Application) object).flushWebAppConfigs();
                }
            }

            HttpServer httpServer = this.httpServer;

            if (httpServer != null)
                httpServer.invalidateHttpApplications(new com.dorbevel.server.http.HttpApplicationReference(null,
                                                                                                             null));
        }

        // The server configuration is checked for updates before the running applications.
        if (updated) {
            try {
                // Reloading the server config runs setConfig again, repeating the startup sequence
                // on the running server with the existing task manager and transaction log.
                synchronized (this) {
                    config.update();
                    setConfig(config);
                }
            } catch (InstantiationException e) {
                System.err.println(e.getMessage());
            }
        }

        // check default application for updates
        boolean flushAll = false;
        final Application defaultApplication = this.defaultApplication;

        if (defaultApplication != null) {
            defaultApplication.checkForComponentUpdates();

            // If the default application changed, it is reloaded and its HTTP applications
            // invalidated. flushAll then makes every other loaded application reload as well.
            if (defaultApplication.config.isUpdated()) {
                try {
                    defaultApplication.config.update();
                    defaultApplication.setConfig(defaultApplication.config);

                    HttpServer server = this.httpServer;

                    if (this.httpServer != null) {
                        this.httpServer.invalidateHttpApplications(new com.dorbevel.server.http.HttpApplicationReference(defaultApplication.getName(),
                                                                                                                         null));
                    }
                } catch (InstantiationException e) {
                    System.err.println("Error updating " + defaultApplication + ": " + e.getMessage());
                }

                flushAll = true; //Update the rest as well
            }
        }

        //Go through any other applications that are running in the system and check them for updates
        List updatedApplications = null; // Collect the updated applications, they are updated outside the lock

        // Only collects under the lock. The reloads below run outside it, since they can take long
        // and call back into this server.
        synchronized (this) {
            final Iterator iterator = applications.values().iterator();

            while (iterator.hasNext()) {
                final Object object = iterator.next();

                if (!(object instanceof Application))
                    continue;

                final Application application = (Application) object;
                application.checkForComponentUpdates();

                if (application.config.isUpdated() || flushAll) {
                    if (updatedApplications == null)
                        updatedApplications = new ArrayList();

                    updatedApplications.add(application);
                }
            }
        }

        if (updatedApplications != null) {
            Iterator updatedApplicationIterator = updatedApplications.iterator();

            while (updatedApplicationIterator.hasNext()) {
                final Application application = (Application) updatedApplicationIterator.next();

                try {
                    // A changed archive is unpacked again before the config update, and the
                    // application is told to remove its web module temporary directory.
                    if (application.config.isArchiveUpdated()) {
                        autoUnpack(application.config.getArchiveURL(), true, logger);
                        application.setRemoveWebModuleTempDir();
                    }

                    // A memory archive that is out of date is unloaded so the update reads fresh
                    // content.
                    if (application.config.getContext() instanceof com.dorbevel.naming.archive.MemoryArchiveContext &&
                        !((com.dorbevel.naming.archive.MemoryArchiveContext) application.config.getContext()).isUpToDate()) {
                        ((com.dorbevel.naming.archive.MemoryArchiveContext) application.config.getContext()).unload();
                    }

                    application.config.update();
                    application.setConfig(application.config);
                    application.initHttp();
                    HttpServer httpServer = this.httpServer;

                    if (httpServer != null)
                    {
                        httpServer.invalidateHttpApplications(new com.dorbevel.server.http.HttpApplicationReference(application.getName(),
                                                                                                                    null));
                    }
                } catch (InstantiationException e) {
                    System.err.println("Error updating " + application + ": " + e.getMessage());
                }
            }
        }

        // After a server config reload, the HTTP setup is applied again from the XML config; a
        // failure is only a warning.
        if (updated && config instanceof XMLApplicationServerConfig)
            try {
                ((XMLApplicationServerConfig) config).initHttp(this);
            } catch (InstantiationException e) {
                System.err.println("Warning: XMLApplicationServerConfig.initHttp: " + e.getMessage());
            }
    }

    /**
     * @return User representing the principal of the currently running thread, or the anonymous user
     */
    public java.security.Principal getCallerPrincipal() {
        // The thread's own user is returned if set. Otherwise the calling application's anonymous
        // user is used, and the default application's anonymous user is the last fallback, applied
        // in the finally block.
        ThreadState state = ThreadState.getCurrentState();
        User user = state.getUser();

        if (user == null) {
            try {
                if (state.contextContainer != null) { // use the anonymous user of the calling application
                    try {
                        Application application = state.contextContainer.getApplication();

                        if (application != null)
                            user = application.getUserManager().getAnonymousUser();
                    } catch (NamingException e) {
                    }
                }
            } finally {
                if (user == null) {
                    user = getDefaultApplication().getUserManager().getAnonymousUser();
                }
            }
        }

        return user;
    }

    /**
     * @return Get the default Application (for the root context)-
     */
    public Application getDefaultApplication() {
        return defaultApplication;
    }

    /**
     * Binds the JMS server and the mail sessions into the default application.
     */
    public void initDefaultApplicationContext() throws InstantiationException {
        // The JMS server is bound only when one exists, and mail sessions only when some are
        // configured.
        if (jmsServer != null)
            jmsServer.bind(getDefaultApplication().getContext());

        if (!config.getMailSessions().isEmpty())
            defaultApplication.setMailSessions(config.getMailSessions());
    }

    public com.dorbevel.server.jms.JMSServer getJMSServer() {
        return jmsServer;
    }

    public synchronized Map getApplications(com.dorbevel.util.ErrorHandler errorHandler) throws InstantiationException {
        // Looking up each name loads every lazy application. On a failure the error handler is
        // called with 2. If it returns true, the error message is stored as that name's value;
        // otherwise, or with no handler, the error is rethrown.
        java.util.Iterator iterator = applications.keySet().iterator();
        Map response = new HashMap();

        while (iterator.hasNext()) {
            String name = (String) iterator.next();

            try {
                    response.put(name, getApplication(name, errorHandler));
            } catch (InstantiationException e) {
                    if (errorHandler != null) {
                            try {
                                    if (!errorHandler.handleEvent(e.getMessage(),
                                                            2))
                                            throw e;

                                    response.put(name, e.getMessage());
                            } catch (RemoteException re) {
                                    throw e;
                            }
                    } else
                            throw e;
            }
        }

        return response;
    }

    public synchronized void uninstall(Application application) {
        // Destroyed, removed from the map and from the config, then saved. A failure to save is
        // only printed and the application stays uninstalled in memory.
        application.destroy("Uninstalled");
        applications.remove(application.getName());
        config.removeApplication(application.getName());

        try {
            config.store(); //Try to store changes in the file-structure here
        } catch (java.io.IOException e) {
            System.err.println("Error updating " + config + ": " + e.getMessage());
        }
    }

    public synchronized Application createApplication(String name) throws IOException, IllegalArgumentException,
                                                                          InstantiationException {
        // A name already in the map, loaded or lazy, is rejected.
        if (applications.containsKey(name))
            throw new IllegalArgumentException("Application '" + name + "' already exists");

        com.dorbevel.server.deployment.EnterpriseArchive archive =
                new com.dorbevel.server.deployment.EnterpriseArchive(name, null, null,
                                                                     (XMLServerConfig) getConfig(),
                                                                     false);
        java.io.File file =
                new File(ConfigUtils.getURL(config.getURL(), config.getApplicationDirectory() + File.separator + name).getFile());

        // A trailing separator is trimmed so mkdir and the URL refer to the directory itself.
        if (file.getPath().endsWith("/") || file.getPath().endsWith(File.separator))
            file = new File(file.getPath().substring(0, file.getPath().length() - 1));

        // An empty enterprise archive is written into the new directory and then parsed back as
        // this application's config.
        file.mkdir();
        archive.create(file.toURL(), new com.dorbevel.naming.file.ContentFileContext(file, null));

        archive =
                ((XMLApplicationServerConfig) getConfig()).parseApplicationConfig(new ApplicationConfigReference(new File(config.getApplicationDirectory()).toURL(),
                                                                                                                  name,
                                                                                                                  name,
                                                                                                                  true),
                                                                                  (XMLApplicationServerConfig) getConfig());

        try {
            Application application = new Application(this, defaultApplication, secure, null);

            application.setConfig(archive);
            // The new reference uses the config's auto-start setting. It is saved before the
            // application is put into the map, so it becomes reachable only after it is stored.
            // Any failure is rethrown as an IOException carrying only the message.
            config.addApplicationConfigReference(new ApplicationConfigReference(new File(getConfig().getApplicationDirectory()).toURL(),
                                                                                name,
                                                                                getConfig().getApplicationDirectory() +
                                                                                File.separator + name,
                                                                                config.getAutoStartApplications()));
            config.store(); //Try to store changes in the file-structure here
            applications.put(name, application); //now finally once this is stored and running we can make the application 'mount'able

            return application;
        } catch (java.lang.Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public com.dorbevel.server.rmi.RMIServer getRMIServer() {
        return rmiServer;
    }

    public void flushCache() {
        // Takes the deployment mutex before this server's monitor, the same order
        // doCheckForUpdates uses when called under the mutex.
        byteStringCache.flushInstances();

        synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_) {
            synchronized (this) {
                Iterator iterator = applications.values().iterator();

                while (iterator.hasNext()) {
                    Object object = iterator.next();

                    if (object instanceof Application)
                        ((Application) object).flushCache();
                }
            }

            if (httpServer != null)
                httpServer.flushCache();
        }
    }

    /**
     * Retrieves all currently used names of applications
     * @return all application names, Set contains String objects
     */
    public java.util.Set getApplicationNames() {
        synchronized (this) {
            // A copy made under the lock lets callers iterate it freely. It includes the names of
            // lazy, not yet loaded applications.
            return new HashSet(applications.keySet());
        }
    }


    /* Returns the installation directory: the directory of oc4j.jar as found on the class path or the
       library path, else the directory of the code source of this class.
    */
    public String getOrionPath() {
        // Computed once and cached; the public field can also be set beforehand. The class path is
        // searched first, reading the core value when the system properties are wrapped, then
        // java.library.path, then the directory of this class's code source, and finally "".
        if (orionDirectory == null) { //default value
            java.util.Properties systemProperties = System.getProperties();
            String path;
            if (systemProperties instanceof com.dorbevel.server.ApplicationServerSystemProperties)
                path =
((com.dorbevel.server.ApplicationServerSystemProperties) systemProperties).getCoreProperty("java.class.path");
            else
                path = System.getProperty("java.class.path");

            if (path != null) { //We're inside a class path here
                StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);

                while (tokenizer.hasMoreTokens()) {
                    path = tokenizer.nextToken();

                    // The searched jar name must have text before it: an entry "/srv/app/oc4j.jar"
                    // yields "/srv/app/", while a bare "oc4j.jar" entry has index 0 and is
                    // skipped.
                    if (path.indexOf("oc4j.jar") > 0) {
                        orionDirectory = path.substring(0, path.indexOf("oc4j.jar"));
                        return orionDirectory;
                    }
                }
            }

            //try java.library.path
            path = System.getProperty("java.library.path");

            if (path != null) {
                StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);

                while (tokenizer.hasMoreTokens()) {
                    path = tokenizer.nextToken();

                    if (path.indexOf("oc4j.jar") > 0) {
                        orionDirectory = path.substring(0, path.indexOf("oc4j.jar"));
                        return orionDirectory;
                    }
                }
            }

            if (orionDirectory == null) {
                try {
                    Class theClass = applicationServerClass != null ? applicationServerClass : (applicationServerClass = classForName("com.dorbevel.server.ApplicationServer"));

                    ProtectionDomain domain = theClass.getProtectionDomain();

                    if ((domain != null) && (domain.getCodeSource() != null) &&
                        domain.getCodeSource().getLocation() != null) { //Use the directory containing the code source of this class
                        URL location = domain.getCodeSource().getLocation();

                        // The canonical parent directory of the code source gets a trailing
                        // separator, matching the class path results above.
                        orionDirectory =
                                new File(location.getFile()).getCanonicalFile().getParent() + java.io.File.separatorChar;
                    }
                } catch (java.io.IOException e) {
                }
            }

            if (orionDirectory == null)
                orionDirectory = "";
        }

        return orionDirectory;
    }

    /**
     * @return whether a valid license file was found on startup
     */
    public boolean isLicensed() {
        // Reflects the static flag set during launch, not anything about this instance.
        return licensed;
    }

    public synchronized PrintStream pushSystemStream(PrintStream newStream) {
        // Sends the current thread's output to the new stream and returns the previous entry, null
        // if there was none, for the caller to hand back to popSystemStream.
        return (PrintStream) getSystemPrintStreams().put(Thread.currentThread(), newStream);
    }

    public synchronized void popSystemStream(PrintStream stream) {
        // Passing null removes the thread's entry, so its output returns to the default stream;
        // any other value is reinstalled for the thread.
        if (stream == null)
            getSystemPrintStreams().remove(Thread.currentThread());
        else
            getSystemPrintStreams().put(Thread.currentThread(), stream);
    }

    public void enterDeploymentArea() {
        // Must be paired with exitDeploymentArea. Update checks are skipped while the count is
        // above zero.
        deploymentLayers++;
    }

    public void exitDeploymentArea() {
        deploymentLayers--;
    }

    protected String getVersion() {
        return VERSION;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Used by clients
     */
    public static PrintStream getCoreOut() {
        // Writes to the console stream without the per-thread routing.
        return coreOut;
    }

    public boolean applicationExists(String name) throws InstantiationException {
        // Checks the configured references rather than the loaded map, while holding the config
        // object's monitor.
        synchronized (config) {
            List configs = config.getApplicationConfigs();

            for (int i = 0; i < configs.size(); ++i) {
                if (((ApplicationConfigReference) configs.get(i)).getName().equals(name)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Writes a one-byte tag, then a compact value for exact primitive wrapper classes, Strings,
     * null and byte arrays. For example Integer 5 is 'I' followed by compressed 5, and Boolean
     * true is the single byte 'Z'. Any other object, including other Number types, is written as
     * 'L' followed by standard serialization.
     */
    public static void writeSimpleObject(java.io.ObjectOutputStream out, Object object) throws java.io.IOException {
        // Writes a one-byte type tag followed by the value
        if (object instanceof Number) {
            Class type = object.getClass();

            if (type ==
                (integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer")))) {
                out.write('I');
                IOUtils.writeCompressedInt(out, ((Integer) object).intValue());
                return;
            } else if (type ==
                       (floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float")))) {
                out.write('F');
                out.writeFloat(((Float) object).floatValue());
                return;
            } else if (type ==
                       (longClass != null ? longClass : (longClass = classForName("java.lang.Long")))) {
                out.write('J');
                out.writeLong(((Long) object).longValue());
                return;
            } else if (type ==
                       (doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double")))) {
                out.write('D');
                out.writeDouble(((Double) object).doubleValue());
                return;
            } else if (type ==
                       (byteClass != null ? byteClass : (byteClass = classForName("java.lang.Byte")))) {
                out.write('B');
                out.writeByte(((Byte) object).byteValue());
                return;
            } else if (type ==
                       (shortClass != null ? shortClass : (shortClass = classForName("java.lang.Short")))) {
                out.write('S');
                out.writeShort(((Short) object).shortValue());
                return;
            }
        } else if ((object instanceof Character) &&
                   (object.getClass() ==
                    (characterClass != null ? characterClass : (characterClass = classForName("java.lang.Character"))))) {
            out.write('C');
            out.writeChar(((Character) object).charValue());
            return;
        } else if ((object instanceof Boolean) &&
                   (object.getClass() ==
                    (booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean"))))) {
            out.write(((Boolean) object).booleanValue() ? 'Z' : 'z'); // Z = true, z = false
            return;
        } else if (object instanceof String) {
            out.write('s');
            out.writeUTF((String) object);
            return;
        } else if (object == null) {
            out.write('N'); // Null object
            return;
        } else if (object instanceof byte[]) {
            // A byte array is written as its compressed length followed by the raw bytes.
            out.write('b');
            IOUtils.writeCompressedInt(out, ((byte[]) object).length);
            out.write((byte[]) object);
            return;
        }

        out.write('L');
        out.writeObject(object);
    }

    public static Object readSimpleObject(java.io.ObjectInputStream in) throws java.io.IOException,
                                                                               ClassNotFoundException {
        // Reads exactly what writeSimpleObject wrote, tag first, so both sides must use the same
        // stream order. An unknown tag, or -1 at the end of the stream, raises an IOException.
        int type = in.read();

        switch (type) {
        case 'I':
            return ObjectUtils.getInteger(IOUtils.readCompressedInt(in));
        case 'J':
            return new java.lang.Long(in.readLong());
        case 'S':
            return new Short(in.readShort());
        case 'B':
            return new java.lang.Byte(in.readByte());
        case 'D':
            return new java.lang.Double(in.readDouble());
        case 'F':
            return new java.lang.Float(in.readFloat());
        case 'C':
            return new java.lang.Character(in.readChar());
        case 'Z':
            return Boolean.TRUE;
        case 'z':
            return Boolean.FALSE;
        case 'b': {
            int length = IOUtils.readCompressedInt(in);
            byte[] data = new byte[length];
            in.readFully(data);

            return data;
        }
        case 's':
            return in.readUTF();
        case 'N':
            return null;
        case 'L':
            return in.readObject();
        default:
            throw new java.io.IOException("Expected a type signal, got '" + (char) type + "'");
        }
    }

    /**
       Dynamically creates an instance of DMSConsole and initializes Spy,
       or loads the stub instance, oracle.dms.instrument_stub.DMSConsole, to work as a placeholder.
       @exception Exception
     */
    public static void initConsole() throws Exception {
        // Unlike the other flags, the gate requires the exact lowercase value "true".
        DMS_GATE = (System.getProperty(DMS_GATE_KEY, "true").equals("true"));
        if (DMS_GATE) {
            String clazzname = System.getProperty(DMS_CONSOLE_KEY, "oracle.dms.instrument.DMSConsole");
            try {
                // The console class comes from the console property or the default name. Any
                // failure is printed and leaves the console null, which the stub then replaces.
                Class clazz = Class.forName(clazzname);
                if (clazz != null) {
                    dmsConsole = (oracle.dms.console.DMSConsole)clazz.newInstance();
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }

            if (dmsConsole == null) {
                // If the stub class cannot be found either, ClassNotFoundException propagates, and
                // main reports it without stopping the launch.
                Class clazz = Class.forName("oracle.dms.instrument_stub.DMSConsole");
                if (clazz != null) {
                    dmsConsole = (oracle.dms.console.DMSConsole)clazz.newInstance();
                }
            }

            oracle.dms.spy.Spy.init();
            oracle.dms.spy.Spy.setName("OC4J");
        }
    }

    /**
       returns an instance of EventFactoryIntf to be used by this component implementation.
       @return EventFactoryIntf
     */
    public static oracle.dms.console.EventFactoryIntf eventFactory() {
        // With the gate closed, the static field is returned as is. With it open, the factory is
        // created once from the console and reused; the four factory methods below follow the same
        // pattern.
        if (!DMS_GATE)
            return eventFactory;

        if (eventFactory == null)
            eventFactory = dmsConsole.newEventFactory();
        return eventFactory;
    }
    /**
       returns an instance of NounFactoryIntf to be used by this component implementation.
       @return NounFactoryIntf
     */
    public static oracle.dms.console.NounFactoryIntf nounFactory() {
        if (!DMS_GATE)
            return nounFactory;

        if (nounFactory == null)
            nounFactory = dmsConsole.newNounFactory();
        return nounFactory;
    }
    /**
       returns an instance of PhaseEventFactoryIntf to be used by this component implementation.
       @return PhaseEventFactoryIntf
     */
    public static oracle.dms.console.PhaseEventFactoryIntf phaseEventFactory() {
        if (!DMS_GATE)
            return phaseFactory;

        if (phaseFactory == null)
            phaseFactory = dmsConsole.newPhaseEventFactory();
        return phaseFactory;
    }
    /**
       returns an instance of SensorFactoryIntf to be used by this component implementation.
       @return SensorFactoryIntf
     */
    public static oracle.dms.console.SensorFactoryIntf sensorFactory() {
        if (!DMS_GATE)
            return sensorFactory;

        if (sensorFactory == null)
            sensorFactory = dmsConsole.newSensorFactory();
        return sensorFactory;
    }
    /**
       returns an instance of StateFactoryIntf to be used by this component implementation.
       @return StateFactoryIntf
     */
    public static oracle.dms.console.StateFactoryIntf stateFactory() {
        if (!DMS_GATE)
            return stateFactory;

        if (stateFactory == null)
            stateFactory = dmsConsole.newStateFactory();
        return stateFactory;
    }

    public static java.lang.StringBuffer usage() {
        // Built fresh on each call; printUsage prints it to System.out.
        java.lang.StringBuffer sbuf = new java.lang.StringBuffer();
        sbuf.append("Usage: java -jar oc4j.jar [switches]\n");
        sbuf.append("-install - installs the server, activates the admin account and rewrites text files to match the OS linefeed etc\n");
        sbuf.append("-quiet - surpress standard output\n");
        sbuf.append("-userThreads - enables context lookup support from user-created threads\n");
        sbuf.append("-config - specifies a location to server.xml\n");
        sbuf.append("-console - launches the admin console in-process\n");
        sbuf.append("-validateXML - valides (strictly) the XML files when reading them\n");
        sbuf.append("-rewriteXML - rewrites bad XML files (after prompting) as accurately as possible. Warning, if you have corrupt XML files you may lose data when rewriting if they're badly misformed, use with care\n");
        sbuf.append("-out [file] - specifies a file to route standard output to\n");
        sbuf.append("-err [file] - specifies a file to route error output to\n");
        sbuf.append("-monitorResourceThreads - enables backup debugging of thread resources, enable this only if you have problems that seems to relate to threads getting stuck in critical sections of code\n");
        sbuf.append("-version - Prints the version and exits\n");
        sbuf.append("-? -help - print (this) help message\n");
        return sbuf;
    }

    private static void initializeORBProperties() {
        // Delegates ORB property setup, which launchCommandline runs before reading any switch.
        com.oracle.iiop.server.IIOPUtil.checkDelegateProps();
    }

    public Map getAttributes() {
        // The threadpool entry is added only when the superclass returns an empty map, and it is
        // put into that returned map itself.
        Map attributes = super.getAttributes();

        if (attributes.isEmpty())
            attributes.put("threadpool", getThreadPool());

        return attributes;
    }

    protected void releaseReferences() {
        ((ApplicationServerThreadGroup) threadGroup).server =
                null;
        if (instance == this)
            instance = null;
    }

    public com.dorbevel.server.rmi.RMIServer getLocalRmiServer() {
        return localRmiServer;
    }

    public static String getEjbSecPropPath() {
        // "config" unless -config gave a path, in which case it is that file's parent directory,
        // or null when the path has none.
        return ejbSecPropPath;
    }

    //Loads a class, turning a missing class into a NoClassDefFoundError
    static Class classForName(String className) {
        // A class that cannot be found becomes a NoClassDefFoundError, so callers need not handle
        // a checked exception.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
