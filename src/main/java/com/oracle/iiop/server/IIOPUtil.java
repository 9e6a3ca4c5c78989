/*
 * Static helpers for the IIOP runtime: Tie class names, ORB properties for debug, interceptors and
 * SSL sockets, ORB creation and caching, whether IIOP handles are needed, and EJB object keys.
 * getORB(boolean) picks a client or server ORB class from ApplicationServer.isServerEnvironment.
 * getORB(boolean, boolean) then builds a class table, and getORB(String, int, Hashtable) turns it
 * into Properties and calls ORB.init. The cached _orb is shared by every caller of
 * getSingletonORB.
 */
package com.oracle.iiop.server;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.sun.corba.ee.internal.util.Utility;

import java.applet.Applet;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

import org.omg.CORBA.ORB;

/**
 *
 * Class IIOPUtil defines static utility methods.
 */

public class IIOPUtil {
    /**
     * Read once when the class loads; changing iiop.runtime.debug later has no effect.
     */
    public static boolean iiopRuntimeDebug =
        (System.getProperty("iiop.runtime.debug", "false")
         .equalsIgnoreCase("true"))? true : false;

    public static final String NAMING_THROUGH_SSL = "ssl";
    /**
     * One ORB cached for the JVM, set by setSingletonORB or lazily by getSingletonORB.
     */
    private static ORB _orb = null;
    private static final String J2EE_INITIALIZER =
        "com.oracle.iiop.common.J2EEInitializer";
    private static final String PI_ORB_INITIALIZER_CLASS_PREFIX =
        "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final String SOCKET_FACTORY_KEY =
        "com.sun.CORBA.connection.ORBSocketFactoryClass";
    private static final String SOCKET_FACTORY_VALUE =
        "com.sun.enterprise.iiop.IIOPSSLSocketFactory";
    private static final String SOCKET_LISTENER_PROPERTY =
        "com.sun.CORBA.connection.ORBListenSocket";

    static String ORBClassKey = "org.omg.CORBA.ORBClass";
    static String ORBClassValue = "com.oracle.iiop.server.OC4JORB";
    static String ORBClassClientValue = "com.oracle.iiop.client.OC4JClientORB";

    static String ORBSingletonORBClassKey = "org.omg.CORBA.ORBSingletonClass";
    static String ORBSingletonORBClassValue =
        "com.sun.corba.ee.internal.corba.ORBSingleton";

    public static final String KEYSTORE_LOC_PROP = "oc4j.iiop.keyStoreLoc";
    public static final String KEYSTORE_PASS_PROP = "oc4j.iiop.keyStorePass";
    public static final String TRUSTED_CLIENTS = "trusted-clients";

    /**
     * Layout used by createEJBKey: 8 bytes of type id at 0, a 4-byte instance-key length at 8, and
     * the instance key from 12.
     */
    public static final int TYPEID_OFFSET = 0;
    public static final int INSTANCEKEYLEN_OFFSET = 8;
    public static final int INSTANCEKEY_OFFSET = 12;

    public static final long STATELESS_HOME_ID   = 100000L;
    public static final long STATEFULL_HOME_ID   = 200000L;
    public static final long STATELESS_OBJECT_ID = 300000L;
    public static final long STATEFULL_OBJECT_ID = 400000L;
    public static final long ENTITY_HOME_ID      = 500000L;
    public static final long ENTITY_OBJECT_ID    = 600000L;
    public static final long UNKNOWN_HOME_ID     = 700000L;


    /**
     * Puts "_" before the simple class name and appends "_Tie", keeping the package: a.b.Foo
     * becomes a.b._Foo_Tie, and a class with no package, Foo, becomes _Foo_Tie.
     */
    public static String getTieClassName(Remote remoteObject) {
        String fullName = remoteObject.getClass().getName();
        //Create Tie class name
        String className = fullName;
        String packageName = "";
        int lastDot = fullName.lastIndexOf('.');
        if (lastDot!=-1) {
            className = fullName.substring(lastDot+1, fullName.length());
            packageName = fullName.substring(0, lastDot+1);
        }
        String tieName =
            packageName + "_" + className + "_Tie";

        return tieName;
    }

