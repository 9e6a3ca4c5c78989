package com.dorbevel.server;

import java.io.PrintStream;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;

/**
 * This class is the extension of ApplicationServer to support both standalone and 
 * OPMN based managed OC4J instances. 
 * 
 * The entry point of OC4J is 'com.dorbevel.server.OC4JServer.main()', 
 * which calls OC4JServer.launchOC4JCommandline() to handle the OPMN arguments.
 */
public class OC4JServer extends ApplicationServer  {

    /**
     * These constants identify the parameters passed into OC4J for an OPMN based 
     * managed OC4J instance.
     */
    public static final String INSTANCE_ISLAND_ID = "island";
    public static final String INSTANCE_HTTP_PORT = "http";
    public static final String INSTANCE_AJP_PORT = "ajp";
    public static final String INSTANCE_JMS_PORT = "jms";
    public static final String INSTANCE_RMI_PORT = "rmi";
    /**
     * This constant identifies the system property name of vmId, a string
     * of six '#'-separated fields that represents the managed OC4J instance.
     */
    public static final String INSTANCE_VM_ID = "vmId";
    /**
     * This constant identifies the system property that stores a dot ('.')
     * delimited index id; its dots are replaced by underscores to form the
     * instance ID.
     */
    public static final String INSTANCE_INDEX_ID = "oracle.ons.indexid";

    /**
     * Instance ID for this OC4J instance. 
     *
     * Taken from the index id property if present, otherwise built from the
     * third and the last '#'-separated fields of the vmId, joined by '_'.
     */
    static String instanceId = null ;
    
    /**
     * DMS noun for OPMN instrumentation 
     */
    private static NounIntf opmnNoun = null;

    /**
     * DMS states holding the six '#'-separated fields of the vmId:
     * iAS cluster, iAS instance, OPMN sequence, OPMN group, OC4J instance
     * and OC4J island.
     *
     * They are only initialized once, in main(), when OC4J starts up.
     */
    private static StateIntf iasClusterState = null;
    private static StateIntf iasInstanceState = null;
    private static StateIntf opmnSequenceState = null;
    private static StateIntf opmnGroupState = null;
    private static StateIntf oc4jInstanceState = null;
    private static StateIntf oc4jIslandState = null;

    /**
     * OC4J_EJB_CLUSTER_DEBUG can be enabled by the system property "ejb.cluster.debug"
     * <br><br> usage: <code>-Dejb.cluster.debug=true</code>
     */
    public static boolean ejbClusterDebug = false;

    /**
     * Instances are created with the given security flag, verbosity and config, all passed
     * unchanged to ApplicationServer.
     */
    OC4JServer(boolean secure, int verbosity, ApplicationServerConfig config)
     throws  InstantiationException {
         super(secure, verbosity, config);
    }

