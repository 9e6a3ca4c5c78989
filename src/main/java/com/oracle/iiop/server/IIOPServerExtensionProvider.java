/*
 * Starts an IIOP server while the application server initialises. The pre-init callback saves the
 * server's thread pool. The post-init callback finds the IIOP entry in the configuration's SEPS
 * map and turns its string entries into an IIOPServerConfig. It also writes the key and trust
 * store settings as system properties, then builds the IIOP server with the saved pool. The
 * pre-init callback must run first, or the server is built with a null pool.
 */
package com.oracle.iiop.server;

import com.dorbevel.server.AbstractServerExtensionProvider;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ThreadPool;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 *
 * Class IIOPServerExtensionProvider extends the AbstractServerExtensionProvider.
 * It's bound to catch the notifications during the application server
 * initialization time.
 */
public class IIOPServerExtensionProvider extends AbstractServerExtensionProvider {

    /**
     * Filled by preInitApplicationServer from the server's "threadpool" attribute and passed
     * unchanged to the IIOP server.
     */
    private ThreadPool threadPool;
    private ApplicationServer server;

    private static final String KEYSTORE_LOC_PROP = "oc4j.iiop.keyStoreLoc";
    private static final String KEYSTORE_PASS_PROP = "oc4j.iiop.keyStorePass";
    private static final String TRUSTSTORE_LOC_PROP = "oc4j.iiop.trustStoreLoc";
    private static final String TRUSTSTORE_PASS_PROP = "oc4j.iiop.trustStorePass";

    @Override
    public void postInitApplicationServer(
            AttributeContainer config, AttributeContainer server) {

        if (debug)
            System.out.println("================= IIOPServerExtensionProvider.postInitApplicationServer");

        Map attribs = config.getAttributes();

        if (debug) {
            System.out.println("================== config = " + attribs);
            System.out.println("================== server.getAttributes() = " + server.getAttributes());
            System.out.println("================== pool: " + (ThreadPool)server.getAttributes().get("threadpool"));
        }

        // Throws ClassCastException if the container is not an ApplicationServer; startServer
        // reads this field later.
        this.server = (ApplicationServer)server;

        // Nothing starts when either the SEPS map or its IIOP entry is missing; the IIOP entry
        // must be a Hashtable because startServer enumerates it with keys().
        Map seps = (Map)attribs.get("SEPS");
        Map props = null;
        if (seps != null) {
            props = (Map)seps.get("IIOP");

            if (props != null) {
                startServer((Hashtable)props);
            }
        }
    }

    @Override
    public void preInitApplicationServer(AttributeContainer config,
                                         AttributeContainer server) {

        if (debug)
            System.out.println("================ IIOPServerExtensionProvider.preInitApplicationServer");

        config.getAttributes();
        // Temp private read of pool attribute from server:
        threadPool = (ThreadPool)server.getAttributes().get("threadpool");
    }

    //*************************************************
    // private methods
    //*************************************************
    private void startServer(Hashtable props) {
        if (debug)
            System.out.println("====================== In startServer ...");
        Enumeration keys = props.keys();
        // Defaults used for absent keys: port 4444, SSL port 4445, host localhost, SSL off.
        int port = 4444; int sslPort = 4445;
        String host = "localhost";
        boolean nssl = false;
        IIOPServerConfig config = new IIOPServerConfig(port, host);
        config.setSSLPort(sslPort);
        boolean trustStoreLocSet = false;
        boolean trustStorePassSet = false;
        while (keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            // Key names match ignoring case, except "ssl", which must be lower case; values are
            // cast to String, and a non-numeric port makes parseInt throw NumberFormatException,
            // which aborts startup.
            if ("port".equalsIgnoreCase(name) ) {
                String value = (String)props.get(name);
                port = Integer.parseInt(value);
                config.setPort(port);
            } else if ("host".equalsIgnoreCase(name)) {
                host = (String)props.get(name);
                config.setHost(host);
            } else if ("ssl".equals(name)) {
                String nsslString = (String)props.get(name);
                nssl = "true".equalsIgnoreCase(nsslString);
                config.setSSL(nssl);
            }
            // Starts a second if chain, so every key is tested again here; no name matches both
            // chains, so at most one branch acts per key.
            if ("ssl-port".equalsIgnoreCase(name)) {
                String value = (String)props.get(name);
                sslPort = Integer.parseInt(value);
                config.setSSLPort(sslPort);
            } else if (KEYSTORE_LOC.equalsIgnoreCase(name)) {
                String keyStoreLoc = (String)props.get(name);
                config.setKeyStoreLoc(keyStoreLoc);
                // The keystore location is also written as the truststore location, unless a
                // truststore entry has been applied.
                System.setProperty(IIOPUtil.KEYSTORE_LOC_PROP, keyStoreLoc);
                // Hashtable order is not defined, so this flag makes an explicit truststore win
                // either way: if the truststore key came first, the keystore no longer overwrites
                // it, and if it comes later, its own branch overwrites the keystore value.
                if (!trustStoreLocSet)
                    System.setProperty(TRUSTSTORE_LOC_PROP, keyStoreLoc);
            } else if (KEYSTORE_PASS.equalsIgnoreCase(name)) {
                String keyStorePass = (String)props.get(name);
                config.setKeyStorePass(keyStorePass);
                // The keystore password is also written as the truststore password, unless a
                // truststore password entry has been applied.
                System.setProperty(IIOPUtil.KEYSTORE_PASS_PROP, keyStorePass);
                // Same precedence for the password: a truststore-password entry seen earlier stops
                // this copy.
                if (!trustStorePassSet)
                    System.setProperty(TRUSTSTORE_PASS_PROP, keyStorePass);
            } else if (TRUSTSTORE_LOC.equalsIgnoreCase(name)) {
                String trustStoreLoc = (String)props.get(name);
                config.setTrustStoreLoc(trustStoreLoc);
                System.setProperty(TRUSTSTORE_LOC_PROP, trustStoreLoc);
                trustStoreLocSet = true;
            } else if (TRUSTSTORE_PASS.equalsIgnoreCase(name)) {
                String trustStorePass = (String)props.get(name);
                config.setTrustStorePass(trustStorePass);
                System.setProperty(TRUSTSTORE_PASS_PROP, trustStorePass);
                trustStorePassSet = true;
            } else if (IIOPUtil.TRUSTED_CLIENTS.equalsIgnoreCase(name)) {
                String trustedClients = (String)props.get(name);
                config.setTrustedClients(trustedClients);
            }
        }

        if (debug)
            System.out.println("==================== Creating an IIOPServer ...");

        // Built only after every key has been read, so it sees the final config and system
        // properties.
        new IIOPServer(config, server, threadPool);
    }

    /**
     * Copied from IIOPUtil.iiopRuntimeDebug when the provider is constructed.
     */
    private boolean debug = IIOPUtil.iiopRuntimeDebug;
    /**
     * Configuration key names, compared ignoring case in startServer; they differ from the system
     * property names declared above.
     */
    static String KEYSTORE_LOC = "keystore";
    static String KEYSTORE_PASS = "keystore-password";
    static String TRUSTSTORE_LOC = "truststore";
    static String TRUSTSTORE_PASS = "truststore-password";
}