    public static void setDebugFlags(Properties props) {
        if (iiopRuntimeDebug) {
            if (props != null) {
                // Acts only when iiopRuntimeDebug is true; with null props the same debug list
                // goes into system properties instead.
                props.put("com.sun.CORBA.ORBDebug",
                          "poa,orb,naming,subcontract,transport,giop");
            } else {
                System.setProperty("com.sun.CORBA.ORBDebug",
                                   "poa,orb,naming,subcontract,transport,giop");
            }
        }
    }

    public static void setPIFlags(Properties props) {
        setPIFlags(props, false, 0);
    }

    public static void setPIFlags(Properties props, boolean ssl, int sport) {
        if (props != null) {
            // Registers the initializer with an empty value because, under the portable
            // interceptor convention, the class name is carried in the key itself.
            props.put(PI_ORB_INITIALIZER_CLASS_PREFIX+J2EE_INITIALIZER, "");
            props.put(SOCKET_FACTORY_KEY, SOCKET_FACTORY_VALUE);
            if (ssl) {
                // The mutual-auth listener takes the next port: sport 4445 gives
                // "SSL:4445,SSL_MUTUALAUTH:4446".
                int csport = sport+1;
                props.put(SOCKET_LISTENER_PROPERTY, "SSL:"+sport+
                          ",SSL_MUTUALAUTH:"+csport);
            }
        } else {
            System.setProperty(PI_ORB_INITIALIZER_CLASS_PREFIX+J2EE_INITIALIZER, "");
            System.setProperty(SOCKET_FACTORY_KEY, SOCKET_FACTORY_VALUE);
            if (ssl) {
                // On the system-property path only the plain SSL listener is set, for example
                // "SSL:4445".
                System.setProperty(SOCKET_LISTENER_PROPERTY, "SSL:"+sport);
            }
        }
    }

    public static void checkDelegateProps() {
        // Runs privileged so system properties can be read and written under a security manager;
        // all three delegates are set only when the Util delegate is unset or empty, so an
        // existing setting is left as it is.
        AccessController.doPrivileged( new PrivilegedAction() {
                public Object run() {
                    String utilDelegate =
                        System.getProperty("javax.rmi.CORBA.UtilClass");
                    if (utilDelegate == null || utilDelegate.equals("")) {
                        System.setProperty("javax.rmi.CORBA.UtilClass" ,
                                           "com.sun.corba.ee.internal.POA" +
                                           ".ShutdownUtilDelegate");
                        System.setProperty("javax.rmi.CORBA.StubClass" ,
                                           "com.sun.corba.se.internal.javax.rmi" +
                                           ".CORBA.StubDelegateImpl");
                        System.setProperty("javax.rmi.CORBA." +
                                           "PortableRemoteObjectClass" ,
                                           "com.oracle.iiop.javax.rmi" +
                                           ".PortableRemoteObjectImpl");
                    }
                    return null;
                }
            });
    }

    // This should be called once per JVM
    static void setSingletonORB(ORB orb) {
        // A second call keeps the first ORB and only prints a message.
        if (_orb == null) {
            _orb = orb;
        } else
            System.out.println("Singleton ORB instance already set ..");
    }

    public static synchronized ORB getSingletonORB() {
        if (_orb == null)
            _orb = getORB(true);
        return _orb;
    }

    public static synchronized ORB getSingletonORB(boolean isClient) {
        // A null cache builds a new ORB; outside the server environment a client request also
        // replaces the cached ORB on every call, so each such caller gets a fresh one.
        if ((_orb == null) || (!isServer() &&
                               isClient))

            _orb = getORB(true, isClient);

        return _orb;
    }

    public static ORB getORB(boolean isNew) {
        if (isServer())
            return getORB(isNew, false);
        else
            return getORB(isNew, true);
    }

