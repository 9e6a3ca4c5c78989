// Stand-in for the EJB ORB of the Sun/GlassFish application server internals (see POAORB: no ORB in this build).
// It keeps the persistent server id and the shared codec that OC4JORB sets.
package com.sun.enterprise.iiop;

import com.sun.corba.ee.internal.POA.POAORB;

import org.omg.IOP.Codec;

public class POAEJBORB extends POAORB
{
    public static Codec codec;

    protected int persistentServerId;

    public void setPersistentServerId(int id)
    {
        persistentServerId = id;
    }
}