    /**
     * Moves the -instance sub-switches into system properties and launches
     * the server with the remaining arguments.
     */
    public static com.dorbevel.server.ApplicationServer launchOC4JCommandline(String[] argv)
        throws java.net.MalformedURLException, InstantiationException
    {
        // Collects only the standard OC4J switches. The -instance sub-switches become system
        // properties and are not passed on.
        java.util.Vector argv2 = new java.util.Vector();

        // set the global system property to indicate debug mode for OC4J_EJB_CLUSTER.
        ejbClusterDebug = Boolean.getBoolean("ejb.cluster.debug");

        // init the instanceId value
        String indexId = System.getProperty(INSTANCE_INDEX_ID);
        // The index id takes precedence over the vmId: the vmId branch below fills instanceId only
        // while it is still null.
        if ( indexId != null )
          instanceId = indexId.replace('.', '_');
       
        // clear any "vmId" property already present
        System.getProperties().remove(INSTANCE_VM_ID);

        // Both loops share i. The -instance branch consumes its sub-switches by advancing i
        // itself.
        for (int i=0; i<argv.length; i++)
            // switch that allows the Java command line to overwrite parts
            // of the configuration
            if (argv[i].equals("-instance"))
            {
                // The sub-switch loop ends at the first argument that is not a sub-switch. A later
                // -instance opens a new group.
                for (i++; i<argv.length; i++)
                    if (argv[i].equals("-vmId"))
                    {
                        i++;
                        String vmId = argv[i];
                        java.util.StringTokenizer st = new java.util.StringTokenizer(vmId, "#");
                        // StringTokenizer skips empty tokens, so exactly six non-empty
                        // '#'-separated fields are required. An invalid vmId stops the VM only
                        // when the OPMN property is "true"; otherwise startup continues without a
                        // vmId.
                        if ( st.countTokens() != 6 )
                        {
                            System.out.println("Error: invalid vmID.");
                            if("true".equalsIgnoreCase(System.getProperty("OPMN")))
                              System.exit(1);
                        }
                        else
                        {
                          System.setProperty(INSTANCE_VM_ID, vmId);
                          // Also init a 2-part OC4J instance ID from the vmId
                          if ( instanceId == null )
                          {
                            // Worked example: for vmId "c#i#7#g#home#3" the third field is "7" and
                            // the last is "3", giving instanceId "7_3".
                            int idx = argv[i].indexOf('#');
                            idx = argv[i].indexOf('#', idx + 1);
                            int idx1 = argv[i].indexOf('#', idx + 1);
                            String sequenceId = argv[i].substring(idx + 1, idx1);
                            idx = argv[i].lastIndexOf('#');
                            String instanceIndex = argv[i].substring(idx + 1);
                            instanceId = sequenceId + "_" + instanceIndex;
                          }
                        }

                        // This also runs for an invalid vmId. An earlier -island wins over the
                        // vmId, and a later -island overwrites it.
                        if ( System.getProperty(OC4JServer.INSTANCE_ISLAND_ID) == null )
                        {
                          int idx = argv[i].lastIndexOf('#');
                          String islandId = argv[i].substring(idx+1);
                          try {
                            // isLandId can be either a number or a string
                            Integer id = new Integer(islandId);
                            // Numeric ids are normalized by the round trip, e.g. "03" becomes "3".
                            // Non-numeric ids such as "default_island" set no property here.
                            System.setProperty(OC4JServer.INSTANCE_ISLAND_ID, id.toString());
                          } catch (NumberFormatException ne ) {
                            // non-numeric island ids other than default_island
                            // are only reported in http cluster debug mode
                            if ( Boolean.getBoolean("http.cluster.debug") == true  && ! islandId.equals("default_island") )   
                                System.err.println("NumberFormatException: Invalid islandID: " + islandId);
                          }
                        }
                    }
                    else if (argv[i].equals("-island"))
                        System.setProperty(OC4JServer.INSTANCE_ISLAND_ID, argv[++i]);
                    else if (argv[i].equals("-http"))
                        System.setProperty(OC4JServer.INSTANCE_HTTP_PORT, argv[++i]);
                    else if (argv[i].equals("-ajp"))
                        System.setProperty(OC4JServer.INSTANCE_AJP_PORT, argv[++i]);
                    else if (argv[i].equals("-jms"))
                        System.setProperty(OC4JServer.INSTANCE_JMS_PORT, argv[++i]);
                    else if (argv[i].equals("-rmi"))
                        System.setProperty(OC4JServer.INSTANCE_RMI_PORT, argv[++i]);
                    else
                    {
                        // The argv[i] is a standard OC4J parameter, defer to the default handling
                        i--;
                        // The i-- above lets the outer loop's i++ land on this argument again, so
                        // it is handled as a standard parameter.
                        break;
                    }
            }
            else if (argv[i].equals("-helpAll"))
            {
                // Nothing is launched, and null is returned. main() ignores the return value.
                printAllUsage();
                return null;
            }
            else
                // standard OC4J parameter
                argv2.addElement(argv[i]);

        // At this point launchArgs holds only the standard switches, in their original order.
        String[] launchArgs = new String[argv2.size()];
        if (launchArgs.length>0)
            argv2.copyInto(launchArgs);

        return launchCommandline(launchArgs);
    }


