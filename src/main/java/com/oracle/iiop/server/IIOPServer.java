package com.oracle.iiop.server;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.ThreadPool;

import java.util.Properties;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The IIOP server: creates the server ORB (OC4JORB) on the configured host and port, activates its
 * root POA, sets up the root naming context and runs the ORB on a thread of the pool. When the ORB
 * cannot start (for example its port is taken) it reports so and the application server runs on
 * without IIOP.
 */
public class IIOPServer {

    public IIOPServer(IIOPServerConfig config, ApplicationServer server, ThreadPool threadPool) {
        IIOPUtil.checkDelegateProps();

        Properties props = new Properties();
        props.put(IIOPUtil.ORBClassKey, IIOPUtil.ORBClassValue);
        props.put(IIOPUtil.ORBSingletonORBClassKey, IIOPUtil.ORBSingletonORBClassValue);
        props.put("com.sun.corba.ee.ORBServerHost", config.getHost());
        props.put("com.sun.corba.ee.POA.ORBPersistentServerPort", String.valueOf(config.getPort()));
        IIOPUtil.setDebugFlags(props);
        IIOPUtil.setPIFlags(props, config.isSSL(), config.getSSLPort());

        try {
            final OC4JORB orb = (OC4JORB)IIOPUtil.getORB(config.getHost(), config.getPort(), props);
            orb.setConfig(config);

            POA rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            rootPOA.the_POAManager().activate();
            OC4JORB.initializeRootNamingContext(orb);
            IIOPUtil.setSingletonORB(orb);

            threadPool.launch(new Runnable() {
                    public void run() {
                        orb.run();
                    }
                });
            System.out.println("IIOP server started on " + config.getHost() + ":" + config.getPort());
        } catch (Exception e) {
            System.out.println("IIOP server not started: " + e);
        }
    }
}
