// Stand-in for the naming-service utility class of the Sun/GlassFish ORB internals: prints an exception to System.err.
package com.sun.corba.ee.internal.CosNaming;

public class NamingUtils
{
    public static void printException(Exception e)
    {
        e.printStackTrace(System.err);
    }
}
