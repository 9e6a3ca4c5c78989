package com.oracle.iiop.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

/**
 * Turns the server's remote objects (EJB homes and objects) into IIOP stubs through the
 * javax.rmi.PortableRemoteObject delegate of the ORB.
 */
public class POAProtocolMgr {

    private static final POAProtocolMgr manager = new POAProtocolMgr();

    public static POAProtocolMgr getManager() {
        return manager;
    }

    /**
     * The stub classes are loaded through the context class loader, so it is set to the loader of
     * the object's application while the stub is made.
     */
    public Object getStub(Object remote, ClassLoader loader) throws RemoteException {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return PortableRemoteObject.toStub((Remote) remote);
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    public boolean isIdentical(EJBObject object, Stub other, ClassLoader loader) throws RemoteException {
        Object stub = getStub(object, loader);
        return stub instanceof Stub && ((Stub) stub)._is_equivalent(other);
    }
}
