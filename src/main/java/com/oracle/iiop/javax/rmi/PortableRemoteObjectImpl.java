package com.oracle.iiop.javax.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

/**
 * The javax.rmi.PortableRemoteObject delegate (system property
 * javax.rmi.CORBA.PortableRemoteObjectClass) for objects reached over ORMI: remote references
 * arrive as proxies that already implement their remote interfaces, so narrowing is a checked cast,
 * and exporting needs no work because ORMI exports remote objects when they are sent.
 */
public class PortableRemoteObjectImpl implements PortableRemoteObjectDelegate {

    public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
        if (narrowFrom == null)
            return null;
        if (narrowTo == null)
            throw new NullPointerException("narrowTo is null");
        if (!narrowTo.isInstance(narrowFrom))
            throw new ClassCastException(narrowFrom.getClass().getName() + " is not a " + narrowTo.getName());
        return narrowFrom;
    }

    public void exportObject(Remote obj) throws RemoteException {
    }

    public Remote toStub(Remote obj) throws NoSuchObjectException {
        return obj;
    }

    public void unexportObject(Remote obj) throws NoSuchObjectException {
    }

    public void connect(Remote target, Remote source) throws RemoteException {
    }
}
