package com.oracle.iiop.common;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * The portable interceptor ORB initializer that IIOPUtil.setPIFlags registers with the ORBs it
 * makes. It adds no interceptors.
 */
public class J2EEInitializer extends LocalObject implements ORBInitializer {

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
    }
}
