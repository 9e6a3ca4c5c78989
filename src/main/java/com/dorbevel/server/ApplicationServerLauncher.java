/*
 * Builds a server from a server.xml path and the launch switches in one pass: parse the cluster
 * ID, read the XML config, apply the host and cluster ID switches, load the server extension
 * providers, then construct the server and optionally start its event-thread checker. Every
 * failure is reported on standard error, and a server that was already constructed is marked with
 * startTime 0 and destroyed.
 */
package com.dorbevel.server;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Reads server.xml, creates the server and sets it going. On success ApplicationServer.instance is the
 * new server and its startTime is set; on failure the instance is left with startTime 0 or null.
 */
public class ApplicationServerLauncher implements Runnable {
    static ApplicationServerLauncher lastLauncher; // for restarts with the same switches

    private String configPath;
    private boolean secure;
    private int verbosity;
    private boolean monitorThreads;
    private InetAddress defaultHost;
    private String clusterID;

    public ApplicationServerLauncher(String configPath, boolean secure, int verbosity, boolean monitorThreads,
                                     InetAddress defaultHost, String clusterID) {
        this.configPath = configPath;
        this.secure = secure;
        this.verbosity = verbosity;
        this.monitorThreads = monitorThreads;
        this.defaultHost = defaultHost;
        this.clusterID = clusterID;
    }

    public void run() {
        // Recorded before anything can fail, so a restart reuses these switches even after a
        // failed start.
        lastLauncher = this;
        ApplicationServer server = null;
        long id = 0;

        try {
            // A cluster ID of "42" becomes 42; "abc" prints an error and returns before any config
            // or server is created.
            if (clusterID != null)
                id = Long.parseLong(clusterID);
        } catch (NumberFormatException e) {
            System.err.println("Illegal -clusterID, must be a number: " + clusterID);
            return;
        }

        try {
            XMLApplicationServerConfig config = new XMLApplicationServerConfig();
            config.init(new File(configPath).getAbsoluteFile().toURL());

            // Set after init, so these switches take the place of any value init set.
            if (defaultHost != null)
                config.setAddress(defaultHost);
            if (clusterID != null)
                config.setClusterID(id);

            // Runs before the server is constructed, so the static provider array is already set
            // when the constructor runs.
            initServerExtensionProviders(config);

            server = new ApplicationServer(secure, verbosity, config);
            server.setConfig(config);

            if (monitorThreads)
                server.launchEventThreadChecker();

            System.out.println(ApplicationServer.INFO + " initialized");
        } catch (Throwable t) {
            System.err.println("Error starting the server from " + configPath + ": " + t.getMessage());
            // A throwable without a message would leave only "null" as the reason, so its stack
            // trace is printed even outside debug mode.
            if (ApplicationServer.DEBUG || t.getMessage() == null)
                t.printStackTrace();

            if (server != null) {
                // startTime 0 marks the start as failed; any error thrown by destroy is dropped,
                // so the startup error above stays the one reported.
                server.startTime = 0;
                try {
                    server.destroy("Startup failed");
                } catch (Throwable t2) {
                }
            }
        }
    }

    /**
     * Starts the extension providers named in the file of <sep-config path="...">:
     * <server-extension-providers>
     *   <server-extension-provider name="IIOP" class="com.oracle.iiop.server.IIOPServerExtensionProvider">
     *     <property name="port" value="4444"/>
     *   </server-extension-provider>
     * </server-extension-providers>
     * Each provider's properties go into the config attribute "SEPS" (name -> Hashtable).
     */
    static void initServerExtensionProviders(XMLApplicationServerConfig config) throws Exception {
        // Cleared first, so a config without a sep-config path, or a provider that fails below,
        // leaves no providers from an earlier start.
        ApplicationServer.serverExtensionProviders = null;
        if (config.sepPath == null)
            return;

        Node root = XMLUtils.getRootNode(IOUtils.getContent(ConfigUtils.getURL(config.getURL(), config.sepPath)), config, "sep-config");
        List providers = new ArrayList();
        Map seps = new HashMap();

        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Other child nodes, text and comments included, are skipped.
            if (!"server-extension-provider".equals(node.getNodeName()))
                continue;

            Hashtable properties = new Hashtable();
            for (Node property = node.getFirstChild(); property != null; property = property.getNextSibling()) {
                // A property without a name or a value is dropped; a repeated name keeps its last
                // value.
                if ("property".equals(property.getNodeName()) && XMLUtils.getNodeAttribute(property, "name") != null
                    && XMLUtils.getNodeAttribute(property, "value") != null)
                    properties.put(XMLUtils.getNodeAttribute(property, "name"), XMLUtils.getNodeAttribute(property, "value"));
            }

            String className = XMLUtils.getNodeAttribute(node, "class");
            try {
                // Each class needs a no-argument constructor and must implement
                // ServerExtensionProvider; otherwise the whole load fails with
                // InstantiationException and the provider array stays null.
                providers.add((ServerExtensionProvider) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new InstantiationException("Server extension provider '" + className + "' could not be created: " + e);
            }
            seps.put(XMLUtils.getNodeAttribute(node, "name"), properties);
        }

        // Providers keep the order they appear in the file; their properties are keyed by each
        // provider's name attribute.
        config.getAttributes().put("SEPS", seps);
        ApplicationServer.serverExtensionProviders = (ServerExtensionProvider[]) providers.toArray(new ServerExtensionProvider[providers.size()]);
    }
}
