package com.oracle.iiop.server;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import com.sun.corba.ee.internal.POA.POAORB;

import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NamingContextExtHelper;

/**
 * The CosNaming service of the IIOP server: naming is delegated to the transient name service of
 * the ORB itself, which registers its root context as the ORB's initial reference "NameService"
 * (also reached as corbaloc::host:port/NameService); that root is the initial naming context.
 */
public class DelegateNameService {

    private final POAORB orb;

    public DelegateNameService(POAORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.Object initialNamingContext() throws InvalidName {
        new TransientNameService(orb);
        return NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
    }
}