    /**
     * Print the help message including the hidden switches
     */
    public static void printAllUsage()
    {
        PrintStream out = System.out;
        // The hidden -instance and -helpAll switches are appended to the standard usage text.
        StringBuffer sbuf= ApplicationServer.usage();
        sbuf.append("-instance [subswitches] - provide the instance specific parameters to overwrite parameters from configuration files, Sub-switches are:\n");
        sbuf.append("   -vmId [id] - a unique id of the instance.\n");
        sbuf.append("   -island [island_id] - island id of the instance. This overwrites the cluster-island in web-site.xml.\n");
        sbuf.append("   -http [port_number] - http port number of the instance. This overwrites port number in web-site.xml.\n");
        sbuf.append("   -ajp [port_number] - ajp port number of the instance. This overwrites port number in web-site.xml.\n");
        sbuf.append("   -jms [port_nubmer] - jms port number of the instance. This overwrites port number in jms.xml.\n");
        sbuf.append("   -rmi [port_number] - rmi port number of the instance. This overwrites port number in rmi.xml.\n");
        sbuf.append("-helpAll - print the help message including the hidden switches\n");
        out.println(sbuf.toString());
    }


    /**
     * The main entry point for OC4J. 
     *
     * Initializes the console, launches the server and, if a vmId was
     * given, publishes its fields as DMS states.
     */
    public static void main( String argv[] )
        throws java.net.MalformedURLException, InstantiationException
    {
        try {
            // A failed console initialization is only reported, and startup continues.
            ApplicationServer.initConsole();
        } catch (Exception e) {
            System.out.println("Unable to initialize DMS:" + e.getMessage());
        }
        
        launchOC4JCommandline(argv);
        // The vmId property is present only if a valid -vmId was given, because
        // launchOC4JCommandline removes any earlier value.
        if ( System.getProperty(OC4JServer.INSTANCE_VM_ID) != null)
        {
            // The fields are split by position and rely on the six-field check done at launch. For
            // "c#i#7#g#home#3" the states are "c", "i", "7", "g", "home" and "3".
            String vmId = System.getProperty(OC4JServer.INSTANCE_VM_ID);
            int idx = vmId.indexOf('#');
            iasClusterState = ApplicationServer.stateFactory().
                              create(getOpmnNoun(), "ias_cluster", "",
                                     "iAS cluster id", vmId.substring(0, idx));
            int idx1 = vmId.indexOf('#', idx+1);
            iasInstanceState = ApplicationServer.stateFactory().
                              create(getOpmnNoun(), "ias_instance", "",
                                     "iAS instance id", vmId.substring(idx+1,idx1));
            // idx and idx1 take turns as the '#' that starts and the '#' that ends the current
            // field.
            idx = vmId.indexOf('#', idx1+1);
            opmnSequenceState = ApplicationServer.stateFactory().
                              create(getOpmnNoun(), "opmn_sequence", "",
                                     "OPMN Sequence id", vmId.substring(idx1+1,idx));
            idx1 = vmId.indexOf('#', idx+1);
            opmnGroupState = ApplicationServer.stateFactory().
                              create(getOpmnNoun(), "opmn_group", "",
                                     "OPMN group id", vmId.substring(idx+1,idx1));
            idx = vmId.indexOf('#', idx1+1);
            oc4jInstanceState = ApplicationServer.stateFactory().
                              create(getOpmnNoun(), "oc4j_instance", "",
                                     "OC4J instance id", vmId.substring(idx1+1,idx));
            oc4jIslandState = ApplicationServer.stateFactory().
                              create(getOpmnNoun(), "oc4j_island", "",
                                     "OC4J island id", vmId.substring(idx+1));
        }
    }


    /**
     * Return the short name for this OC4J instance
     *
     * @return     the short name for this OC4J instance.
     */
    public static String getInstanceId()
    {
        // Null until launchOC4JCommandline finds the index id property or a valid vmId.
        return instanceId;
    }

    /**
     * Starts OC4J in embedded mode.
     */
    public static void embeddedMode( String[] argv ) throws java.net.MalformedURLException, InstantiationException{
        // The flag must be set before main() so the launch runs in embedded mode.
        ApplicationServer.embeddedMode = true;
        main( argv );
    }
    
    /**
     * The noun is created on first call and shared by all six vmId states. The check and create
     * are not synchronized.
     */
    public static NounIntf getOpmnNoun()
    {
        if ( opmnNoun == null )
            opmnNoun = ApplicationServer.nounFactory().create(Application.getJ2eeNoun(), "opmnInfo", "oc4j_opmn");
        return opmnNoun;
    }

}