    public static ORB getORB(boolean isNew, boolean isClient) {
        // With isNew false this returns the cached ORB through getSingletonORB(isClient), which
        // calls back here with isNew true when it has to build one.
        if (!isNew) {
            return getSingletonORB(isClient);
        }

        Hashtable tbl = new Hashtable();
        if (isClient)
            tbl.put(ORBClassKey, ORBClassClientValue);
        else
            tbl.put(ORBClassKey, ORBClassValue);

        tbl.put(ORBSingletonORBClassKey, ORBSingletonORBClassValue);

        // Passes no host and port -1, so neither an initial host nor an initial port is set.
        ORB orb = getORB(null, -1, tbl);


        return orb;
    }

    public static ORB getClientORB(boolean isNew) {
        return getORB(isNew, true);
    }

    /**
     * Create an ORB instance with the given host and port combination
     */
    public static ORB getORB(String server, int port, Hashtable env) {
        Properties orbProp;
        if (env != null) {
            // A non-Properties table is copied keeping only String values, so an Applet or other
            // object is left out of the ORB properties; a Properties env is cloned so the puts
            // below do not change the caller's table.
            if (!(env instanceof Properties)) {
                orbProp = new Properties();
                for (Enumeration envProp = env.keys();
                     envProp.hasMoreElements();) {
                    String key = (String)envProp.nextElement();
                    Object val = env.get(key);
                    if (val instanceof String) {
                        orbProp.put(key, val);
                    }
                }
            } else {
                orbProp = (Properties)env.clone();
            }
        } else {
            orbProp = new Properties();
        }

        if (server != null) {
            orbProp.put("org.omg.CORBA.ORBInitialHost", server);
        }

        // Port 0 is still set; only a negative port means unset.
        if (port >= 0) {
            orbProp.put("org.omg.CORBA.ORBInitialPort", port + "");
        }

        // Get the applet if one exists.
        Applet applet = null;
        if (env != null) { // Check the Hashtable
            // Read from the original env, not the copy, so an applet survives the String filter
            // above; a non-Applet value under this key throws ClassCastException.
            applet = (Applet)env.get(Context.APPLET);
        }

        if (applet != null) {
            // Initialize the properties to include applet params...
            return org.omg.CORBA.ORB.init(applet, orbProp);
        }

        return org.omg.CORBA.ORB.init(new String[0], orbProp);
    }

    /**
     * Check if iiop is enabled
     */
    public static boolean isIIOPEnabled() {
        return Compilation.iiopGen;
    }

    /**
     * Check to see if iiop handle interoperability is required.
     */
    public static boolean iiop() {
        // True only when IIOP generation is on and either the current thread state exists with no
        // application thread, taken as a server-side call, or the INTEROP_HANDLES system property
        // is "true" for a standalone client.
        if (Compilation.iiopGen) {
            ThreadState state = ThreadState.getCurrentState();
            if (state!=null && state.applicationThread==null) { // it is
                // server side call chain
                return true;
            } else if (System.getProperty("INTEROP_HANDLES", "false")
                       .equalsIgnoreCase("true")) { // it is standalone client
                return true;
            }
        }

        return false;
    }

    public static byte[] createEJBKey(long typeId, byte[] instanceKey) {
        // Example: a 5-byte instance key gives a 17-byte array.
        byte[] ejbKey = new byte[INSTANCEKEY_OFFSET+instanceKey.length];

        Utility.longToBytes(typeId, ejbKey, TYPEID_OFFSET);
        Utility.intToBytes(instanceKey.length, ejbKey, INSTANCEKEYLEN_OFFSET);
        System.arraycopy(instanceKey, 0, ejbKey, INSTANCEKEY_OFFSET,
                         instanceKey.length);
        return ejbKey;
    }

    public static boolean isServer() {
        return ApplicationServer.isServerEnvironment();
    }

    /**
     * Returns an instance of the POAProtocolMgr
     */
    public static POAProtocolMgr getProtocolManager() {
        return POAProtocolMgr.getManager();
    }

}
