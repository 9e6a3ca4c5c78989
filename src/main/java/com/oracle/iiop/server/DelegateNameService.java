package com.oracle.iiop.server;

import com.sun.corba.ee.internal.POA.POAORB;

import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NamingContextExtHelper;

/**
 * The CosNaming service of the IIOP server: naming is delegated to the name service of the ORB
 * itself, whose root context is the initial naming context.
 */
public class DelegateNameService {

    private final POAORB orb;

    public DelegateNameService(POAORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.Object initialNamingContext() throws InvalidName {
        return NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
    }
}
